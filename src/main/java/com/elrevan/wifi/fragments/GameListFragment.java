/*
 * Shows a game section made of a banner pager, two recommended images and a grid of games whose
 * download state is driven through one handler. setGameListInfo is where data comes in: it stores
 * the lists, queues a grid refresh and shows or hides the banner and recommendation views, so
 * onCreateView must have run first. A grid download begins when the handler gets code 4:
 * addDownload hands the item to LoadFileUtil, and the listener's finish, progress and failure
 * callbacks come back as codes 1, 5 and 7. Each of these updates both the on-screen cell
 * (updateLoadInfo) and the stored item (updateAppInfoType), keyed by grid position in arg1 and
 * list type in arg2.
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

public class GameListFragment extends BaseFragment {
    /**
     * List type passed to the adapter and to the full list screen, and carried in arg2 of handler
     * messages. Item lookups in updateAppInfoType and addDownload happen only when arg2 matches
     * it.
     */
    public static final int TYPE_GAME = 1;
    private static final String TAG = "GameListFragment";
    private GridView gv_game;
    private FindTabsView ll_moregame;
    private List<SpreadAppInfo> mFindGameList = new ArrayList();
    private List<SpreadAppInfo> recoList = new ArrayList();
    private HorizontalListViewAdapter mListAdapterGame;
    private TextView tv_loading_game;
    /**
     * Last percent sent to the handler, shared by every download of this fragment. addDownload and
     * onDownloadStart reset it to 0. It throttles progress messages and becomes the percent
     * carried by a failure message.
     */
    private int curProgress = 0;
    private ViewPager viewPager;
    private BannerView mBannerView;
    private List<BannerInfo> mBannerList = new ArrayList();
    private ImageView iv1_game;
    private ImageView iv2_game;
    private LinearLayout ivll_game;

    /**
     * Static, so all instances share them; they are rebuilt each time a view is created.
     */
    private static DisplayImageOptions options;
    private static ImageLoader imageLoader;

    private ViewGroup group;
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The install runs even when the fragment has no activity; only the cell and item
            // updates are skipped then.
            if (msg.what == 1) {//下载完成，直接安装
                CommonUtil.installApk((Intent) msg.obj);
                if (GameListFragment.this.getActivity() != null) {
                    updateLoadInfo(msg.arg1, "秒装", msg.arg2, 0);
                    updateAppInfoType(msg.arg1, AppConst.SPREAD_TYPE_SAVELOCAL, 0, msg.arg2);
                }
            } else if (msg.what == 2) {//刷新上方显示的游戏列表
                // Hands the adapter a copy, so later in-place changes to mFindGameList do not
                // reach the grid until the next code 2.
                mListAdapterGame.setList(new ArrayList<SpreadAppInfo>(mFindGameList));
                mListAdapterGame.notifyDataSetChanged();
            } else if (msg.what == 3) {//打开app
                String packageStr = msg.obj.toString();
                CommonUtil.openApk(packageStr);
            } else if (msg.what == 6) {//跳转activity
                Intent intent = new Intent();
                intent.setClass(getActivity(), WebViewActivity.class);
                Bundle bundle = (Bundle) msg.obj;
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (msg.what == 4) {
                // obj carries the starting percent as text; for example "0" shows the wait label
                // with progress 0 before the download is started.
                updateLoadInfo(msg.arg1, getActivity().getResources().getString(R.string.download_wait), msg.arg2, Integer.valueOf(msg.obj.toString()));
                addDownload(msg.arg1, msg.arg2);
            } else if (msg.what == 5) {
                // A percent of 42 shows as "42%" in the cell, and the item is stored as loading
                // with progress 42.
                updateLoadInfo(msg.arg1, msg.obj + "%", msg.arg2, Integer.valueOf(msg.obj.toString()));
                updateAppInfoType(msg.arg1, AppConst.SPREAD_TYPE_LOADING, Integer.parseInt(msg.obj.toString()), msg.arg2);
            } else if (msg.what == 7 && getActivity() != null) {
                // The toast is skipped when the adapter returns null for the position; the
                // activity check above gives getString a context.
                SpreadAppInfo appInfo = (SpreadAppInfo) mListAdapterGame.getItem(msg.arg1);
                if (appInfo != null)
                    CommonUtil.toastDefault(appInfo.getAppName() + getString(R.string.download_failed));
                // The cell keeps the percent reached before the failure, taken from curProgress,
                // and shows the continue label.
                updateLoadInfo(msg.arg1, getActivity().getResources().getString(R.string.download_continue), msg.arg2, Integer.valueOf(msg.obj.toString()));
                updateAppInfoType(msg.arg1, AppConst.SPREAD_TYPE_FAILED, Integer.parseInt(msg.obj.toString()), msg.arg2);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_find_game, container, false);
        imageLoader = ImageLoader.getInstance();
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.spread_app_icon)
                .showImageForEmptyUri(R.drawable.spread_app_icon).cacheOnDisc(true).cacheInMemory(true).build();
        ivll_game = (LinearLayout) (view.findViewById(R.id.ivll_game));
        tv_loading_game = (TextView) (view.findViewById(R.id.tv_loading_game));
        ll_moregame = (FindTabsView) (view.findViewById(R.id.ll_moregame));
        ll_moregame.setText(R.string.find_game);

        // Starts with a null list; handler code 2 fills it once setGameListInfo gets games.
        mListAdapterGame = new HorizontalListViewAdapter(getActivity(), null, mHandler, TYPE_GAME);

        gv_game = (GridView) (view.findViewById(R.id.gv_game));
        gv_game.setAdapter(mListAdapterGame);

        viewPager = (ViewPager) view.findViewById(R.id.vp_game);
        group = (ViewGroup) view.findViewById(R.id.ll_point_game);
        // Starts without banners; setViewPagerList passes them in later. A banner click opens its
        // url in the web view.
        mBannerView = new BannerView(getActivity(), viewPager, group, null, new BannerEventClick() {
            @Override
            public void eventClick(String bannerId, String url) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), WebViewActivity.class);
                Bundle bd = new Bundle();
                bd.putSerializable("url", url);
                intent.putExtras(bd);
                startActivity(intent);
            }
        });
        iv1_game = (ImageView) (view.findViewById(R.id.iv1_game));
        iv2_game = (ImageView) (view.findViewById(R.id.iv2_game));
        if (recoList == null) {
            iv1_game.setClickable(false);
            iv2_game.setClickable(false);
        }
        // These clicks open the first and second recommended links; their container is visible
        // only while recoList holds exactly two items.
        iv1_game.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), WebViewActivity.class);
                Bundle bd = new Bundle();
                bd.putSerializable("url", recoList.get(0).getDesUrl());
                intent.putExtras(bd);
                startActivity(intent);
            }
        });
        iv2_game.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), WebViewActivity.class);
                Bundle bd = new Bundle();
                bd.putSerializable("url", recoList.get(1).getDesUrl());
                intent.putExtras(bd);
                startActivity(intent);
            }
        });
        initEvents();
        return view;
    }

    /**
     * Hides the pager and its dot row when there are no banners, otherwise shows them and hands
     * the list to the banner view. The null checks let it be called before onCreateView without
     * failing.
     */
    public void setViewPagerList() {
        if (mBannerList == null || mBannerList.size() == 0) {
            if (viewPager != null)
                viewPager.setVisibility(View.GONE);
            if (group != null)
                group.setVisibility(View.GONE);
        } else {
            if (viewPager != null)
                viewPager.setVisibility(View.VISIBLE);
            if (group != null)
                group.setVisibility(View.VISIBLE);
            if (mBannerView != null) {
                mBannerView.setViewPagerList(mBannerList);
            }
        }

    }

    private void initEvents() {
        // Opens the full list screen for games and logs an analytics event under the code shown.
        ll_moregame.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), AppListActivity.class);
                intent.putExtra("appType", TYPE_GAME);
                startActivity(intent);
                MobclickAgent.onEvent(getActivity(), "10027");
            }
        });
    }

    /**
     * Stores all three lists by reference, without copying. The grid refresh is queued to the
     * handler rather than done inline, and the loading text is hidden only once a non-empty game
     * list arrives.
     */
    public void setGameListInfo(List<SpreadAppInfo> list, Boolean isRefresh, List<BannerInfo> bannerlist, List<SpreadAppInfo> recoList) {
        CommonUtil.debug(TAG, "=========setGameListInfo========isRefresh=====" + isRefresh);
        mBannerList = bannerlist;
        mFindGameList = list;
        this.recoList = recoList;
        if (mFindGameList != null && mFindGameList.size() > 0) {
            mHandler.sendEmptyMessage(2);
            tv_loading_game.setVisibility(View.GONE);
        }
        // The two image slots need exactly two recommendations. Any other count, null included,
        // hides their container; with three items the row is hidden.
        if (recoList != null && recoList.size() == 2) {
            setImage();
            if (iv1_game != null)
                ivll_game.setVisibility(View.VISIBLE);
            if (iv2_game != null)
                ivll_game.setVisibility(View.VISIBLE);
        } else {
            if (iv1_game != null)
                ivll_game.setVisibility(View.GONE);
            if (iv2_game != null)
                ivll_game.setVisibility(View.GONE);
        }
        setViewPagerList();
    }

    /**
     * Loads the large icons of the first two recommendations; it is called only after the size
     * check in setGameListInfo.
     */
    private void setImage() {
        imageLoader.displayImage(recoList.get(0).getMaxIcon(), iv1_game, options);
        imageLoader.displayImage(recoList.get(1).getMaxIcon(), iv2_game, options);
    }

    /**
     * Stores the install state and percent on the data item, while updateLoadInfo changes only the
     * visible cell. For any type other than TYPE_GAME nothing changes.
     */
    private void updateAppInfoType(int position, int installType, int loadProgress, int appType) {
        SpreadAppInfo appInfo = null;
        if (appType == TYPE_GAME)
            appInfo = (SpreadAppInfo) mListAdapterGame.getItem(position);
        if (appInfo != null) {
            appInfo.setInstallType(installType);
            appInfo.setLoadProgress(loadProgress);
        }

    }

    /**
     * Writes the text and the progress straight into the holder of the on-screen cell, found
     * through the view tag.
     */
    private void updateLoadInfo(int position, String info, int appType, int progress) {
        // getChildAt counts visible children, not adapter positions. If the grid is scrolled so
        // item 3 is first, getChildAt(0) is item 3; a row not laid out is left to the adapter.
        View view = gv_game.getChildAt(position - gv_game.getFirstVisiblePosition());
        if (view == null)
            return;
        HorizontalListViewAdapter.HorizontalHolder holder = (HorizontalListViewAdapter.HorizontalHolder) view.getTag();
        holder.setLoadText(info);
        holder.setProgress(progress);
    }

    /**
     * Starts a download for the grid item at position. Each listener callback becomes a handler
     * message carrying position and type, so views change only in handleMessage. Resetting
     * curProgress makes each new download report from zero.
     */
    private void addDownload(final int position, final int appType) {
        SpreadAppInfo appInfo = null;
        curProgress = 0;
        if (appType == TYPE_GAME)
            appInfo = (SpreadAppInfo) mListAdapterGame.getItem(position);
        CommonUtil.debug(TAG, "==============addDownload=============");
        LoadFileUtil.downLoadFile(appInfo, AppConst.DOWNLOAD_TYPE_SHOW, new DownloadListener() {
            //下载完成
            @Override
            public void onDownloadFinish(String path) {
                // Builds a view intent for the finished file with the APK MIME type; code 1 then
                // installs it and marks the item as saved locally.
                Message msg = mHandler.obtainMessage();
                msg.what = 1;
                msg.arg1 = position;
                msg.arg2 = appType;
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
                msg.obj = intent;
                mHandler.sendMessage(msg);
            }

            //下载开始
            @Override
            public void onDownloadStart() {
                curProgress = 0;
            }

            //暂停下载
            @Override
            public void onDownloadPause() {

            }

            @Override
            public void onDownloadStop() {

            }

            @Override
            public void onDownloadFail() {
                // Reports the last percent sent, so the cell keeps its progress after a failure.
                Message msg = mHandler.obtainMessage();
                msg.what = 7;
                msg.arg1 = position;
                msg.arg2 = appType;
                msg.obj = curProgress;
                mHandler.sendMessage(msg);
            }

            //下载进度
            @Override
            public void onDownloadProgress(int finish, int size, int percent, int speed) {
                // Sends only when the percent has grown by more than one point. From 10, a
                // callback at 11 is dropped, and one at 12 is sent and becomes the new mark.
                if (percent - curProgress > 1) {
                    curProgress = percent;
                    Message msg = mHandler.obtainMessage();
                    msg.what = 5;
                    msg.arg1 = position;
                    msg.arg2 = appType;
                    msg.obj = percent;
                    mHandler.sendMessage(msg);
                }
            }
        });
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
