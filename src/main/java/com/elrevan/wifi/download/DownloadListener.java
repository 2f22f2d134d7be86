package com.elrevan.wifi.download;

public interface DownloadListener {
	/**
	 * 下载暂停时执行
	 */
	void onDownloadPause();
    /**
     *  下载进度更新的时候执行
     * @param doneSize  已经下载的大小
     * @param totalSize 需要下载的总大小
     * @param percent 已经下载的百分比
     * @param speed 当前下载的速度
     */
    void onDownloadProgress(int doneSize, int totalSize, int percent, int speed);
    /**
     * 下载完成时执行
     * @param filePath 下载完成的文件在本地保存的路径
     */
    void onDownloadFinish(String filePath);
    /**
     * 下载停止时执行
     */
	void onDownloadStop();
	/**
	 * 下载启动时执行
	 */
	void onDownloadStart();
	/**
	 * 下载失败时执行
	 */
	void onDownloadFail();
}
