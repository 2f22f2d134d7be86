/*
 * Opens the app list screen with appType 2 over BackendStub's Market.run pages and checks paging,
 * sorting, switching to games, pull to refresh and a row's download button. setUp restarts the
 * download manager and waits for the first ten titles, so each test starts from a loaded page 1.
 * Titles are read through the wrapped SpreadListAdapter, and gestures are sent as raw MotionEvents
 * so the screen's own touch handling decides when to load more or refresh. replyQueued inspects
 * the screen's private handler to catch a reply after it arrives but before it is shown.
 */
package com.elrevan.wifi.activity;

import static com.elrevan.wifi.beans.AccountsTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elrevan.wifi.CleanEnd;
import com.elrevan.wifi.R;
import com.elrevan.wifi.adapters.SpreadListAdapter;
import com.elrevan.wifi.download.DownloadEngineTest;
import com.elrevan.wifi.download.DownloadState;
import com.elrevan.wifi.download.DownloadTaskManager;
import com.elrevan.wifi.mconst.AppConst;
import com.elrevan.wifi.stub.BackendStub;
import com.elrevan.wifi.utils.CommonUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The app and game list (Market.run): pages, sort, category, pull to refresh, and a row's download. */
@RunWith(RobolectricTestRunner.class)
public class AppListActivityTest {
	@Rule
	public final CleanEnd cleanEnd = new CleanEnd();
	/**
	 * Kept so that a test can drive later lifecycle steps, such as pause and resume or visible, on
	 * the same screen.
	 */
	private ActivityController<AppListActivity> controller;
	private AppListActivity activity;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		// The backend starts before the screen is built, so the first Market.run request has a
		// server to reach. The download manager is restarted for each test.
		BackendStub.start();
		DownloadEngineTest.restartManager();
		controller = Robolectric.buildActivity(AppListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), AppListActivity.class).putExtra("appType", 2)).setup();
		activity = controller.get();
		list = (ListView) activity.findViewById(R.id.lv_applist);
		// Page 1 holds ten rows.
		await(() -> titles().size() == 10);
	}

	@Test
	public void pagesSortsSwitchesAndRefreshes() throws Exception {
		assertEquals(Arrays.asList("Scanner", "Radio", "Translate", "Clock"), titles().subList(0, 4));
		// Reaching the end asks for page 2, which adds a single row, Notes. The footer then
		// switches to load_end.
		scrollToEnd();
		await(() -> titles().size() == 11);
		assertEquals("Notes", titles().get(10));
		assertEquals(activity.getString(R.string.load_end), footerText());

		// a new sort starts again at page 1, and scrolling to the end asks for page 2 again
		activity.findViewById(R.id.app_hot).performClick();
		// The hot sort's page 1 replaces the rows, and the footer shows the pull-to-load text
		// again.
		await(() -> titles().get(0).equals("Maps"));
		assertEquals(activity.getString(R.string.pullup_to_load), footerText());
		scrollToEnd();
		await(() -> titles().size() == 11);
		// This sort's page 2 appends Scanner as the eleventh title.
		assertEquals(Arrays.asList("Maps", "Weather", "Music", "Notes", "Translate"), titles().subList(0, 5));
		assertEquals("Scanner", titles().get(10));

		activity.findViewById(R.id.change_ll).performClick();
		// The switch shows the games list under the find_game title. The emptiness check covers
		// the moment the list has been cleared before the games arrive.
		await(() -> !titles().isEmpty() && titles().get(0).equals("Pool"));
		assertEquals(activity.getString(R.string.find_game), ((TextView) activity.findViewById(R.id.accounts_top_title)).getText());

		// back at the top, pull the list down past the head and let go: page 1 is asked again, without the cache
		list.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		// The count is taken before the pull, so the wait below sees exactly one new Market.run
		// request.
		int asked = BackendStub.requests("Market.run");
		View refresh = activity.findViewById(R.id.refresh_view);
		long t = SystemClock.uptimeMillis();
		// All four events share one timestamp, so only the distance matters: a press at y 10,
		// moves to 200 and 400, then release at 400.
		for (int[] step : new int[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 200},
				{MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400}}) {
			refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, step[0], 100, step[1], 0));
		}
		// Both conditions are needed: the extra request alone would already be true before the
		// reply is shown in the head.
		await(() -> BackendStub.requests("Market.run") == asked + 1
				&& activity.getString(R.string.refresh_succeed).equals(headText()));
	}

	@Test
	public void aRowTappedWhileARefreshIsUnderwayOpensItsPageAndASwitchEmptiesTheList() throws Exception {
		// pulled to refresh: until the reply is shown, the rows and their taps stay as they were
		pullToRefresh();
		// Message 10 is the page-1 reply. Waiting until it is queued, without running it, means
		// the tap below acts on the old rows.
		replyQueued(10);
		// Tapping the first row still opens its WebViewActivity page from the old data.
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		assertEquals(WebViewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// The wait then lets the queued reply be handled and shown.
		await(() -> activity.getString(R.string.refresh_succeed).equals(headText()));

		// the games are asked for: the apps' rows go at once
		activity.findViewById(R.id.change_ll).performClick();
		// The rows are cleared at once on the switch, before the games reply arrives.
		assertTrue(titles().isEmpty());
		await(() -> titles().size() == 10 && titles().get(0).equals("Pool"));
	}

	@Test
	public void aStoredPageWithoutHasMoreShowsNoListAndAPullLoadsIt() throws Exception {
		// the games' page 1 as stored from an earlier reply that lacked hasMore
		CommonUtil.saveSharedPrefrences(AppConst.REQUEST_BASE_URL + "?method=Market.run"
				+ "category=1&page=1&jsonOption=0&desc=1",
				"{\"method\":\"Market.run\",\"data\":{\"list\":[]},\"saveTime\":" + System.currentTimeMillis() + "}");
		// The screen is built only up to resume. replyQueued then waits for the page-1 reply
		// before the screen is made visible and the looper drained.
		controller = Robolectric.buildActivity(AppListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), AppListActivity.class).putExtra("appType", 1))
				.create().start().postCreate(null).resume();
		activity = controller.get();
		replyQueued(10);
		controller.visible();
		shadowOf(Looper.getMainLooper()).idle();
		list = (ListView) activity.findViewById(R.id.lv_applist);
		// The screen shows no rows even after the reply has been handled.
		assertTrue(titles().isEmpty());

		// A pull asks again, and this time the ten games appear.
		pullToRefresh();
		await(() -> titles().size() == 10 && titles().get(0).equals("Pool"));
	}

	@Test
	public void aRowDownloadsTheAppHandsItToTheInstallerAndOpensItOnceInstalled() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The first row is Scanner, so its button downloads the scanner apk.
		list.getChildAt(0).findViewById(R.id.pb_download).performClick();
		await(() -> DownloadTaskManager.getInstance().isUrlDownloaded("http://data.wifi-app.example:2088/apk/scanner.apk"));
		// Once the download is done, the apk is handed on through an ACTION_VIEW intent of the
		// package-archive type.
		await(() -> {
			Intent started = shadowOf(app).peekNextStartedActivity();
			return started != null && Intent.ACTION_VIEW.equals(started.getAction());
		});
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(DownloadState.FINISHED, DownloadTaskManager.getInstance()
				.queryDownloadTaskByPackage("org.example.scanner").getDownloadState());

		// once installed, the row's button opens the app
		ComponentName main = new ComponentName("org.example.scanner", "org.example.scanner.Main");
		// Registering a launcher activity for the scanner package makes it appear installed to the
		// package manager.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
		// The pause and resume come before the tap so the row reflects the newly installed
		// package. Its button then starts the app's main activity.
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		list.getChildAt(0).findViewById(R.id.pb_download).performClick();
		await(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());

		// a tap on the icon opens the app's page
		list.getChildAt(1).findViewById(R.id.spread_icon).performClick();
		// The icon opens a WebViewActivity whose url names Market.item and the row's id, 110.
		await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent page = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
		assertTrue(page.getStringExtra("url"), page.getStringExtra("url").contains("Market.item") && page.getStringExtra("url").contains("id=110"));
	}

	/** Pulls the list down past the head and lets go, which asks for page 1 again. */
	private void pullToRefresh() {
		// This is the same gesture as the inline one in the first test: one timestamp, press at y
		// 10, moves to 200 and 400, then release.
		View refresh = activity.findViewById(R.id.refresh_view);
		long t = SystemClock.uptimeMillis();
		for (int[] step : new int[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 200},
				{MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400}}) {
			refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, step[0], 100, step[1], 0));
		}
	}

	/** Waits, without running the main looper, until the screen's reply message (10 page 1, 9 later) is queued. */
	private void replyQueued(int what) throws Exception {
		// Reflection reaches the private mHandler. Renaming that field makes this helper throw
		// NoSuchFieldException.
		Field field = AppListActivity.class.getDeclaredField("mHandler");
		field.setAccessible(true);
		Handler handler = (Handler) field.get(activity);
		// Polls every 10 ms for up to 10 seconds. Only hasMessages is checked, so the message
		// stays queued until the test lets the looper run.
		long end = System.currentTimeMillis() + 10000;
		while (!handler.hasMessages(what)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/** Drags the list up as a finger does, slowly enough not to fling, until it stops at its end. */
	private void scrollToEnd() {
		// Each round is one drag from y 300 to 50 over 900 ms, most of it in the last 400 ms.
		// After 10 rounds it stops even if the end was not reached, and the caller's wait then
		// fails.
		long t = SystemClock.uptimeMillis();
		int i = 0;
		do {
			for (int[] step : new int[][] {{MotionEvent.ACTION_DOWN, 300, 0}, {MotionEvent.ACTION_MOVE, 250, 100},
					{MotionEvent.ACTION_MOVE, 50, 500}, {MotionEvent.ACTION_UP, 50, 900}}) {
				list.dispatchTouchEvent(MotionEvent.obtain(t, t + step[2], step[0], 100, step[1], 0));
			}
			shadowOf(Looper.getMainLooper()).idle();
			// Each round starts a second after the previous one, so their event times never
			// overlap.
			t += 1000;
		} while (++i < 10 && list.getLastVisiblePosition() < list.getCount() - 1);
	}

	private List<String> titles() {
		// Reading from the wrapped adapter leaves out the header and footer views, which only the
		// HeaderViewListAdapter counts.
		SpreadListAdapter adapter = (SpreadListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			titles.add(adapter.getItem(i).getAppName());
		}
		return titles;
	}

	private String footerText() {
		// The footer is looked up through the list because it is added to the list's views.
		return ((TextView) list.findViewById(R.id.tv_loadstate)).getText().toString();
	}

	private String headText() {
		// The pull head's state text reads refresh_succeed once a refreshed reply has been shown.
		return ((TextView) activity.findViewById(R.id.state_tv)).getText().toString();
	}
}
