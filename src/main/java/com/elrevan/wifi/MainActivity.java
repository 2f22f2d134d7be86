/*
 * Hosts the main screen: a drawer with a side menu, a pull-to-refresh scroll view of content
 * sections (banner, navigation, news, jokes, music video, games, apps), and an overlay frame that
 * shows one option fragment at a time above the connect panel. MarketModel requests are fired from
 * lifecycle and connection callbacks, and their results arrive as broadcasts that copy the model's
 * lists into the embedded fragments. A Handler then finishes the refresh animation or recomputes
 * which sections are visible. The fragment listener methods route Wi-Fi connect, disconnect and
 * login actions to ConnectFragment or to other activities, and each closes the overlay.
 */
package com.elrevan.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.nineoldandroids.view.ViewHelper;
import com.elrevan.wifi.activity.AccountLoginActivity;
import com.elrevan.wifi.activity.WebViewActivity;
import com.elrevan.wifi.base.BaseActivity;
import com.elrevan.wifi.beans.NavigationInfo;
import com.elrevan.wifi.beans.UserInfoManager;
import com.elrevan.wifi.download.DownloadTask;
import com.elrevan.wifi.download.DownloadTaskManager;
import com.elrevan.wifi.fragments.AppListFragemt;
import com.elrevan.wifi.fragments.BannerFragment;
import com.elrevan.wifi.fragments.ConnectFragment;
import com.elrevan.wifi.fragments.DisconnectFragment;
import com.elrevan.wifi.fragments.FragmentLetfMenu;
import com.elrevan.wifi.fragments.GameListFragment;
import com.elrevan.wifi.fragments.JokesFragment;
import com.elrevan.wifi.fragments.MvFragment;
import com.elrevan.wifi.fragments.NavigationFragment;
import com.elrevan.wifi.fragments.NewsFragment;
import com.elrevan.wifi.fragments.WiFiListFragment;
import com.elrevan.wifi.http.HttpCallBack;
import com.elrevan.wifi.mconst.AppConst;
import com.elrevan.wifi.model.MarketModel;
import com.elrevan.wifi.services.WifiAdminService;
import com.elrevan.wifi.utils.CommonUtil;
import com.elrevan.wifi.views.MyScrollView;
import com.elrevan.wifi.views.PullToRefreshLayout;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The four listener interfaces let the connect, disconnect and Wi-Fi list fragments and the
 * refresh layout call back into this activity, which mediates between them.
 */
