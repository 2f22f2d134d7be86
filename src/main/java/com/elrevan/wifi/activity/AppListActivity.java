/*
 * Shows one paged list of promoted apps or games from the Market.run request, with
 * pull-to-refresh, load-more, a switch between the app and game categories, a new or hot order,
 * and downloads for each row. exec sends the request. Its callback parses the page, marks each
 * item's install state and posts message 10 or 9 to mHandler, which merges the page into mList and
 * mAppInfoList. Download callbacks also post to mHandler, which updates the item and its visible
 * row. pageNum, descnum and appType are the shared request state, and every path that starts over
 * sets pageNum to 1 before calling exec.
 */
package com.elrevan.wifi.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrevan.wifi.R;
import com.elrevan.wifi.adapters.SpreadListAdapter;
import com.elrevan.wifi.base.BaseActivity;
import com.elrevan.wifi.beans.SpreadAppInfo;
import com.elrevan.wifi.download.DownloadListener;
import com.elrevan.wifi.http.HttpCallBack;
import com.elrevan.wifi.mconst.AppConst;
import com.elrevan.wifi.utils.CommonUtil;
import com.elrevan.wifi.utils.LoadFileUtil;
import com.elrevan.wifi.views.LoadMoreListView;
import com.elrevan.wifi.views.PullToRefreshLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * See more 页：应用、游戏列表
 *
 */
public class AppListActivity extends BaseActivity implements PullToRefreshLayout.OnRefreshListener, LoadMoreListView.ILoadListener {

    /**
     * The request callback parses a page into a new list, handleMessage adds it to mList, and
     * mAppInfoList is what the adapter shows. handleMessage copies one into the other, so both
     * lists change only on the UI thread.
     */
    private static final String TAG = "AppListActivity";
    private List<SpreadAppInfo> mAppInfoList = new ArrayList<>();
    private List<SpreadAppInfo> mList = new ArrayList<>();

    private ImageView account_iv;
    private TextView accounts_top_title;//页面title显示
    private TextView go_text;//页面别的title显示
    private LinearLayout linear_top_back;//返回主页面

    private LoadMoreListView lv_applist;
    private PullToRefreshLayout refreshLayout;
    private SpreadListAdapter mSpreadListAdapter;

    /**
     * Both flags are set by the request callback before its message is posted: isRefreshSuccess
     * for page 1 and isLoadSuccess for later pages. handleMessage reads them to choose between
     * applying the page and reporting a failure.
     */
    private Boolean isRefreshSuccess;
    private Boolean isLoadSuccess;

    private ImageView app_new, app_hot;
    private LinearLayout change_ll;
    private String title;
    private int appType;
    /**
     * The page last requested. onLoad increments it before asking, and a failed later page
     * decrements it again.
     */
    private int pageNum = 1;
    /**
     * 1 or 0 from the last response whose hasMore was read. When hasMore is not read it keeps its
     * previous value, and that value is still sent in arg2.
     */
    private int hasMoreFlag = 0;
    /**
     * Sent as desc. The new button sets 1, the hot button sets 2, and switching category resets it
     * to 1.
     */
    private int descnum = 1;

