/*
 * Drives WelcomeActivity under Robolectric to check the first-run guide and the later jump
 * straight to MainActivity. The first test builds the activity twice in one run, so whatever the
 * first launch records must carry over to the second launch. The second test recreates the
 * activity while it shows the last page. It then checks that the pager position, that page's
 * picture and its start button all come back.
 */
package com.elrevan.wifi.activity;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.elrevan.wifi.CleanEnd;
import com.elrevan.wifi.MainActivity;
import com.elrevan.wifi.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: a first run shows the three-page guide, whose start button on the last page opens the
 * home screen; a later start goes straight to the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
	@Rule
	public final CleanEnd cleanEnd = new CleanEnd();

	@Test
	public void guideOnFirstRunThenStraightHome() {
		WelcomeActivity first = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		ViewPager pager = (ViewPager) first.findViewById(R.id.pagerGuide);
		FragmentPagerAdapter guides = (FragmentPagerAdapter) pager.getAdapter();
		assertEquals(3, guides.getCount());
		// The first page hides the start button, while the last page, checked below, shows it.
		assertEquals(View.GONE, guides.getItem(0).getView().findViewById(R.id.start_btn).getVisibility());
		// Jumps to index 2, the last of the three pages, without a smooth scroll. The main looper
		// is then idled so the pager creates that page's fragment view before it is read.
		pager.setCurrentItem(2, false);
		shadowOf(Looper.getMainLooper()).idle();
		View start = guides.getItem(2).getView().findViewById(R.id.start_btn);
		assertEquals(View.VISIBLE, start.getVisibility());
		start.performClick();
		// getNextStartedActivity returns the intent the shadow recorded for the click, which must
		// name MainActivity, and the welcome screen must be finishing.
		assertEquals(MainActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
		assertTrue(first.isFinishing());

		// A second launch in the same test sees the state the first one left, so no pager is
		// inflated and MainActivity starts at once.
		WelcomeActivity later = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		assertNull(later.findViewById(R.id.pagerGuide));
		assertEquals(MainActivity.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());
		assertTrue(later.isFinishing());
	}

	@Test
	public void theGuideComesBackWhenTheSystemRecreatesIt() {
		// setup() takes the activity through create, start and resume, so the pager has its pages
		// before the position is changed.
		ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
		((ViewPager) controller.get().findViewById(R.id.pagerGuide)).setCurrentItem(2, false);
		shadowOf(Looper.getMainLooper()).idle();

		// the phone is turned on the last page: it comes back with its picture and the start button
		WelcomeActivity again = controller.recreate().get();
		// Idling after recreate lets the restored fragments attach and the pager settle on its
		// saved position.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, ((ViewPager) again.findViewById(R.id.pagerGuide)).getCurrentItem());
		// FragmentPagerAdapter tags each page fragment with "android:switcher:", the pager id and
		// the item index. This finds the restored last page without going through the adapter.
		Fragment last = again.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pagerGuide + ":2");
		View start = last.getView().findViewById(R.id.start_btn);
		assertEquals(View.VISIBLE, start.getVisibility());
		// The drawable must come from guide3, which shows that the restored fragment rebuilt the
		// last page's own picture.
		assertEquals(R.drawable.guide3,
				shadowOf(((ImageView) last.getView().findViewById(R.id.image_guide)).getDrawable()).getCreatedFromResId());
		start.performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}
}
