/*
 * Shows navigation entries in a grid. A tap broadcasts the entry's id as the "scroll_main_info"
 * action, with a "scrollId" extra, through the application. initNavigationData drops each entry
 * whose id is in hideIdList and keeps the rest in order in navigationItems. It then posts a
 * message, so mHandler builds a new adapter over that list and sizes the grid's columns. The same
 * navigationItems list backs both the adapter and the tap lookup.
 */
package com.elrevan.wifi.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.elrevan.wifi.R;
import com.elrevan.wifi.UILApplication;
import com.elrevan.wifi.activity.AppListActivity;
import com.elrevan.wifi.activity.MvListActivity;
import com.elrevan.wifi.activity.WebViewActivity;
import com.elrevan.wifi.adapters.FindNavigationAdapter;
import com.elrevan.wifi.base.BaseFragment;
import com.elrevan.wifi.beans.NavigationInfo;
import com.elrevan.wifi.mconst.AppConst;
import com.elrevan.wifi.utils.CommonUtil;
import com.elrevan.wifi.views.MyGridView;

import java.util.ArrayList;
import java.util.List;

/**
 * 导航条
 */
public class NavigationFragment extends BaseFragment {

    private static final String TAG = "NavigationFragment";

    private MyGridView gridView;

    private FindNavigationAdapter mFindNavigationAdapter;

    private List<NavigationInfo> navigationItems = new ArrayList<NavigationInfo>();

    private Toast mToast = null;

    /**
     * Ids that initNavigationData filters out, so they never appear in the grid.
     */
    private int[] hideIdList = new int[]{AppConst.FIND_NAVIGATION_NEWS,AppConst.FIND_NAVIGATION_JOKE,AppConst.FIND_NAVIGATION_IQIYI};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.layout_find_navigation, container, false);
        gridView = (MyGridView) view.findViewById(R.id.gridview);
        initEvents();
        return view;
    }

    private void initEvents() {
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CommonUtil.debug(TAG, "===========position=========" + position);
                // position indexes the filtered navigationItems list, which is the same list the
                // adapter is built from, so hidden ids do not shift taps.
                NavigationInfo navigationInfo = navigationItems.get(position);
                if (navigationInfo != null) {
                    Intent intent = new Intent("scroll_main_info");
                    intent.putExtra("scrollId", navigationInfo.getId());
                    UILApplication.getInstance().sendBroadcast(intent);
                }
            }
        });
    }

    /**
     * Maps a navigation id to a web page URL from CommonUtil.getWebViewURL. Games and apps share
     * one page, with category=1 or category=2. Any other id gives an empty string.
     */
    private String getUrlById(int id) {
        String url = "";
        switch (id) {
//	          新闻
            case AppConst.FIND_NAVIGATION_NEWS:
                url = CommonUtil.getWebViewURL("news.run", false);
                break;
//	          笑话
            case AppConst.FIND_NAVIGATION_JOKE:
                url = CommonUtil.getWebViewURL("Joke.run", false);
                break;
            case AppConst.FIND_NAVIGATION_GAME:
                url = CommonUtil.getWebViewURL("Market.run", false, "category=1");
                break;
            case AppConst.FIND_NAVIGATION_APP:
                url = CommonUtil.getWebViewURL("Market.run", false, "category=2");
                break;
            default:
                break;
        }
        return url;
    }

    /**
     * Codes matching the appType values documented on jumpToAppList: 1 for games, 2 for apps.
     */
    public static final int TYPE_GAME = 0x1;
    public static final int TYPE_APP = 0x2;

    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // A new adapter is built on every data update instead of refreshing the old one.
            if (msg.what == 1) {
                mFindNavigationAdapter = new FindNavigationAdapter(getActivity(), navigationItems);
                gridView.setAdapter(mFindNavigationAdapter);
                int itemSize = navigationItems.size();
                // More than five entries are laid out in two rows, so 7 entries give ceil(7 / 2.0)
                // = 4 columns. Five or fewer sit in a single row, so 3 entries give 3 columns.
                if (itemSize > 5) {
                    gridView.setNumColumns((int) Math.ceil(itemSize / 2.0));
                } else {
                    gridView.setNumColumns(itemSize);
                }
            }
        }
    };

    /**
     * Replaces the shown entries with the input minus hidden ids, keeping their order. For
     * example, ids NEWS, GAME, APP leave only GAME and APP. The grid changes only when mHandler
     * handles the message, on the looper of the thread that created this fragment.
     */
    public void initNavigationData(List<NavigationInfo> list) {
        navigationItems.clear();
        for (NavigationInfo navigationInfo : list) {
            boolean isHide = false;
            for (int id : hideIdList) {
                if (navigationInfo.getId() == id) {
                    isHide = true;
                    break;
                }
            }
            if(!isHide) {
                navigationItems.add(navigationInfo);
            }
        }
        mHandler.sendEmptyMessage(1);
    }

    /**
     * 跳转到html5页面
     *
     * @param url
     */
    private void jumpToHtmlPage(String url) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), WebViewActivity.class);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    /**
     * 跳转到应用列表页面
     * @param appType 1游戏，2应用
     */
    private void jumpToAppList(int appType) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), AppListActivity.class);
        intent.putExtra("appType", appType);
        startActivity(intent);
    }

    /**
     * 跳转到视频
     */
    private void jumpToMvLsitAvtivity() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), MvListActivity.class);
        startActivity(intent);
    }
}
