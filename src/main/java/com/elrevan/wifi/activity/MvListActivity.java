/*
 * Shows one tab per category, with a pager of category fragments. onCreate looks up the views,
 * wires the listeners, then exec fetches the category list from AppConst.URL_CATE. The callback
 * fills list and the static tabTitle, then sends message 1 to mHandler. The handler builds one
 * RadioButton per title, selects the first and attaches the pager adapter. After that, swipes and
 * tab checks drive each other: a page change clicks the matching button, and a checked button
 * moves the pager, updates the selected marker and scrolls the tab strip.
 */
package com.elrevan.wifi.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrevan.wifi.R;
import com.elrevan.wifi.beans.CateTabInfo;
import com.elrevan.wifi.fragments.MvGridViewFragment;
import com.elrevan.wifi.http.HttpCallBack;
import com.elrevan.wifi.mconst.AppConst;
import com.elrevan.wifi.utils.CommonUtil;
import com.elrevan.wifi.views.MvTabHorizontalScrollView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MvListActivity extends FragmentActivity {
    private static final String TAG = "MvListActivity";
    /**
     * Static, so the titles are shared by every instance of this activity and by the static
     * adapter, whose page count is this list's size.
     */
    private static List<String> tabTitle = new ArrayList<String>();
    private TextView accounts_top_title;
    private LinearLayout linear_top_back;
    private RelativeLayout rl_nav;
    private MvTabHorizontalScrollView mHsv;
    private RadioGroup rg_nav_content;
    private ViewPager mViewPager;
    private LayoutInflater mInflater;
    private int currentIndicatorLeft = 0;
    private TabFragmentPagerAdapter mAdapter;
    private List<CateTabInfo> list = new ArrayList<CateTabInfo>();
    /**
     * Created on the main thread during construction, so tab building runs there even when the
     * request callback does not.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                initNavigationHSV();
                // Child 0 is null when the response list was empty, hence the check.
                selectedTab = rg_nav_content.getChildAt(0);
                if (selectedTab != null) {
                    selectedTab.setSelected(true);
                }
                mAdapter = new TabFragmentPagerAdapter(getSupportFragmentManager(), getApplicationContext(), list);
                mViewPager.setAdapter(mAdapter);
                // Keeps two pages on each side of the current one alive, so nearby category
                // fragments are not rebuilt on every swipe.
                mViewPager.setOffscreenPageLimit(2);
            }
        }
    };
    private int indicatorWidth;
    private View selectedTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mv_list);
        initView();
        initEvents();
        exec();
    }

    private void exec() {
        CommonUtil.makeThreadRequest(new HttpCallBack() {
            @Override
            public void back(JSONObject data, String method) {
                if (data != null) {
                    // Both lists are cleared before refilling, so a repeated response replaces the
                    // tabs instead of appending to them. The two lists stay equal in length and
                    // order.
                    list.clear();
                    tabTitle.clear();
                    try {
                        JSONArray jsonArray = data.getJSONArray("list");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject infoObj = jsonArray.getJSONObject(i);
                            CateTabInfo mCateTabInfo = CateTabInfo.parseData(infoObj);
                            list.add(mCateTabInfo);
                            tabTitle.add(mCateTabInfo.getName());
                        }
                        // Sent only after every item has parsed. A JSONException on any item skips
                        // the message, so no tabs are built.
                        mHandler.sendEmptyMessage(1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, AppConst.URL_CATE);
    }

    /**
     * Rebuilds tabTitle from list, one name per entry in the same order.
     */
    private void initData() {
        tabTitle.clear();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                CateTabInfo mCateTabInfo = list.get(i);
                tabTitle.add(mCateTabInfo.getName());
            }
        }
    }

    private void initView() {
        accounts_top_title = (TextView) findViewById(R.id.accounts_top_title);
        accounts_top_title.setText(R.string.mv_listen);
        linear_top_back = (LinearLayout) findViewById(R.id.linear_top_back);
        rl_nav = (RelativeLayout) findViewById(R.id.rl_nav);
        mHsv = (MvTabHorizontalScrollView) findViewById(R.id.mHsv);
        rg_nav_content = (RadioGroup) findViewById(R.id.rg_nav_content);
        mViewPager = (ViewPager) findViewById(R.id.vp_mvList);
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Converts 80 dp to pixels using the screen density. For example, at density 2.0 each tab
        // is 160 px wide.
        indicatorWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getApplicationContext().getResources().getDisplayMetrics());
        mHsv.setSomeParam(rl_nav, MvListActivity.this);
        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private void initEvents() {
        linear_top_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {

                // The count check skips positions that have no button yet.
                if (rg_nav_content != null && rg_nav_content.getChildCount() > position) {
                    // Clicking the button checks it, which fires the checked-change listener
                    // below, so the tab state follows swipes.
                    rg_nav_content.getChildAt(position).performClick();
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
        rg_nav_content.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, final int checkedId) {
                // checkedId is used as a child index, which works because initNavigationHSV gives
                // each button its position as its id. When the selection is cleared, RadioGroup
                // reports -1; getChildAt(-1) returns null, so that case is skipped.
                if (rg_nav_content.getChildAt(checkedId) != null) {
                    if (selectedTab != null && selectedTab.isSelected()) {
                        selectedTab.setSelected(false);
                    }
                    selectedTab = rg_nav_content.getChildAt(checkedId);
                    selectedTab.setSelected(true);
                    TranslateAnimation animation = new TranslateAnimation(currentIndicatorLeft, rg_nav_content.getChildAt(checkedId).getLeft(), 0f, 0f);
                    animation.setInterpolator(new LinearInterpolator());
                    animation.setDuration(100);
                    animation.setFillAfter(true);
                    mViewPager.setCurrentItem(checkedId);
                    // Records the new tab's left edge so the next indicator move starts from it.
                    currentIndicatorLeft = rg_nav_content.getChildAt(checkedId).getLeft();
                    try {
                        // For tabs 0 and 1 the target is 0 minus tab 2's left, a negative value
                        // that clamps to the start. From tab 2 on, the strip scrolls so the
                        // checked tab sits where tab 2 sits. For example, with 160 px tabs and
                        // checkedId 5, the target is 800 − 320 = 480. With fewer than three tabs,
                        // getChildAt(2) is null and the exception is swallowed, so the strip does
                        // not scroll.
                        mHsv.smoothScrollTo((checkedId > 1 ? rg_nav_content.getChildAt(checkedId).getLeft() : 0) - rg_nav_content.getChildAt(2).getLeft(), 0);
                    } catch (Exception e) {

                    }
                }
            }
        });
    }

    private void initNavigationHSV() {
        // Clears the old buttons so that a second response does not duplicate the tabs.
        rg_nav_content.removeAllViews();
        for (int i = 0; i < tabTitle.size(); i++) {
            RadioButton rb = (RadioButton) mInflater.inflate(R.layout.sync_nav_radiogroup_item, null);
            // The id equals the position, which the checked-change listener relies on.
            rb.setId(i);
            rb.setText(tabTitle.get(i));
            rb.setLayoutParams(new ViewGroup.LayoutParams(indicatorWidth, ViewGroup.LayoutParams.MATCH_PARENT));
            rg_nav_content.addView(rb);
        }
    }

    /**
     * Makes one MvGridViewFragment per CateTabInfo, passing its ID. Because getCount reads
     * tabTitle, list and tabTitle must stay the same length; exec fills them together.
     */
    public static class TabFragmentPagerAdapter extends FragmentPagerAdapter {
        private List list;
        private Context mContext;

        public TabFragmentPagerAdapter(FragmentManager fm, Context context, List list) {
            super(fm);
            mContext = context;
            this.list = list;
        }

        @Override
        public Fragment getItem(int position) {
            CateTabInfo mCateTabInfo = (CateTabInfo) list.get(position);
            // FragmentPagerAdapter calls getItem only when no fragment exists yet for a position,
            // and reuses stored fragments afterwards.
            return new MvGridViewFragment(mContext, mCateTabInfo.getID());
        }

        @Override
        public int getCount() {
            return tabTitle.size();
        }
    }
}
