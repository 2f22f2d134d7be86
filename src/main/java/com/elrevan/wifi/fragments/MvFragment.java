/*
 * Loads one MV list and one banner list from AppConst.URL_MV on a request thread, then shows them
 * in a grid and a paged banner. The request callback clears and refills mList, mBannerList and
 * bannerMvList, then sends message 1 (parsed) or 2 (no data or no activity) to mHandler. mHandler
 * gives the adapter a copy of mList and shows or hides the grid, the banner pager with its dots,
 * and the empty image. Tapping a grid item or a banner opens MusicPlayerDetailActivity with the
 * MvInfo as the "musicInfo" extra. reFreshData repeats the whole load, and setBannerRun starts or
 * stops the banner.
 */
package com.elrevan.wifi.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.elrevan.wifi.R;
import com.elrevan.wifi.activity.MusicPlayerDetailActivity;
import com.elrevan.wifi.activity.MvListActivity;
import com.elrevan.wifi.adapters.MediaListAdapter;
import com.elrevan.wifi.base.BaseFragment;
import com.elrevan.wifi.beans.BannerEventClick;
import com.elrevan.wifi.beans.BannerInfo;
import com.elrevan.wifi.beans.MvInfo;
import com.elrevan.wifi.http.HttpCallBack;
import com.elrevan.wifi.mconst.AppConst;
import com.elrevan.wifi.utils.CommonUtil;
import com.elrevan.wifi.views.BannerView;
import com.elrevan.wifi.views.FindTabsView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MvFragment extends BaseFragment {
	private static final String TAG = "MvFragment";
	private ViewPager viewPager;
	private ViewGroup pointGroup;
	/**
	 * Filled in step with bannerMvList: entry i here is built from MvInfo i there, so a banner
	 * click can find the full MvInfo by id.
	 */
	private List<BannerInfo> mBannerList = new ArrayList<BannerInfo>();
	private List<MvInfo> bannerMvList = new ArrayList<MvInfo>();
	private FindTabsView ll_moremedia;
	private GridView mediaGridView; // 分栏里按MV，分类情况的视频列表
	private BannerView mBannerView;
	private List<MvInfo> mList = new ArrayList<MvInfo>();
	private MediaListAdapter mMediaAdapter;
	private Button btn_load_mvdata;
	/**
	 * True until a message 1 arrives with an empty list; message 2 leaves it unchanged.
	 */
	private Boolean isHaveMv = true;
	private ImageView image_noMv;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater
				.inflate(R.layout.layout_find_mv, container, false);
		viewPager = (ViewPager) view.findViewById(R.id.pager_mvBanner);
		pointGroup = (ViewGroup) view.findViewById(R.id.ll_point);
		// The click callback gets the banner's id and searches bannerMvList for it; a null id or
		// no match opens nothing.
		mBannerView = new BannerView(getActivity(), viewPager, pointGroup,
				null, new BannerEventClick() {

					@Override
					public void eventClick(String id, String url) {
						if (id == null) {
							return;
						}
						MvInfo musicInfo = null;
						for (MvInfo mvInfo : bannerMvList) {
							if (mvInfo.getId() == id) {
								musicInfo = mvInfo;
								break;
							}
						}
						if(musicInfo!=null){
							Intent intent = new Intent();
							intent.putExtra("musicInfo", musicInfo);
							intent.setClass(getActivity(),
									MusicPlayerDetailActivity.class);
							startActivity(intent);
						}
					}
				});

		image_noMv = (ImageView)view.findViewById(R.id.image_noMv);
		ll_moremedia = (FindTabsView) view.findViewById(R.id.ll_moremedia);
		ll_moremedia.setText(R.string.find_movie);
		// Starts with no list; only message 1 in mHandler fills it.
		mMediaAdapter = new MediaListAdapter(getActivity(), null);
		mediaGridView = (GridView) view.findViewById(R.id.grid_mv);
		mediaGridView.setAdapter(mMediaAdapter);
		loadMvData();
		initEvents();
		return view;
	}

	private void initEvents() {
		mediaGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only items that have a url open the player. The adapter's copy is read, since
				// a reload refills mList on its request thread.
				MvInfo mvInfo = (MvInfo) mMediaAdapter.getItem(position);
				if (mvInfo.getUrl() != null) {
					Intent intent = new Intent();
					intent.putExtra("musicInfo", mvInfo);
					intent.setClass(getActivity(),
							MusicPlayerDetailActivity.class);
					startActivity(intent);
				}
			}
		});
		ll_moremedia.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The list page opens only when CommonUtil.getCurIsOffWifi() is true and a load
				// has put at least one MV in mList; otherwise a toast is shown.
				if (CommonUtil.getCurIsOffWifi()
						&& mList != null&&mList.size()>0) {
					Intent intent = new Intent();
					intent.setClass(getActivity(), MvListActivity.class);
					startActivity(intent);
				}else{
					CommonUtil.toastDefault(R.string.please_check_is_official_wifi);
				}

			}
		});
	}

	/**
	 * The callback runs on the request thread and clears all three lists first, so a reload
	 * replaces the old data instead of appending to it.
	 */
	private void loadMvData() {
		CommonUtil.makeThreadRequest(new HttpCallBack() {
			@Override
			public void back(JSONObject data, String method) {
				mList.clear();
				mBannerList.clear();
				bannerMvList.clear();
				// A missing response or a fragment no longer attached sends message 2 and leaves
				// the lists empty.
				if (data == null||getActivity()==null) {
					mHandler.sendEmptyMessage(2);
					return;
				}
				try {
					// A missing "list" or "banner" key leaves only that list empty. For example, a
					// response with three banners and no "list" hides the grid, shows three banner
					// pages and hides image_noMv.
					if (data.has("list")) {
						JSONArray jsonArray = data.getJSONArray("list");
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject infoObj = jsonArray.getJSONObject(i);
							MvInfo info = MvInfo.parseData(infoObj);
							mList.add(info);
						}
					}
					if(data.has("banner")){
						JSONArray jsonArray = data.getJSONArray("banner");
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject infoObj = jsonArray.getJSONObject(i);
							MvInfo info = MvInfo.parseData(infoObj);
							// Banner entries whose parse gives null are skipped, so the two banner
							// lists stay the same length.
							if (info != null) {
								BannerInfo bannerInfo = new BannerInfo();
								bannerInfo.setId(info.getId());
								bannerInfo.setImage(info.getBanner());
								bannerInfo.setTitle(info.getTitle());
								mBannerList.add(bannerInfo);
								bannerMvList.add(info);
					        }
						}
					}
					
					// If parsing throws a JSONException, the catch sends this message too, so the
					// views show what was parsed so far.
					Message msg = mHandler.obtainMessage();
					msg.what = 1;
					mHandler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(1);
				}

			}
		}, AppConst.URL_MV);
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				// Stays true only when both the MV list and the banner list are empty; in that
				// case the empty image is shown.
				boolean isNo = true;
				if (mList != null && mList.size() != 0) {
					isHaveMv = true;
					isNo = false;
					if (mMediaAdapter != null) {
						mMediaAdapter.setList(new ArrayList<MvInfo>(mList));
						mMediaAdapter.notifyDataSetChanged();
					}
					if(btn_load_mvdata!=null){
						btn_load_mvdata.setVisibility(View.GONE);
					}
					if(mediaGridView!=null){
						mediaGridView.setVisibility(View.VISIBLE);
					}
				}else{
					isHaveMv = false;
					if(mediaGridView!=null){
						mediaGridView.setVisibility(View.GONE);
					}
				}
				
				if (mBannerView != null && mBannerList != null
						&& mBannerList.size() != 0) {
					isNo = false;
					mBannerView.setViewPagerList(mBannerList);
					if(viewPager!=null){
						viewPager.setVisibility(View.VISIBLE);
					}
					if(pointGroup!=null){
						pointGroup.setVisibility(View.VISIBLE);
					}
				}else{
					if(pointGroup!=null){
						pointGroup.setVisibility(View.GONE);
					}
					if(viewPager!=null){
						viewPager.setVisibility(View.GONE);
					}
				}
				
				if(isNo){
					if(image_noMv!=null){
						image_noMv.setVisibility(View.VISIBLE);
					}
				}else{
					if(image_noMv!=null){
						image_noMv.setVisibility(View.GONE);
					}
				}
			} else if (msg.what == 2) {
				if(image_noMv!=null){
					image_noMv.setVisibility(View.VISIBLE);
				}
				if(viewPager!=null){
					viewPager.setVisibility(View.GONE);
				}
				if(mediaGridView!=null){
					mediaGridView.setVisibility(View.GONE);
				}
				if(pointGroup!=null){
					pointGroup.setVisibility(View.GONE);
				}
			}
		}
	};

	/**
	 * Reports the result of the last message 1; it is true before any load has finished.
	 */
	public Boolean isHaveMv() {
		return isHaveMv;
	}

	public void reFreshData() {
		loadMvData();
	}

	/**
	 * Does nothing before onCreateView has built the banner.
	 */
	public void setBannerRun(boolean bool) {
		if (mBannerView != null) {
			mBannerView.setMove(bool);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The banner's timer would go on turning the pages of a view that is gone.
		setBannerRun(false);
	}
}
