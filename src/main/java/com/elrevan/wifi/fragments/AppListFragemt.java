/*
 * Shows a promoted-app section: a banner pager, a row of two recommendation images and a grid of
 * downloadable apps. One setAppListInfo call fills all three, after onCreateView has built the
 * views. Grid rows and download callbacks report back through mHandler, whose message codes drive
 * the flow: 4 starts a download, 5 reports progress, 1 hands the finished file to the installer, 7
 * marks a failure, and 2 reloads the grid. Each download event updates both the visible row and
 * the SpreadAppInfo item in the adapter. Banner and recommendation taps open WebViewActivity with
 * the item's URL.
 */
package com.elrevan.wifi.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.elrevan.wifi.R;
import com.elrevan.wifi.activity.AppListActivity;
import com.elrevan.wifi.activity.WebViewActivity;
import com.elrevan.wifi.adapters.HorizontalListViewAdapter;
import com.elrevan.wifi.base.BaseFragment;
import com.elrevan.wifi.beans.BannerEventClick;
import com.elrevan.wifi.beans.BannerInfo;
import com.elrevan.wifi.beans.SpreadAppInfo;
import com.elrevan.wifi.download.DownloadListener;
import com.elrevan.wifi.mconst.AppConst;
import com.elrevan.wifi.utils.CommonUtil;
import com.elrevan.wifi.utils.LoadFileUtil;
import com.elrevan.wifi.views.BannerView;
import com.elrevan.wifi.views.FindTabsView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 分类信息
 */
public class AppListFragemt extends BaseFragment{

    private static final String TAG = "AppListFragemt";

    private GridView gv_app;//GridView列表
    private FindTabsView ll_moreapp;//区头更多
    private TextView tv_loading_app;//正在加载文字
    private LinearLayout ivll_app;
    private ViewPager viewPager;
    private ViewGroup group;
    private BannerView mBannerView;//广告轮播控件
    /**
     * Latest app list from setAppListInfo; the grid sees it only when message 2 copies it into the
     * adapter.
     */
    private List<SpreadAppInfo> mFindAppList = new ArrayList<SpreadAppInfo>();
    private HorizontalListViewAdapter mListAdapterApp;//应用下载Adapter
    /**
     * Recommendation items: the image row is shown only when this holds exactly two entries, read
     * at indexes 0 and 1.
     */
    private List<SpreadAppInfo> recoList = new ArrayList<SpreadAppInfo>();
    private ImageView iv1_app;//推荐信息
    private ImageView iv2_app;
    private boolean isRefresh;

    /**
     * Banner items; setViewPagerList hides the pager when this is empty.
     */
    private List<BannerInfo> mList = new ArrayList<>();
    /**
     * Static, so options and loader are shared by every instance and rebuilt at each onCreateView.
     */
    private static DisplayImageOptions options;
    private static ImageLoader imageLoader;

    /**
     * 应用使用类型
     */
    public final static int TYPE_APP = 2;

