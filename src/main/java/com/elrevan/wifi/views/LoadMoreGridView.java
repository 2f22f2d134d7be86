/*
 * Answers an enclosing pull-to-refresh container on when a pull may start: down only at the top of
 * the grid and up only at its bottom, each of which a flag can switch off.
 */
package com.elrevan.wifi.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

/**
 * 可以下拉刷新、上拉加载更多的GridView，放在PullToRefreshLayout里使用
 */
public class LoadMoreGridView extends GridView implements Pullable {

	private boolean canPullUp = true;
	private boolean canRefresh = true;

	public LoadMoreGridView(Context context) {
		super(context);
	}

	public LoadMoreGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LoadMoreGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean canPullDown() {
		// 没有item或者滑到顶部的时候可以下拉refresh
		if (!canRefresh) {
			return false;
		}
		// An empty grid allows a refresh but never loading more.
		if (getCount() == 0) {
			return true;
		}
		View first = getChildAt(0);
		// The first child must be item 0 and must not be scrolled above the top edge; a missing
		// child refuses.
		return getFirstVisiblePosition() == 0 && first != null && first.getTop() >= 0;
	}

	@Override
	public boolean canPullUp() {
		// 滑到底部的时候可以上拉加载，没有item时不加载
		if (!canPullUp || getCount() == 0) {
			return false;
		}
		// Last visible position minus first visible gives the child index of the last item on
		// screen.
		View last = getChildAt(getLastVisiblePosition() - getFirstVisiblePosition());
		// True only when the last item is on screen and its bottom lies within the grid's measured
		// height.
		return getLastVisiblePosition() == getCount() - 1 && last != null
				&& last.getBottom() <= getMeasuredHeight();
	}

	/**
	 * 设置是否可以下拉刷新
	 */
	public void setCanRefresh(boolean flag) {
		canRefresh = flag;
	}

	/**
	 * 设置是否可以加载更多
	 */
	public void setCanPullUp(boolean flag) {
		canPullUp = flag;
	}
}
