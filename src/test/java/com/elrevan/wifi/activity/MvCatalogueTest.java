package com.elrevan.wifi.activity;

import static com.elrevan.wifi.beans.AccountsTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.elrevan.wifi.CleanEnd;
import com.elrevan.wifi.R;
import com.elrevan.wifi.beans.MvInfo;
import com.elrevan.wifi.fragments.MvGridViewFragment;
import com.elrevan.wifi.fragments.MvListFragment;
import com.elrevan.wifi.stub.BackendStub;
import com.elrevan.wifi.views.LoadMoreGridView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Set;

/** The MV catalogue: categories as tabs (MvListActivity), paged grids and the list form. */
@RunWith(RobolectricTestRunner.class)
public class MvCatalogueTest {
	@Rule
	public final CleanEnd cleanEnd = new CleanEnd();

	@Before
	public void setUp() {
		BackendStub.start();
	}

	private static Fragment page(MvListActivity activity, int page) {
		return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp_mvList + ":" + page);
	}

	private static LoadMoreGridView grid(MvListActivity activity, int page) {
		Fragment f = page(activity, page);
		return f == null || f.getView() == null ? null : (LoadMoreGridView) f.getView().findViewById(R.id.lv_mv);
	}

	@Test
	public void categoriesBecomeTabsAndEachTabPagesItsMvs() throws Exception {
		MvListActivity activity = Robolectric.buildActivity(MvListActivity.class).setup().get();
		RadioGroup tabs = (RadioGroup) activity.findViewById(R.id.rg_nav_content);
		await(() -> tabs.getChildCount() == 3);
		assertEquals("Mainland", ((RadioButton) tabs.getChildAt(0)).getText().toString());
		assertEquals("Western", ((RadioButton) tabs.getChildAt(2)).getText().toString());

		// category 1 comes in two pages: after the first (hasMore true) the grid can be pulled up,
		// after the second (hasMore false) no more
		await(() -> grid(activity, 0) != null && grid(activity, 0).getCount() == 4);
		LoadMoreGridView first = grid(activity, 0);
		assertTrue(first.canPullUp());
		((MvGridViewFragment) page(activity, 0)).onLoadMore(null);
		await(() -> first.getCount() == 5);
		assertFalse(first.canPullUp());

		// a tab click turns the pager, and that page holds its own category
		tabs.getChildAt(2).performClick();
		await(() -> grid(activity, 2) != null && grid(activity, 2).getCount() == 2);
		assertEquals(2, ((ViewPager) activity.findViewById(R.id.vp_mvList)).getCurrentItem());

		// an MV plays in the player, with its category kept
		first.performItemClick(null, 1, 1);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MusicPlayerDetailActivity.class.getName(), next.getComponent().getClassName());
		MvInfo mv = (MvInfo) next.getSerializableExtra("musicInfo");
		assertEquals("River Song", mv.getTitle());
		assertEquals("1", mv.getCategory());
		assertEquals("http://media.example:2088/mv/mv2.mp4", mv.getUrl());
	}

	@Test
	public void aFailedPageIsAskedForAgainByTheNextPull() throws Exception {
		MvListActivity activity = Robolectric.buildActivity(MvListActivity.class).setup().get();
		await(() -> grid(activity, 0) != null && grid(activity, 0).getCount() == 4);
		View layout = page(activity, 0).getView().findViewById(R.id.refresh_view);
		TextView state = (TextView) layout.findViewById(R.id.loadstate_tv);
		// the four fit on the screen: a drag up is still a pull up
		// page 2 answers 500 once: the foot tells the failure and no item comes
		BackendStub.failNext("/json/mv_run_1_2.json");
		pullUp(layout);
		await(() -> state.getText().toString().equals(activity.getString(R.string.load_fail)));
		assertEquals(4, grid(activity, 0).getCount());

		// the foot goes back, and the next pull asks for page 2 again
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		pullUp(layout);
		await(() -> grid(activity, 0).getCount() == 5);
	}

	@Test
	public void aRecreatedCatalogueShowsEachTabItsOwnMvs() throws Exception {
		ActivityController<MvListActivity> controller = Robolectric.buildActivity(MvListActivity.class).setup();
		RadioGroup tabs = (RadioGroup) controller.get().findViewById(R.id.rg_nav_content);
		await(() -> tabs.getChildCount() == 3);
		tabs.getChildAt(2).performClick();
		await(() -> grid(controller.get(), 2) != null && grid(controller.get(), 2).getCount() == 2);

		// the system re-creates the screen (the phone is turned): each page comes back with its own category
		MvListActivity again = controller.recreate().get();
		await(() -> grid(again, 2) != null && grid(again, 2).getCount() == 2);
		assertEquals("Summer Road", ((MvInfo) grid(again, 2).getAdapter().getItem(0)).getTitle());
		((RadioGroup) again.findViewById(R.id.rg_nav_content)).getChildAt(0).performClick();
		await(() -> grid(again, 0) != null && grid(again, 0).getCount() == 4);
		assertEquals("Morning Light", ((MvInfo) grid(again, 0).getAdapter().getItem(0)).getTitle());
	}

	/** A finger pulls the content up past the foot and lets go. */
	private static void pullUp(View layout) {
		for (int[] step : new int[][] {{MotionEvent.ACTION_DOWN, 400}, {MotionEvent.ACTION_MOVE, 0}, {MotionEvent.ACTION_UP, 0}}) {
			layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, step[0], 10, step[1], 0));
		}
	}

	@Test
	public void theListFormLoadsAndStopsAtTheEnd() throws Exception {
		ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
		FragmentActivity host = controller.get();
		MvListFragment fragment = new MvListFragment(host, "1");
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		ListView list = (ListView) fragment.getView().findViewById(R.id.lv_mv);
		// the rows, and the load-more footer
		await(() -> list.getCount() == 4 + 1);

		// the next page adds its row and says hasMore false: the footer tells the end
		fragment.onLoad();
		TextView state = (TextView) fragment.getView().findViewById(R.id.tv_loadstate);
		await(() -> state.getText().toString().equals(host.getString(R.string.load_end)));
		assertEquals(5 + 1, list.getCount());

		// a pull down reloads the first page; a tap on the last row while the page comes in (its
		// request thread is done, the screen not yet redrawn) still opens that row's MV
		Set<Thread> running = Thread.getAllStackTraces().keySet();
		fragment.onRefresh(null);
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (!running.contains(t) && t.getName().startsWith("Thread-")) {
				t.join(10000);
			}
		}
		list.performItemClick(null, 4, 4);
		assertEquals("Lantern", ((MvInfo) shadowOf(host).getNextStartedActivity().getSerializableExtra("musicInfo")).getTitle());
		await(() -> state.getText().toString().equals(host.getString(R.string.pullup_to_load)));
		await(() -> list.getCount() == 4 + 1);
		list.performItemClick(null, 0, 0);
		Intent next = shadowOf(host).getNextStartedActivity();
		assertEquals("Morning Light", ((MvInfo) next.getSerializableExtra("musicInfo")).getTitle());
		assertTrue(next.getComponent().getClassName().endsWith("MusicPlayerDetailActivity"));

		// the system re-creates the host: a pull down loads the same category, and a tap plays its MV
		FragmentActivity again = controller.recreate().get();
		MvListFragment restored = (MvListFragment) again.getSupportFragmentManager().findFragmentById(android.R.id.content);
		ListView rows = (ListView) restored.getView().findViewById(R.id.lv_mv);
		restored.onRefresh(null);
		await(() -> rows.getCount() == 4 + 1);
		rows.performItemClick(null, 1, 1);
		assertEquals("River Song", ((MvInfo) shadowOf(again).getNextStartedActivity().getSerializableExtra("musicInfo")).getTitle());
	}
}
