package com.elrevan.wifi.views;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrevan.wifi.beans.BannerEventClick;
import com.elrevan.wifi.beans.BannerInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Banner carousel over BannerInfo pages: the Banner driver (pager, dots, timer), fed again with
 * each new list; a tap hands the shown page's id and url to the given BannerEventClick.
 */
public class BannerView extends Banner {
	private ViewPager viewPager;
	private BannerEventClick bannerEventClick;
	private List<BannerInfo> list = new ArrayList<BannerInfo>();
	private boolean isMove = true;

	public BannerView(Activity context, ViewPager viewPager, ViewGroup pointGroup, TextView textview,
			BannerEventClick bannerEventClick) {
		super(context, (LinearLayout) pointGroup, viewPager, textview, new ArrayList<HashMap<String, String>>());
		this.viewPager = viewPager;
		this.bannerEventClick = bannerEventClick;
	}

	/**
	 * Shows the list (copied, so later changes to it don't reach the pager) from its first page on.
	 */
	public void setViewPagerList(List<BannerInfo> bannerList) {
		stopMove();
		list = new ArrayList<BannerInfo>(bannerList);
		ArrayList<HashMap<String, String>> maps = new ArrayList<HashMap<String, String>>();
		for (BannerInfo info : list) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("logo", info.getImage());
			map.put("txt", info.getTitle());
			map.put("url", info.getUrl());
			maps.add(map);
		}
		mainLayout.removeAllViews();
		viewList.clear();
		textList.clear();
		arrayList = maps;
		oldPosition = 0;
		currentPage = 0;
		initImages(maps);
		start();
		if (!isMove) {
			stopMove();
		}
	}

	/**
	 * Starts or stops the automatic turning of the pages.
	 */
	public void setMove(boolean move) {
		isMove = move;
		stopMove();
		if (move && !list.isEmpty()) {
			startTimer();
		}
	}

	private void stopMove() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	@Override
	public void eventClick(String url) {
		int position = viewPager.getCurrentItem();
		if (bannerEventClick != null && position < list.size()) {
			BannerInfo info = list.get(position);
			bannerEventClick.eventClick(info.getId(), info.getUrl());
		}
	}
}
