/*
 * Horizontal scroll view that holds a view, an activity and the display width handed to it through
 * setSomeParam; the constructors only pass through to HorizontalScrollView.
 */
package com.elrevan.wifi.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.HorizontalScrollView;

public class MvTabHorizontalScrollView extends HorizontalScrollView {

	private int windowWitdh = 0;
	private View view;
	private Activity mContext;

	public MvTabHorizontalScrollView(Context context) {
		super(context);
	}

	public MvTabHorizontalScrollView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public MvTabHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSomeParam(View view, Activity context) {
		this.mContext = context;
		this.view = view;
		// Reads the default display's metrics through the activity's window manager; widthPixels
		// is the display width in pixels, for example 1080 on a 1080 by 1920 screen.
		DisplayMetrics dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);
		windowWitdh = dm.widthPixels;
	}
}
