package com.elrevan.wifi.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.Scroller;

/**
 * @ClassName: MyScrollView
 * @Description: ScrollView重写 下拉刷新
 */
public class MyScrollView extends ScrollView implements Pullable {
	protected Scroller mScroller;
	private GestureDetector mGestureDetector;
	View.OnTouchListener mGestureListener;
	private Boolean isFinishScroll;
	private Boolean isVerticalScroll = true;

	public MyScrollView(Context context, AttributeSet attr) {
		super(context, attr);
		mGestureDetector = new GestureDetector(context, new YScrollDetector());
		mScroller = new Scroller(context);
		setFadingEdgeLength(0);
	}

	/**
	 * Records whether the latest scroll step was mainly vertical or mainly horizontal. Equal
	 * distances leave isVerticalScroll unchanged.
	 */
	class YScrollDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (Math.abs(distanceY) > Math.abs(distanceX)) {
				isVerticalScroll = true;
			} else if (Math.abs(distanceY) < Math.abs(distanceX)) {
				isVerticalScroll = false;
			}

			// Returns true only when vertical movement exceeds horizontal movement.
			return Math.abs(distanceY) > Math.abs(distanceX);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

			return Math.abs(velocityY) > Math.abs(velocityX);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		Boolean result = super.onInterceptTouchEvent(ev);
		// The non-short-circuit | means the detector sees every event, so isVerticalScroll stays current even
		// when ScrollView already intercepts.
		result = result | mGestureDetector.onTouchEvent(ev);
		return result;
	}

	@Override
	public boolean canPullDown() {
		// Pull-down is allowed only at the top and when the last scroll was not mainly horizontal.
		if (getScrollY() == 0 && isVerticalScroll)
			return true;
		else
			return false;
	}

	@Override
	public boolean canPullUp() {
		// Pull-up is never offered.
		return false;
	}

}