    /**
     * Builds the views and wires every click listener; the grid, banner and recommendation row
     * stay empty until setAppListInfo supplies data.
     */
    @SuppressWarnings("unused")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_find_app,container,false);

        imageLoader = ImageLoader.getInstance();
        // ImageLoader配置
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.spread_app_icon)
                .showImageForEmptyUri(R.drawable.spread_app_icon).cacheOnDisc(true).cacheInMemory(true)
                .build();

        ivll_app = (LinearLayout) view.findViewById(R.id.ivll_app);
        gv_app = (GridView) view.findViewById(R.id.gv_app);
        ll_moreapp = (FindTabsView) view.findViewById(R.id.ll_moreapp);
        ll_moreapp.setText(R.string.find_app);
        tv_loading_app = (TextView) view.findViewById(R.id.tv_loading_app);

        // The adapter starts with no list (message 2 fills it) and gets mHandler and TYPE_APP, so
        // rows can post message codes that carry their position in arg1 and this type in arg2.
        mListAdapterApp = new HorizontalListViewAdapter(getActivity(), null, mHandler,TYPE_APP);
        gv_app.setAdapter(mListAdapterApp);

        viewPager = (ViewPager)view.findViewById(R.id.vp_app);
        group = (ViewGroup)view.findViewById(R.id.ll_point_app);
        mBannerView = new BannerView(getActivity(),viewPager,group,null,new BannerEventClick() {
            @Override
            public void eventClick(String id, String url) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), WebViewActivity.class);
                Bundle bundle = new Bundle();
                // The URL travels as the "url" extra, the same key the recommendation taps and
                // message 6 use.
                bundle.putSerializable("url", url);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        iv1_app = (ImageView) view.findViewById(R.id.iv1_app);
        iv2_app = (ImageView) view.findViewById(R.id.iv2_app);
        if(recoList == null){
            iv1_app.setClickable(false);
            iv2_app.setClickable(false);
        }
        iv1_app.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), WebViewActivity.class);
                Bundle bundle = new Bundle();
                // The tap reads the first recommendation at click time, so it follows the list
                // from the latest setAppListInfo call.
                bundle.putSerializable("url", recoList.get(0).getDesUrl());
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        iv2_app.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), WebViewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("url", recoList.get(1).getDesUrl());
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        // Called after ll_moreapp is found, since initEvents sets a listener on it.
        initEvents();
        return view;
    }

    /**
     * 刷新轮播图数据
     */
    public void setViewPagerList(){
        // An empty list hides both the pager and its dot row; the null checks cover calls made
        // before onCreateView has found the views.
        if(mList.size() == 0){
            if(viewPager != null){
                viewPager.setVisibility(View.GONE);
            }
            if(group != null){
                group.setVisibility(View.GONE);
            }
        }else{
            if(viewPager != null){
                viewPager.setVisibility(View.VISIBLE);
            }
            if(group != null){
                group.setVisibility(View.VISIBLE);
            }

            if(mBannerView != null){
                // The banner gets the list only when it is non-empty; an empty list leaves the
                // banner's earlier pages in place but hidden.
                mBannerView.setViewPagerList(mList);
            }
        }
    }

    /**
     * 初始化事件
     */
    private void initEvents(){

        ll_moreapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent();
                intent.setClass(getActivity(),AppListActivity.class);
                // AppListActivity receives TYPE_APP (2) under "appType" to pick the list it shows.
                intent.putExtra("appType",TYPE_APP);
                startActivity(intent);

                // Records the tap as an analytics event through MobclickAgent.
                MobclickAgent.onEvent(getActivity(), "10030");
            }
        });

    }

    /**
     *
     * @param applist 应用列表
     */
    public void setAppListInfo(List<SpreadAppInfo> applist, Boolean isRefresh,List<BannerInfo> bannerlist,List<SpreadAppInfo> recoList){
        // All four lists replace the stored ones outright; nothing is merged.
        mFindAppList = applist;
        this.isRefresh = isRefresh;
        mList = bannerlist;
        this.recoList = recoList;
        if(mFindAppList != null && mFindAppList.size() > 0){
            // The grid refresh is queued on mHandler instead of applied here, so the adapter
            // changes in handleMessage after this call returns.
            mHandler.sendEmptyMessage(2);
            tv_loading_app.setVisibility(View.GONE);
        }
        // With exactly two items the images load and the row shows; with 0, 1 or 3 items the row
        // is hidden.
        if(this.recoList != null && recoList.size() == 2){
            setImage();
            if(iv1_app !=null){
                ivll_app.setVisibility(View.VISIBLE);
            }
            if(iv2_app !=null){
                ivll_app.setVisibility(View.VISIBLE);
            }
        }else{
            if(iv1_app !=null){
                ivll_app.setVisibility(View.GONE);
            }
            if(iv2_app !=null){
                ivll_app.setVisibility(View.GONE);
            }
        }

        // The banner is updated last, from the bannerlist just stored in mList.
        setViewPagerList();
    }


    /**
     * 设置推荐应用图片
     */
    private void setImage(){
        // Both images use the shared options, which show spread_app_icon while loading or for an
        // empty URI.
        imageLoader.displayImage(recoList.get(0).getMaxIcon(), iv1_app, options);
        imageLoader.displayImage(recoList.get(1).getMaxIcon(),iv2_app ,options);
    }

    /**
     * 定义Handler对象
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        // Message codes: 1 download finished, 2 reload grid, 3 open an installed app, 4 start a
        // download, 5 progress, 6 open a web page from a Bundle, 7 download failed. Codes 3, 4 and
        // 6 are not posted in this file; the adapter holds mHandler.
        @Override
        public void handleMessage(Message msg) {
            // msg.obj is the ACTION_VIEW intent from onDownloadFinish; the row and model then go
            // to the saved-locally state with progress 0.
            if (msg.what == 1){//安装下载应用
                CommonUtil.installApk((Intent)msg.obj);
                if(getActivity()!= null){
                    updateLoadInfo(msg.arg1,"秒装",msg.arg2, 0);
                    updateAppInfoType(msg.arg1,AppConst.SPREAD_TYPE_SAVELOCAL,0,msg.arg2);
                }
            }else if (msg.what == 2){
                // A new ArrayList is handed over, so reassigning mFindAppList later does not
                // change the adapter. The items themselves are the same objects, so
                // updateAppInfoType's changes show in both.
                mListAdapterApp.setList(new ArrayList<SpreadAppInfo>(mFindAppList));
                mListAdapterApp.notifyDataSetChanged();
            }else if (msg.what == 3){//打开应用
                // msg.obj carries the package name to open.
                String  packageName = msg.obj.toString();
                CommonUtil.openApk(packageName);
            } else if (msg.what == 6){
                Intent intent = new Intent();
                intent.setClass(getActivity(), WebViewActivity.class);
                Bundle bundle = (Bundle) msg.obj;
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (msg.what == 4){//等待下载
                updateLoadInfo(msg.arg1,getActivity().getResources().getString(R.string.download_wait),msg.arg2, Integer.valueOf(msg.obj.toString()));
                addDownload(msg.arg1,msg.arg2);
            } else if (msg.what == 5){//下载应用中
                // msg.obj is the Integer percent from onDownloadProgress, so 42 gives the text
                // "42%" and a progress of 42 in both row and model.
                updateLoadInfo(msg.arg1, msg.obj+"%",msg.arg2, Integer.valueOf(msg.obj.toString()));
                updateAppInfoType(msg.arg1, AppConst.SPREAD_TYPE_LOADING,Integer.parseInt(msg.obj.toString()),msg.arg2);
            } else if (msg.what == 7 && getActivity() != null){//下载失败
                SpreadAppInfo info = (SpreadAppInfo) mListAdapterApp.getItem(msg.arg1);
                if(info != null){
                    CommonUtil.toastDefault(info.getAppName()+ getString(R.string.download_failed));
                }
                updateLoadInfo(msg.arg1, getActivity().getResources().getString(R.string.download_continue),msg.arg2, Integer.valueOf(msg.obj.toString()));
                updateAppInfoType(msg.arg1, AppConst.SPREAD_TYPE_FAILED,Integer.parseInt(msg.obj.toString()),msg.arg2);
            }
        }
    };

    /**
     * 添加下载
     */
    private int curProgress = 0;
    /**
     * Starts the file download for one grid position; every listener callback only posts a
     * message, so view and model changes happen in handleMessage.
     */
    private void addDownload(final int position,final int appType){
        SpreadAppInfo appInfo = null;
        // curProgress is one field shared by all listeners this fragment creates; it is reset here
        // and again when a download starts.
        curProgress = 0;
        if(appType == TYPE_APP){
            // Only TYPE_APP resolves an item, from the adapter at this position.
            appInfo = (SpreadAppInfo) mListAdapterApp.getItem(position);
        }
        CommonUtil.debug(TAG,"==============addDownload=============");
        LoadFileUtil.downLoadFile(appInfo,AppConst.DOWNLOAD_TYPE_SHOW,new DownloadListener() {
            @Override
            public void onDownloadStop() {
            }

            @Override
            public void onDownloadStart() {
                curProgress = 0;
            }

            @Override
            public void onDownloadProgress(int loadedsize, int totalsize, int percent, int speed) {
                // Progress is posted only after a jump of two points or more: with curProgress 10,
                // a percent of 11 is dropped, while 12 is posted and becomes the new curProgress.
                if(percent - curProgress > 1){
                    curProgress = percent;
                    Message message = mHandler.obtainMessage();
                    message.what = 5;
                    message.arg1 = position;
                    message.arg2 = appType;
                    message.obj = percent;
                    mHandler.sendMessage(message);
                }
            }

            @Override
            public void onDownloadPause() {

            }

            @Override
            public void onDownloadFinish(String filePath) {
                // The finished file is wrapped in an ACTION_VIEW intent with the APK MIME type,
                // and case 1 hands it to installApk.
                Message message = mHandler.obtainMessage();
                message.what = 1;
                message.arg1 = position;
                message.arg2 = appType;
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(new File(filePath)),
                        "application/vnd.android.package-archive");
                message.obj = intent;
                mHandler.sendMessage(message);
            }

            @Override
            public void onDownloadFail() {
                Message message = mHandler.obtainMessage();
                message.what = 7;
                message.arg1 = position;
                message.arg2 = appType;
                // The failure carries the last posted percent, not the true one, because of the
                // throttling above.
                message.obj = curProgress;
                mHandler.sendMessage(message);
            }
        });
    }

    /**
     * @param position 当前位置
     * @param infoStr 改变信息
     */
    private void updateLoadInfo(int position,String infoStr,int appType,int progress){
        // position is an adapter position, so the child index counts from the first visible
        // row; a row not laid out is left for the adapter to draw from the model.
        View view = gv_app.getChildAt(position - gv_app.getFirstVisiblePosition());
        if(view == null){
            return;
        }
        HorizontalListViewAdapter.HorizontalHolder viewHolder = (HorizontalListViewAdapter.HorizontalHolder)view.getTag();
        // Only the on-screen holder changes here; updateAppInfoType updates the model, so the row
        // keeps its state when the adapter redraws it.
        viewHolder.setLoadText(infoStr);
        viewHolder.setProgress(progress);
    }

    /**
     * 更改数据model的应用信息
     *
     * @param position 当前位置
     * @param installtype 安装类型
     * @param progress 下载进度
     */
    private void updateAppInfoType(int position,int installtype,int progress,int appType){
        // appType picks the list; only TYPE_APP is held here, and any other value changes nothing.
        SpreadAppInfo apkInfo = null;
        if(appType == TYPE_APP){
            apkInfo = (SpreadAppInfo)mListAdapterApp.getItem(position);
        }

        if(apkInfo != null){
            // The item object in the adapter is changed in place, which is the state a redrawn row
            // is built from.
            apkInfo.setInstallType(installtype);
            apkInfo.setLoadProgress(progress);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The banner's timer would go on turning the pages of a view that is gone.
        if (mBannerView != null) {
            mBannerView.setMove(false);
        }
    }
}
