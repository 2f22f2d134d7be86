/*
 * Sets up the shared image loader when the process starts and, in debug builds, installs a crash
 * handler that writes a report to a daily log file before passing the crash on. Release builds
 * delete that log directory instead. A static instance and a list of registered activities let
 * other code reach the application and finish every tracked screen before ending the process.
 */
package com.elrevan.wifi;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.elrevan.wifi.beans.UserInfo;
import com.elrevan.wifi.beans.UserInfoManager;
import com.elrevan.wifi.utils.CommonUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UILApplication extends Application {

	/**
	 * Assigned at the end of onCreate; getInstance falls back to constructing a plain object if it
	 * is called before that.
	 */
	private static UILApplication instance;
	/**
	 * Timestamp placed inside each crash report: year, month, day, hour, minute and second joined
	 * by hyphens.
	 */
	@SuppressLint("SimpleDateFormat")
	private static final DateFormat formatter = new SimpleDateFormat(
			"yyyy-MM-dd-HH-mm-ss");

	/**
	 * Names the log file by day only, so every crash on the same day appends to the same
	 * log_yyyy_MM_dd.txt file.
	 */
	@SuppressLint("SimpleDateFormat")
	private static final DateFormat nameFormatter = new SimpleDateFormat(
			"yyyy_MM_dd");

	/**
	 * Holds the handler that was active before ours, captured in onCreate, so the crash still
	 * reaches the platform's normal handling.
	 */
	private static Thread.UncaughtExceptionHandler defaultHandler;

	/**
	 * Crash handler, installed only in debug builds. It builds a report from the stack trace, the
	 * phone number and user id when a user is stored, and a timestamp. It then appends the report
	 * to the daily log file and hands the crash on to the handler set before it.
	 */
	private static Thread.UncaughtExceptionHandler uncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {

		@Override
		public void uncaughtException(Thread thread, Throwable ex) {

			String info = null;
			ByteArrayOutputStream out = null;
			PrintStream printStream = null;
			try {
				out = new ByteArrayOutputStream();
				printStream = new PrintStream(out);

				// Printing the trace into an in-memory stream is how the full stack trace is
				// turned into a String.
				ex.printStackTrace(printStream);
				byte[] data = out.toByteArray();
				info = new String(data);
				UserInfo userInfo = UserInfoManager.getInstance().getUserInfo();
				info = info +"" + "\n\n";
				if(userInfo != null) {
					info = info + " =PhoneNum = "+ userInfo.getPhoneNumStr() + "\n\n = UserId ="+ userInfo.getUserId() +"" + "\n\n";
				}
				String time = formatter.format(new Date());
				info = info + "= time =" + time +"" + "\n\n";


			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (printStream != null) {
						printStream.close();
					}
					if (out != null) {
						out.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Runs after both streams are closed; the previous handler is called last so the
			// process still ends as it would without this hook.
			writeErrorLog(info);
			if (defaultHandler != null) {
				defaultHandler.uncaughtException(thread, ex);
			}
		}
	};

	/**
	 * Filled by addActivity; exit finishes every entry, and remove drops and finishes a single
	 * one.
	 */
	private List<Activity> activities = new ArrayList<Activity>();

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	public void onCreate() {
		super.onCreate();

		// Configured before any screen starts so ImageLoader.getInstance() is ready when
		// activities load images.
		initImageLoader(this.getApplicationContext());

		if (CommonUtil.getIsDebug() == true) {
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler);
		} else {
			// Outside debug mode no crash logs are written, so any left from earlier debug runs
			// are deleted at each start.
			CommonUtil.recursionDeleteFile(new File(CommonUtil
					.getStorageLogDIR()));
		}
		instance = this;
	}

	public static void initImageLoader(Context context) {

		File cacheDir = StorageUtils.getCacheDirectory(context);

		UnlimitedDiscCache discCache = new UnlimitedDiscCache(cacheDir);

		// Three loader threads serve the newest request first (LIFO); bitmaps are weakly cached in
		// memory, files are named by MD5 of the URI, and only one size of each image is kept in
		// memory.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context).discCache(discCache).discCacheFileCount(20)
				.threadPoolSize(3).tasksProcessingOrder(QueueProcessingType.LIFO)
				.memoryCache(new WeakMemoryCache())
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.discCacheFileCount(200).denyCacheImageMultipleSizesInMemory()
				.build();

		ImageLoader.getInstance().init(config);

	}

	/**
	 * Returns the object set by onCreate; a fallback made with new is not attached to the
	 * platform.
	 */
	public static UILApplication getInstance() {
		if (instance == null) {
			instance = new UILApplication();
		}
		return instance;
	}

	/**
	 * 将错误日志写到文件中
	 * 
	 * @param info
	 */
	protected static void writeErrorLog(String info) {
		File dir = new File(CommonUtil.getStorageLogDIR());


		String time = nameFormatter.format(new Date());
		String name = "log_" + time + ".txt";

		File file = new File(dir, name);
		FileOutputStream fos;
		try {
			// Opened in append mode (true) so reports add to the day's file; no directory is
			// created here, so if the open fails the exception is printed and the report is
			// dropped.
			fos = new FileOutputStream(file, true);
			fos.write(info.getBytes());
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	// 将activity加入list
	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	/**
	 * Null is ignored; otherwise the activity is untracked and finished in one step.
	 */
	public void remove(Activity activity) {
		if (activity != null) {
			activities.remove(activity);
			activity.finish();
		}
	}

	// 关闭所有的activity并退出应用程序
	public void exit() {
		for (Activity activity : activities) {
			if (activity != null) {
				activity.finish();
			}
		}
		// Ends the process right after the finish requests, so no activity gets further callbacks
		// from this call.
		System.exit(0);
	}

}
