/*
 * Loads the find page's lists and navigation entries from the server and keeps them in memory for
 * callers. sendGetListData runs the MARKET_NEW_LIST request through CommonUtil.makeThreadRequest.
 * Its callback hands the JSON to refreshListData, which clears most lists, refills them through
 * the set* parsers and sets isRefresh by comparing list sizes, then broadcasts GETLIST_SUCCESS or
 * GETLIST_FAILURE. sendNavigationList runs MARKET_ISNAV, rebuilds natigationItem from the paired
 * navigation_ids and navigation_keys arrays, and broadcasts GETISNAV_SUCCESS. The isGetList flag
 * keeps a second list request from starting while one is open; the navigation request has no such
 * flag.
 */
package com.elrevan.wifi.model;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;

import com.elrevan.wifi.R;
import com.elrevan.wifi.UILApplication;
import com.elrevan.wifi.beans.BannerInfo;
import com.elrevan.wifi.beans.MvInfo;
import com.elrevan.wifi.beans.NavigationInfo;
import com.elrevan.wifi.beans.NewsInfo;
import com.elrevan.wifi.beans.SpreadAppInfo;
import com.elrevan.wifi.http.HttpCallBack;
import com.elrevan.wifi.mconst.AppConst;
import com.elrevan.wifi.mconst.BroadCastConst;
import com.elrevan.wifi.mconst.RequestConst;
import com.elrevan.wifi.utils.CommonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the lists behind the find page. The getters return these live lists, which refreshListData
 * clears and refills in place.
 */
public class MarketModel {
    /**
     * Tag for the CommonUtil.debug call in setSpreadAppInfo.
     */
    protected static final String TAG = "MarketModel";

    /**
     * Paired by index with navigation_keys: entry i gets id navigation_ids[i] and is enabled by
     * the reply's boolean under navigation_keys[i]. For example, index 2 pairs key iqiyi with id
     * 5. This order is the order entries take in natigationItem. The loop runs over navigation_ids
     * and reads navigation_keys at the same index, so both arrays need the same length.
     */
    private int[] navigation_ids = {0, 1, 5, 2, 3, 4};
    private String[] navigation_keys = {"news", "joke", "iqiyi", "video", "game", "app"};

    /**
     * Emptied and rebuilt on each navigation reply; getNatigationItem returns this same list.
     */
    private List<NavigationInfo> natigationItem = new ArrayList<NavigationInfo>(); // 导航选项
    private List<SpreadAppInfo> mFindAppList = new ArrayList<SpreadAppInfo>();
    private List<SpreadAppInfo> mAppRecoList = new ArrayList<SpreadAppInfo>();
    private List<BannerInfo> mAppBannerList = new ArrayList<BannerInfo>();
    private List<SpreadAppInfo> mFindGameList = new ArrayList<SpreadAppInfo>();
    private List<SpreadAppInfo> mGameRecoList = new ArrayList<SpreadAppInfo>();
    private List<BannerInfo> mGameBannerList = new ArrayList<BannerInfo>();
    /**
     * refreshListData neither clears nor fills this list, and nothing in this class adds to it.
     * Its size still enters the before-and-after comparison, where it stays equal.
     */
    private List<MvInfo> mFindMediaList = new ArrayList<MvInfo>();
    private List<String> jokes = new ArrayList<String>();
    private List<BannerInfo> mViewPagerList = new ArrayList<BannerInfo>();
    /**
     * Holds one inner list per element of the reply's news array, in the same order.
     */
    private List<List<NewsInfo>> mNewsInfosTotal = new ArrayList<List<NewsInfo>>();
    /**
     * Starts true and is set true again when a list request starts. After a reply it is false only
     * when every list size comes out the same as before.
     */
    private boolean isRefresh = true;

    public List<SpreadAppInfo> getFindAppList() {
        return mFindAppList;
    }

    public List<SpreadAppInfo> getAppRecoList() {
        return mAppRecoList;
    }

    public List<BannerInfo> getAppBannerList() {
        return mAppBannerList;
    }

    public List<SpreadAppInfo> getGameRecoList() {
        return mGameRecoList;
    }

    public List<BannerInfo> getGameBannerList() {
        return mGameBannerList;
    }

