/*
 * Shows one joke at a time as HTML text. The header opens the full jokes web page, and a change
 * control steps to the next joke. setJokesListInfo stores the list and shows the joke at the
 * current index, so onCreateView must have run first. i_jokes is the cursor shared by these steps:
 * each change click increments it, and initJokes wraps it back to zero once it runs past the end.
 */
package com.elrevan.wifi.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrevan.wifi.R;
import com.elrevan.wifi.activity.WebViewActivity;
import com.elrevan.wifi.base.BaseFragment;
import com.elrevan.wifi.utils.CommonUtil;
import com.elrevan.wifi.views.FindTabsView;

import java.util.ArrayList;
import java.util.List;

public class JokesFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "JokesFragment";

    private TextView tv_joke_abstract;
    private FindTabsView ll_morejokes;
    private ImageView iv_change;
    private LinearLayout ll_change;
    private List<String> jokes = new ArrayList<String>();
    /**
     * Index of the joke on screen. It is kept when a new list arrives, so a fresh list resumes at
     * the same index, or wraps to 0 if the list is shorter.
     */
    private int i_jokes = 0;
    private RotateAnimation changeAnimation;
    private TextView tv_loading_jokes;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_find_jokes, container, false);
        tv_joke_abstract = (TextView) (view.findViewById(R.id.tv_joke_abstract));
        ll_morejokes = (FindTabsView) (view.findViewById(R.id.ll_morejokes));
        ll_morejokes.setText(R.string.find_happy);
        ll_morejokes.setLeftImage(0, true);
        tv_loading_jokes = (TextView) (view.findViewById(R.id.tv_loading_jokes));
        iv_change = (ImageView) ll_morejokes.findViewById(R.id.iv_change);
        ll_change = (LinearLayout) ll_morejokes.findViewById(R.id.ll_change);
        initEvents();

        // The linear interpolator keeps the icon turning at a steady speed for the whole rotation.
        changeAnimation = (RotateAnimation) AnimationUtils.loadAnimation(getActivity(), R.anim.find_change_anim);
        LinearInterpolator interpolator = new LinearInterpolator();
        changeAnimation.setInterpolator(interpolator);
        return view;
    }

    /** 设置笑话列表数据并显示当前笑话 */
    public void setJokesListInfo(List<String> jokeslist) {
        CommonUtil.debug(TAG, "==============setJokesListInfo===========" + (jokeslist == null ? 0 : jokeslist.size()));
        jokes = jokeslist;
        if (jokes != null && jokes.size() > 0) {
            tv_loading_jokes.setVisibility(View.GONE);
            initJokes(i_jokes);
        }
    }

    private void initEvents() {
        ll_morejokes.setOnClickListener(this);
        ll_change.setOnClickListener(this);
    }

    /**
     * Shows the joke at index i after clamping. With three jokes and i_jokes at 3, both reset to 0
     * and the first joke shows again. The bounds test reads i_jokes, and both callers pass i_jokes
     * as i.
     */
    private void initJokes(int i) {
        if (jokes != null && jokes.size() > 0) {
            if (i_jokes >= jokes.size() || i_jokes < 0) {
                i = 0;
                i_jokes = 0;
            }
            tv_joke_abstract.setText(Html.fromHtml(jokes.get(i)));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_morejokes: {
                jumpToHtmlPage(CommonUtil.getWebViewURL("Joke.run", false));
            }
            break;
            case R.id.ll_change: {
                // Each click attaches the rotation to the icon again. The incremented counter may
                // pass the end of the list; initJokes wraps it.
                iv_change.clearAnimation();
                iv_change.setAnimation(changeAnimation);
                i_jokes++;
                initJokes(i_jokes);
            }
            break;
        }
    }

    private void jumpToHtmlPage(String url) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), WebViewActivity.class);
        intent.putExtra("url", url);
        startActivity(intent);
    }
}