public class MainActivity extends BaseActivity implements ConnectFragment.ConnectListener,
        DisconnectFragment.DisconnectListener, WiFiListFragment.ConnectListListener, PullToRefreshLayout.OnRefreshListener {
    public static String TAG = MainActivity.class.getSimpleName();
    /**
     * The option fragment now shown in tab_tool_frame, or null; addPointOptionFragment and
     * removePointOptionFragment keep at most one in place.
     */
    private Fragment pointFragment;
    private DrawerLayout mDrawerLayout;
    private LinearLayout ll_mine;
    private View mMenu;
    private FragmentLetfMenu mLetfMenu;
    private FrameLayout toolFrame;
    private PullToRefreshLayout refreshLayout;
    private MarketModel mMarketModel;
    private ConnectFragment mConnectFragment;
    private BannerFragment mBannerFragment;
    private NavigationFragment mNavigationFragment;
    private NewsFragment mNewsFragment;
    private JokesFragment mJokesFragment;
    private MvFragment mMvFragment;
    private GameListFragment mGameListFragment;
    private AppListFragemt mAppListFragemt;
    /**
     * Root views of the embedded fragments; they are toggled between VISIBLE and GONE, and their Y
     * positions serve as scroll targets.
     */
    private View mBannerView, mNewsView, mJokesView, mMvView, mGameView, mAppView;
    /**
     * Written by mBroadcastReceiver before message 1 reads it, so the refresh animation ends as
     * succeeded or failed according to the latest list result.
     */
    private Boolean isRefreshSuccess;

    private boolean isSuccess = false;
    private MyScrollView scrollView;

    /**
     * Receives the data broadcasts registered in registerBoradcastReceiver and runs on the main
     * thread, so it can update fragments directly.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any of the four actions may carry flag=true; after the action branch below has run,
            // that posts message 1, which ends the pull-to-refresh.
            Boolean flag = intent.getBooleanExtra("flag", false);
            if (action.equals("getlist_Success")) {
                isSuccess = true;
                if (mNewsFragment != null) {
                    mNewsFragment.setNewsListInfo(mMarketModel.getmNewsInfosTotal());
                }

                if (mBannerFragment != null) {
                    // An empty banner list hides the whole banner section rather than showing an
                    // empty pager.
                    if (mMarketModel.getmViewPagerList().size() == 0) {
                        setViewShowHide(mBannerView, false);
                    } else {
                        setViewShowHide(mBannerView, true);
                        mBannerFragment.setViewPagerList(mMarketModel.getmViewPagerList());
                    }
                }

                if (mMvFragment != null) {
                    // The music video fragment gets true only when the banner list is empty. For
                    // example, zero banner items gives setBannerRun(true), and three items give
                    // false.
                    if (mMarketModel.getmViewPagerList().size() == 0) {
                        mMvFragment.setBannerRun(true);
                    } else {
                        mMvFragment.setBannerRun(false);
                    }
                }

                if (mJokesFragment != null) {
                    mJokesFragment.setJokesListInfo(mMarketModel.getJokes());
                }

                if (mGameListFragment != null) {
                    mGameListFragment.setGameListInfo(mMarketModel.getFindGameList(), mMarketModel.isRefresh(), mMarketModel.getGameBannerList(), mMarketModel.getGameRecoList());
                }

                if (mAppListFragemt != null) {
                    mAppListFragemt.setAppListInfo(mMarketModel.getFindAppList(), mMarketModel.isRefresh(), mMarketModel.getAppBannerList(), mMarketModel.getAppRecoList());
                }

                // Set only after every fragment has been filled, so a refresh counts as successful
                // only once the data is in place.
                isRefreshSuccess = true;
            } else if (action.equals("getlist_Failure")) {

                isRefreshSuccess = false;
            } else if (action.equals("Getisnav_Success")) {
                // Message 2 rebuilds section visibility from the navigation list before the
                // navigation fragment shows the same list.
                mHandler.sendEmptyMessage(2);
                if (mNavigationFragment != null) {
                    mNavigationFragment.initNavigationData(mMarketModel.getNatigationItem());
                }
            } else if (action.equals("change_UserInfo")) {
                if (mLetfMenu != null) {
                    mLetfMenu.refreshShow();
                }
            }
            if (flag) {
                mHandler.sendEmptyMessage(1);
            }
        }
    };

    /**
     * Scrolls the main scroll view to the section whose navigation id arrives in the scrollId
     * extra. A missing extra gives -1, and an id matching none of the five constants causes no
     * scroll.
     */
    private BroadcastReceiver mScrollReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int scrollId = intent.getIntExtra("scrollId", -1);
            if (action.equals("scroll_main_info")) {
                if (scrollId == AppConst.FIND_NAVIGATION_NEWS) {
                    if (scrollView != null) {
                        // getY is the section's offset inside the scrolled content, so the chosen
                        // section lands at the top of the viewport.
                        scrollView.smoothScrollTo(0, (int) mNewsView.getY());
                    }
                } else if (scrollId == AppConst.FIND_NAVIGATION_APP) {
                    if (scrollView != null) {
                        scrollView.smoothScrollTo(0, (int) mAppView.getY());
                    }
                } else if (scrollId == AppConst.FIND_NAVIGATION_MUSIC) {
                    if (scrollView != null) {
                        scrollView.smoothScrollTo(0, (int) mMvView.getY());
                    }
                } else if (scrollId == AppConst.FIND_NAVIGATION_GAME) {
                    if (scrollView != null) {
                        scrollView.smoothScrollTo(0, (int) mGameView.getY());
                    }
                } else if (scrollId == AppConst.FIND_NAVIGATION_JOKE) {
                    if (scrollView != null) {
                        scrollView.smoothScrollTo(0, (int) mJokesView.getY());
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtil.debug(TAG, "==============onCreate================");
        setContentView(R.layout.activity_main_drawerlayout);
        // Receivers are registered before initView looks up the fragments; the receiver code
        // checks each fragment for null.
        registerBoradcastReceiver();
        initView();
        initEvents();
        // initData creates mMarketModel, which must exist before onResume sends the first list
        // request.
        initData();

        startService(new Intent(this, WifiAdminService.class));

    }

    // 初始化数据
    private void initData() {
        mMarketModel = new MarketModel();
        UserInfoManager.getInstance().initUserInfoBySave();
        UserInfoManager.getInstance().sendGetUserInfo();
        // Resuming downloads is put off by 1500 ms on the main looper rather than run during
        // onCreate.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                DownloadTaskManager.getInstance().startAllDownload();
            }
        }, 1500);
    }

    /**
     * Registers three receivers, and onDestroy must unregister exactly these three. The package
     * filter needs the "package" data scheme, because ACTION_PACKAGE_ADDED intents carry a
     * package: URI and a filter with no scheme would not match them.
     */
    public void registerBoradcastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addDataScheme("package");
        registerReceiver(packageAddedReceiver, intentFilter);

        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("getlist_Success");
        myIntentFilter.addAction("getlist_Failure");
        myIntentFilter.addAction("Getisnav_Success");
        myIntentFilter.addAction("change_UserInfo");

        registerReceiver(mBroadcastReceiver, myIntentFilter);

        IntentFilter scrollFilter = new IntentFilter();
        scrollFilter.addAction("scroll_main_info");
        registerReceiver(mScrollReceiver, scrollFilter);
    }

    private void initView() {
        CommonUtil.debug(TAG, "====================initView============");
        mMenu = findViewById(R.id.id_left_menu);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;

        ViewGroup.LayoutParams lp = mMenu.getLayoutParams();
        // The drawer takes 80% of the screen width; for example, a 1080 px screen gives (int)(1080
        // * 0.8) = 864 px.
        lp.width = (int) (screenWidth * 0.8);

        mMenu.setLayoutParams(lp);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.id_drawerLayout);
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        ll_mine = (LinearLayout) findViewById(R.id.ll_mine);
        toolFrame = (FrameLayout) findViewById(R.id.tab_tool_frame);
        refreshLayout = (PullToRefreshLayout) findViewById(R.id.refresh_view);
        refreshLayout.setOnRefreshListener(this);

        scrollView = (MyScrollView) findViewById(R.id.myscrollview);

        FragmentManager fm = getSupportFragmentManager();
        mConnectFragment = (ConnectFragment) fm.findFragmentById(R.id.fragment_connect);
        mBannerFragment = (BannerFragment) fm.findFragmentById(R.id.fragment_banner);
        mNavigationFragment = (NavigationFragment) fm.findFragmentById(R.id.fragment_navigation);
        mJokesFragment = (JokesFragment) fm.findFragmentById(R.id.fragment_jokes);
        mNewsFragment = (NewsFragment) fm.findFragmentById(R.id.fragment_news);
        mMvFragment = (MvFragment) fm.findFragmentById(R.id.fragment_Mv);
        mGameListFragment = (GameListFragment) fm.findFragmentById(R.id.fragment_games);
        mAppListFragemt = (AppListFragemt) fm.findFragmentById(R.id.fragment_apps);
        mLetfMenu = (FragmentLetfMenu) fm.findFragmentById(R.id.id_left_menu);

        mBannerView = findViewById(R.id.fragment_banner);
        mNewsView = findViewById(R.id.fragment_news);
        mJokesView = findViewById(R.id.fragment_jokes);
        mMvView = findViewById(R.id.fragment_Mv);
        mGameView = findViewById(R.id.fragment_games);
        mAppView = findViewById(R.id.fragment_apps);

        // Banner, music video, app and game sections start hidden until data or the navigation
        // list shows them. News and jokes keep their layout visibility.
        setViewShowHide(mBannerView, false);
        setViewShowHide(mMvView, false);
        setViewShowHide(mAppView, false);
        setViewShowHide(mGameView, false);

    }

    private void initEvents() {
        CommonUtil.debug(TAG, "====================initEvents============");
        // The "mine" entry opens the left drawer and unlocks it, so it can then also be swiped
        // closed.
        ll_mine.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mDrawerLayout.openDrawer(Gravity.LEFT);
                mDrawerLayout.setDrawerShadow(R.drawable.drawerlayout_shadow_transparent, Gravity.RIGHT);
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
        });
        mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {

            @Override
            public void onDrawerStateChanged(int newState) {

            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // Child 0 of the DrawerLayout is the main content, which is shifted and shrunk
                // while the menu slides in.
                View content = mDrawerLayout.getChildAt(0);
                // slideOffset goes from 0 (closed) to 1 (open), so scale runs from 1 down to 0.
                float scale = 1 - slideOffset;
                // The content shrinks from 1.0 to 0.8; for example, slideOffset 0.5 gives scale
                // 0.5 and rightScale 0.8 + 0.5 * 0.2 = 0.9.
                float rightScale = 0.8f + scale * 0.2f;

                // The menu grows from 0.7 to 1.0; at slideOffset 0.5 it is 1 - 0.3 * 0.5 = 0.85.
                float leftScale = 1 - 0.3f * scale;

                ViewHelper.setScaleX(drawerView, leftScale);
                ViewHelper.setScaleY(drawerView, leftScale);

                // Menu alpha runs from 0.6 when closed to 1.0 when open; 0.8 at half slide.
                ViewHelper.setAlpha(drawerView, 0.6f + 0.4f * (1 - scale));
                // The content is pushed right by the opened part of the menu width, and its pivot
                // is set to the left edge at mid-height, so the scaling keeps it against the menu.
                ViewHelper.setTranslationX(content, drawerView.getMeasuredWidth() * slideOffset);
                ViewHelper.setPivotX(content, 0);
                ViewHelper.setPivotY(content, content.getMeasuredHeight() / 2);
                content.invalidate();
                ViewHelper.setScaleX(content, rightScale);
                ViewHelper.setScaleY(content, rightScale);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                if (mLetfMenu != null) {
                    mLetfMenu.showCurrentFragment();
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // The drawer is unlocked again after closing, so edge swipes can open it.
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
        });

    }

    /**
     * Bound to the thread creating the activity, the main thread. Message 1 ends the
     * pull-to-refresh using isRefreshSuccess, and message 2 recomputes section visibility.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                if (isRefreshSuccess) {
                    refreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
                } else {
                    refreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
                }
            } else if (msg.what == 2) {
                refreshViewShowHide();
            }
        }
    };

    /**
     * Hides all five list sections, then shows each one whose id appears in the model's navigation
     * list. A null or empty list leaves them all hidden, a repeated id just shows the same view
     * twice, and the banner is not touched here.
     */
    private void refreshViewShowHide() {
        if (mMarketModel != null) {
            setViewShowHide(mNewsView, false);
            setViewShowHide(mJokesView, false);
            setViewShowHide(mMvView, false);
            setViewShowHide(mAppView, false);
            setViewShowHide(mGameView, false);

            List<NavigationInfo> naviList = mMarketModel.getNatigationItem();
            if (naviList != null) {
                for (NavigationInfo navigationInfo : naviList) {
                    if (navigationInfo.getId() == AppConst.FIND_NAVIGATION_NEWS) {
                        setViewShowHide(mNewsView, true);
                    } else if (navigationInfo.getId() == AppConst.FIND_NAVIGATION_APP) {
                        setViewShowHide(mAppView, true);
                    } else if (navigationInfo.getId() == AppConst.FIND_NAVIGATION_MUSIC) {
                        setViewShowHide(mMvView, true);
                    } else if (navigationInfo.getId() == AppConst.FIND_NAVIGATION_GAME) {
                        setViewShowHide(mGameView, true);
                    } else if (navigationInfo.getId() == AppConst.FIND_NAVIGATION_JOKE) {
                        setViewShowHide(mJokesView, true);
                    }
                }
            }

        }

    }

    /**
     * Fires when any package is installed. It claims a reward only if that package belongs to a
     * known download task and stored user info exists.
     */
    BroadcastReceiver packageAddedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The data string has the form "package:<name>"; dropping its first 8 characters, the
            // length of "package:", leaves the package name to look up.
            String packageName = intent.getDataString().substring(8);
            final DownloadTask downloadTask = DownloadTaskManager.getInstance().queryDownloadTaskByPackage(packageName);
            if (downloadTask != null && CommonUtil.hasUserInfo()) {
                CommonUtil.makeThreadRequest(new HttpCallBack() {
                    @Override
                    public void back(JSONObject data, String method) {
                        try {
                            if (data != null && data.has("golds")) {
                                // A reward is shown only for a positive golds value, and user info
                                // is then fetched again so the new balance is picked up. JSON
                                // errors are only printed.
                                if (data.getInt("golds") > 0) {
                                    CommonUtil.toastDefault(getString(R.string.award_golds, data.getString("golds")));
                                    UserInfoManager.getInstance().sendGetUserInfo();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, true, 0, "User.downloadAward", "appId=" + downloadTask.getLoadId());
            }
        }
    };

    /**
     * A null view is ignored. Hiding uses GONE, so a hidden section takes no space in the scroll
     * layout.
     */
    private void setViewShowHide(View view, boolean isShow) {
        if (view != null) {
            if (isShow) {
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onResume() {
        CommonUtil.debug(TAG, "====================onResume============");
        // mMarketModel is created in initData during onCreate. Every resume fetches list data
        // without the refresh flag.
        if (mMarketModel != null) {
            mMarketModel.sendGetListData(false);
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The three receivers from registerBoradcastReceiver are removed here; skipping one would
        // leak the activity through the registered receiver.
        unregisterReceiver(mBroadcastReceiver);
        unregisterReceiver(packageAddedReceiver);
        unregisterReceiver(mScrollReceiver);
        super.onDestroy();
    }

    @Override
    public void addPointOptionFragment(Fragment showFragment) {
        CommonUtil.debug(TAG, "==============addPointOptionFragment===========");
        if (pointFragment != null) {
            removePointOptionFragment();
        }
        pointFragment = showFragment;
        if (pointFragment != null) {
            if (mConnectFragment != null) {
                mConnectFragment.addPoint(showFragment);
            }
            FragmentTransaction mTransaction = getSupportFragmentManager().beginTransaction();
            mTransaction.setCustomAnimations(R.anim.slide_in_top, R.anim.slide_out_top, R.anim.slide_in_top, R.anim.slide_out_top);
            if (toolFrame != null) {
                toolFrame.setVisibility(View.VISIBLE);
                toolFrame.setBackgroundColor(0x66666666);
            }
            try {
                mTransaction.replace(R.id.tab_tool_frame, showFragment);
                // commitAllowingStateLoss lets the replace go through even after state has been
                // saved. Any exception from the transaction is swallowed.
                mTransaction.commitAllowingStateLoss();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void removePointOptionFragment() {
        CommonUtil.debug(TAG, "========removePointOptionFragment=============");
        if (pointFragment != null) {
            if (mConnectFragment != null) {
                mConnectFragment.removePoint();
            }
            FragmentTransaction mTransaction = getSupportFragmentManager().beginTransaction();
            mTransaction.setCustomAnimations(R.anim.slide_in_top, R.anim.slide_out_top, R.anim.slide_in_top, R.anim.slide_out_top);
            try {
                mTransaction.remove(pointFragment);
                mTransaction.commitAllowingStateLoss();
                // Running pending transactions at once means the removal has taken effect before
                // pointFragment is cleared and any new overlay is added by addPointOptionFragment.
                getSupportFragmentManager().executePendingTransactions();
            } catch (Exception e) {
                CommonUtil.debug(TAG, "==removePointOptionFragment===" + e.toString());
            }
            if (toolFrame != null) {
                // The alpha byte of 0x00ffffff is zero, so the backdrop turns fully transparent.
                // The frame itself is not hidden here.
                toolFrame.setBackgroundColor(0x00ffffff);
            }
            pointFragment = null;
        }
    }

    @Override
    public void disconnectWifi() {
        if (mConnectFragment != null) {
            mConnectFragment.disconnectWifi();
        }
        removePointOptionFragment();
    }

    @Override
    public void removeDisconnect() {
        removePointOptionFragment();
    }

    @Override
    public void loginActivity() {
        Intent intent = new Intent();
        intent.setClass(this, AccountLoginActivity.class);
        // Request code 100 is shared with verifyActivity; onActivityResult checks only the result
        // code, so either activity returning RESULTCODE_MINE takes the same path.
        startActivityForResult(intent, 100);
    }

    @Override
    public void verifyActivity() {
        Intent intent = new Intent();
        intent.setClass(this, WebViewActivity.class);
        // Opens a fixed verification page in the web view with the "token" extra set to false, and
        // closes the overlay.
        intent.putExtra("url", "http://www.baidu.com/");
        intent.putExtra("token", false);
        startActivityForResult(intent, 100);
        removePointOptionFragment();
    }

    @Override
    public void checkNetlink() {
        if (mConnectFragment != null) {
            mConnectFragment.onResult(AppConst.RESULTCODE_MINE);
        }
    }

    @Override
    public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {

    }

    @Override
    public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
        if (mMarketModel != null) {
            mMarketModel.sendGetListData(true);
            mMarketModel.sendNavigationList();
        }
        if (mMvFragment != null) {
            mMvFragment.reFreshData();
        }
    }

    @Override
    public void addLinkByScanResult(ScanResult scanResult) {
        if (scanResult != null && mConnectFragment != null) {
            mConnectFragment.linkClickHandler(scanResult);
        }
        removePointOptionFragment();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULTCODE_MINE is acted on: ConnectFragment receives it, the overlay closes and
        // the side menu refreshes its user display. Any other result goes only to the superclass.
        if (resultCode == AppConst.RESULTCODE_MINE) {
            if (mConnectFragment != null) {
                mConnectFragment.onResult(resultCode);
                removePointOptionFragment();
            }
            if (mLetfMenu != null) {
                mLetfMenu.refreshShow();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void connectSueccess() {
        if (mMarketModel != null) {
            mMarketModel.sendGetListData(false);
        }
        if (mMarketModel != null) {
            mMarketModel.sendNavigationList();
        }
        if (mMvFragment != null) {
            mMvFragment.reFreshData();
        }
        DownloadTaskManager.getInstance().startNextLoadTask();
        removePointOptionFragment();
    }

    @Override
    public void connectLink() {
        if (mMvFragment != null) {
            mMvFragment.reFreshData();
        }
    }

    /**
     * Closes the left drawer without changing its lock mode.
     */
    public void close() {
        mDrawerLayout.closeDrawer(Gravity.LEFT);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        UILApplication.getInstance().exit();
    }

}
