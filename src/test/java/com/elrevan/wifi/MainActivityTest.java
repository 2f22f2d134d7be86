package com.elrevan.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.elrevan.wifi.activity.AppListActivity;
import com.elrevan.wifi.activity.WebViewActivity;
import com.elrevan.wifi.beans.AccountsTestSupport;
import com.elrevan.wifi.beans.MvInfo;
import com.elrevan.wifi.beans.NavigationInfo;
import com.elrevan.wifi.beans.NewsInfo;
import com.elrevan.wifi.fragments.MvFragment;
import com.elrevan.wifi.fragments.NewsFragment;
import com.elrevan.wifi.mconst.AppConst;
import com.elrevan.wifi.mconst.BroadCastConst;
import com.elrevan.wifi.mconst.RequestConst;
import com.elrevan.wifi.stub.BackendStub;
import com.elrevan.wifi.views.PullToRefreshLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home screen against the stand-in backend: the feed from market.newGetList and Market.isnav,
 * pull to refresh without the cache, the shortcuts and the taps that open pages.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The expected values, read fresh for each test.
	 */
	private JSONObject data;
	private ActivityController<MainActivity> controller;
	private MainActivity home;

	/**
	 * A JUnit rule wraps each test, setUp included.
	 */
	@Rule
	public final TestRule session = AccountsTestSupport.session();

	@Before
	public void setUp() throws Exception {
		// The path is relative to the working directory the tests run in.
		data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data.json")), "UTF-8"));
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		home = controller.get();
		waitFor(() -> text(R.id.tv_joke_abstract).length() > 0);
		CleanEnd.settle(); // the list request caches its reply and ends after the feed is shown
	}

	@Test
	public void feedFillsBannerJokesNewsGamesAndApps() throws Exception {
		assertEquals(View.VISIBLE, home.findViewById(R.id.fragment_banner).getVisibility());
		// One banner page per entry of the banner array.
		assertEquals(data.getJSONArray("banner").length(), ((ViewPager) home.findViewById(R.id.vp_spread)).getAdapter().getCount());
		// The joke is compared as HTML rendered to plain text, not as the raw string.
		assertEquals(Html.fromHtml(data.getJSONArray("jokes").getString(0)).toString(), text(R.id.tv_joke_abstract));
		// The first news slot shows the first item of the first group.
		assertEquals(data.getJSONArray("news").getJSONArray(0).getJSONObject(0).getString("title"),
				((TextView) home.findViewById(R.id.news_nor_4).findViewById(R.id.tv_news_normal_abstract)).getText().toString());
		assertTrue(((GridView) home.findViewById(R.id.gv_game)).getAdapter().getCount() > 0);
		assertTrue(((GridView) home.findViewById(R.id.gv_app)).getAdapter().getCount() > 0);
	}

	@Test
	public void headButtonOpensTheLeftMenuWhichRefreshesTheUser() throws Exception {
		// The count is taken after login, so only a request caused by opening the menu can raise
		// it.
		AccountsTestSupport.login("13800000066");
		int asked = BackendStub.requests("User.getUser");
		DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.id_drawerLayout);
		home.findViewById(R.id.ll_mine).performClick();
		// Advancing the clock one second lets the drawer's animation steps run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		drawer.computeScroll(); // the frame drawn once the drawer has slid in
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(drawer.isDrawerOpen(home.findViewById(R.id.id_left_menu)));
		AccountsTestSupport.await(() -> BackendStub.requests("User.getUser") > asked);
	}

	@Test
	public void isnavShowsOrHidesItsSections() throws Exception {
		int[] sections = {R.id.fragment_Mv, R.id.fragment_games, R.id.fragment_apps};
		for (int id : sections) {
			// Each of these sections starts hidden, even after the first feed.
			assertEquals(View.GONE, home.findViewById(id).getVisibility());
		}
		BackendStub.nav("game", false);
		try {
			pullToRefresh();
			waitFor(() -> home.findViewById(R.id.fragment_apps).getVisibility() == View.VISIBLE);
		} finally {
			// Puts the stub's game setting back, so later tests get the default reply.
			BackendStub.nav("game", true);
		}
		for (int id : new int[]{R.id.fragment_news, R.id.fragment_jokes, R.id.fragment_Mv, R.id.fragment_apps}) {
			assertEquals(View.VISIBLE, home.findViewById(id).getVisibility());
		}
		assertEquals(View.GONE, home.findViewById(R.id.fragment_games).getVisibility());
	}

	@Test
	public void pullToRefreshReloadsWithoutTheCache() throws Exception {
		// Counted after setUp's load, so only the loads below change it.
		int asked = BackendStub.requests(RequestConst.MARKET_NEW_LIST);
		// An array so the receiver can count into it.
		int[] loads = {0};
		home.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				loads[0]++;
			}
		}, new IntentFilter(BroadCastConst.GETLIST_SUCCESS));
		// The resume reloads the feed, which must broadcast GETLIST_SUCCESS once and, per the
		// message below, take it from the cache.
		controller.pause().resume();
		waitFor(() -> loads[0] == 1);
		CleanEnd.settle();
		assertEquals("a resume within 12 h takes the cache", asked, BackendStub.requests(RequestConst.MARKET_NEW_LIST));
		pullToRefresh();
		// state_tv is the pull head's text, which shows refresh_succeed once refreshFinish reports
		// success.
		waitFor(() -> text(R.id.state_tv).equals(home.getString(R.string.refresh_succeed)));
		// Exactly one new list request shows the pull skipped the cache.
		assertEquals(asked + 1, BackendStub.requests(RequestConst.MARKET_NEW_LIST));
	}

	@Test
	public void shortcutScrollsToItsSection() throws Exception {
		// The music section stays hidden until a refresh, so the shortcut needs one first.
		pullToRefresh();
		GridView grid = (GridView) home.findViewById(R.id.gridview);
		waitFor(() -> grid.getChildCount() > 0 && home.findViewById(R.id.fragment_Mv).getVisibility() == View.VISIBLE);
		int position = 0;
		// Finds the position of the music shortcut in the adapter.
		while (((NavigationInfo) grid.getAdapter().getItem(position)).getId() != AppConst.FIND_NAVIGATION_MUSIC) {
			position++;
		}
		grid.performItemClick(grid.getChildAt(position), position, position);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		home.findViewById(R.id.myscrollview).computeScroll(); // the frame drawn once the smooth scroll is over
		// The scroll ends with the section's top at the top of the scroll view.
		assertEquals((int) home.findViewById(R.id.fragment_Mv).getY(), home.findViewById(R.id.myscrollview).getScrollY());
	}

	@Test
	public void bannerNewsItemAndCardHeaderOpenTheirPages() throws Exception {
		ViewPager banner = (ViewPager) home.findViewById(R.id.vp_spread);
		waitFor(() -> banner.getChildCount() > 0);
		banner.getChildAt(0).performClick();
		Intent page = shadowOf(home).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
		// The url is looked up by the pager's current item, since child 0 need not be the page at
		// that index.
		assertEquals(data.getJSONArray("banner").getJSONObject(banner.getCurrentItem()).getString("url"), page.getStringExtra("url"));

		home.findViewById(R.id.news_nor_4).performClick();
		page = shadowOf(home).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(data.getJSONArray("news").getJSONArray(0).getJSONObject(0).getString("url"), page.getStringExtra("url"));

		home.findViewById(R.id.ll_moregame).performClick();
		page = shadowOf(home).getNextStartedActivity();
		assertEquals(AppListActivity.class.getName(), page.getComponent().getClassName());
		// More-games opens the app list with appType 1.
		assertEquals(1, page.getIntExtra("appType", 0));
	}

	@Test
	public void newsWithFewerGroupsThanTheOneShownShowsTheFirstGroup() throws Exception {
		View news = home.findViewById(R.id.fragment_news);
		news.findViewById(R.id.ll_change).performClick();
		TextView title = (TextView) news.findViewById(R.id.news_nor_4).findViewById(R.id.tv_news_normal_abstract);
		// The change button moves to the second group.
		assertEquals(data.getJSONArray("news").getJSONArray(1).getJSONObject(0).getString("title"), title.getText().toString());

		// the next feed has one group only
		List<NewsInfo> group = new ArrayList<>();
		for (int i = 0; i < 4; i++) {
			group.add(NewsInfo.parseData(data.getJSONArray("news").getJSONArray(0).getJSONObject(i), new ArrayList<String>()));
		}
		((NewsFragment) home.getSupportFragmentManager().findFragmentById(R.id.fragment_news)).setNewsListInfo(Arrays.asList(group));
		// The shown index no longer exists, so the fragment falls back to the first group.
		assertEquals(data.getJSONArray("news").getJSONArray(0).getJSONObject(0).getString("title"), title.getText().toString());
	}

	@Test
	public void anMvTappedWhileAReloadFailsOpensTheOneShown() throws Exception {
		GridView grid = (GridView) home.findViewById(R.id.grid_mv);
		waitFor(() -> grid.getAdapter().getCount() > 0);
		String shown = ((MvInfo) grid.getAdapter().getItem(0)).getTitle();
		// the reload's request thread has failed and emptied the lists; the screen is not yet redrawn
		BackendStub.failNext("/json/mv_index.json");
		// Threads alive before the reload, so the reload's new threads can be told apart.
		Set<Thread> running = Thread.getAllStackTraces().keySet();
		((MvFragment) home.getSupportFragmentManager().findFragmentById(R.id.fragment_Mv)).reFreshData();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Unnamed threads get Thread- names; each new one gets up to 10 s to end, while the
			// main looper is not run, so the screen keeps the old items.
			if (!running.contains(t) && t.getName().startsWith("Thread-")) {
				t.join(10000);
			}
		}
		// A null view with position 0 stands for a tap on the first cell as drawn.
		grid.performItemClick(null, 0, 0);
		assertEquals(shown, ((MvInfo) shadowOf(home).getNextStartedActivity().getSerializableExtra("musicInfo")).getTitle());
	}

	@Test
	public void closingTheHomeScreenStopsItsBannerTimers() throws Exception {
		waitFor(() -> ((ViewPager) home.findViewById(R.id.vp_spread)).getChildCount() > 0);
		// java.util.Timer threads are named Timer-N; closing the screen must end at least one of
		// them.
		int running = timerThreads();
		controller.pause().stop().destroy();
		waitFor(() -> timerThreads() < running);
	}

	private static int timerThreads() {
		int count = 0;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().startsWith("Timer-") && t.isAlive()) {
				count++;
			}
		}
		return count;
	}

	/** A finger pulling the page down from its top and letting go. */
	private void pullToRefresh() {
		PullToRefreshLayout layout = (PullToRefreshLayout) home.findViewById(R.id.refresh_view);
		long now = SystemClock.uptimeMillis();
		layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 50; y <= 450; y += 50) {
			layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 450, 0));
	}

	private String text(int id) {
		return ((TextView) home.findViewById(id)).getText().toString();
	}

	/** Runs the main looper while the backend's answers come in on other threads. */
	private static void waitFor(Callable<Boolean> done) throws Exception {
		// Up to 200 rounds of 50 ms, about 10 s; the final idle handles a reply that landed during
		// the last sleep.
		for (int i = 0; i < 200 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("timed out", done.call());
	}
}
