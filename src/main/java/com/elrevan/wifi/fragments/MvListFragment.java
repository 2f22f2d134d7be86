/*
 * Shows a paged list of videos for one category, fetched with CommonUtil.getMvUrl, and opens
 * MusicPlayerDetailActivity for a tapped item. exec runs the request through
 * CommonUtil.makeThreadRequest. Its callback copies mList, appends the parsed page to the copy
 * (clearing it first for page 1) and sends the copy to mHandler. mHandler puts the copy in place
 * as mList and refills the adapter's aList. Page 1 comes from the first visible load or a
 * pull-to-refresh, and later pages come from lv_mv's onLoad.
 */
package com.elrevan.wifi.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.AutoScrollHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.elrevan.wifi.R;
import com.elrevan.wifi.activity.MusicPlayerDetailActivity;
import com.elrevan.wifi.adapters.MvListAdapter;
import com.elrevan.wifi.beans.MvInfo;
import com.elrevan.wifi.http.HttpCallBack;
import com.elrevan.wifi.utils.CommonUtil;
import com.elrevan.wifi.views.LoadMoreListView;
import com.elrevan.wifi.views.PullToRefreshLayout;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MvListFragment extends Fragment implements PullToRefreshLayout.OnRefreshListener, LoadMoreListView.ILoadListener {

	/**
	 * Results of the last later-page request and, below, of the last page 1 request. exec's
	 * callback sets them, and mHandler reads them for what 5 and what 4.
	 */
	private Boolean isLoadSuccess;

	private Boolean isRefreshSuccess;
	private LoadMoreListView lv_mv;
	private boolean mHasLoadedOnce = false;

	private AutoScrollHelper mAutoScrollHelper;
	private String TAG = "MvListFragment";
	private Context mContext;
	/**
	 * Every item loaded so far across pages. exec copies it as the base for the next page, and
	 * item clicks index into it.
	 */
	private List<MvInfo> mList = new ArrayList<MvInfo>();

	private MvListAdapter mvListAdapter;
	/**
	 * 储存下拉刷新的数据
	 */
	private List<MvInfo> aList = new ArrayList<MvInfo>();

	private boolean isShow = false;
	private PullToRefreshLayout refreshLayout;

	private boolean isRefresh = true;
	
	/**
	 * Last page requested. onRefresh sets it to 1 and onLoad raises it. A failed later page lowers
	 * it again, so the next onLoad retries that page.
	 */
	private int pageNum = 1;
	/**
	 * hasMore of the latest parsed response, as 1 or 0. A failed request leaves it unchanged, so
	 * mHandler's failure branch sees the previous value.
	 */
	private int flag = 0;

	private LinearLayout ll_blank;
	private String cate;
	
	public MvListFragment() {
	}

	/**
	 * cate is passed to CommonUtil.getMvUrl with every page request. It is kept as an argument too,
	 * so a fragment the system re-creates loads the same category.
	 */
	public MvListFragment(Context mContext, String cate) {
		this.cate = cate;
		this.mContext = mContext;
		Bundle args = new Bundle();
		args.putString("cate", cate);
		setArguments(args);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// cate must be read back before setUserVisibleHint starts the first load. A re-created
		// fragment comes through the no-argument constructor, which leaves the field null.
		cate = getArguments().getString("cate");
		mContext = getActivity();
		setUserVisibleHint(true);
		super.onActivityCreated(savedInstanceState);
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_mv_layout, container, false);
		lv_mv = (LoadMoreListView) view.findViewById(R.id.lv_mv);
		lv_mv.setCanPullUp(true);
		lv_mv.setCanRefresh(true);
		refreshLayout = ((PullToRefreshLayout) view.findViewById(R.id.refresh_view));
		refreshLayout.setOnRefreshListener(this);
		mvListAdapter = new MvListAdapter(getActivity().getApplicationContext(), aList);
		lv_mv.setAdapter(mvListAdapter);
		lv_mv.setInterface(this);
		ll_blank = (LinearLayout) view.findViewById(R.id.ll_blank2);
	
		event();
		return view;

	}
	
	
	/**
	 * what 4 carries a page 1 result and what 5 a later page. arg2 is the hasMore flag (1 means
	 * more pages, 0 means none), and obj is the whole accumulated list, which becomes mList.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 2) {
				// what 2 only ends the refresh, with the same result code that a successful page 1
				// uses.
				refreshLayout.refreshFinish(0);
			}
			if (msg.what == 4) {
				if (isRefreshSuccess) {
					mList = (List<MvInfo>) msg.obj;
					aList.clear();
					aList.addAll((List<MvInfo>) msg.obj);
					mvListAdapter.setList(aList);
					mvListAdapter.notifyDataSetChanged();
				
					refreshLayout.refreshFinish(0);
					
				} else {
					refreshLayout.refreshFinish(1);
				}

			}
			if (msg.what == 5) {
				if (isLoadSuccess) {
					mList = (List<MvInfo>) msg.obj;
					aList.clear();
					aList.addAll((List<MvInfo>) msg.obj);
					mvListAdapter.setList(aList);
					mvListAdapter.notifyDataSetChanged();
					lv_mv.loadComplete(msg.arg2);
				} else {
					// When the last good response had no more pages, the failure is shown as the
					// end of the list. Otherwise pageNum steps back. Example: onLoad raised it
					// from 2 to 3, the request failed, and it returns to 2.
					if (msg.arg2 == 0) {
						lv_mv.loadComplete(msg.arg2);
					} else {
						pageNum--;
						lv_mv.loadError();
					}
				}
			}
		}

	};
	
	private void event() {
		lv_mv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			private boolean isMp4;

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// After each handled message, mList holds the same items in the same order as the
				// adapter's aList.
				MvInfo mvInfo = mList.get(position);
				Intent intent = new Intent();
				intent.putExtra("musicInfo", mvInfo);
				intent.setClass(mContext, MusicPlayerDetailActivity.class);
				startActivity(intent);
			
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("position", "" + position);
				map.put("name",mvInfo.getTitle());
				map.put("category",mvInfo.getCategory());
				MobclickAgent.onEvent(mContext, "10034",map);
			}

		});
	}
	
	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		pageNum = 1;
		lv_mv.resetLoadingState();
		exec(pageNum,cate);
	}


	private void onLoadMore(String cate,int page) {
		String url = CommonUtil.getMvUrl(cate, page);

		CommonUtil.makeThreadRequest(new HttpCallBack() {
			@Override
			public void back(JSONObject data, String method) {
				if (data != null
						&& MvListFragment.this.getActivity() != null) {

					int flag = 0;
					try {

						Boolean hasMore = (Boolean) data.get("hasMore");
						if (hasMore) {
							flag = 1;
						} else {
							flag = 0;
						}
						JSONArray array = data.getJSONArray("list");

						for (int j = 0; j < array.length(); j++) {
							JSONObject infoObj = array.getJSONObject(j);
							MvInfo info = MvInfo.parseData(infoObj);
							mList.add(info);
						}

					} catch (JSONException e) {
						e.printStackTrace();

					}
					Message msg = mHandler.obtainMessage();
					msg.obj = mList;
					msg.arg1 = flag;
					msg.what = 4;
				
					mHandler.sendMessage(msg);

				} else {
					mHandler.sendEmptyMessage(5);
				}

			}
		}, url);

	}
	
	private void setMvInfo(JSONObject data) {

		Iterator<String> iterator = data.keys();
		while (iterator.hasNext()) {
			String key = iterator.next();
			try {
				JSONObject infoObj = data.getJSONObject(key);
				MvInfo info = MvInfo.parseData(infoObj);
				mList.add(info);
			} catch (JSONException e) {
				e.printStackTrace();

			}

		}

		Message msg = mHandler.obtainMessage();
		msg.obj = mList;
		msg.what = 4;
		mHandler.sendMessage(msg);

	}

	/**
	 * Paging arrives through lv_mv's onLoad, so this refresh-layout callback does nothing.
	 */
	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {

	}
	

	@Override
	public void onLoad() {
		pageNum++;
		
		exec(pageNum,cate);
	}


    /**
     * Inside the callback, pageNum is this parameter, which shadows the field. Page 1 versus later
     * pages is therefore decided by the value exec was called with.
     */
    private void exec(int pageNum,String cate) {
	String url = CommonUtil.getMvUrl(cate, pageNum);
    CommonUtil.makeThreadRequest(new HttpCallBack() {
		@Override
		public void back(JSONObject data, String method) {
			// The page is added to a copy, which mHandler puts in place of mList on the UI thread.
			List<MvInfo> list = new ArrayList<MvInfo>(mList);
			// A null response or a detached fragment marks the request failed. The message is
			// still sent, carrying the unchanged copy.
			if (data != null
					&& MvListFragment.this.getActivity() != null) {

				try {
					Boolean hasMore = (Boolean) data.get("hasMore");
					if (hasMore) {
						flag = 1;
					} else {
						flag = 0;
					}
					
					// Page 1 replaces everything, so the copied old items are dropped before the
					// new ones are parsed.
					if(pageNum==1){
					list.clear();
					}
					
					JSONArray array = data.getJSONArray("list");
					for (int j = 0; j < array.length(); j++) {
						JSONObject infoObj = array.getJSONObject(j);
						MvInfo info = MvInfo.parseData(infoObj);
						list.add(info);
					}
                  
				} catch (JSONException e) {
					e.printStackTrace();

				}
				if (pageNum == 1) {
					isRefreshSuccess = true;
				} else {
					isLoadSuccess = true;
				}

			} else {
				if (pageNum == 1) {
					isRefreshSuccess = false;
				} else {
					isLoadSuccess = false;
				}

			}
			Message msg = mHandler.obtainMessage();
			msg.obj = list;
			// arg1 carries the page number and arg2 the hasMore flag.
			if (pageNum == 1) {
				msg.what = 4;
			} else {
				msg.what = 5;
			}

			msg.arg1 = pageNum;
			msg.arg2 = flag;

			mHandler.sendMessage(msg);
		}

	}, url);
    
    }

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Page 1 loads once, the first time the fragment is both visible and hinted visible.
		// mHasLoadedOnce stops later visibility changes from reloading it.
		if (this.isVisible()&&isVisibleToUser && !mHasLoadedOnce) {
			exec(1, cate);
			mHasLoadedOnce = true;
		}
	}
	
	
    @Override
	public void onResume() {
         super.onResume();
    
	}

}
