/*
 * A list-row RelativeLayout that inflates labby_item_layout into itself with an icon, a title, a
 * right-side subtitle and a trailing "go" image. Its setters take resource ids or strings and
 * update the children found once in initView. setGo can hide the trailing image, and setTextColor
 * switches the subtitle between two colors.
 */
package com.elrevan.wifi.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrevan.wifi.R;

public class LabbyItemView extends RelativeLayout {

	private RelativeLayout layout = null;
	private ImageView iconImage;
	private ImageView labby_item_go;
	private TextView titleText;
	private TextView suTitleText;

	public LabbyItemView(Context context) {
		super(context);
		initView(context);
	}
	
	public LabbyItemView(Context context ,AttributeSet attrs) {
		super(context ,attrs);
		initView(context);
	}

	public LabbyItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context) {
		// The inflated layout is attached to this view, so the lookups below search this view's
		// own children.
		if (layout == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layout = (RelativeLayout) inflater.inflate(
					R.layout.labby_item_layout, this);
		}
		iconImage = (ImageView) layout.findViewById(R.id.labby_item_icon);
		titleText = (TextView) layout.findViewById(R.id.labby_item_title);
		suTitleText = (TextView) layout
				.findViewById(R.id.labby_item_subtitleright);
		// Looked up on this view directly, which reaches the same inflated children.
		labby_item_go = (ImageView) findViewById(R.id.labby_item_go);
	}

	public void setIconImage(int resId) {
		if (iconImage != null) {
			iconImage.setImageResource(resId);
		}
	}

	public void setTitleText(int resId) {
		if (titleText != null) {
			titleText.setText(resId);
		}
	}

	public void setSuTitleText(int resId) {
		if (suTitleText != null) {
			suTitleText.setText(resId);
		}
	}
	/**
	 * Taking a CharSequence lets callers pass styled text as well as plain strings.
	 */
	public void setSuTitleText(CharSequence str) {
		if (suTitleText != null) {
			suTitleText.setText(str);
		}
	}

	public void setTitleText(String str) {
		if (titleText != null) {
			titleText.setText(str);
		}
	}
	
	public void setGo(Boolean show){
		// false makes the arrow INVISIBLE, so it keeps its space in the row; true leaves its
		// current visibility untouched.
		if(!show){
			labby_item_go.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * isNormal false colors the subtitle with main_color, and true colors it with
	 * color_text_normal.
	 */
	public void setTextColor(Boolean isNormal){
		if(titleText!=null){
			if(!isNormal){
			suTitleText.setTextColor(getResources().getColor(R.color.main_color));
			}else{
				suTitleText.setTextColor(getResources().getColor(R.color.color_text_normal));
			}
		}
	}

}
