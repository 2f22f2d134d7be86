/*
 * Welcome screen: it shows a swipeable guide when the stored "welcomeVersion" preference is empty
 * or differs from the current app version, and otherwise opens MainActivity straight away. It also
 * reads a "next" query parameter from the launch URI and records an analytics event carrying the
 * device IMEI. Its remaining lifecycle overrides only log.
 */
package com.elrevan.wifi.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;

import com.elrevan.wifi.MainActivity;
import com.elrevan.wifi.R;
import com.elrevan.wifi.adapters.WelcomePagerAdapter;
import com.elrevan.wifi.base.BaseActivity;
import com.elrevan.wifi.fragments.GuideFragment;
import com.elrevan.wifi.utils.CommonUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WelcomeActivity extends BaseActivity {
	private ViewPager viewPager;
	/**
	 * Guide images in page order; the last one is marked as the final page.
	 */
	private int[] ids = {R.drawable.guide1,R.drawable.guide2,R.drawable.guide3};
	private List<GuideFragment> guides = new ArrayList<GuideFragment>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		CommonUtil.debug(TAG, "===========onCreate=============");
		super.onCreate(savedInstanceState);
		String saveVersion=CommonUtil.getSharedPrefrences("welcomeVersion");
		// A missing or outdated stored version shows the guide; an equal one skips it.
		if(TextUtils.isEmpty(saveVersion)|| !saveVersion.equals(CommonUtil.getVersion())){
			setContentView(R.layout.layout_welcome);
			initView();
		}else{
			openWifiFreeActivity();
		}
		// Runs in both branches, even after openWifiFreeActivity has called finish, because finish
		// does not stop the rest of onCreate.
		Intent intent = getIntent();
		Uri data = intent.getData();
		if (data != null) {
			String nextid = data.getQueryParameter("next");
			// Only a "next" value of exactly "1" triggers makeOffRequest.
			if (!TextUtils.isEmpty(nextid)&&nextid.equals("1")) {
				CommonUtil.makeOffRequest(null);
			}
		}
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("Imei", CommonUtil.getImei());
		MobclickAgent.onEvent(this,"10054",map);
	}
	private void initView() {
		for (int i = 0; i < ids.length; i++) {
			// The second argument is true only for the last image (i == 2 with three images).
			GuideFragment guideFragment= new GuideFragment(ids[i],(i==ids.length-1));
			guides.add(guideFragment);
		}
		viewPager= (ViewPager) findViewById(R.id.pagerGuide);
		viewPager.setAdapter(new WelcomePagerAdapter(getSupportFragmentManager(),guides));
	}
	public void openWifiFreeActivity(){
		Intent intent=new Intent();
		intent.setClass(this,MainActivity.class);
		startActivity(intent);
		// finish takes the welcome screen off the back stack, so Back from MainActivity does not
		// return here.
		finish();
	}
	@Override
	protected void onStart() {
		CommonUtil.debug(TAG, "=======onStart=====");
		super.onStart();
	}

	@Override
	protected void onRestart() {
		CommonUtil.debug(TAG, "=======onRestart=====");
		super.onRestart();
	}

	@Override
	protected void onResume() {
		CommonUtil.debug(TAG, "=======onResume=====");
		super.onResume();
	}

	@Override
	protected void onPause() {
		CommonUtil.debug(TAG, "=======onPause=====");
		super.onPause();
	}

	@Override
	protected void onStop() {
		CommonUtil.debug(TAG, "=======onStop=====");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		CommonUtil.debug(TAG, "=======onDestroy=====");
		super.onDestroy();
	}
}
