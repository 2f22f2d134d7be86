/*
 * Describes one download and how far it has got. equals and hashCode compare only the url, which
 * is also the DB key, so two objects with the same url count as one task in sets and maps.
 * getPercent derives the progress shown to the user from finishedSize and totalSize. A new task
 * starts in INITIALIZE with both sizes at 0.
 */
package com.elrevan.wifi.download;

/**
 * One download: where it comes from (url, its key), where it goes (filePath + fileName), what the
 * lists show of it, and how far it got. Kept in the DB by DownloadDBHelper.
 */
public class DownloadTask {
	private String url;
	private String fileName;
	private String title;
	private String thumbnail;
	private String packageName;
	private String iconUrl;
	private String filePath;
	private String routerPath;
	/** 1 shown (with notification, goes first), 0 hidden */
	private int showType;
	private int loadId;
	/** 1 game, 2 app, 3 MV */
	private int category;
	/**
	 * This is 0 or less while the size is unknown; DownloadOperator stores -1 when the server
	 * sends no length.
	 */
	private int totalSize;
	private int finishedSize;
	private DownloadState downloadState = DownloadState.INITIALIZE;

	public DownloadTask(String url, String fileName, String title, String thumbnail, String packageName, String iconUrl) {
		this.url = url;
		this.fileName = fileName;
		this.title = title;
		this.thumbnail = thumbnail;
		this.packageName = packageName;
		this.iconUrl = iconUrl;
	}

	/** Percent done, 0..100; 0 while the size is unknown. */
	public int getPercent() {
		// An unknown or zero total gives 0, which also avoids dividing by zero.
		if (totalSize <= 0) {
			return 0;
		}
		// The multiplication is done in long because 30,000,000 bytes × 100 would overflow an int.
		// For example, 750 of 1000 bytes gives 75. A finished size above the total is capped at
		// 100.
		return (int) Math.min(100, (long) finishedSize * 100 / totalSize);
	}

	public String getUrl() {
		return url;
	}

	/**
	 * The url is the hash key, so a task changed here while it sits in a HashSet or HashMap can no
	 * longer be found there.
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getRouterPath() {
		return routerPath;
	}

	public void setRouterPath(String routerPath) {
		this.routerPath = routerPath;
	}

	public int getShowType() {
		return showType;
	}

	public void setShowType(int showType) {
		this.showType = showType;
	}

	public int getLoadId() {
		return loadId;
	}

	public void setLoadId(int loadId) {
		this.loadId = loadId;
	}

	public int getCategory() {
		return category;
	}

	public void setCategory(int category) {
		this.category = category;
	}

	public int getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(int totalSize) {
		this.totalSize = totalSize;
	}

	public int getFinishedSize() {
		return finishedSize;
	}

	public void setFinishedSize(int finishedSize) {
		this.finishedSize = finishedSize;
	}

	public DownloadState getDownloadState() {
		return downloadState;
	}

	public void setDownloadState(DownloadState downloadState) {
		this.downloadState = downloadState;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof DownloadTask)) {
			return false;
		}
		String other = ((DownloadTask) o).url;
		// Two tasks that both have a null url are equal.
		return url == null ? other == null : url.equals(other);
	}

	@Override
	public int hashCode() {
		// This matches equals, with a null url hashing to 0.
		return url == null ? 0 : url.hashCode();
	}
}
