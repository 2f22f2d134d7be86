package com.elrevan.wifi.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager that a swipe does not turn: its pages change only by setCurrentItem (the tabs
 * above it), so the rows inside may take sideways swipes for themselves.
 */
public class UnScrollableView extends ViewPager {

	public UnScrollableView(Context context) {
		super(context);
	}

	public UnScrollableView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return false;
	}
}
