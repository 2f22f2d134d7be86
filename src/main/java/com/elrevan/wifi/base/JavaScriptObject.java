/*
 * A bridge whose annotated methods page JavaScript in a WebView can call to go back, list
 * installed apps, download an APK, open the login screen or refresh user info. Back presses and
 * download progress are posted to a Handler, which then drives the WebView on the thread that
 * created this object. Progress reaches the page as a call to JavaInterface.updateProcess with the
 * page's id and the percent. A finished download is passed to CommonUtil.installApk as an APK view
 * intent.
 */
package com.elrevan.wifi.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.elrevan.wifi.activity.AccountLoginActivity;
import com.elrevan.wifi.beans.SpreadAppInfo;
import com.elrevan.wifi.beans.UserInfoManager;
import com.elrevan.wifi.download.DownloadListener;
import com.elrevan.wifi.mconst.AppConst;
import com.elrevan.wifi.utils.CommonUtil;
import com.elrevan.wifi.utils.LoadFileUtil;

import java.io.File;
import java.util.List;

public class JavaScriptObject {
    protected static final String TAG = "JavaScriptObject";
    private Context mContext;
    private WebView mWebView;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: //更新进度
                    if (mWebView != null)
                        mWebView.loadUrl("javascript:JavaInterface.updateProcess(" + msg.obj.toString() + "," + msg.arg1 + ")");
                    break;
                case 1: //javaScript点击后退
                    if (mContext != null && mContext instanceof BaseActivity) {
                        // Goes back in WebView history when possible and otherwise finishes the
                        // hosting activity; nothing happens unless the context is a BaseActivity.
                        if (mWebView.canGoBack()) {
                            mWebView.goBack();
                        } else {
                            ((BaseActivity) mContext).finish();
                        }
                    }
            }
        }
    };

    public String getName() {
        return "JavaScriptInterface";
    }

    public JavaScriptObject(Context mContext, WebView mWebView) {
        this.mContext = mContext;
        this.mWebView = mWebView;
    }

    @JavascriptInterface
    public void back() {  //点击导航按钮返回键时WebView返回上一页面
        // Posts a message instead of acting, since JavaScript bridge calls do not arrive on the UI
        // thread.
        mHandler.sendEmptyMessage(1);
    }

    @JavascriptInterface
    public List<ApplicationInfo> getInstalledList() {  //获取客户端已安装软件信息列表
        List<ApplicationInfo> packages = mContext.getPackageManager()
                .getInstalledApplications(0);
        return packages;
    }

    @JavascriptInterface
    public void download(final String idString, String loadName, String loadUrl, String iconUrl) { //下载页面里的软件
        CommonUtil.debug(TAG, "===download==idString==" + idString);
        CommonUtil.debug(TAG, "===download==loadUrl==" + loadUrl);
        CommonUtil.debug(TAG, "===download==loadName==" + loadName);
        CommonUtil.toastDefault("正在下载 " + loadName);
        // Only the download URL, name and icon are set on a new SpreadAppInfo before it goes to
        // LoadFileUtil.
        SpreadAppInfo appInfo = new SpreadAppInfo();
        appInfo.setDoadApk(loadUrl);
        appInfo.setAppName(loadName);
        appInfo.setIconUrl(iconUrl);
        LoadFileUtil.downLoadFile(appInfo, AppConst.DOWNLOAD_TYPE_SHOW, new DownloadListener() {

            @Override
            public void onDownloadStop() {

            }

            @Override
            public void onDownloadStart() {

            }

            @Override
            public void onDownloadProgress(int doneSize, int totalSize, int percent, int speed) {

                // Only the percent is forwarded, together with the captured idString, which tells
                // the page which item advanced.
                Message msg = mHandler.obtainMessage();
                msg.what = 0;
                msg.arg1 = percent;
                msg.obj = idString;
                mHandler.sendMessage(msg);
            }

            @Override
            public void onDownloadPause() {

            }

            @Override
            public void onDownloadFinish(String local) {
                // The finished file path is wrapped in an ACTION_VIEW intent with the APK MIME
                // type and passed on for install.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(new File(local)),
                        "application/vnd.android.package-archive");
				CommonUtil.installApk(intent);
            }

            @Override
            public void onDownloadFail() {

            }
        });
    }

    @JavascriptInterface
    public void openLoginIn() {  //打开登录界面
        Intent intent = new Intent();
        intent.setClass(mContext, AccountLoginActivity.class);
        // The login screen opens only from a BaseActivity context; otherwise the call does
        // nothing.
        if (mContext != null && mContext instanceof BaseActivity) {
            ((BaseActivity) mContext).startActivity(intent);
        }
    }

    @JavascriptInterface
    public void onGetUserInfo() {  //刷新用户信息
        // Delegates to the UserInfoManager singleton; nothing is returned to the page.
        UserInfoManager.getInstance().sendGetUserInfo();
    }
}