    public List<SpreadAppInfo> getFindGameList() {
        return mFindGameList;
    }

    public List<MvInfo> getmFindMediaList() {
        return mFindMediaList;
    }

    public List<String> getJokes() {
        return jokes;
    }

    public List<BannerInfo> getmViewPagerList() {
        return mViewPagerList;
    }

    public List<List<NewsInfo>> getmNewsInfosTotal() {
        return mNewsInfosTotal;
    }

    public boolean isRefresh() {
        return isRefresh;
    }

    /**
     * Starts the list request unless one is already open. The callback captures refresh, so each
     * broadcast carries the value this call was given.
     */
    public void sendGetListData(Boolean refresh) {
        // refresh must be non-null because it is unboxed here. A refresh passes CACHE_TIME_NO;
        // otherwise CACHE_TIME_HALF, which is 12 hours, goes as the time argument.
        long time = refresh ? AppConst.CACHE_TIME_NO : AppConst.CACHE_TIME_HALF;
        // While a request is open, a call returns at once with no request and no broadcast, so the
        // caller only gets the earlier request's broadcast.
        if (!isGetList) {
            isRefresh = true;
            isGetList = true;
            CommonUtil.makeThreadRequest(new HttpCallBack() {
                @Override
                public void back(JSONObject data, String method) {
                    // A null reply leaves every list as it was and sends only the failure
                    // broadcast.
                    if (data != null) {
                        refreshListData(data);
                        Intent intent = new Intent(BroadCastConst.GETLIST_SUCCESS);
                        intent.putExtra("flag", refresh);
                        UILApplication.getInstance().sendBroadcast(intent);
                    } else {
                        Intent intent = new Intent(BroadCastConst.GETLIST_FAILURE);
                        intent.putExtra("flag", refresh);
                        UILApplication.getInstance().sendBroadcast(intent);
                    }
                    // Cleared after either broadcast, so the next call can start a request.
                    isGetList = false;
                }

            }, true, time, RequestConst.MARKET_NEW_LIST, "jsonOption=0"
            );
        }
    }

    private boolean isGetList = false;

