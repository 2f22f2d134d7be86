/*
 * Shows one category of MVs as a paged grid with pull-down refresh and pull-up load-more. exec
 * requests a page for cate on a request thread and parses it into a fresh list. It sends message 4
 * (page 1) or 5 (a later page), with the hasMore flag in arg2. mHandler replaces or extends aList,
 * enables or disables pull-up, and ends the refresh or load-more animation. The first page is
 * loaded once, when the page becomes visible. After that, loads come only from the pull gestures,
 * which move pageNum.
 */
package com.elrevan.wifi.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.elrevan.wifi.R;
import com.elrevan.wifi.activity.MusicPlayerDetailActivity;
import com.elrevan.wifi.adapters.MediaListAdapter;
import com.elrevan.wifi.beans.MvInfo;
import com.elrevan.wifi.http.HttpCallBack;
import com.elrevan.wifi.utils.CommonUtil;
import com.elrevan.wifi.views.LoadMoreGridView;
import com.elrevan.wifi.views.PullToRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MvGridViewFragment extends Fragment implements
		com.elrevan.wifi.views.PullToRefreshLayout.OnRefreshListener {
	private String TAG = "MvGridViewFragment";
	private PullToRefreshLayout refreshLayout;
	private LoadMoreGridView lv_mv;
	private MediaListAdapter mvListAdapter;
	/**
	 * Written by the request thread just before it sends message 4 (isRefreshSuccess) or 5
	 * (isLoadSuccess), and read by the handler for that message.
	 */
	private Boolean isRefreshSuccess;
	private Boolean isLoadSuccess;
	private boolean mHasLoadedOnce = false;
	private String cate;
    private List<MvInfo> aList = new ArrayList<MvInfo>();
    /**
     * The last page requested; onLoadMore raises it before its request, and a failed load-more
     * lowers it again.
     */
    private int pageNum = 1;
    /**
     * 1 when the last parsed response had hasMore true, else 0; a failed request keeps the
     * previous value.
     */
    private int flag = 0;
    
    public MvGridViewFragment(){
    }

    public MvGridViewFragment(Context mContext,String cate){
    	this.cate = cate;
    	// Kept as an argument too, so a page the system re-creates loads its own category.
    	Bundle args = new Bundle();
    	args.putString("cate", cate);
    	setArguments(args);
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		// The category comes from the arguments. setUserVisibleHint(true) then runs the first-page
		// check for a page that is already on screen.
		cate = getArguments().getString("cate");
		setUserVisibleHint(true);
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_mv_gridview_layout,
				container, false);
		lv_mv = (LoadMoreGridView) view.findViewById(R.id.lv_mv);
		lv_mv.setCanPullUp(true);
		lv_mv.setCanRefresh(true);
		refreshLayout = (PullToRefreshLayout) view
				.findViewById(R.id.refresh_view);
		refreshLayout.setOnRefreshListener(this);
		
		// 数据加载
		mvListAdapter = new MediaListAdapter(getActivity()
				.getApplicationContext(), aList);
		lv_mv.setAdapter(mvListAdapter);
		event();
		return view;
	}

	/**
	 * 根据pageNum请求后台数据
	 * 
	 * @param pageNum
	 * @param cate
	 */
	private void exec(final int pageNum,String cate)
	{
		String url = CommonUtil.getMvUrl(cate, pageNum);
		CommonUtil.debug(TAG, "==MvGridViewFragment==="+url);
		// The callback touches no views; it only sets fields and sends one message to mHandler.
		CommonUtil.makeThreadRequest(new HttpCallBack()
		{
			@Override
			public void back(JSONObject data, String method)
			{
				List<MvInfo> list = new ArrayList<MvInfo>();
				if (data == null || getActivity() == null)
				{
					if (pageNum == 1)
					{
						isRefreshSuccess = false;
					} else
					{
						isLoadSuccess = false;
					}
				} else
				{
					try
					{
						// If "hasMore" or "list" is missing, the JSONException is caught and the
						// page counts as a success anyway. On page 1 an empty list then clears the
						// grid.
						Boolean hasMore = (Boolean) data.get("hasMore");
						if (hasMore)
						{
							flag = 1;
						} else
						{
							flag = 0;
						}
						JSONArray array = data.getJSONArray("list");
						for (int j = 0; j < array.length(); j++)
						{
							JSONObject infoObj = array.getJSONObject(j);
							MvInfo info = MvInfo.parseData(infoObj);
							list.add(info);
						}
					} catch (JSONException e)
					{
						e.printStackTrace();
					}

					if (pageNum == 1)
					{
						isRefreshSuccess = true;
					} else
					{
						isLoadSuccess = true;
					}
				}
				Message msg = mHandler.obtainMessage();
				msg.obj = list;
				CommonUtil.debug(TAG, "======flag======" + flag);
				// The message code tells the handler whether to replace the items (4) or append to
				// them (5).
				if (pageNum == 1)
				{
					msg.what = 4;
				} else
				{
					msg.what = 5;
				}
				msg.arg1 = pageNum;
				msg.arg2 = flag;
				mHandler.sendMessage(msg);
			}
		}, url);
	}

	private void event()
	{
		// 点击播放某首歌曲
		lv_mv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				// The adapter holds this same list, so a position in the grid indexes aList
				// directly.
				if (aList != null && aList.get(position).getUrl() != null)
				{
					MvInfo mvInfo = aList.get(position);
					Intent intent = new Intent();
					intent.putExtra("musicInfo", mvInfo);
					intent.setClass(getActivity(),
							MusicPlayerDetailActivity.class);
					startActivity(intent);
				}
			}
		});
	}

	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout)
	{
		CommonUtil.debug(TAG, "========onRefresh===========");
		pageNum = 1;
		exec(pageNum, cate);
	}

	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout)
	{
		// Example: after page 1, a pull asks for page 2; if page 2 fails, the handler sets pageNum
		// back to 1.
		pageNum++;
		exec(pageNum, cate);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);

		if (isVisible() && isVisibleToUser)
		{
			// Only the first visible call loads; mHasLoadedOnce keeps later visibility changes
			// from reloading.
			if (!mHasLoadedOnce)
			{
				exec(1, cate);
				mHasLoadedOnce = true;
			}
		}

	}

	private Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{

			if (msg.what == 2)
			{
				refreshLayout.refreshFinish(0);
			}
			if (msg.what == 4)
			{

				// Pull-up stays on only while the server reports more pages.
				lv_mv.setCanPullUp(msg.arg2 == 1);
				if (isRefreshSuccess)
				{
					aList.clear();
					aList.addAll((List<MvInfo>) msg.obj);
					mvListAdapter.setList(aList);
					mvListAdapter.notifyDataSetChanged();
					refreshLayout.refreshFinish(0);
				} else
				{
					// A failed refresh keeps the items already shown.
					refreshLayout.refreshFinish(1);
				}
			}
			if (msg.what == 5)
			{

				lv_mv.setCanPullUp(msg.arg2 == 1);
				if (isLoadSuccess)
				{
					// Pages are appended in order: two pages of 20 items give 40 in aList.
					aList.addAll((List<MvInfo>) msg.obj);
					mvListAdapter.setList(aList);
					mvListAdapter.notifyDataSetChanged();
					refreshLayout.loadmoreFinish(0);
				} else
				{
					// the page failed: the next pull asks for it again
					pageNum--;
					refreshLayout.loadmoreFinish(1);
				}
			}

		}
	};

	@Override
	public void onResume()
	{
		super.onResume();
	}

}
