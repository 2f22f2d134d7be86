/*
 * Shows news in groups of four, one group at a time, in four NewsItemView slots, and opens a
 * tapped item's URL in WebViewActivity. setNewsListInfo takes the list of groups, hides the
 * loading text and fills the slots from the group at j_news. The change button steps j_news to the
 * next group, wrapping to the first, and refills the slots. Item 0 of a group goes to news_nor_4
 * and items 1 to 3 go to news_nor_1 to news_nor_3. onClick uses the same mapping, so every group
 * needs at least four items.
 */
package com.elrevan.wifi.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrevan.wifi.R;
import com.elrevan.wifi.activity.WebViewActivity;
import com.elrevan.wifi.base.BaseFragment;
import com.elrevan.wifi.beans.NewsInfo;
import com.elrevan.wifi.utils.CommonUtil;
import com.elrevan.wifi.views.FindTabsView;
import com.elrevan.wifi.views.NewsItemView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class NewsFragment extends BaseFragment implements View.OnClickListener {

	private RotateAnimation changeAnimation;

	private FindTabsView ll_morenews;

	private ImageView iv_change;

	private LinearLayout ll_change;

	private final static String TAG = "NewsFragment";

	// 新闻条目nor_1~nor_4
	private NewsItemView news_nor_1, news_nor_2, news_nor_3, news_nor_4;
	private TextView tv_loading_news;

	/**
	 * Groups of news items. While this list is empty, item taps do nothing.
	 */
	private List<List<NewsInfo>> mNewsInfosTotal = new ArrayList<List<NewsInfo>>();

	/**
	 * Index of the group on screen. It is kept across setNewsListInfo calls while the new list has it.
	 */
	private int j_news = 0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View newsLayout = inflater.inflate(R.layout.layout_find_news, container, false);
		
		news_nor_1 = (NewsItemView) newsLayout.findViewById(R.id.news_nor_1);
		news_nor_2 = (NewsItemView) newsLayout.findViewById(R.id.news_nor_2);
		news_nor_3 = (NewsItemView) newsLayout.findViewById(R.id.news_nor_3);
		news_nor_4 = (NewsItemView) newsLayout.findViewById(R.id.news_nor_4);
		// news_nor_3 holds the group's fourth item and is drawn without a divider.
		news_nor_3.setDivider(false);
		tv_loading_news = (TextView) newsLayout.findViewById(R.id.tv_loading_news);
		ll_morenews = (FindTabsView) newsLayout.findViewById(R.id.ll_morenews);
		ll_morenews.setText(R.string.find_news);
		ll_morenews.setLeftImage(0, true);
		iv_change = (ImageView) ll_morenews.findViewById(R.id.iv_change);
		ll_change = (LinearLayout) ll_morenews.findViewById(R.id.ll_change);

		initEvents();
		
		changeAnimation = (RotateAnimation) AnimationUtils.loadAnimation(
				getActivity(), R.anim.find_change_anim);
		LinearInterpolator interpolator = new LinearInterpolator();
		// A linear interpolator turns the icon at a steady speed instead of easing in and out.
		changeAnimation.setInterpolator(interpolator);
		
		return newsLayout;
	}
	
	/**
	 * 设置新闻数据
	 * @param newsList
	 */
	public void setNewsListInfo(List<List<NewsInfo>> newsList) {
		CommonUtil.debug(TAG, "==============setNewsListInfo==========="
				+ newsList.size());
		// Kept by reference, so onClick and changeNews read whichever list was passed last.
		this.mNewsInfosTotal = newsList;
		
		// A null or empty list leaves the loading text showing and the slots as they were.
		if (mNewsInfosTotal != null && mNewsInfosTotal.size() > 0) {
			
			tv_loading_news.setVisibility(View.GONE);

			// Shows group j_news of the new data, or the first group when the new list is shorter.
			if (j_news >= mNewsInfosTotal.size()) {
				j_news = 0;
			}
			initNewsInfo(mNewsInfosTotal.get(j_news));
		}
		
	}

	private void initEvents() {

		news_nor_1.setOnClickListener(this);
		news_nor_2.setOnClickListener(this);
		news_nor_3.setOnClickListener(this);
		news_nor_4.setOnClickListener(this);

		ll_morenews.setOnClickListener(this);
		ll_change.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_morenews:
			// The header opens the full news page rather than a single item.
			jumpToHtmlPage(CommonUtil.getWebViewURL("news.run", false));
			MobclickAgent.onEvent(getActivity(), "10020");
			break;
		case R.id.news_nor_4:
			// Each slot opens the URL of its matching item in the current group, and only when
			// that URL is not null. news_nor_4 maps to item 0 and news_nor_1 to news_nor_3 map to
			// items 1 to 3.
			if (mNewsInfosTotal.size() == 0) {
				break;
			}
			if (mNewsInfosTotal.get(j_news).get(0).getUrl() != null) {
				jumpToHtmlPage(mNewsInfosTotal.get(j_news).get(0).getUrl());
				MobclickAgent.onEvent(getActivity(), "10017");
			}
			break;
		case R.id.news_nor_1:
			if (mNewsInfosTotal.size() == 0) {
				break;
			}
			if (mNewsInfosTotal.get(j_news).get(1).getUrl() != null) {
				jumpToHtmlPage(mNewsInfosTotal.get(j_news).get(1).getUrl());
				MobclickAgent.onEvent(getActivity(), "10018");
			}
			break;
		case R.id.news_nor_2:
			if (mNewsInfosTotal.size() == 0) {
				break;
			}
			if (mNewsInfosTotal.get(j_news).get(2).getUrl() != null) {
				jumpToHtmlPage(mNewsInfosTotal.get(j_news).get(2).getUrl());
				MobclickAgent.onEvent(getActivity(), "10019");
			}
			break;
		case R.id.news_nor_3:
			if (mNewsInfosTotal.size() == 0) {
				break;
			}
			if (mNewsInfosTotal.get(j_news).get(3).getUrl() != null) {
				jumpToHtmlPage(mNewsInfosTotal.get(j_news).get(3).getUrl());
				MobclickAgent.onEvent(getActivity(), "10020");
			}
			break;
		case R.id.ll_change:
			changeNews();
			break;
		}
	}

	private void initNewsInfo(List<NewsInfo> list) {
		// Only the first image of each item is shown. An item with no images gets null.
		if (list.get(0).getImages().size() != 0) {
			news_nor_4.setImage(
					list.get(0).getImages().get(0));
		} else {
			news_nor_4.setImage(null);
		}
		news_nor_4.setTitleText(list.get(0).getTitle());

		if (list.get(1).getImages().size() != 0) {
			news_nor_1.setImage(
					list.get(1).getImages().get(0));
		} else {
			news_nor_1.setImage(null);
		}
		news_nor_1.setTitleText(list.get(1).getTitle());
		if (list.get(2).getImages().size() != 0) {
			news_nor_2.setImage(
					list.get(2).getImages().get(0));
		} else {
			news_nor_2.setImage(null);
		}
		news_nor_2.setTitleText(list.get(2).getTitle());
		if (list.get(3).getImages().size() != 0) {
			news_nor_3.setImage(
					list.get(3).getImages().get(0));
		} else {
			news_nor_3.setImage(null);
		}
		news_nor_3.setTitleText(list.get(3).getTitle());
	}

	private void changeNews() {
		iv_change.clearAnimation();
		// Clearing first drops any rotation still left from an earlier tap before the animation is
		// set again.
		iv_change.setAnimation(changeAnimation);
		if (mNewsInfosTotal != null && mNewsInfosTotal.size() > 0) {
			// 如果新闻数据不为空，切换到下一组
			j_news++;
			// Wraps to the first group. With 3 groups, j_news goes 0, 1, 2, then back to 0.
			if (j_news >= mNewsInfosTotal.size()) {
				j_news = 0;
			}
			initNewsInfo(mNewsInfosTotal.get(j_news));
		}
	}

	/**
	 * 跳转到html5页面
	 * @param url
	 */
	private void jumpToHtmlPage(String url) {
		Intent intent = new Intent();
		intent.setClass(getActivity(), WebViewActivity.class);
		intent.putExtra("url", url);
		startActivity(intent);
	}
	
}
