/*
 * Row view that inflates its own child layout and exposes setters for an icon, a title and a
 * subtitle, each taking an Android resource id. Each constructor calls initView, which inflates
 * the layout into this view and looks up the three children. Each setter then writes to its child
 * only if the lookup found it.
 */
package com.elrevan.wifi.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrevan.wifi.R;

/**
 * 
* @ClassName: MineItemView 
* @Description: 自定义Item布局
 */
public class MineItemView extends RelativeLayout {

	private RelativeLayout layout = null;
	private ImageView iconImage = null;
	private TextView titleText = null;
	private TextView subtitleText = null;
	
	public MineItemView(Context context) {
		super(context);
		initView(context);
	}
	
	public MineItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public MineItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	
	private void initView(Context context) {
		if(layout == null){
			// Passing this as the root attaches the inflated children to this view, and inflate
			// then returns that root, so layout refers to this view itself.
			layout = (RelativeLayout)((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.mine_item_layout, this);
		}
		iconImage = (ImageView) layout.findViewById(R.id.mine_item_icon);
		titleText = (TextView) layout.findViewById(R.id.mine_item_title);
		subtitleText = (TextView) layout.findViewById(R.id.mine_item_subtitlegreen);
	}
	
	public void setIconImage(int id){
		if(iconImage!=null){
			iconImage.setImageResource(id);
		}
	}
	
	public void setTitleText(int id){
		if(titleText!=null){
			titleText.setText(id);
		}
	}
	
	public void setSubtitleText(int resId){
		if(subtitleText!=null){
			subtitleText.setText(resId);
		}
	}
	
	
	
	
}
