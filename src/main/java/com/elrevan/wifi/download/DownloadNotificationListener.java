/*
 * Shows one download task's lifecycle as a system notification. The constructor keys the
 * notification by the task URL's hash and prepares a builder whose tap opens DownloadListActivity
 * with the task category. Start posts it, progress updates the text and bar, pause, finish and
 * fail rewrite the text and re-post it, and stop removes it. All callbacks share the single
 * builder, so text set by one carries over into later posts.
 */
package com.elrevan.wifi.download;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.elrevan.wifi.R;
import com.elrevan.wifi.UILApplication;
import com.elrevan.wifi.activity.DownloadListActivity;
import com.elrevan.wifi.utils.CommonUtil;

/**
 * 通知栏显示下载进度，点击进入程序列表界面
 */
public class DownloadNotificationListener implements DownloadListener{

	private static final String TAG = "DownloadNotificationListener";
	
	private NotificationManager mNotificationManager;
	private NotificationCompat.Builder mBuilder;
	private int mId;
	/**
	 * Last percent shown; starts at 0 and is not reset on pause.
	 */
	private int mProgress = 0;
	
	public DownloadNotificationListener(DownloadTask task){
		// The same URL yields the same id, so a second listener for that URL replaces this
		// notification instead of adding another.
		mId = task.getUrl().hashCode();
		
		mNotificationManager = (NotificationManager) UILApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		
		initBuilder(task.getTitle(), task.getCategory());
		initEvents();
	}
	
	private void initEvents() {
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onDownloadStop() {
		mNotificationManager.cancel(mId);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onDownloadStart() {
		CommonUtil.debug(TAG, "==============onDownloadStart================");
		mNotificationManager.notify(mId, mBuilder.build());
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onDownloadProgress(int finished, int total, int percent, int speed) {
		// Only a jump of 2 or more points is posted; for example, after 10, a report of 11 is
		// skipped and 12 is shown.
		if(percent - mProgress > 1){
			mProgress = percent;
			setContentView("正在下载 "+mProgress+"%  ("+speed+"k/s)", true, 100, percent, false);
			mNotificationManager.notify(mId, mBuilder.build());
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onDownloadPause() {
		// The bar is drawn at 0 but mProgress is kept, so after a resume the bar stays at 0 until
		// a percent at least 2 above the old one arrives.
		setContentView("暂停", true, 100, 0, false);
		mNotificationManager.cancel(mId);
		mNotificationManager.notify(mId, mBuilder.build());
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onDownloadFinish(String filepath) {
		setContentView("下载完成", true, 100, 100, false);
		mNotificationManager.cancel(mId);
		mNotificationManager.notify(mId, mBuilder.build());
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onDownloadFail() {
		setContentView("下载失败", true, 100, 0, false);
		mNotificationManager.cancel(mId);
		mNotificationManager.notify(mId, mBuilder.build());
	}
	
	/**
	 * Only changes builder fields, so callers must notify afterwards for the change to appear.
	 */
	private void setContentView(String content, boolean showProgress, int max, int progress, boolean inter){
		if(mBuilder != null){
			mBuilder.setContentText(content);
			if(showProgress)
				mBuilder.setProgress(max, progress, inter);
		}
	}
	
	public void initBuilder(String filename, int category){
		mBuilder = new NotificationCompat.Builder(UILApplication.getInstance());
		mBuilder.setContentTitle("下载"+filename)
		.setContentText("正在下载"+filename)
		.setTicker("下载"+filename)
		.setOngoing(false)
        .setWhen(System.currentTimeMillis())  
        .setSmallIcon(R.drawable.icon_small); 
		
		// The bar is indeterminate until the first progress update that passes the throttle.
		mBuilder.setProgress(100, 0, true);

		Intent intent = new Intent(UILApplication.getInstance(), DownloadListActivity.class);
		intent.putExtra("main", true);
		intent.putExtra("category", category);
		// A unique action makes each Intent distinct, so a PendingIntent with request code 0 and
		// no flags does not reuse an earlier one that carries another category.
		intent.setAction(Long.toString(System.currentTimeMillis()));
        PendingIntent pendingIntent = PendingIntent.getActivity(UILApplication.getInstance(),  
                0, intent, 0);
        mBuilder.setContentIntent(pendingIntent);  
	}
}
