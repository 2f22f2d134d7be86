/*
 * Feeds a ViewPager with banner images that wrap around: getCount reports Integer.MAX_VALUE and
 * instantiateItem maps each page position onto the banner list by remainder. Each page is a
 * freshly inflated view whose image click posts a what=6 message with the banner URL and logs a
 * Umeng event, and destroyItem removes that view again.
 */
package com.elrevan.wifi.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.elrevan.wifi.R;
import com.elrevan.wifi.beans.BannerInfo;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;

public class SpreadImagesAdapter extends PagerAdapter
{

	protected static final String TAG = "SpreadImagesAdapter";
	private Context context;
	private LayoutInflater inflater;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private List<BannerInfo> images;
	private View view;
	private ImageView iv_spread_image;
	private Handler mHandler;

	public SpreadImagesAdapter(Context context, List<BannerInfo> images,
			Handler mHandler)
	{
		this.mHandler = mHandler;
		this.images = images;
		this.context = context;
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder().cacheOnDisc(true)
				.cacheInMemory(true).build();
		inflater = LayoutInflater.from(context);
	}

	/**
	 * A null list is ignored and the current banners kept; notifyDataSetChanged remains the
	 * caller's call.
	 */
	public void setList(List<BannerInfo> list)
	{
		if (list != null)
		{
			images = list;
		}
	}

	@Override
	public int getCount()
	{
		// Lets pages wrap: with 5 banners, positions 7 and 12 both show index 2.
		return Integer.MAX_VALUE;
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1)
	{
		// Each page is keyed by its own view, the object instantiateItem returns.
		return arg0 == (arg1);
	}

	@SuppressLint("InflateParams")
	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		// view and iv_spread_image are overwritten on each call and hold only the last page built;
		// the click listener captures bannerInfo, not these fields.
		view = inflater.inflate(R.layout.item_image_layout, null);

		iv_spread_image = (ImageView) view.findViewById(R.id.iv_spread_image);

		// With no banners the inflated view is returned without being added to the container.
		if (images != null && images.size() != 0)
		{
			int index = position % images.size();
			// Java中的mod取余运算符%，在两数为正的时候结果还是正，但两数任一为负的时候结果可能会是负数
			if (index < 0)
			{
				index = index + images.size();
			}
			final BannerInfo bannerInfo = images.get(index);

			imageLoader.displayImage(bannerInfo.getImage(),
					iv_spread_image, options, null);

			iv_spread_image.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					// Only a non-empty URL posts the message, but the tap is logged either way.
					if (!TextUtils.isEmpty(bannerInfo.getUrl()))
					{
						Message msg = mHandler.obtainMessage();
						msg.what = 6;
						Bundle bundle = new Bundle();
						bundle.putString("url", bannerInfo.getUrl());
						msg.obj = bundle;
						mHandler.sendMessage(msg);
					}
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("position", "" + position);
					map.put("name", bannerInfo.getTitle());
					MobclickAgent.onEvent(context, "10014", map);
				}
			});

			((ViewPager) container).removeView(view);
			((ViewPager) container).addView(view);
			return view;
		} else
		{
			return view;
		}
	}

	/**
	 * Removes the view that instantiateItem returned as this page's key.
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		((ViewPager) container).removeView((View) object);
	}

}
