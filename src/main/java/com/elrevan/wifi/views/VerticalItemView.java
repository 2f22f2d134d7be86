/*
 * Linear layout that inflates a two-line item into itself at construction and exposes a title
 * setter taking text and a subtitle setter taking a string resource id.
 */
package com.elrevan.wifi.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrevan.wifi.R;

/**
 * 
* @ClassName: VerticalItemView 
* @Description: 自定义Item布局
 */
public class VerticalItemView extends LinearLayout {

	private LinearLayout layout = null;
	private TextView titleText = null;
	private TextView suTitleText = null;
	
	public VerticalItemView(Context context) {
		super(context);
		initView(context);
	}
	
	public VerticalItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public VerticalItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		if(layout == null){
			// Inflating with this as the root attaches the children and returns this view, so the
			// lookups below find them under this view.
			layout = (LinearLayout)((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_verticall_layout, this);
		}
		titleText = (TextView) layout.findViewById(R.id.tv_ivl_title);
		suTitleText = (TextView) layout.findViewById(R.id.tv_ivl_subtitle);
	}
	

	public void setTitleText(CharSequence str){
		// Both setters do nothing if the layout lacks the matching id.
		if(titleText!=null){
			titleText.setText(str);
		}
	}
	
	public void setSuTitleText(int id){
		if(suTitleText!=null){
			suTitleText.setText(id);
		}
	}
	
	
}
