/*
 * Hosts three download-list pages, the mv list and the app and game lists, in a pager that three
 * tab buttons drive. setSelect keeps the tab highlight and the pager page in step. onCreate picks
 * the starting page from the category extra, and the main extra decides whether the back button
 * goes on to MainActivity.
 */
package com.elrevan.wifi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrevan.wifi.MainActivity;
import com.elrevan.wifi.R;
import com.elrevan.wifi.base.BaseActivity;
import com.elrevan.wifi.fragments.DownLoadAppFragment;
import com.elrevan.wifi.fragments.DownLoadMvFragment;
import com.elrevan.wifi.mconst.AppConst;
import com.elrevan.wifi.utils.CommonUtil;
import com.elrevan.wifi.views.UnScrollableView;

import java.util.ArrayList;
import java.util.List;

/**
 * 展示app，mv下载列表
 */
public class DownloadListActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "DownloadListActivity";
    /**
     * ViewPager
     */
    private UnScrollableView mViewPager;
    /**
     * 存放Fragment
     */
    private List<Fragment> mList = new ArrayList<Fragment>();

    /**
     * 视图内容界面
     */
    private LinearLayout linearBack;
    private TextView titleView;
    private RelativeLayout rl_download_tab_app, rl_download_tab_game, rl_download_tab_mv;

    private FragmentPagerAdapter mFragmentPagerAdapter;
    private boolean backMain = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtil.debug(TAG, "=======onCreate======");
        setContentView(R.layout.activity_download_manager);

        initViews();
        initEvents();

        // Game opens page 2 and app opens page 1; anything else, including a missing extra read as
        // 0, opens the mv page 0.
        int category = getIntent().getIntExtra("category", 0);
        backMain = getIntent().getBooleanExtra("main", false);
        CommonUtil.debug(TAG, "======onCreate=======category============" + category);
        if (category == AppConst.SPREAD_CATEGORY_GAME) {
            setSelect(2);
        } else if (category == AppConst.SPREAD_CATEGORY_APP) {
            setSelect(1);
        } else {
            setSelect(0);
        }
    }

    /**
     * 初始化视图内容界面
     */
    private void initViews() {
        mViewPager = (UnScrollableView) findViewById(R.id.vp_downloadlist);
        rl_download_tab_mv = (RelativeLayout) findViewById(R.id.rl_download_tab_mv);
        rl_download_tab_app = (RelativeLayout) findViewById(R.id.rl_download_tab_app);
        rl_download_tab_game = (RelativeLayout) findViewById(R.id.rl_download_tab_game);
        titleView = (TextView) findViewById(R.id.accounts_top_title);
        linearBack = (LinearLayout) findViewById(R.id.linear_top_back);
        titleView.setText(R.string.download_manager);

        linearBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // When the activity was opened with main set to true, back starts MainActivity
                // before finishing instead of only closing.
                if (backMain) {
                    Intent intent = new Intent();
                    intent.setClass(DownloadListActivity.this, MainActivity.class);
                    startActivity(intent);
                }
                finish();
            }
        });

        DownLoadMvFragment mvFragment = new DownLoadMvFragment();
        DownLoadAppFragment appFragment = new DownLoadAppFragment(AppConst.SPREAD_CATEGORY_APP);
        DownLoadAppFragment gameFragment = new DownLoadAppFragment(AppConst.SPREAD_CATEGORY_GAME);
        // Insertion order fixes the page indices that setSelect and setTab use: 0 mv, 1 app, 2
        // game.
        mList.add(mvFragment);
        mList.add(appFragment);
        mList.add(gameFragment);
        mFragmentPagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {

            @Override
            public int getCount() {
                return mList.size();
            }

            @Override
            public Fragment getItem(int arg0) {
                return mList.get(arg0);
            }

            // The empty destroyItem skips the FragmentPagerAdapter default, which detaches a
            // fragment when its page leaves range, so all three stay attached.
            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
            }
        };
        mViewPager.setAdapter(mFragmentPagerAdapter);
        // A limit of 3 with three pages keeps every page loaded, whichever page is current.
        mViewPager.setOffscreenPageLimit(3);
    }

    private void initEvents() {
        rl_download_tab_app.setOnClickListener(this);
        rl_download_tab_game.setOnClickListener(this);
        rl_download_tab_mv.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {

        // Each tab maps to the page index of its fragment in mList.
        switch (v.getId()) {
            case R.id.rl_download_tab_mv:
                setSelect(0);
                break;
            case R.id.rl_download_tab_app:
                setSelect(1);
                break;
            case R.id.rl_download_tab_game:
                setSelect(2);
                break;
            default:
                break;
        }
    }

    private void resetState() {
        rl_download_tab_app.setSelected(false);
        rl_download_tab_game.setSelected(false);
        rl_download_tab_mv.setSelected(false);
    }


    private void setSelect(int i) {
        // The highlight is set first, then the pager moves; clicks and onCreate both go through
        // here, so the two stay matched.
        setTab(i);
        mViewPager.setCurrentItem(i);
    }

    private void setTab(int i) {
        // Clearing all three first leaves exactly one tab selected for 0 to 2; any other value
        // leaves none selected.
        resetState();
        switch (i) {
            case 0:
                rl_download_tab_mv.setSelected(true);
                break;
            case 1:
                rl_download_tab_app.setSelected(true);
                break;
            case 2:
                rl_download_tab_game.setSelected(true);
                break;
            default:
                break;
        }
    }
}
