package com.elrevan.wifi.download;

import android.os.Handler;
import android.os.Looper;

import com.elrevan.wifi.utils.CommonUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runs one task of DownloadTaskManager on its own thread: fetches the url over HTTP into
 * filePath/fileName, going on from the bytes already there (Range), tells the manager's listeners
 * of start, progress, pause, finish and failure, keeps the task's progress in the DB, and hands
 * back to the manager (checkNextDownTask) when it ends.
 */
public class DownloadOperator implements Runnable {
	private static final String TAG = "DownloadOperator";
	private static final int BUFFER_SIZE = 8192;

	private final DownloadTaskManager mManager;
	private final DownloadTask mTask;
	private volatile boolean mPaused;
	private volatile boolean mStopped;

	public DownloadOperator(DownloadTaskManager manager, DownloadTask task) {
		mManager = manager;
		mTask = task;
	}

	public DownloadTask getDownloadTask() {
		return mTask;
	}

	public void startDownload() {
		new Thread(this, TAG).start();
	}

	/** Ends the transfer, keeping what was fetched so far for a later continue. */
	public void pauseDownload() {
		mPaused = true;
	}

	/** Ends the transfer of a task that was deleted: nothing more is stored or told. */
	public void stopDownload() {
		mStopped = true;
	}

	@Override
	public void run() {
		File file = new File(mTask.getFilePath(), mTask.getFileName());
		HttpURLConnection conn = null;
		try {
			mTask.setDownloadState(DownloadState.DOWNLOADING);
			mManager.updateDownloadTask(mTask);
			for (DownloadListener l : mManager.getListeners(mTask)) {
				l.onDownloadStart();
			}
			int done = file.exists() && mTask.getFinishedSize() > 0 ? (int) Math.min(file.length(), mTask.getFinishedSize()) : 0;
			conn = (HttpURLConnection) new URL(mTask.getUrl()).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			if (done > 0) {
				conn.setRequestProperty("Range", "bytes=" + done + "-");
			}
			int code = conn.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				// the server sends the whole file again
				done = 0;
			} else if (code != HttpURLConnection.HTTP_PARTIAL) {
				throw new IOException("HTTP " + code);
			}
			int length = conn.getContentLength();
			int total = length < 0 ? -1 : done + length;
			mTask.setTotalSize(total);
			file.getParentFile().mkdirs();
			RandomAccessFile out = new RandomAccessFile(file, "rw");
			InputStream in = conn.getInputStream();
			try {
				out.setLength(done);
				out.seek(done);
				byte[] buffer = new byte[BUFFER_SIZE];
				int lastPercent = -1;
				long startTime = System.currentTimeMillis();
				int startDone = done;
				int len;
				while (!mPaused && !mStopped && (len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
					done += len;
					mTask.setFinishedSize(done);
					int percent = mTask.getPercent();
					if (percent != lastPercent) {
						lastPercent = percent;
						// KB/s over this transfer
						int speed = (int) ((done - startDone) * 1000L / 1024 / Math.max(1, System.currentTimeMillis() - startTime));
						mManager.updateDownloadTask(mTask);
						for (DownloadListener l : mManager.getListeners(mTask)) {
							l.onDownloadProgress(done, total, percent, speed);
						}
					}
				}
			} finally {
				in.close();
				out.close();
			}
			if (mStopped) {
				return;
			}
			if (mPaused) {
				mTask.setDownloadState(DownloadState.PAUSE);
				mManager.updateDownloadTask(mTask);
				for (DownloadListener l : mManager.getListeners(mTask)) {
					l.onDownloadPause();
				}
				return;
			}
			if (total > 0 && done < total) {
				throw new IOException("connection closed at " + done + " of " + total);
			}
			mTask.setTotalSize(done);
			mTask.setDownloadState(DownloadState.FINISHED);
			mManager.updateDownloadTask(mTask);
			for (DownloadListener l : mManager.getListeners(mTask)) {
				l.onDownloadFinish(file.getAbsolutePath());
			}
		} catch (IOException e) {
			CommonUtil.debug(TAG, mTask.getUrl() + " failed: " + e);
			if (!mStopped) {
				mTask.setDownloadState(DownloadState.FAILED);
				mManager.updateDownloadTask(mTask);
				for (DownloadListener l : mManager.getListeners(mTask)) {
					l.onDownloadFail();
				}
			}
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
			// the manager is not thread-safe: the queue moves on on the main thread
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					mManager.checkNextDownTask();
				}
			});
		}
	}
}
