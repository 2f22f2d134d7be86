/*
 * Shows the web page named by the "url" intent extra in a WebView, with the current user token
 * appended, and turns the page's video into a landscape full-screen view on request.
 * MyWebViewClient keeps every link inside the WebView and copies the page title into the title
 * bar. MyWebViewChromeClient drives the progress bar and moves the video's custom view into
 * mFullscreenContainer and back, with mCustomView marking whether full screen is active. The back
 * key steps back through WebView history before finishing with RESULTCODE_MINE. The lifecycle
 * methods pause and resume the WebView through reflection and destroy it when the activity ends.
 */
package com.elrevan.wifi.activity;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elrevan.wifi.R;
import com.elrevan.wifi.base.BaseActivity;
import com.elrevan.wifi.base.JavaScriptObject;
import com.elrevan.wifi.beans.UserInfoManager;
import com.elrevan.wifi.mconst.AppConst;
import com.elrevan.wifi.utils.CommonUtil;

import java.lang.reflect.InvocationTargetException;

/**
 * 类描述：播放视频控制
 */
@SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
public class WebViewPlayMediaActivity extends BaseActivity {
	private MyWebViewChromeClient myWebViewChromeClient;
	private MyWebViewClient myWebViewClient;
	// Callback from onShowCustomView; onHideCustomView calls it so the WebView learns that its
	// custom view has been taken down.
	private WebChromeClient.CustomViewCallback customViewCallback;
	private WebView wv;
	private TextView tv_appname;
	private TextView tv_back;
	private TextView tv_close;
	private String url;
	// While true, initView rewrites any existing token parameter and appends the current user
	// token before loading.
	private boolean isAddToken = true;
	private TextView tv_back_fullscreen;
	private TextView tv_close_fullscreen;
	private TextView tv_appname_fullscreen;
	private FrameLayout mFullscreenContainer;
	private RelativeLayout ll_titlebar;
	private RelativeLayout rl_titlebar_fullscreen;
	private ProgressBar webBar;
	private boolean isShow;
	// Set by setFullScreen and quitFullScreen, and also from the new orientation in
	// onConfigurationChanged.
	private boolean isFullScreen = false;
	private String newUrl;
	private String TAG = "WebViewPlayMediaActivity";
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				fullSreenTitleBarShowAndHide(false);
			}
		}
	};

	private TextView tv_user_golds;
	// Non-null only while a video custom view is shown: onShowCustomView sets it and refuses a
	// second view, and onHideCustomView clears it.
	private View mCustomView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before initView so that its findViewById lookups find the views.
		setContentView(R.layout.activity_webview_play_media);
		initView();
		super.onCreate(savedInstanceState);

	}

	private void initView() {
		mFullscreenContainer = (FrameLayout) findViewById(R.id.video_view);
		tv_back = (TextView) findViewById(R.id.tv_back);
		tv_close = (TextView) findViewById(R.id.tv_close);
		tv_appname = (TextView) findViewById(R.id.tv_appname);
		ll_titlebar = (RelativeLayout) findViewById(R.id.ll_titlebar);

		webBar = (ProgressBar) findViewById(R.id.web_ProgressBar);
		url = getIntent().getStringExtra("url");
		Log.i(TAG, "=======" + url);
		wv = (WebView) findViewById(R.id.wv_common);
		WebSettings webSettings = wv.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		//设置缓存模式
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		// Page scripts can call into jsObject under the name returned by getName.
		JavaScriptObject jsObject = new JavaScriptObject(this, wv);
		wv.addJavascriptInterface(jsObject, jsObject.getName());
		wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		wv.setVerticalScrollBarEnabled(false);
		wv.setHorizontalScrollBarEnabled(false);
		wv.setVerticalScrollBarEnabled(false);
		wv.setVerticalScrollbarOverlay(false);
		wv.requestFocus();
		tv_close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(AppConst.RESULTCODE_MINE);
				finish();
			}
		});
		myWebViewChromeClient = new MyWebViewChromeClient();
		myWebViewClient = new MyWebViewClient();
		wv.setWebViewClient(myWebViewClient);
		wv.setWebChromeClient(myWebViewChromeClient);
		if (isAddToken) {
			//把token参数改成old，同时传递token参数
			url = url.replace("&token=", "&old=");
			wv.loadUrl(url + "&token=" + UserInfoManager.getInstance().getUserToken());
		} else {
			wv.loadUrl(url);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		// Back first walks the WebView history; the activity finishes only when no earlier page is
		// left.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (wv.canGoBack()) {
				wv.goBack();
			} else {
				setResult(AppConst.RESULTCODE_MINE);
				finish();
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	// Runs JavaInterface.getTitle() inside the page; does nothing before the WebView exists.
	public void setTitle() {
		if (wv != null) {
			this.wv.loadUrl("javascript:JavaInterface.getTitle()");
		}
	}

	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.i(TAG,"shouldOverrideUrlLoading: "+url);
            view.loadUrl(url);
            return true;
        }


		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Shows the title of the finished page in the normal title bar.
			tv_appname.setText(view.getTitle());
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Shows the WebView's error description in a long toast, then lets the base class
			// handle the error.
			Toast.makeText(getApplicationContext(), description, Toast.LENGTH_LONG).show();
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

	}

	/**
	 * 类描述：处理视频全屏播放
	 */
	private class MyWebViewChromeClient extends WebChromeClient {
		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			Log.i(TAG, "=====<<<  onShowCustomView   >>>=====");
			if (mCustomView != null) {
				// A custom view is already showing, so the new one is refused by telling its
				// callback at once that it is hidden.
				callback.onCustomViewHidden();
			} else {
				mCustomView = view;
				customViewCallback = callback;
				// bringToFront draws the container above the WebView before the video view is
				// added to it.
				mFullscreenContainer.bringToFront();
				mFullscreenContainer.addView(view);
				mFullscreenContainer.setVisibility(View.VISIBLE);
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				setFullScreen();
				wv.setVisibility(View.GONE);
				ll_titlebar.setVisibility(View.GONE);
			}
		}

		@Override
		public void onHideCustomView() {
			Log.i(TAG, "=====<<<  onHideCustomView()   >>>=====");
			// The WebView is told the view is hidden before the container is emptied and portrait
			// layout returns.
			if (customViewCallback != null) {
				customViewCallback.onCustomViewHidden();
			}
			if (mCustomView != null) {
				mCustomView.setVisibility(View.GONE);
				mFullscreenContainer.removeView(mCustomView);
				mFullscreenContainer.setVisibility(View.GONE);
				mCustomView = null;
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				quitFullScreen();
				wv.setVisibility(View.VISIBLE);
				ll_titlebar.setVisibility(View.VISIBLE);
			
			}
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// At 100 percent or more the bar is hidden; below that it shows the current value.
			if (newProgress >= 100) {
				webBar.setVisibility(View.GONE);
			} else {
				webBar.setVisibility(View.VISIBLE);
				webBar.setProgress(newProgress);
			}
			// The title is refreshed on each progress step, so it appears before onPageFinished.
			tv_appname.setText(wv.getTitle());
		}

	}

	@Override
	protected void onPause() {
		if (wv != null) {
			try {
				// Looks up the public onPause method by name and calls it; any of the four
				// reflection exceptions is printed and ignored, and super.onPause still runs.
				wv.getClass().getMethod("onPause").invoke(wv, (Object[]) null);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		}
		super.onPause();
	}
	@Override
	protected void onResume() {
		CommonUtil.debug(TAG, "==================onResume===========");
		try {
			// Resumes the WebView in the same reflective way as onPause; a failure is printed and
			// super.onResume still runs.
			wv.getClass().getMethod("onResume").invoke(wv, (Object[]) null);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		if (wv != null) {
			// JavaScript is switched off before destroy so that pages stop running scripts while
			// the WebView is torn down.
			wv.getSettings().setJavaScriptEnabled(false);
			wv.destroy();
		}
		super.onDestroy();
	}

	/**
	 * 设置全屏
	 */
	private void setFullScreen() {
		isFullScreen = true;
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// FLAG_FULLSCREEN hides the status bar while the video is shown.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * 退出全屏
	 */
	private void quitFullScreen() {
		isFullScreen = false;
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		final WindowManager.LayoutParams attrs = getWindow().getAttributes();
		// ANDing with the complement clears only FLAG_FULLSCREEN, so any other window flags stay
		// set.
		attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setAttributes(attrs);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		wv.setVisibility(View.VISIBLE);
		ll_titlebar.setVisibility(View.VISIBLE);
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only landscape and portrait change isFullScreen; any other orientation value leaves it
		// as it was.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Log.i(TAG,"=====全屏======");
			isFullScreen = true;
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			Log.i(TAG,"=====竖屏======");
			isFullScreen = false;
		}
	}



	// Records the requested state in isShow and shows or hides the full-screen title bar to match.
	private void fullSreenTitleBarShowAndHide(boolean isShow) {
        this.isShow = isShow;
        if (isShow) {
            rl_titlebar_fullscreen.setVisibility(View.VISIBLE);
        } else {
            rl_titlebar_fullscreen.setVisibility(View.GONE);
        }
    }

}
