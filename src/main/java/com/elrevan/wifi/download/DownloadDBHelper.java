/*
 * Stores DownloadTask rows in the download_task table, keyed by url. Insert adds a row, while
 * update and delete find their row by the task's url. Every query goes through queryWhere, which
 * sorts by _id and rebuilds each task field by field. The single-task queries return the first
 * match, or null when there is none. The state is stored as its DownloadState ordinal, so
 * reordering the enum's constants would change what stored rows mean.
 */
package com.elrevan.wifi.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The download tasks kept in SQLite, one row per url; the state is stored by its ordinal. Rows come
 * back in the order they were added.
 */
public class DownloadDBHelper extends SQLiteOpenHelper {
	private static final String TABLE = "download_task";
	/**
	 * This selection fragment is shared by queryShowAll and queryShowByCategory.
	 */
	private static final String SHOWN = "show_type = 1";

	public DownloadDBHelper(Context context, String name, int version) {
		super(context, name, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The UNIQUE url refuses a second insert with the same url; SQLiteDatabase.insert then
		// returns -1 instead of throwing. Changes to an existing task must go through update.
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT UNIQUE NOT NULL,"
				+ " file_name TEXT, title TEXT, thumbnail TEXT, package_name TEXT, icon_url TEXT, file_path TEXT,"
				+ " router_path TEXT, show_type INTEGER, load_id INTEGER, category INTEGER, total_size INTEGER,"
				+ " finished_size INTEGER, state INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade discards every stored task.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}

	public DownloadTask query(String url) {
		List<DownloadTask> list = queryWhere("url = ?", url);
		// When several rows match, the oldest one by _id is returned.
		return list.isEmpty() ? null : list.get(0);
	}

	public DownloadTask queryDownLoadTaskByPackageName(String packageName) {
		List<DownloadTask> list = queryWhere("package_name = ?", packageName);
		return list.isEmpty() ? null : list.get(0);
	}

	/** Every task, shown or not. */
	public List<DownloadTask> queryAll() {
		// A null selection with no arguments reads the whole table.
		return queryWhere(null);
	}

	/** The tasks shown in the download manager (showType 1). */
	public List<DownloadTask> queryShowAll() {
		return queryWhere(SHOWN);
	}

	public List<DownloadTask> queryShowByCategory(int category) {
		return queryWhere(SHOWN + " AND category = ?", String.valueOf(category));
	}

	public List<DownloadTask> queryUnDownloaded() {
		// This matches every state except FINISHED, including paused and failed tasks.
		return queryWhere("state <> ?", String.valueOf(DownloadState.FINISHED.ordinal()));
	}

	public List<DownloadTask> queryDownloaded() {
		return queryWhere("state = ?", String.valueOf(DownloadState.FINISHED.ordinal()));
	}

	public void insert(DownloadTask task) {
		getWritableDatabase().insert(TABLE, null, toValues(task));
	}

	public void update(DownloadTask task) {
		// The row is found by the task's current url, so a task whose url was changed no longer
		// matches its old row.
		getWritableDatabase().update(TABLE, toValues(task), "url = ?", new String[] { task.getUrl() });
	}

	public void delete(DownloadTask task) {
		getWritableDatabase().delete(TABLE, "url = ?", new String[] { task.getUrl() });
	}

	private ContentValues toValues(DownloadTask task) {
		ContentValues values = new ContentValues();
		values.put("url", task.getUrl());
		values.put("file_name", task.getFileName());
		values.put("title", task.getTitle());
		values.put("thumbnail", task.getThumbnail());
		values.put("package_name", task.getPackageName());
		values.put("icon_url", task.getIconUrl());
		values.put("file_path", task.getFilePath());
		values.put("router_path", task.getRouterPath());
		values.put("show_type", task.getShowType());
		values.put("load_id", task.getLoadId());
		values.put("category", task.getCategory());
		values.put("total_size", task.getTotalSize());
		values.put("finished_size", task.getFinishedSize());
		values.put("state", task.getDownloadState().ordinal());
		return values;
	}

	private List<DownloadTask> queryWhere(String selection, String... args) {
		List<DownloadTask> list = new ArrayList<DownloadTask>();
		// Sorting by _id gives the order in which the rows were inserted.
		Cursor c = getReadableDatabase().query(TABLE, null, selection, args, null, null, "_id");
		try {
			while (c.moveToNext()) {
				DownloadTask task = new DownloadTask(str(c, "url"), str(c, "file_name"), str(c, "title"),
						str(c, "thumbnail"), str(c, "package_name"), str(c, "icon_url"));
				task.setFilePath(str(c, "file_path"));
				task.setRouterPath(str(c, "router_path"));
				task.setShowType(num(c, "show_type"));
				task.setLoadId(num(c, "load_id"));
				task.setCategory(num(c, "category"));
				task.setTotalSize(num(c, "total_size"));
				task.setFinishedSize(num(c, "finished_size"));
				// The stored ordinal indexes DownloadState.values(); a number outside that range
				// throws.
				task.setDownloadState(DownloadState.values()[num(c, "state")]);
				list.add(task);
			}
		} finally {
			// The cursor is closed even if a column lookup throws.
			c.close();
		}
		return list;
	}

	private static String str(Cursor c, String column) {
		return c.getString(c.getColumnIndexOrThrow(column));
	}

	private static int num(Cursor c, String column) {
		return c.getInt(c.getColumnIndexOrThrow(column));
	}
}
