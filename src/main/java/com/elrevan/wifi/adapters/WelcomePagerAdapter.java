/*
 * Serves the given GuideFragments as pager pages, in list order. The list must not be null,
 * because getCount reads its size.
 */
package com.elrevan.wifi.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.elrevan.wifi.fragments.GuideFragment;

import java.util.List;

/**
 * Pages of the first-run guide, one GuideFragment each.
 */
public class WelcomePagerAdapter extends FragmentPagerAdapter {
	private List<GuideFragment> guides;

	public WelcomePagerAdapter(FragmentManager fm, List<GuideFragment> guides) {
		super(fm);
		this.guides = guides;
	}

	@Override
	public Fragment getItem(int position) {
		// FragmentPagerAdapter calls this only for positions that have no fragment yet. The same
		// instances from the list are handed out.
		return guides.get(position);
	}

	@Override
	public int getCount() {
		return guides.size();
	}
}