    /**
     * Records the list sizes as a string, refills the lists, and compares that string with the new
     * sizes. For example, 10_8_3_0_5_2 before and 10_8_3_0_5_2 after give isRefresh false even
     * when the items differ, while 10_8_3_0_5_3 after gives true.
     */
    private void refreshListData(JSONObject data) {
        String numStr = mFindAppList.size() + "_" + mFindGameList.size() + "_" + mViewPagerList.size() + "_" + mFindMediaList.size() + "_" + jokes.size()
                + "_" + mNewsInfosTotal.size();
        // Every list except mFindMediaList is emptied before parsing, so a key missing from the
        // reply leaves its list empty rather than keeping the old items.
        mFindAppList.clear();
        mAppBannerList.clear();
        mAppRecoList.clear();
        mFindGameList.clear();
        mGameBannerList.clear();
        mGameRecoList.clear();
        mViewPagerList.clear();
        jokes.clear();
        mNewsInfosTotal.clear();
        // A JSONException here, for example from an app value that is not an object, stops parsing
        // at that key. Lists filled so far stay filled, and the later keys are not read.
        try {
            if (data.has("app")) {
                JSONObject appJson = data.getJSONObject("app");
                if (appJson.has("list")) {
                    setSpreadAppInfo(appJson.getJSONArray("list"), AppConst.SPREAD_CATEGORY_APP, mFindAppList);
                }
                if (appJson.has("recommend")) {
                    setSpreadAppInfo(appJson.getJSONArray("recommend"), AppConst.SPREAD_CATEGORY_APP, mAppRecoList);
                }
                if (appJson.has("banner")) {
                    setRecoBannerInfoList(appJson.getJSONArray("banner"), AppConst.SPREAD_CATEGORY_APP, mAppBannerList);
                }
            }
            if (data.has("game")) {
                JSONObject gameJson = data.getJSONObject("game");
                if (gameJson.has("list")) {
                    setSpreadAppInfo(gameJson.getJSONArray("list"), AppConst.SPREAD_CATEGORY_GAME, mFindGameList);
                }
                if (gameJson.has("recommend")) {
                    setSpreadAppInfo(gameJson.getJSONArray("recommend"), AppConst.SPREAD_CATEGORY_GAME, mGameRecoList);
                }
                if (gameJson.has("banner")) {
                    setRecoBannerInfoList(gameJson.getJSONArray("banner"), AppConst.SPREAD_CATEGORY_GAME, mGameBannerList);
                }
            }
            if (data.has("banner")) {
                setBannerInfoList(data.getJSONArray("banner"), mViewPagerList);
            }
            // Unlike the keys above, "joke" and "news" are read without has(). A missing one
            // leaves its list empty.
            setJokeInfo(data.optJSONArray("joke"));
            setNewsInfo(data.optJSONArray("news"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String numNewStr = mFindAppList.size() + "_" + mFindGameList.size() + "_" + mViewPagerList.size() + "_" + mFindMediaList.size() + "_" + jokes.size()
                + "_" + mNewsInfosTotal.size();
        if (numNewStr.equals(numStr)) {
            isRefresh = false;
        } else {
            isRefresh = true;
        }
    }

    /**
     * 设置应用信息
     *
     * @param data
     */
    private void setSpreadAppInfo(JSONArray data, int type, List<SpreadAppInfo> list) {
        CommonUtil.debug(TAG, "=========data========" + data);
        if (data == null || data.length() <= 0) {
        } else {
            for (int i = 0; i < data.length(); i++) {
                JSONObject infoObj;
                try {
                    infoObj = data.getJSONObject(i);
                    SpreadAppInfo info = SpreadAppInfo.parseData(infoObj, type);
                    /***
                     * 判断应用安装类型
                     */
                    try {
                        // Only whether this call throws matters; the returned info is not used. If
                        // the package is found, the item is marked installed whatever state
                        // parseData gave it.
                        UILApplication.getInstance().getPackageManager().getPackageInfo(info.getPackageName(), PackageManager.GET_UNINSTALLED_PACKAGES);
                        info.setInstallType(AppConst.SPREAD_TYPE_INSTALLED); //安装
                    } catch (PackageManager.NameNotFoundException e) {
                        // Only items parsed as saved locally are checked again; other states stay
                        // as parseData set them.
                        if (info.getInstallType() == AppConst.SPREAD_TYPE_SAVELOCAL) {//下载
                            PackageManager pManager = UILApplication.getInstance().getPackageManager();
                            String storageDir = CommonUtil.getStorageApkDIR();
                            // getPackageArchiveInfo returns null when no APK can be read at the
                            // storage directory plus the item's save name, and that resets the
                            // item to not downloaded.
                            PackageInfo packageInfo = pManager.getPackageArchiveInfo(storageDir + info.getSaveName(), PackageManager.GET_ACTIVITIES);
                            if (packageInfo == null) {
                                info.setInstallType(AppConst.SPREAD_TYPE_UNINSTALL); //未下载
                            }
                        }
                    }
                    // The item is added whatever the install check found.
                    list.add(info);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Appends each element as a string; an element that cannot be read is skipped and the others
     * are kept. A null array, which optJSONArray gives for a missing key, adds nothing.
     */
    private void setJokeInfo(JSONArray data) {
        if (data == null || data.length() <= 0) {

        } else {
            for (int i = 0; i < data.length(); i++) {
                String joke;
                try {
                    joke = data.getString(i);
                    jokes.add(joke);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Turns an array of arrays into one NewsInfo list per inner array. Every news object needs an
     * images array; if one lacks it, getJSONArray throws and that whole group is dropped. For
     * example, [[a, b], [c]] with b missing images yields a single group holding c.
     */
    private void setNewsInfo(JSONArray data) {
        if (data == null || data.length() <= 0) {

        } else {
            for (int key = 0; key < data.length(); key++) {
                List<NewsInfo> newsInfos = new ArrayList<NewsInfo>();
                JSONArray infoObj;
                try {
                    infoObj = data.getJSONArray(key);
                    // 遍历新闻
                    for (int newsIndex = 0; newsIndex < infoObj.length(); newsIndex++) {
                        JSONObject newsJson = infoObj.getJSONObject(newsIndex);
                        JSONArray imagesInfo = newsJson.getJSONArray("images");
                        ArrayList<String> images = new ArrayList<String>();
                        for (int i = 0; i < imagesInfo.length(); i++) {
                            // Index i always equals the list's current size here, so this call
                            // appends.
                            images.add(i, imagesInfo.getString(i));
                        }
                        NewsInfo news = NewsInfo.parseData(newsJson, images);
                        newsInfos.add(news);
                    }
                    mNewsInfosTotal.add(newsInfos);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

    }

    /**
     * 设置广告 SpreadAppInfo 转换为 BannerInfo
     *
     * @param data
     * @param type
     * @param list
     */
    private void setRecoBannerInfoList(JSONArray data, int type, List<BannerInfo> list) {
        if (data == null || data.length() <= 0) {
        } else {
            for (int key = 0; key < data.length(); key++) {
                JSONObject infoObj;
                try {
                    infoObj = data.getJSONObject(key);
                    SpreadAppInfo info = SpreadAppInfo.parseData(infoObj, type);
                    BannerInfo bannerInfo = new BannerInfo();
                    bannerInfo.setImage(info.getBannerIcon());
                    bannerInfo.setTitle(info.getAppName());
                    bannerInfo.setUrl(info.getDesUrl());
                    list.add(bannerInfo);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 设置广告
     *
     * @param data
     * @param list
     */
    private void setBannerInfoList(JSONArray data, List<BannerInfo> list) {
        if (data == null || data.length() <= 0) {
        } else {
            for (int key = 0; key < data.length(); key++) {
                JSONObject infoObj;
                try {
                    infoObj = data.getJSONObject(key);
                    BannerInfo bannerInfo = BannerInfo.parseData(infoObj);
                    list.add(bannerInfo);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public List<NavigationInfo> getNatigationItem() {
        return natigationItem;
    }

    /**
     * 发送获取 导航菜单 请求
     */
    @SuppressLint("Recycle")
    public void sendNavigationList() {
        CommonUtil.makeThreadRequest(new HttpCallBack() {
            @Override
            public void back(JSONObject data, String method) {
                // Runs even when data is null; every entry then stays enabled except where the
                // iqiyi rule below applies.
                natigationItem.clear();
                TypedArray titlesTypeArray = UILApplication.getInstance().getResources().obtainTypedArray(R.array.navigation_titles);
                TypedArray imagesTypeArray = UILApplication.getInstance().getResources().obtainTypedArray(R.array.navigation_images);
                for (int i = 0; i < navigation_ids.length; i++) {
                    boolean isAdd = true;
                    int navigationId = navigation_ids[i];
                    if (data != null) {
                        try {
                            // A missing or non-boolean key throws before the assignment, so isAdd
                            // keeps its default of true and the entry is shown.
                            isAdd = data.getBoolean(navigation_keys[i]);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if (isAdd) {
                        // The iqiyi entry (id 5) is kept only while CommonUtil.getCurIsOffWifi()
                        // returns true, whatever the reply says.
                        if (navigationId == AppConst.FIND_NAVIGATION_IQIYI && !CommonUtil.getCurIsOffWifi()) {
                            isAdd = false;
                        }
                    }

                    if (isAdd) {
                        // The id, not the loop index i, picks the title and image resources. For
                        // example, at i 2 the id is 5, so index 5 of both arrays is read. A
                        // missing resource gives 0.
                        NavigationInfo navigationInfo = new NavigationInfo(titlesTypeArray.getResourceId(navigationId, 0), imagesTypeArray.getResourceId(navigationId, 0), "",
                                navigationId);
                        // Only the music id, 2, gets true.
                        if (navigationId == AppConst.FIND_NAVIGATION_MUSIC) {
                            navigationInfo.setIsJavaDoc(true);
                        } else {
                            navigationInfo.setIsJavaDoc(false);
                        }
                        natigationItem.add(navigationInfo);
                    }
                }
                // Both arrays are recycled only after the loop has read every resource id from
                // them.
                titlesTypeArray.recycle();
                imagesTypeArray.recycle();
                // Sent after the list is rebuilt, null replies included, so listeners can read
                // getNatigationItem once the broadcast arrives.
                Intent intent = new Intent(BroadCastConst.GETISNAV_SUCCESS);
                UILApplication.getInstance().sendBroadcast(intent);
            }
        }, false, 0, RequestConst.MARKET_ISNAV);
    }
}
