package com.elrevan.wifi.base;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.elrevan.wifi.UILApplication;

/**
 * Base of the app's screens: a support FragmentActivity that tags its log lines with its class
 * name and registers itself with the application, so that UILApplication.exit can finish it.
 */
public class BaseActivity extends FragmentActivity {
	protected String TAG = getClass().getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UILApplication.getInstance().addActivity(this);
	}
}
