/*
 * Supplies the home screen's navigation grid from a list of NavigationInfo, one
 * item_find_navigation cell per entry. A null list counts as empty. Each cell is a single TextView
 * that shows the entry's title with its icon drawn above it.
 */
package com.elrevan.wifi.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elrevan.wifi.R;
import com.elrevan.wifi.beans.NavigationInfo;

import java.util.List;

/**
 * The home screen's navigation shortcuts: each cell shows the entry's icon above its title.
 */
public class FindNavigationAdapter extends BaseAdapter {
	private Activity activity;
	private List<NavigationInfo> list;

	public FindNavigationAdapter(Activity activity, List<NavigationInfo> list) {
		this.activity = activity;
		this.list = list;
	}

	@Override
	public int getCount() {
		// A null list gives no cells, but getItem and getView read the list directly.
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Cells are reused. Only the text and the icon are set below, so a recycled cell fully
		// shows its new entry.
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(R.layout.item_find_navigation, parent, false);
		}
		NavigationInfo info = list.get(position);
		TextView title = (TextView) convertView.findViewById(R.id.tv_item_navigation);
		title.setText(info.getTitleRes());
		// The icon goes in the top slot at its intrinsic size.
		title.setCompoundDrawablesWithIntrinsicBounds(0, info.getImageRes(), 0, 0);
		return convertView;
	}
}