    /**
     * Message codes: 10 and 9 are page-1 and later-page results; 1, 3, 4, 5 and 7 are download
     * finished, open app, start download, progress and failure; 6 (an icon tap) opens the detail
     * page. For results, arg2 carries hasMoreFlag (1 when the server reported hasMore).
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Page 1 replaces everything: mList is cleared before the new items are added, then
            // mAppInfoList is rebuilt from it. On failure the shown list stays as it was, and only
            // the pull header is closed.
            if (msg.what == 10) {
                if (isRefreshSuccess) {
                    Log.i("opp", "aaaaaaaaaaaaaa");
                    mList.clear();
                    mList.addAll((List<SpreadAppInfo>) msg.obj);
                    mAppInfoList.clear();
                    mAppInfoList.addAll(mList);
                    if (!mList.isEmpty()) {
                        Log.i("opp", mList.get(0).getAppName().toString());
                    }
                    mSpreadListAdapter.setList(mAppInfoList);
                    mSpreadListAdapter.notifyDataSetChanged();
                    refreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
                } else {
                    Log.i("opp", "bbbbbbbbbbbbb");
                    refreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
                }
            }
            // Later pages append to mList, so each successful load grows the shown list by one
            // page; loadComplete is passed the hasMore flag from arg2.
            if (msg.what == 9) {
                if (isLoadSuccess) {
                    mList.addAll((List<SpreadAppInfo>) msg.obj);
                    mAppInfoList.clear();
                    mAppInfoList.addAll(mList);
                    mSpreadListAdapter.setList(mAppInfoList);
                    mSpreadListAdapter.notifyDataSetChanged();
                    lv_applist.loadComplete(msg.arg2);
                } else {
                    // For a failed page, hasMoreFlag is still the value from the previous response. If no
                    // more pages were expected, the footer is just closed. Otherwise pageNum is
                    // stepped back so the next onLoad asks for the same page again. For example,
                    // page 3 fails, pageNum goes back to 2, and the next onLoad requests 3.
                    if (msg.arg2 == 0) {
                        lv_applist.loadComplete(msg.arg2);
                    } else {
                        pageNum--;
                        lv_applist.loadError();
                    }

                }
            }

            // Download finished: obj is the install intent built in onDownloadFinish. The row
            // shows the install text, and the item becomes SAVELOCAL with progress 0, so onResume
            // can later mark it installed, or uninstalled if the file is gone.
            if (msg.what == 1) {
                CommonUtil.debug(TAG, "=======handleMessage===========");
                mSpreadListAdapter.notifyDataSetChanged();
                CommonUtil.installApk((Intent) msg.obj);
                updateLoadInfo(msg.arg1, R.string.download_install, 0);
                updateAppInfoType(msg.arg1, AppConst.SPREAD_TYPE_SAVELOCAL, 0);
            } else if (msg.what == 3) {
                // obj holds the package name to open.
                String packageStr = msg.obj.toString();
                CommonUtil.openApk(packageStr);
            } else if (msg.what == 4) {
                // obj is read as an integer progress. The row shows the wait text with that
                // progress before addDownload starts the download for the same position.
                updateLoadInfo(msg.arg1, R.string.download_wait, Integer.valueOf(msg.obj.toString()));
                addDownload(msg.arg1);
            } else if (msg.what == 5) {
                // Progress: obj is the Integer percent from onDownloadProgress. It is stored on
                // the item first, so a later failure can report it, and it is also the format
                // argument of the progress text.
                updateAppInfoType(msg.arg1, AppConst.SPREAD_TYPE_LOADING, Integer.valueOf(msg.obj.toString()));
                updateLoadInfo(msg.arg1, R.string.download_progress, Integer.valueOf(msg.obj.toString()), msg.obj.toString());
            } else if (msg.what == 6) {
                jumpToHtmlPage(((Bundle) msg.obj).getString("url"));
            } else if (msg.what == 7) {
                // Failure: arg2 is the progress last stored on the item. The row keeps that
                // progress and shows the continue text.
                SpreadAppInfo appInfo = mSpreadListAdapter.getItem(msg.arg1);
                if (appInfo != null) {
                    CommonUtil.toastDefault(appInfo.getAppName() + getString(R.string.download_failed));
                }
                updateAppInfoType(msg.arg1, AppConst.SPREAD_TYPE_FAILED, msg.arg2);
                updateLoadInfo(msg.arg1, R.string.download_continue, msg.arg2);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_applist);
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        //根据appType分发是APP页还是GAME页,1:game；2:App
        appType = bundle.getInt("appType");
        // initView picks the titles from appType, so appType must be read first. changefm then
        // sets both sort icons to the new state, which matches the starting descnum of 1.
        initView();
        onEvent();
        changefm();
        // The first page is cached for 30 minutes. Pull-to-refresh and load-more pass
        // CACHE_TIME_NO instead.
        exec(1, appType, AppConst.CACHE_TIME_MINUTE_30, true);
    }

    private void initView() {
        go_text = (TextView) findViewById(R.id.go_text);
        refreshLayout = (PullToRefreshLayout) findViewById(R.id.refresh_view);
        refreshLayout.setOnRefreshListener(this);
        lv_applist = (LoadMoreListView) findViewById(R.id.lv_applist);
        lv_applist.setCanPullUp(true);
        lv_applist.setCanRefresh(true);
        lv_applist.setInterface(this);
        accounts_top_title = (TextView) findViewById(R.id.accounts_top_title);
        linear_top_back = (LinearLayout) findViewById(R.id.linear_top_back);
        //更换标题，应用、游戏立刻换
        if (appType == AppConst.SPREAD_CATEGORY_GAME) {
            accounts_top_title.setText(getResources().getString(R.string.find_game));
            go_text.setText(getResources().getString(R.string.find_app));
        } else {
            accounts_top_title.setText(getResources().getString(R.string.find_app));
            go_text.setText(getResources().getString(R.string.find_game));
        }
        mSpreadListAdapter = new SpreadListAdapter(AppListActivity.this, mAppInfoList, mHandler);
        lv_applist.setAdapter(mSpreadListAdapter);
    }

    /**
     * Wires the category switch and the two sort buttons. Each handler resets pageNum to 1 and the
     * footer's loading state, then asks for page 1 again with the 30-minute cache, so paging
     * starts over for the new query.
     */
    public void changefm() {
        change_ll = (LinearLayout) findViewById(R.id.change_ll);
        app_new = (ImageView) findViewById(R.id.app_new);
        app_hot = (ImageView) findViewById(R.id.app_hot);

        app_new.setImageResource(R.drawable.new2);
        app_hot.setImageResource(R.drawable.top1);
        change_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pageNum = 1;
                lv_applist.resetLoadingState();
                // Switching category flips appType between GAME and APP, swaps the two titles,
                // empties the shown list at once and resets the order to new before requesting
                // page 1 of the other category.
                if (appType == AppConst.SPREAD_CATEGORY_GAME) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            accounts_top_title.setText(getResources().getString(R.string.find_app));
                            go_text.setText(getResources().getString(R.string.find_game));
                            mAppInfoList.clear();
                            mSpreadListAdapter.setList(mAppInfoList);
                            mSpreadListAdapter.notifyDataSetChanged();
                            appType = AppConst.SPREAD_CATEGORY_APP;
                            descnum = 1;
                            app_new.setImageResource(R.drawable.new2);
                            app_hot.setImageResource(R.drawable.top1);
                            exec(1, appType, AppConst.CACHE_TIME_MINUTE_30, true);
                        }
                    });

                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            accounts_top_title.setText(getResources().getString(R.string.find_game));
                            go_text.setText(getResources().getString(R.string.find_app));
                            mAppInfoList.clear();
                            mSpreadListAdapter.setList(mAppInfoList);
                            mSpreadListAdapter.notifyDataSetChanged();
                            appType = AppConst.SPREAD_CATEGORY_GAME;
                            descnum = 1;
                            app_new.setImageResource(R.drawable.new2);
                            app_hot.setImageResource(R.drawable.top1);
                            exec(1, appType, AppConst.CACHE_TIME_MINUTE_30, true);
                        }
                    });

                }
            }
        });
        app_new.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                descnum = 1;
                pageNum = 1;
                lv_applist.resetLoadingState();
                app_new.setImageResource(R.drawable.new2);
                app_hot.setImageResource(R.drawable.top1);
                exec(1, appType, AppConst.CACHE_TIME_MINUTE_30, true);

            }
        });
        app_hot.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Hot order: descnum becomes 2, and the icons swap to the hot-selected pair.
                descnum = 2;
                pageNum = 1;
                lv_applist.resetLoadingState();
                app_new.setImageResource(R.drawable.new1);
                app_hot.setImageResource(R.drawable.top2);
                exec(1, appType, AppConst.CACHE_TIME_MINUTE_30, true);

            }
        });

    }

    /**
     * The page's items reach handleMessage in msg.obj. Every call with page 1 is answered with
     * message 10, which replaces mList, and later pages with message 9, which append to it.
     */
    private void exec(final int page, final int appType, Long cacheTime, final Boolean reFreshData) {
        // The request parameters are built when exec is called, so they use the descnum in effect
        // at that moment; cacheTime is passed straight to makeThreadRequest.
        CommonUtil.makeThreadRequest(new HttpCallBack() {

            @Override
            public void back(JSONObject data, String method) {
                List<SpreadAppInfo> list = new ArrayList<>();
                boolean success = false;
                // A null response or any JSONException leaves success false, and the handler then
                // ignores the list, even if some items were already parsed.
                if (data != null) {

                    try {
                        Boolean hasMore = data.getBoolean("hasMore");
                        if (hasMore == true) {
                            hasMoreFlag = 1;
                        } else {
                            hasMoreFlag = 0;
                        }
                        JSONArray jsonArray = data.getJSONArray("list");

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject infoObj = jsonArray.getJSONObject(i);
                            SpreadAppInfo info = SpreadAppInfo.parseData(infoObj, appType);
                            // Install state for each item: if the package manager knows the
                            // package, the item is INSTALLED. If not, an item parsed as SAVELOCAL
                            // stays SAVELOCAL only while an apk archive at the storage directory
                            // plus its save name can be read; otherwise it becomes UNINSTALL. Any
                            // other parsed state is kept.
                            try {
                                getApplicationContext().getPackageManager().getPackageInfo(info.getPackageName(), PackageManager.GET_UNINSTALLED_PACKAGES);
                                info.setInstallType(AppConst.SPREAD_TYPE_INSTALLED);
                            } catch (PackageManager.NameNotFoundException e) {
                                if (info.getInstallType() == AppConst.SPREAD_TYPE_SAVELOCAL) {
                                    PackageManager pManager = getApplicationContext().getPackageManager();
                                    String storageDir = CommonUtil.getStorageApkDIR();
                                    PackageInfo packageInfo = pManager.getPackageArchiveInfo(storageDir + info.getSaveName(), PackageManager.GET_ACTIVITIES);
                                    if (packageInfo == null) {
                                        info.setInstallType(AppConst.SPREAD_TYPE_UNINSTALL);
                                    }
                                }
                            }
                            list.add(info);
                        }
                        success = true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Callers pass reFreshData true only with page 1, so page 1 sets isRefreshSuccess
                // and later pages set isLoadSuccess, matching the message codes chosen below.
                if (page == 1 || reFreshData == true) {
                    isRefreshSuccess = success;
                } else {
                    isLoadSuccess = success;
                }
                Message msg = mHandler.obtainMessage();
                if (page == 1) {
                    msg.what = 10;
                } else {
                    msg.what = 9;
                }
                msg.arg1 = page;
                // hasMoreFlag is read after parsing, so on success it is this page's hasMore; when
                // hasMore was not read, it is the earlier value.
                msg.arg2 = hasMoreFlag;
                msg.obj = list;
                mHandler.sendMessage(msg);
            }
        }, true, cacheTime, "Market.run", new String[]{"category=" + appType,
                "page=" + page,
                "jsonOption=0", "desc=" + descnum,
        });
    }

    //返回父Activity跟点击item
    private void onEvent() {

        lv_applist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The tapped position indexes mAppInfoList, and that item's description URL opens
                // in WebViewActivity.
                String url = mAppInfoList.get(position).getDesUrl();
                jumpToHtmlPage(url);
            }
        });

        linear_top_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onLoad() {
        // Incremented before the request. If this page fails while more were expected, message 9
        // decrements it again, so a retry asks for the same page. Load-more bypasses the cache.
        pageNum++;
        exec(pageNum, appType, AppConst.CACHE_TIME_NO, false);
    }

    @Override
    public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
        // Pull-to-refresh reloads page 1 without the cache. Because the page is 1, the result
        // arrives as message 10 and replaces the list.
        pageNum = 1;
        lv_applist.resetLoadingState();
        exec(pageNum, appType, AppConst.CACHE_TIME_NO, false);
    }

    @Override
    public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
    }

    /**
     * The last percent sent as message 5; onDownloadStart resets it to 0.
     */
    private int curProgress = 0;

    /**
     * Starts a download of the item at curPosition and turns its callbacks into handler messages
     * 5, 1 and 7 that carry that position, so row updates happen in handleMessage.
     */
    private void addDownload(final int curPosition) {
        final SpreadAppInfo appInfo = mSpreadListAdapter.getItem(curPosition);
        CommonUtil.debug(TAG, "==============addDownload=============");
        LoadFileUtil.downLoadFile(appInfo, AppConst.DOWNLOAD_TYPE_SHOW, new DownloadListener() {

            @Override
            public void onDownloadStop() {

            }

            @Override
            public void onDownloadStart() {
                curProgress = 0;
            }

            @Override
            public void onDownloadProgress(int finishedSize, int totalSize,
                                           int percent, int speed) {
                // Progress is posted only when it has risen by more than one point since the last
                // post. From 10, a callback at 11 is dropped, and one at 12 is sent and becomes
                // the new mark.
                if (percent - curProgress > 1) {
                    curProgress = percent;
                    Message message = mHandler.obtainMessage();
                    message.what = 5;
                    message.arg1 = curPosition;
                    message.obj = percent;
                    mHandler.sendMessage(message);
                }
            }

            @Override
            public void onDownloadPause() {

            }

            @Override
            public void onDownloadFinish(String filepath) {
                Intent intent;
                Message message = mHandler.obtainMessage();
                message.what = 1;
                message.arg1 = curPosition;
                // The intent views the downloaded file with the apk MIME type, and handleMessage
                // passes it to installApk.
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(new File(filepath)), "application/vnd.android.package-archive");
                message.obj = intent;
                mHandler.sendMessage(message);
            }

            @Override
            public void onDownloadFail() {
                Message message = mHandler.obtainMessage();
                message.what = 7;
                message.arg1 = curPosition;
                // Sends the item's stored progress, so the failed row can show how far the
                // download got.
                message.arg2 = appInfo.getLoadProgress();
                mHandler.sendMessage(message);
            }
        });
    }

    /**
     * 更新下载信息
     */
    private void updateLoadInfo(int position, int id, int progress, String... params) {
        // Only visible rows are touched, since other positions have no child view. The child index
        // is the position minus the first visible position: first visible 4 and position 6 give
        // child 2. A child without a SpreadHolder tag is skipped. params fill the string's format
        // slots, and only the progress text passes one.
        int firstVisiblePosition = lv_applist.getFirstVisiblePosition();
        int lastVisiblePosition = lv_applist.getLastVisiblePosition();
        if (position >= firstVisiblePosition && position <= lastVisiblePosition) {
            View view = lv_applist.getChildAt(position - firstVisiblePosition);
            if (view != null && view.getTag() instanceof SpreadListAdapter.SpreadHolder) {
                SpreadListAdapter.SpreadHolder viewHolder = (SpreadListAdapter.SpreadHolder) view.getTag();
                viewHolder.setLoadText(String.format(getResources().getString(id), params));
                viewHolder.setProgress(progress);
            }
        }
    }


    private void updateAppInfoType(int position, int type, int progress) {
        // Stores the state on the item itself, so the adapter shows it when the row is rebuilt. If
        // getItem returns null, nothing changes.
        SpreadAppInfo appInfo = mSpreadListAdapter.getItem(position);
        if (appInfo != null) {
            appInfo.setInstallType(type);
            appInfo.setLoadProgress(progress);
        }
    }

    //listview 点击跳转
    private void jumpToHtmlPage(String url) {
        // Opens WebViewActivity with the URL as the url extra.
        Intent intent = new Intent();
        intent.setClass(AppListActivity.this, WebViewActivity.class);
        intent.putExtra("url", url);
        AppListActivity.this.startActivity(intent);

    }

    @Override
    protected void onResume() {
        // Each time the activity returns, for example from the installer, the install state of
        // every loaded item is checked again by the same rules as the request callback, and the
        // shown list is rebuilt from mList. Before the first page arrives, mList is empty, so the
        // shown list stays empty.
        mAppInfoList.clear();
        for (int i = 0; i < mList.size(); i++) {
            SpreadAppInfo mSpreadAppInfo = mList.get(i);
            try {
                getApplicationContext().getPackageManager().getPackageInfo(mSpreadAppInfo.getPackageName(), PackageManager.GET_UNINSTALLED_PACKAGES);
                mSpreadAppInfo.setInstallType(AppConst.SPREAD_TYPE_INSTALLED);
            } catch (PackageManager.NameNotFoundException e) {
                if (mSpreadAppInfo.getInstallType() == AppConst.SPREAD_TYPE_SAVELOCAL) {
                    PackageManager pManager = getApplicationContext().getPackageManager();
                    String storageDir = CommonUtil.getStorageApkDIR();
                    PackageInfo packageInfo = pManager.getPackageArchiveInfo(storageDir + mSpreadAppInfo.getSaveName(), PackageManager.GET_ACTIVITIES);
                    if (packageInfo == null) {
                        mSpreadAppInfo.setInstallType(AppConst.SPREAD_TYPE_UNINSTALL);
                    }
                }
            }
            mAppInfoList.add(mSpreadAppInfo);
        }
        mSpreadListAdapter.setList(mAppInfoList);
        mSpreadListAdapter.notifyDataSetChanged();
        super.onResume();
    }
}
