/*
 * Shows MvInfo entries as rows with an icon loaded by Universal Image Loader and a title,
 * recycling row views through MediaViewHolder. The static loader and options are read by the
 * static holder class and replaced by each new adapter.
 */
package com.elrevan.wifi.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.elrevan.wifi.R;
import com.elrevan.wifi.beans.MvInfo;

import java.util.List;

public class MediaListAdapter extends BaseAdapter
{

	protected static final String TAG = "MediaListAdapter";
	private Context mContext;
	private LayoutInflater mInflater;
	private List<MvInfo> list;
	private static ImageLoader imageLoader;
	private static DisplayImageOptions options;

	public MediaListAdapter(Context context, List<MvInfo> list)
	{
		mContext = context;
		this.list = list;
		mInflater = LayoutInflater.from(mContext);
		imageLoader = ImageLoader.getInstance();
		// RGB_565 keeps two bytes per pixel instead of four, halving icon memory at the cost of
		// transparency.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.spread_app_icon)
				.showImageForEmptyUri(R.drawable.spread_app_icon)
				.cacheOnDisc(true).cacheInMemory(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	/**
	 * Only the reference is swapped; notifyDataSetChanged must be called for the rows to redraw.
	 */
	public void setList(List<MvInfo> list)
	{
		this.list = list;
	}

	@Override
	public int getCount()
	{
		return list != null ? list.size() : 0;
	}

	@Override
	public Object getItem(int position)
	{
		return (list != null && position < list.size()) ? list.get(position)
				: null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		MvInfo item = null;
		try
		{
			// An out-of-range position leaves item null, and the recycled view is returned as it
			// is.
			item = list.get(position);
		} catch (IndexOutOfBoundsException e)
		{
		}
		if (item == null) return convertView;

		MediaViewHolder holder = null;
		if (convertView == null)
		{
			holder = new MediaViewHolder();
			convertView = mInflater.inflate(R.layout.item_media_layout, null);

			holder.iv_media = (ImageView) convertView
					.findViewById(R.id.iv_media);
			holder.tv_media_title = (TextView) convertView
					.findViewById(R.id.tv_media_title);
			convertView.setTag(holder);
		} else
		{
			holder = (MediaViewHolder) convertView.getTag();
			convertView.setTag(holder);
		}
		if (item != null)
		{
			holder.setImageUrl(item.getIcon());
			holder.tv_media_title.setText(item.getTitle());
		}

		return convertView;
	}

	public static class MediaViewHolder
	{
		private ImageView iv_media;
		private TextView tv_media_title;
		private String iconUrl = "";

		/**
		 * The stored URL lets a recycled row skip reloading when bound to the same icon again, and
		 * the null check keeps an earlier null URL from throwing on equals.
		 */
		public void setImageUrl(String iconUrl)
		{
			if (this.iconUrl == null || !this.iconUrl.equals(iconUrl))
			{
				this.iconUrl = iconUrl;
				imageLoader.displayImage(iconUrl, iv_media, options);
			}
		}

	}
}
