/*
 * Drives an account screen showing the user, coin balance, daily sign-in reward, downloads,
 * feedback and self-update, and keeps it in step with UserInfoManager. onCreate starts a version
 * check, and onCreateView inflates the layout, wires every row's click listener and posts a first
 * refresh. Network callbacks from CommonUtil.makeThreadRequest store their results in
 * UserInfoManager or in the isUpdate and updateUrl fields, then post to mHandler, which redraws
 * through refreshShow or refreshUpdate. Activities opened for result with request code 100 trigger
 * a redraw on three result codes. A downloaded update is installed only after its package name and
 * signatures match the running app.
 */
package com.elrevan.wifi.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.elrevan.wifi.R;
import com.elrevan.wifi.activity.AccountLoginActivity;
import com.elrevan.wifi.activity.AccountProfileActivity;
import com.elrevan.wifi.activity.DownloadListActivity;
import com.elrevan.wifi.activity.FeedBackActivity;
import com.elrevan.wifi.activity.WebViewActivity;
import com.elrevan.wifi.base.BaseFragment;
import com.elrevan.wifi.beans.SpreadAppInfo;
import com.elrevan.wifi.beans.UserInfo;
import com.elrevan.wifi.beans.UserInfoManager;
import com.elrevan.wifi.download.DownloadListener;
import com.elrevan.wifi.http.HttpCallBack;
import com.elrevan.wifi.mconst.AppConst;
import com.elrevan.wifi.utils.CommonUtil;
import com.elrevan.wifi.utils.LoadFileUtil;
import com.elrevan.wifi.views.LabbyItemView;
import com.elrevan.wifi.views.MineItemView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentLetfMenu extends BaseFragment {

    private static final String TAG = "FragmentLetfMenu";

    private MineItemView shareItemView;
    private LabbyItemView signItemView, lotteryItemView;
    private LabbyItemView exchangeItemView;
    private LabbyItemView downloadItemView;
    private LabbyItemView aboutusItemView, feedbackItemView, updateItemView;
    private TextView tv_my_golds, tv_my_golds_click;
    private TextView accountNameText;
    private ImageView accountImage;
    private Button accountBtn;
    private LinearLayout ll_user_account;
    /**
     * Set in onCreate and used only by refreshShow to load the avatar; options comes from
     * CommonUtil so avatars share its display settings.
     */
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    /**
     * Becomes true only in the version callback, when the server's versionCode is higher than the
     * local one. Nothing resets it, so it stays true for the fragment's lifetime.
     */
    private boolean isUpdate = false;
    /**
     * Download address taken from the same version response. The update row acts only when this is
     * non-empty and isUpdate is true.
     */
    private String updateUrl = "";
    /**
     * The no-argument Handler binds to the looper of the thread that creates the fragment.
     * Callbacks from makeThreadRequest post here so view updates run on that thread. What 0 and 1
     * refresh the account views, 2 refreshes the update row (these three only while the fragment is
     * added), and 3 installs the APK whose Intent is in obj.
     */
    private Handler mHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            if (msg.what == 0 && isAdded()) {
                refreshShow();
            }
            if (msg.what == 1 && isAdded()) {
                refreshShow();
            }
            if (msg.what == 2 && isAdded()) {
                refreshUpdate();
            }
            if (msg.what == 3) {
                CommonUtil.installApk((Intent) msg.obj);
            }

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageLoader = ImageLoader.getInstance();
        options = CommonUtil.getDisplayImageOptions();
        // The request starts before any view exists. refreshUpdate skips work while updateItemView
        // is null, and onCreateView calls it again, so the row is right whichever comes first.
        getVersionInfo();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_mine_layout,
                container, false);
        CommonUtil.debug(TAG, "===onCreateView===");
        // Opens the download list directly; it needs no login and no result.
        downloadItemView = (LabbyItemView) rootView
                .findViewById(R.id.download_manager);
        downloadItemView.setIconImage(R.drawable.icon_mine_download_manager);
        downloadItemView.setTitleText(R.string.download_manager);
        downloadItemView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), DownloadListActivity.class);
                startActivity(intent);
                MobclickAgent.onEvent(getActivity(), "10046");
            }

        });

        //今日签到
        signItemView = (LabbyItemView) rootView.findViewById(R.id.hiv_sign);
        signItemView.setIconImage(R.drawable.icon_mine_unsing);
        signItemView.setTitleText(R.string.my_regi);
        signItemView.setGo(false);
        // Opens a web page built from a method name, with a token flag. It uses request code 100,
        // so returning through onActivityResult can redraw the coin and sign-in state.
        lotteryItemView = (LabbyItemView) rootView.findViewById(R.id.hiv_lottery);
        lotteryItemView.setIconImage(R.drawable.icon_mine_lottery);
        lotteryItemView.setTitleText(R.string.my_lottery);
        lotteryItemView.setSuTitleText(R.string.my_lotteryDes);
        lotteryItemView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), WebViewActivity.class);
                intent.putExtra("url",
                        CommonUtil.getWebViewURL("Lottery.run", false));
                intent.putExtra("token", true);
                startActivityForResult(intent, 100);
                MobclickAgent.onEvent(getActivity(), "10042");
            }
        });

        // Same web-page pattern as the lottery row, with its own method name. The row's subtitle
        // is filled in by refreshShow with the user's coin count.
        exchangeItemView = (LabbyItemView) rootView
                .findViewById(R.id.my_exchange);
        exchangeItemView.setIconImage(R.drawable.icon_mine_exchange);
        exchangeItemView.setTitleText(R.string.my_exchange);
        exchangeItemView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), WebViewActivity.class);
                intent.putExtra("url",
                        CommonUtil.getWebViewURL("Market.exchange", false));
                intent.putExtra("token", true);
                startActivityForResult(intent, 100);
                MobclickAgent.onEvent(getActivity(), "10043");
            }
        });

        feedbackItemView = (LabbyItemView) rootView
                .findViewById(R.id.mine_feedback);
        feedbackItemView.setIconImage(R.drawable.icon_mine_feedback);
        feedbackItemView.setTitleText(R.string.mine_feedback);
        feedbackItemView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), FeedBackActivity.class);
                startActivity(intent);
                MobclickAgent.onEvent(getActivity(), "10044");
            }
        });

        updateItemView = (LabbyItemView) rootView
                .findViewById(R.id.check_update);
        updateItemView.setIconImage(R.drawable.icon_mine_update);
        updateItemView.setTitleText(R.string.mine_update);
        // Draws the row from whatever version result has already arrived. When the response comes
        // later, message 2 redraws it again.
        refreshUpdate();
        updateItemView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both conditions must hold, because isUpdate alone does not guarantee the
                // response carried a url. In every other case the user only sees the no-update
                // toast.
                if (isUpdate && !TextUtils.isEmpty(updateUrl)) {
                    SpreadAppInfo appInfo = new SpreadAppInfo();
                    appInfo.setDoadApk(updateUrl);
                    // The package name is this app's own, so the download is treated as the app
                    // updating itself. Name and category come from resources and constants.
                    appInfo.setPackageName("com.elrevan.wifi");
                    appInfo.setCategory(AppConst.SPREAD_CATEGORY_APP);
                    appInfo.setAppName(getString(R.string.app_name));
                    appInfo.setIconUrl("http://img.wdjimg.com/mms/icon/v1/8/5d/8bd72c7fd55b4862a1bd355198cbf5d8_256_256.png");
                    // Of the listener's callbacks only onDownloadFinish acts; the others are left
                    // empty.
                    LoadFileUtil.downLoadFile(appInfo, AppConst.DOWNLOAD_TYPE_SHOW,
                            new DownloadListener() {

                                @Override
                                public void onDownloadStop() {

                                }

                                @Override
                                public void onDownloadStart() {

                                }

                                @Override
                                public void onDownloadProgress(int finishedSize,
                                                               int totalSize, int percent, int speed) {

                                }

                                @Override
                                public void onDownloadPause() {

                                }

                                @Override
                                public void onDownloadFinish(String filepath) {
                                    // Returns without installing when the file is missing, the
                                    // fragment is detached, or the archive's package name or
                                    // signatures differ from the installed app.
                                    if (!isSignedUpdate(filepath)) {
                                        return;
                                    }
                                    // install on the UI thread
                                    Message message = mHandler.obtainMessage();
                                    // The ACTION_VIEW intent with the APK MIME type is handed to
                                    // the handler so that installApk runs on the handler's thread.
                                    // Message 3 is not gated on isAdded.
                                    message.what = 3;
                                    Intent intent = new Intent(
                                            Intent.ACTION_VIEW);
                                    intent.setDataAndType(
                                            Uri.fromFile(new File(filepath)),
                                            "application/vnd.android.package-archive");
                                    message.obj = intent;
                                    mHandler.sendMessage(message);
                                }

                                @Override
                                public void onDownloadFail() {

                                }
                            }, true);
                } else {
                    CommonUtil.toastDefault(R.string.check_update_no);
                }
            }
        });

        // Opens a share dialog built on the current activity.
        shareItemView = (MineItemView) rootView
                .findViewById(R.id.mine_share);
        shareItemView.setIconImage(R.drawable.icon_about_us);
        shareItemView.setTitleText(R.string.my_invite);
        shareItemView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showShareDialog();
            }
        });

        // The avatar, name text and account row all go through accountClickHandler, which picks
        // profile or login. The account button below always goes to login.
        accountImage = (ImageView) rootView.findViewById(R.id.iv_avatar);
        accountImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                accountClickHandler();
            }
        });

        accountBtn = (Button) rootView.findViewById(R.id.btn_account);
        accountBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                jumpLoginActivity();
            }
        });
        accountNameText = (TextView) rootView
                .findViewById(R.id.tv_account_name);
        accountNameText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                accountClickHandler();
            }
        });
        ll_user_account = (LinearLayout) rootView
                .findViewById(R.id.ll_user_account);
        ll_user_account.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                accountClickHandler();
            }
        });

        // Posted rather than called directly, because refreshShow touches tv_my_golds and the sign
        // listener state, and tv_my_golds is assigned further down. The message runs only after
        // onCreateView returns, by which point every field is set.
        mHandler.sendEmptyMessage(0);
        signItemView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Without stored user info the row shows a toast and opens login instead of
                // requesting the reward.
                if (!CommonUtil.hasUserInfo()) {
                    Toast.makeText(getActivity(), "请先登录", Toast.LENGTH_LONG).show();
                    jumpLoginActivity();
                } else {

                    // On a non-null response the award data is saved in UserInfoManager, and
                    // message 0 redraws the sign row from it. On a null response nothing changes.
                    CommonUtil.makeThreadRequest(new HttpCallBack() {

                        @Override
                        public void back(JSONObject data, String method) {
                            if (data != null) {
                                UserInfoManager.getInstance().refreshLoginAward(
                                        data);
                                mHandler.sendEmptyMessage(0);
                            }
                        }
                    }, true, 0, "User.getLoginAward");
                }
            }
        });
        //关于我们
        aboutusItemView = (LabbyItemView) rootView
                .findViewById(R.id.about_us);
        aboutusItemView.setIconImage(R.drawable.icon_about_us);
        aboutusItemView.setTitleText(R.string.mine_about_us);
        aboutusItemView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
        // The coins link opens the coin log only when a user object exists. The analytics event is
        // sent either way.
        tv_my_golds = (TextView) rootView.findViewById(R.id.tv_my_golds);
        tv_my_golds_click = (TextView) rootView
                .findViewById(R.id.tv_my_golds_click);
        tv_my_golds_click.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                if (UserInfoManager.getInstance().getUserInfo() != null) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(),
                            WebViewActivity.class);
                    intent.putExtra("url",
                            CommonUtil.getWebViewURL("user.goldsLog", false));
                    intent.putExtra("token", true);
                    startActivityForResult(intent, 100);
                }
                MobclickAgent.onEvent(getActivity(), "10042");
            }
        });
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only these three result codes redraw the account views; other codes, including
        // cancellations, leave them as they were. The request code is not checked, since every
        // launch here uses 100.
        if (resultCode == AppConst.RESULTCODE_MINE) {
            refreshShow();
        } else if (resultCode == AppConst.RESULTCODE_CLEAR) {
            refreshShow();
        } else if (resultCode == AppConst.RESULTCODE_BACK) {
            refreshShow();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Someone counts as logged in when a UserInfo exists and its user id is non-empty; refreshShow
     * uses the same test. A logged-in user goes to the profile, anyone else to login, both for
     * result.
     */
    private void accountClickHandler() {
        UserInfo userInfo = UserInfoManager.getInstance().getUserInfo();
        if (userInfo != null && userInfo.getUserId().length() > 0) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), AccountProfileActivity.class);
            startActivityForResult(intent, 100);
        } else {
            jumpLoginActivity();
        }
    }

    /**
     * Launched with request code 100, so whatever result code login returns decides in
     * onActivityResult whether the screen redraws.
     */
    private void jumpLoginActivity() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), AccountLoginActivity.class);
        startActivityForResult(intent, 100);
    }

    /**
     * A saved phone number is the only sign checked that an account exists locally. With one, the
     * user is fetched with a two-minute cache setting and message 1 redraws. Without one, the
     * screen redraws at once from what UserInfoManager already holds.
     */
    private void exeUserInfo() {
        String phoneNum = CommonUtil.getSharedPrefrences("userphoneNum");
        if (!TextUtils.isEmpty(phoneNum)) {
            CommonUtil.makeThreadRequest(new HttpCallBack() {

                @Override
                public void back(JSONObject data, String method) {
                    if (data != null) {
                        UserInfoManager.getInstance().refreshUserInfo(data);
                        mHandler.sendEmptyMessage(1);
                    }
                }
            }, false, AppConst.CACHE_TIME_2MINUTES, "User.getUser");
        } else {
            refreshShow();
        }
    }

    /**
     * Redraws the account header, coin text, exchange subtitle and sign row from UserInfoManager.
     * It assumes onCreateView has already assigned every view field.
     */
    public void refreshShow() {
        UserInfo userInfo = UserInfoManager.getInstance().getUserInfo();
        // A logged-out state resets the name, coins and avatar so that a previous user's data does
        // not stay on screen. The name text is replaced only when a non-empty name exists.
        if (userInfo != null && userInfo.getUserId().length() > 0) {
            CommonUtil.debug(TAG, "=======================" + userInfo.getGolds());
            accountBtn.setVisibility(View.GONE);
            if (userInfo.getUserName() != null
                    && userInfo.getUserName().length() > 0) {
                accountNameText.setText(userInfo.getUserName());
            }
            accountNameText.setVisibility(View.VISIBLE);
            tv_my_golds.setText(getString(R.string.my_exchangeDes,
                    userInfo.getGolds()));
            // getString needs the fragment attached to an activity. The handler calls refreshShow
            // only while it is added.
            if (isAdded()) {
                exchangeItemView.setSuTitleText(getString(R.string.my_exchangeDes,
                        userInfo.getGolds()));
            }
            if (!TextUtils.isEmpty(userInfo.getPic())) {
                imageLoader.displayImage(userInfo.getPic(), accountImage,
                        options);
            }

        } else {
            accountBtn.setVisibility(View.VISIBLE);
            accountNameText.setVisibility(View.GONE);
            accountNameText.setText("");
            tv_my_golds.setText("0");
            exchangeItemView.setSuTitleText("");
            accountImage.setImageResource(R.drawable.default_avatar);
        }
        // With award status 1 the sign row is always enabled. With zero days it shows the reward
        // for signing now. Otherwise the title counts the days and the subtitle shows today's
        // reward.
        if (UserInfoManager.getInstance().getAwardStatus() == 1) {
            if (UserInfoManager.getInstance().getLoginAwardDays() == 0) {
                signItemView.setIconImage(R.drawable.icon_mine_unsing);
                signItemView.setTitleText(R.string.my_regi);
                signItemView.setSuTitleText(getString(R.string.regi_now_reward,
                        UserInfoManager.getInstance().getAwardGolds()));
            } else {
                signItemView.setIconImage(R.drawable.icon_mine_unsing);
                signItemView.setTitleText(getString(R.string.regi_register,
                        UserInfoManager.getInstance().getLoginAwardDays()));
                signItemView.setSuTitleText(getString(R.string.regi_today_reward,
                        UserInfoManager.getInstance().getAwardGolds()));
            }
            signItemView.setEnabled(true);
            signItemView.setTextColor(true);
        } else {
            // With any other status, zero days still leaves the row enabled. For example, status 0
            // and 3 days gives the signed icon, a title formatted with 3, the tomorrow-reward
            // subtitle, and a disabled row, so taps do nothing.
            if (UserInfoManager.getInstance().getLoginAwardDays() == 0) {
                signItemView.setIconImage(R.drawable.icon_mine_unsing);
                signItemView.setTitleText(R.string.my_regi);
                signItemView.setSuTitleText(getString(R.string.regi_now_reward,
                        UserInfoManager.getInstance().getAwardGolds()));
                signItemView.setEnabled(true);
                signItemView.setTextColor(true);
            } else {
                signItemView.setIconImage(R.drawable.icon_mine_sing);
                signItemView.setTitleText(getString(R.string.regi_register,
                        UserInfoManager.getInstance().getLoginAwardDays()));
                signItemView.setSuTitleText(getString(R.string.regi_tom_reward,
                        UserInfoManager.getInstance().getAwardGolds()));
                signItemView.setTextColor(false);
                signItemView.setEnabled(false);
            }

        }

    }

    /**
     * The null check lets the version callback run before onCreateView. Without an update, the
     * subtitle is the description string followed by the current version name.
     */
    public void refreshUpdate() {
        if (updateItemView != null) {
            if (isUpdate) {
                updateItemView.setSuTitleText(getResources()
                        .getString(R.string.mine_update_new));
                updateItemView.setTextColor(true);
            } else {
                updateItemView.setSuTitleText(getResources().getString(
                        R.string.mine_updateDes)
                        + CommonUtil.getVersion());
                updateItemView.setTextColor(false);
            }
        }
    }

    /**
     * Returns true only when the archive parses, both packages report signatures, the package
     * names are equal, and the signature arrays match.
     */
    private boolean isSignedUpdate(String filepath) {
        Context context = getActivity();
        if (context == null || TextUtils.isEmpty(filepath)) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo archive = pm.getPackageArchiveInfo(filepath,
                    PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            // getPackageArchiveInfo returns null for a file that is not a readable APK, so a
            // corrupt or partial download fails here rather than being installed.
            if (archive == null || archive.signatures == null
                    || installed.signatures == null
                    || !installed.packageName.equals(archive.packageName)) {
                return false;
            }
            // Arrays.equals needs the same length and equal elements in the same order, so an
            // extra or missing signature fails the match.
            return Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            // Raised only if this app's own package cannot be found, which is treated as a failed
            // check.
            return false;
        }
    }

    private void showShareDialog() {
        AndroidShareDialog shareDialog = new AndroidShareDialog(getActivity());
        shareDialog.show();
    }

    /**
     * Sends the platform and the channel name with the request. On any non-null response, message
     * 2 is posted even when versionCode is absent, so the row is redrawn in both cases.
     */
    private void getVersionInfo() {
        CommonUtil.makeThreadRequest(new HttpCallBack() {

            @Override
            public void back(JSONObject data, String method) {
                if (data != null) {
                    try {
                        if (data.has("versionCode")) {
                            String codeStr = data.getString("versionCode");
                            int updateCode = Integer.parseInt(codeStr);
                            // For example, a server versionCode of "12" against a local code of 11
                            // sets isUpdate and stores the url, and the row shows the new-version
                            // text. A server code of 11 leaves both fields untouched.
                            if (updateCode > CommonUtil.getVersionCode()) {
                                isUpdate = true;
                                updateUrl = data.getString("url");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    mHandler.sendEmptyMessage(2);
                }
            }
        }, false, 0, "config.version", "platform=android" + "&chId="
                + CommonUtil.getAppChannelName());
    }

    /**
     * Public entry that reloads account data through exeUserInfo and ends in refreshShow either
     * way.
     */
    public void showCurrentFragment() {
        exeUserInfo();
    }

    /**
     * These lifecycle overrides only log the event and then defer to the superclass.
     */
    @Override
    public void onDestroy() {
        CommonUtil.debug(TAG, "====onDestroy===");
        super.onDestroy();
    }

    @Override
    public void onPause() {
        CommonUtil.debug(TAG, "====onPause===");
        super.onPause();
    }

    @Override
    public void onResume() {
        CommonUtil.debug(TAG, "====onResume===");
        super.onResume();
    }

    @Override
    public void onStop() {
        CommonUtil.debug(TAG, "====onStop===");
        super.onStop();
    }

}
