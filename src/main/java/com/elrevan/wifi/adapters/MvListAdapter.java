/*
 * Supplies MV rows from a list of MvInfo. A ViewHolder kept in each row's tag caches the four
 * child views, so a recycled row needs no lookups. setList only swaps the list reference; the list
 * redraws only after the adapter is told that its data changed.
 */
package com.elrevan.wifi.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.elrevan.wifi.R;
import com.elrevan.wifi.beans.MvInfo;
import com.elrevan.wifi.utils.CommonUtil;

import java.util.List;

/**
 * MV列表：每行显示封面、标题、副标题和地区（item_mv）
 */
public class MvListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<MvInfo> list;

	public MvListAdapter(Context context, List<MvInfo> list) {
		mInflater = LayoutInflater.from(context);
		this.list = list;
	}

	public void setList(List<MvInfo> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		// A null list gives no rows.
		return list != null ? list.size() : 0;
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
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_mv, parent, false);
			holder = new ViewHolder();
			holder.iv_mv_image = (ImageView) convertView.findViewById(R.id.iv_mv_image);
			holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
			holder.tv_subtitle = (TextView) convertView.findViewById(R.id.tv_subtitle);
			holder.tv_area = (TextView) convertView.findViewById(R.id.tv_area);
			// The holder is read back from the tag when a row is recycled, so every convertView
			// must come from this adapter.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		MvInfo info = list.get(position);
		holder.tv_title.setText(info.getTitle());
		holder.tv_subtitle.setText(info.getSubTitle());
		holder.tv_area.setText(info.getArea());
		// The cover is requested on every bind, so a recycled row's ImageView gets the new row's
		// cover.
		ImageLoader.getInstance().displayImage(info.getIcon(), holder.iv_mv_image,
				CommonUtil.getDisplayImageOptions());
		return convertView;
	}

	static class ViewHolder {
		ImageView iv_mv_image;
		TextView tv_title;
		TextView tv_subtitle;
		TextView tv_area;
	}
}
