/*
 * Seeds the app's download database with tasks and their files, opens the download manager on a
 * tab, and checks what each row's state button does. The task helper writes each task's file under
 * its MD5 name alongside the database row, so the stored state and the bytes on disk agree. list
 * finds a tab's list by fragment class, and row maps an adapter position to its visible child.
 * Tests with a running download use DownloadEngineTest.serve, which sends half the apk and then
 * waits on a latch, so a download can be held at half while the screen is paused, rebuilt or has
 * rows deleted. The last test checks the golds earned when a package-added broadcast arrives.
 */
package com.elrevan.wifi.activity;

import static com.elrevan.wifi.beans.AccountsTestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.elrevan.wifi.CleanEnd;
import com.elrevan.wifi.MainActivity;
import com.elrevan.wifi.R;
import com.elrevan.wifi.beans.AccountsTestSupport;
import com.elrevan.wifi.beans.MvInfo;
import com.elrevan.wifi.download.DownloadDBHelper;
import com.elrevan.wifi.download.DownloadEngineTest;
import com.elrevan.wifi.download.DownloadState;
import com.elrevan.wifi.download.DownloadTask;
import com.elrevan.wifi.download.DownloadTaskManager;
import com.elrevan.wifi.fragments.DownLoadAppFragment;
import com.elrevan.wifi.fragments.DownLoadMvFragment;
import com.elrevan.wifi.stub.BackendStub;
import com.elrevan.wifi.swipemenu.SwipeMenuLayout;
import com.elrevan.wifi.swipemenu.SwipeMenuListView;
import com.elrevan.wifi.utils.CommonUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/**
 * The download manager (the tasks of each tab from the DB, the state button, swipe to delete), and
 * the golds for an app that gets installed after its download.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadListActivityTest {
	@Rule
	public final CleanEnd cleanEnd = new CleanEnd();
	/**
	 * Base of the apk URLs stored with the seeded tasks. One test also passes its path form to
	 * failNext.
	 */
	private static final String APK = "http://data.wifi-app.example:2088/apk/";
	private static final String MV = "http://media.example:2088/mv/mv1.mp4";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The bytes of stubs/app.apk. They serve as a finished file's content, as every task's total
	 * size, and as what the gated server sends.
	 */
	private byte[] apk;

	@Before
	public void setUp() throws Exception {
		BackendStub.start();
		// The manager is restarted before the database is seeded below.
		DownloadEngineTest.restartManager();
		apk = Files.readAllBytes(Paths.get("stubs/app.apk"));
		DownloadDBHelper db = new DownloadDBHelper(app, "ShanDian.db", 3);
		// Seeds two app tasks: Notes, finished with the whole apk, and Weather, paused with its
		// first 200 bytes. It also seeds one finished mv, so the app tab lists two rows and the mv
		// tab one.
		db.insert(task(APK + "notes.apk", "Notes", 101, 2, DownloadState.FINISHED, CommonUtil.getStorageApkDIR(), apk));
		db.insert(task(APK + "weather.apk", "Weather", 102, 2, DownloadState.PAUSE, CommonUtil.getStorageApkDIR(),
				Arrays.copyOf(apk, 200)));
		db.insert(task(MV, "Morning Light", 0, 3, DownloadState.FINISHED, CommonUtil.getStorageVideoDIR(), apk));
		db.close();
	}

	@Test
	public void appTabContinuesAPausedDownloadAndSwipeDeletesATask() throws Exception {
		DownloadListActivity activity = Robolectric.buildActivity(DownloadListActivity.class,
				new Intent(app, DownloadListActivity.class).putExtra("category", 2)).setup().get();
		// Category 2 in the intent selects the app tab.
		assertTrue(activity.findViewById(R.id.rl_download_tab_app).isSelected());
		SwipeMenuListView list = list(activity, DownLoadAppFragment.class);
		assertEquals(2, list.getAdapter().getCount());

		// the paused task's button continues it from the DB's state; when done the apk goes to the installer
		Button weather = (Button) row(list, 1).getContentView().findViewById(R.id.btn_state);
		// Weather was stored paused, so its button offers to continue.
		assertEquals(activity.getString(R.string.download_continue), weather.getText());
		// After the tap, the test waits for the installer intent and checks that the file on disk
		// equals the whole apk.
		weather.performClick();
		await(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		DownloadTask done = DownloadTaskManager.getInstance().queryDownloadTask(APK + "weather.apk");
		assertEquals(DownloadState.FINISHED, done.getDownloadState());
		assertArrayEquals(apk, Files.readAllBytes(new File(done.getFilePath(), done.getFileName()).toPath()));

		// swiping the first row to the left shows its delete button, which drops the task and its file
		SwipeMenuLayout notes = row(list, 0);
		// The swipe runs along the row's vertical middle, from x 300 to 50, all at one timestamp.
		float y = notes.getTop() + notes.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		for (float[] step : new float[][] {{MotionEvent.ACTION_DOWN, 300}, {MotionEvent.ACTION_MOVE, 250},
				{MotionEvent.ACTION_MOVE, 50}, {MotionEvent.ACTION_UP, 50}}) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, (int) step[0], step[1], y, 0));
		}
		assertTrue(notes.isOpen());
		// Task files are named by the MD5 of their URL plus the extension, matching how task wrote
		// them.
		File file = new File(CommonUtil.getStorageApkDIR(), CommonUtil.MD5(APK + "notes.apk") + ".apk");
		assertTrue(file.exists());
		((ViewGroup) notes.getChildAt(1)).getChildAt(0).performClick();
		// Deleting removes the task from the manager and its file from disk, and the list shrinks
		// to one row.
		assertNull(DownloadTaskManager.getInstance().queryDownloadTask(APK + "notes.apk"));
		assertFalse(file.exists());
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void openingAnInstalledAppStartsItAndNoDownload() throws Exception {
		// the paused task's app got installed meanwhile; its row, the first, offers "open"
		DownloadTaskManager manager = DownloadTaskManager.getInstance();
		// With Notes gone, Weather is the first row.
		manager.deleteDownloadTask(manager.queryDownloadTask(APK + "notes.apk"));
		ComponentName main = new ComponentName("org.example.weather", "org.example.weather.Main");
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		// A launcher activity for org.example.weather makes that package appear installed. task
		// derived this package name from the title Weather.
		pm.addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, launcher);
		DownloadListActivity activity = Robolectric.buildActivity(DownloadListActivity.class,
				new Intent(app, DownloadListActivity.class).putExtra("category", 2)).setup().get();
		Button open = (Button) row(list(activity, DownLoadAppFragment.class), 0).getContentView().findViewById(R.id.btn_state);
		assertEquals(activity.getString(R.string.download_open), open.getText());

		// Open starts the app and leaves the download alone: the task is still PAUSE and the
		// button still says open.
		open.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
		assertEquals(DownloadState.PAUSE, manager.queryDownloadTask(APK + "weather.apk").getDownloadState());
		assertEquals(activity.getString(R.string.download_open), open.getText());
	}

	@Test
	public void theManagerShownAgainFollowsTheRunningDownload() throws Exception {
		// The gate holds the server after half the apk, so the download stays running at half
		// until it is counted down.
		CountDownLatch gate = new CountDownLatch(1);
		HttpServer server = DownloadEngineTest.serve(apk, apk.length / 2, gate);
		try {
			ActivityController<DownloadListActivity> controller = openWithRadioHalfIn(server);
			SwipeMenuListView list = list(controller.get(), DownLoadAppFragment.class);
			// The third row's state text, with half of the apk downloaded.
			String half = state(list, 2);

			// home, then the manager again: its rows are built anew while the download goes on
			controller.pause().stop().restart().start().resume();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(half, state(list, 2));
			// Releasing the gate lets the rest of the file arrive. The installer intent and
			// download_success show the row stayed tied to the task.
			gate.countDown();
			await(() -> shadowOf(app).peekNextStartedActivity() != null);
			assertEquals("application/vnd.android.package-archive", shadowOf(app).getNextStartedActivity().getType());
			assertEquals(controller.get().getString(R.string.download_success), state(list, 2));
		} finally {
			// This runs even when an assertion failed earlier. A second countDown on a latch
			// already at zero has no effect.
			gate.countDown();
			server.stop(0);
		}
	}

	/**
	 * Stores Radio, paused, at the server's gated address, then these tasks; opens the app tab, continues
	 * Radio (the third row) and waits till its first half is in.
	 */
	private ActivityController<DownloadListActivity> openWithRadioHalfIn(HttpServer server, DownloadTask... more)
			throws Exception {
		// The URL points at the gated server's port, so Radio's download is the one held at half.
		String url = "http://localhost:" + server.getAddress().getPort() + "/gated/radio.apk";
		DownloadDBHelper db = new DownloadDBHelper(app, "ShanDian.db", 3);
		// Radio is stored with an empty file after setUp's tasks, so it lands third in the app
		// tab, after Notes and Weather.
		db.insert(task(url, "Radio", 110, 2, DownloadState.PAUSE, CommonUtil.getStorageApkDIR(), new byte[0]));
		for (DownloadTask task : more) {
			db.insert(task);
		}
		db.close();
		ActivityController<DownloadListActivity> controller = Robolectric.buildActivity(DownloadListActivity.class,
				new Intent(app, DownloadListActivity.class).putExtra("category", 2)).setup();
		SwipeMenuListView list = list(controller.get(), DownLoadAppFragment.class);
		row(list, 2).getContentView().findViewById(R.id.btn_state).performClick();
		// The expected text uses integer percent 100 * (length / 2) / length. For example, a
		// 1000-byte apk gives 50000 / 1000 = 50, and 1001 bytes gives 50000 / 1001 = 49.
		String half = controller.get().getString(R.string.download_progress, 100 * (apk.length / 2) / apk.length);
		await(() -> half.equals(state(list, 2)));
		return controller;
	}

	/**
	 * Reads a row's app_state text. The position is an adapter position, which row converts to a
	 * visible child.
	 */
	private static String state(SwipeMenuListView list, int position) {
		return ((TextView) row(list, position).getContentView().findViewById(R.id.app_state)).getText().toString();
	}

	@Test
	public void aRunningAppDownloadKeepsItsPercentWhenTheRowsAboveAreDeleted() throws Exception {
		keepsItsPercentWhenTheRowsAboveAreDeleted(DownLoadAppFragment.class, 2, CommonUtil.getStorageApkDIR());
	}

	@Test
	public void aRunningMvDownloadKeepsItsPercentWhenTheRowsAboveAreDeleted() throws Exception {
		keepsItsPercentWhenTheRowsAboveAreDeleted(DownLoadMvFragment.class, 3, CommonUtil.getStorageVideoDIR());
	}

	/** The third row downloads while the two above it are swiped away: bound anew in another row's view, it still shows its percent. */
	private void keepsItsPercentWhenTheRowsAboveAreDeleted(Class<?> tab, int category, String dir) throws Exception {
		CountDownLatch gate = new CountDownLatch(1);
		HttpServer server = DownloadEngineTest.serve(apk, apk.length / 2, gate);
		try {
			// The URL has no extension. task still names the file by MD5 plus .apk or .mp4, chosen
			// from the category.
			String url = "http://localhost:" + server.getAddress().getPort() + "/gated/radio";
			DownloadDBHelper db = new DownloadDBHelper(app, "ShanDian.db", 3);
			// The mv tab starts with only one seeded row. Evening is added so that Radio is the
			// third row here too, as in the app tab.
			if (category == 3) {
				db.insert(task(MV + "?evening", "Evening", 0, 3, DownloadState.FINISHED, dir, apk));
			}
			db.insert(task(url, "Radio", 110, category, DownloadState.PAUSE, dir, new byte[0]));
			db.close();
			DownloadListActivity activity = Robolectric.buildActivity(DownloadListActivity.class,
					new Intent(app, DownloadListActivity.class).putExtra("category", category)).setup().get();
			SwipeMenuListView list = list(activity, tab);
			row(list, 2).getContentView().findViewById(R.id.btn_state).performClick();
			String half = activity.getString(R.string.download_progress, 100 * (apk.length / 2) / apk.length);
			await(() -> half.equals(state(list, 2)));

			// Deleting row 0 twice removes the two rows above Radio. Its task is then bound into
			// the first view and must still show half.
			swipeDelete(list, 0);
			swipeDelete(list, 0);
			assertEquals(1, list.getAdapter().getCount());
			assertEquals(half, state(list, 0));
		} finally {
			gate.countDown();
			server.stop(0);
		}
	}

	/** Swipes the row to the left and taps the delete button that shows. */
	private static void swipeDelete(SwipeMenuListView list, int position) {
		// The gesture matches the first test's swipe. The menu must be open before its first
		// child, the delete button, is tapped, and idling lets the removal show.
		SwipeMenuLayout row = row(list, position);
		float y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		for (float[] step : new float[][] {{MotionEvent.ACTION_DOWN, 300}, {MotionEvent.ACTION_MOVE, 250},
				{MotionEvent.ACTION_MOVE, 50}, {MotionEvent.ACTION_UP, 50}}) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, (int) step[0], step[1], y, 0));
		}
		assertTrue(row.isOpen());
		((ViewGroup) row.getChildAt(1)).getChildAt(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void mvTabPlaysADownloadedMv() throws Exception {
		// With no category extra, the manager opens on the mv tab.
		DownloadListActivity activity = Robolectric.buildActivity(DownloadListActivity.class).setup().get();
		assertTrue(activity.findViewById(R.id.rl_download_tab_mv).isSelected());
		SwipeMenuListView list = list(activity, DownLoadMvFragment.class);
		Button play = (Button) row(list, 0).getContentView().findViewById(R.id.btn_state);
		// A finished mv's button shows paly_mv.
		assertEquals(activity.getString(R.string.paly_mv), play.getText());
		play.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(MusicPlayerDetailActivity.class.getName(), started.getComponent().getClassName());
		// The player receives the task as an MvInfo extra named musicInfo, which carries the
		// download URL.
		assertEquals(MV, ((MvInfo) started.getSerializableExtra("musicInfo")).getDownLoadUrl());
	}

	@Test
	public void theManagerRebuiltByTheSystemShowsItsAppTabAgain() throws Exception {
		ActivityController<DownloadListActivity> controller = Robolectric.buildActivity(DownloadListActivity.class,
				new Intent(app, DownloadListActivity.class).putExtra("category", 2)).setup();
		// recreate destroys the activity and builds it again from its saved state. The app tab and
		// its two rows must come back.
		controller.recreate();
		assertEquals(2, list(controller.get(), DownLoadAppFragment.class).getAdapter().getCount());
	}

	@Test
	public void aDownloadFailingAfterTheManagerClosedIsKeptFailed() throws Exception {
		CountDownLatch gate = new CountDownLatch(1);
		HttpServer server = DownloadEngineTest.serve(apk, apk.length / 2, gate);
		try {
			// Clock is added paused after Radio, so the app tab holds Notes, Weather, Radio and
			// Clock in that order.
			ActivityController<DownloadListActivity> controller = openWithRadioHalfIn(server,
					task(APK + "clock.apk", "Clock", 111, 2, DownloadState.PAUSE, CommonUtil.getStorageApkDIR(), new byte[0]));
			SwipeMenuListView list = list(controller.get(), DownLoadAppFragment.class);

			// weather, then clock, wait behind radio; the user leaves, and weather's server fails
			row(list, 1).getContentView().findViewById(R.id.btn_state).performClick();
			row(list, 3).getContentView().findViewById(R.id.btn_state).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// The activity is destroyed before either of them finishes, so their results arrive
			// with no screen showing.
			controller.pause().stop().destroy();
			// The next request for Weather's path fails. Releasing the gate then lets Radio finish
			// and the waiting downloads proceed.
			BackendStub.failNext("/apk/weather.apk");
			gate.countDown();
			DownloadTaskManager manager = DownloadTaskManager.getInstance();
			// clock starts only once weather's failure has been handed to the closed manager's tab
			await(() -> manager.queryDownloadTask(APK + "clock.apk").getDownloadState() == DownloadState.FINISHED);
			// Weather's failure is kept in the manager as FAILED.
			assertEquals(DownloadState.FAILED, manager.queryDownloadTask(APK + "weather.apk").getDownloadState());
		} finally {
			gate.countDown();
			server.stop(0);
		}
	}

	@Test
	public void installingADownloadedAppEarnsItsGolds() throws Exception {
		// Accounts are reset and a user logged in so that the golds can be credited to that phone.
		AccountsTestSupport.reset();
		AccountsTestSupport.login("13800000101");
		// MainActivity is set up before the broadcast. The test expects the package-added intent
		// to be handled from there.
		Robolectric.buildActivity(MainActivity.class).setup();
		// org.example.notes is the package of the Notes task finished in setUp.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.notes")));
		// The toast shows award_golds with 10, and BackendStub has credited 10 golds to the
		// logged-in phone.
		await(() -> app.getString(R.string.award_golds, "10").equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertEquals(10, BackendStub.golds("13800000101"));
		AccountsTestSupport.restart();
	}

	/**
	 * Builds a task and writes content to its file. finishedSize is the length of those bytes,
	 * while totalSize is always the full apk length; Weather's 200 bytes is one such partial file.
	 * The package is org.example plus the lowercased title, which the installed-app tests rely on.
	 */
	private DownloadTask task(String url, String title, int id, int category, DownloadState state, String dir, byte[] content)
			throws Exception {
		String name = CommonUtil.MD5(url) + (category == 3 ? ".mp4" : ".apk");
		DownloadTask task = new DownloadTask(url, name, title, null, "org.example." + title.toLowerCase(), "");
		task.setFilePath(dir);
		task.setShowType(1);
		task.setLoadId(id);
		task.setCategory(category);
		task.setDownloadState(state);
		task.setFinishedSize(content.length);
		task.setTotalSize(apk.length);
		Files.write(new File(dir, name).toPath(), content);
		return task;
	}

	private static SwipeMenuListView list(DownloadListActivity activity, Class<?> fragment) {
		// Returns the first fragment of the given class whose view holds a non-empty list. A tab
		// without rows, or one not yet created, is skipped, and no match fails the test.
		for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (fragment.isInstance(f) && f.getView() != null
					&& ((SwipeMenuListView) f.getView().findViewById(R.id.lv_download_list)).getAdapter().getCount() > 0) {
				return (SwipeMenuListView) f.getView().findViewById(R.id.lv_download_list);
			}
		}
		throw new AssertionError("no list of " + fragment.getSimpleName());
	}

	private static SwipeMenuLayout row(SwipeMenuListView list, int position) {
		// Converts an adapter position to a child index by subtracting the first visible position.
		// A position scrolled out of view gives null, and the cast assumes each row view is a
		// SwipeMenuLayout.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		return (SwipeMenuLayout) row;
	}
}
