/*
 * A ListView that can load more rows when scrolled to the bottom. As a Pullable, it also tells a
 * pull container when pulling down to refresh is allowed. onScroll records the last visible index
 * and total count, and onScrollStateChanged checks them once scrolling stops. If the list is at
 * the bottom, loading is allowed and no load is running, it shows the footer with a spinning icon
 * and calls ILoadListener.onLoad. The caller then ends that load with loadComplete, loadError or
 * loadEnd.
 */
package com.elrevan.wifi.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elrevan.wifi.R;

/**
 * 可以加载更多，实现上拉加载
 */

public class LoadMoreListView extends ListView implements Pullable,
		AbsListView.OnScrollListener {

	// 底部布局
	private View layout_load_footer;
	private TextView tv_loadstate;
	private ImageView iv_loadmore;
	private int lastVisibleItem;
	private int totalItemCount;
	private boolean isLoading;
	private ILoadListener loadListener;
	/**
	 * A load can only start once a listener has been registered through setInterface.
	 */
	private int height;
	private RotateAnimation loadingAnimation;
	private boolean canPullUp;
	private boolean canRefresh = true;

	public LoadMoreListView(Context context) {
		this(context, null);
	}

	public LoadMoreListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LoadMoreListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context) {
		layout_load_footer = LayoutInflater.from(context).inflate(
				R.layout.layout_load_footer, null);
		tv_loadstate = (TextView) layout_load_footer
				.findViewById(R.id.tv_loadstate);
		iv_loadmore = (ImageView) layout_load_footer
				.findViewById(R.id.iv_loadmore);
		loadingAnimation = (RotateAnimation) AnimationUtils.loadAnimation(
				context, R.anim.rotating);
		loadingAnimation.setInterpolator(new LinearInterpolator());
		// The footer starts hidden and is added as non-selectable, so it takes no taps or
		// selection until a load shows it.
		layout_load_footer.setVisibility(View.GONE);
		addFooterView(layout_load_footer, null, false);
		this.setOnScrollListener(this);

	}

	@Override
	public boolean canPullDown() {
		// Refresh needs canRefresh in both cases: either the list is empty, or the first row is at
		// position 0 and its top is not scrolled above the list's top edge.
		if (getCount() == 0 && canRefresh) {
			// 没有item的时候也可以下拉refresh
			return true;
		} else if (getFirstVisiblePosition() == 0
		// 滑到顶部的时候可以下拉refresh
				&& getChildAt(0) != null && getChildAt(0).getTop() >= 0 && canRefresh) {
			return true;
		} else
			return false;
	}

	/**
	 * Always false for the pull container; bottom loading is controlled separately by the
	 * canPullUp field in onScrollStateChanged.
	 */
	@Override
	public boolean canPullUp() {
		// 设置不可以上拉
		return false;
	}

	/**
	 * 设置是否可以下拉刷新
	 * 
	 * @param flag
	 */
	public void setCanRefresh(boolean flag) {
		canRefresh = flag;
	}

	/**
	 * 设置是否可以加载更多
	 * 
	 * @param flag
	 */
	public void setCanPullUp(boolean flag) {
		canPullUp = flag;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Counts from onScroll, e.g. first 5 plus 6 visible gives 11; if the total is also 11, the
		// end is on screen, and this check runs only once scrolling has stopped.
		if (lastVisibleItem == totalItemCount
				&& scrollState == SCROLL_STATE_IDLE) {
			if (null != getChildAt(getLastVisiblePosition()
					- getFirstVisiblePosition())) {
				// The last visible child must reach the list's measured height, so a short list
				// that ends above the bottom edge does not trigger a load.
				if (getChildAt(
						getLastVisiblePosition() - getFirstVisiblePosition())
						.getBottom() >= getMeasuredHeight()) {
					// isLoading blocks repeat triggers until the caller reports back.
					if (!isLoading && canPullUp) {
						isLoading = true;
						layout_load_footer.setVisibility(View.VISIBLE);
						iv_loadmore.setVisibility(View.VISIBLE);
						tv_loadstate.setText(R.string.pullup_to_load);
						iv_loadmore.startAnimation(loadingAnimation);
						loadListener.onLoad();
					}
				}
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Stored here because onScrollStateChanged receives no positions of its own.
		lastVisibleItem = firstVisibleItem + visibleItemCount;
		this.totalItemCount = totalItemCount;
	}

	public void setInterface(ILoadListener iLoadListener) {
		loadListener = iLoadListener;
	}

	/**
	 * 加载更多监听的接口
	 */
	public interface ILoadListener {
		/**
		 * 接口实现加载
		 */
		public void onLoad();
	}

	/**
	 * 1 allows the next load, 0 marks the data as finished through loadEnd, and any other value
	 * only stops the spin.
	 */
	public void loadComplete(int isSuccess) {
		iv_loadmore.clearAnimation();
		if (isSuccess == 1) {
			isLoading = false;
		} else if (isSuccess == 0) {
			loadEnd();
		}
	}

	/**
	 * Clears isLoading, so the next scroll to the bottom retries.
	 */
	public void loadError() {
		iv_loadmore.clearAnimation();
		isLoading = false;
		iv_loadmore.setVisibility(View.INVISIBLE);
		tv_loadstate.setText(R.string.load_fail);
	}

	public void loadEnd() {
		// isLoading stays true so no further load starts until resetLoadingState clears it.
		isLoading = true;
		iv_loadmore.setVisibility(View.INVISIBLE);
		tv_loadstate.setText(R.string.load_end);
	}

	/**
	 * Allows loading again, e.g. after a refresh, and restores the footer's pull-up text.
	 */
	public void resetLoadingState() {
		isLoading = false;
		tv_loadstate.setText(R.string.pullup_to_load);
	}
}
