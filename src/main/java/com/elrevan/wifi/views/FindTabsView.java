/*
 * A horizontal LinearLayout that inflates layout_find_tab into itself and exposes a text label, an
 * optional left icon on that label, and a change area that can be revealed. Every setter works on
 * the children found once in initView.
 */
package com.elrevan.wifi.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrevan.wifi.R;

public class FindTabsView extends LinearLayout {

	private LinearLayout layout = null;
	private TextView tv_content;
	private LinearLayout ll_change;
	private View view1;
	private TextView tv_right;
	private Context mContext;

	public FindTabsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		initView(context);
	}

	public FindTabsView(Context context) {
		this(context, null);
	}

	public FindTabsView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	private void initView(Context context) {
		// When inflate is given this view as root, it attaches the layout and returns the root, so
		// the lookups below search this view's own children.
		if (layout == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layout = (LinearLayout) inflater.inflate(R.layout.layout_find_tab,
					this);
		}
		tv_content = (TextView) layout.findViewById(R.id.tv_content);
		ll_change = (LinearLayout) layout.findViewById(R.id.ll_change);
		view1 = layout.findViewById(R.id.view1);
	}

	public void setText(int resId) {
		if (tv_content != null) {
			tv_content.setText(resId);
		}
	}

	public void setLeftImage(int resId, Boolean showChange) {
		if (tv_content != null) {
			// A resId of 0 keeps the current drawable; otherwise the bounds are set to the
			// drawable's minimum size because setCompoundDrawables draws only within explicit
			// bounds.
			if (resId != 0) {
				Drawable drawable = mContext.getResources().getDrawable(resId);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(),
						drawable.getMinimumHeight());
				tv_content.setCompoundDrawables(drawable, null, null, null);
			}
			// Passing true reveals the change area and its companion view; passing false leaves
			// their visibility as it was rather than hiding them.
			if (showChange) {
				ll_change.setVisibility(VISIBLE);
				view1.setVisibility(VISIBLE);
			}
		}
	}

}
