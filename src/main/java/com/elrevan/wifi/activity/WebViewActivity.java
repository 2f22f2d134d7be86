/*
 * Shows the page named by the "url" extra in a WebView, optionally adding the user token, and
 * exposes a JavaScript bridge object to the page. The page is loaded in onResume, so it reloads
 * every time the activity returns to the foreground. The chrome client drives a progress bar and
 * the title. Back walks the web history first, and both close paths set AppConst.RESULTCODE_MINE
 * as the result.
 */
package com.elrevan.wifi.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elrevan.wifi.R;
import com.elrevan.wifi.base.BaseActivity;
import com.elrevan.wifi.base.JavaScriptObject;
import com.elrevan.wifi.beans.UserInfoManager;
import com.elrevan.wifi.mconst.AppConst;
import com.elrevan.wifi.utils.CommonUtil;

@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
public class WebViewActivity extends BaseActivity {

    private WebView wv;

    private TextView tv_back, tv_close, tv_appname;
    private TextView tv_user_golds;
    private ProgressBar webBar;

    private String TAG = "WebViewActivity";
    private String url;
    private boolean isAddToken = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView and initView run before super.onCreate, so the views and WebView setup
        // already exist when BaseActivity's onCreate runs.
        setContentView(R.layout.activity_webview_common);

        initView();

        super.onCreate(savedInstanceState);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initView() {

        tv_back = (TextView) findViewById(R.id.tv_back);
        tv_close = (TextView) findViewById(R.id.tv_close);
        tv_appname = (TextView) findViewById(R.id.tv_appname);

        webBar = (ProgressBar) findViewById(R.id.web_ProgressBar);

        Intent intent = getIntent();
        url = intent.getStringExtra("url");
        // Defaults to false when the extra is absent, replacing the field's initial true.
        isAddToken = intent.getBooleanExtra("token", false);

        wv = (WebView) findViewById(R.id.wv_common);

        // A plain WebViewClient keeps link navigation inside this WebView instead of opening an
        // external browser.
        wv.setWebViewClient(new WebViewClient());

        WebSettings webSettings = wv.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // A wide viewport plus overview mode lays the page out at its declared width, then zooms
        // out to fit the screen.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        JavaScriptObject jsObject = new JavaScriptObject(WebViewActivity.this, wv);
        // Scripts on the page reach the bridge under the name returned by getName().
        wv.addJavascriptInterface(jsObject, jsObject.getName());

        wv.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);//滚动条风格，为0指滚动条不占用空间，直接覆盖在网页上

        wv.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {// 載入進度改變而觸發
            	// The title is refreshed on every progress step, so it appears as soon as the page
            	// supplies one.
            	if (newProgress >= 100) {
            		webBar.setVisibility(View.GONE);// 不顯示進度條
                    tv_appname.setText(wv.getTitle());
            	} else {
	                webBar.setVisibility(View.VISIBLE);
	                webBar.setProgress(newProgress);// 設置進度值
	                tv_appname.setText(wv.getTitle());
            	}
            }
        });

        tv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(AppConst.RESULTCODE_MINE);
                finish();
            }
        });
    }

    /**
     * 按键处理
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Only when there is no earlier page does back close the screen.
            if (wv.canGoBack()) {
                wv.goBack();
            } else {
                setResult(AppConst.RESULTCODE_MINE);
                finish();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    // call javascript
    public void setTitle() {
        // Runs JavaInterface.getTitle() inside the current page, which has an effect only if the
        // page defines JavaInterface.
        if (wv != null)
            wv.loadUrl("javascript:JavaInterface.getTitle()");
    }

    @Override
    protected void onPause() {
        if (wv != null)
            wv.onPause();

        super.onPause();
    }

    @Override
    protected void onResume() {
        CommonUtil.debug(TAG, "==================onResume===========");
        wv.onResume();
        if (isAddToken) {
            // Renames any existing token parameter so the appended one is the only token. For
            // example, "p?x=1&token=abc" becomes "p?x=1&old=abc&token=" followed by the current
            // user token.
            url = url.replace("&token=", "&old=");
            wv.loadUrl(url + "&token=" + UserInfoManager.getInstance().getUserToken());
        } else {
            wv.loadUrl(url);
        }

        super.onResume();
    }

    @Override
    protected void onDestroy() {
        if (wv != null) {
            // JavaScript is switched off before the WebView is destroyed.
            wv.getSettings().setJavaScriptEnabled(false);
            wv.destroy();
        }

        super.onDestroy();
    }
}
