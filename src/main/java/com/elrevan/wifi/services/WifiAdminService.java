/*
 * Runs a service that watches Wi-Fi connections and posts a fixed custom notification when a probe
 * of the outside network returns AppConst.EXTERNAL_NET_VERIFY. On a Wi-Fi connect, the network
 * receiver stores the WifiInfo and starts a thread that runs the probe and then signals mHandler,
 * which fills in and posts the notification or cancels it. The notification's button sends
 * ACTION_BTN to NotificationBroadcastReceiver, which starts a login flow and then removes the
 * notification and collapses the status bar. mWifiInfo and externalNetState are shared across the
 * receivers, the worker threads and the handler.
 */
package com.elrevan.wifi.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.elrevan.wifi.R;
import com.elrevan.wifi.activity.WelcomeActivity;
import com.elrevan.wifi.beans.UserInfoManager;
import com.elrevan.wifi.http.HttpCallBack;
import com.elrevan.wifi.mconst.AppConst;
import com.elrevan.wifi.utils.CommonUtil;

import java.lang.reflect.Method;

import org.json.JSONObject;

public class WifiAdminService extends Service {
	private static final String TAG = "WifiAdminService";
	/**
	 * Set on a Wi-Fi connect and cleared on any other Wi-Fi state; when it is null, the handler
	 * cancels the notification and a button tap opens the web page.
	 */
	private WifiInfo mWifiInfo;
 	/**
 	 * Written by the worker threads and read by mHandler; only AppConst.EXTERNAL_NET_VERIFY causes
 	 * a notification.
 	 */
 	private int externalNetState = 0;

 	private NotificationCompat.Builder mBuilder; 
 	/**
 	 * Every notify and cancel uses this one id, so at most one of these notifications is shown at
 	 * a time.
 	 */
 	private int mId;
 	private NotificationManager mNotificationManager;
 	/**
 	 * Created once in initBuilder and changed in place by the handler before each build.
 	 */
 	private RemoteViews remoteViews;
 	
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				
				NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				// Only Wi-Fi-type info counts; other network types, or missing info, leave
				// mWifiInfo as it was.
				if (networkInfo  != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
					if (networkInfo.getState() == NetworkInfo.State.CONNECTED)
					{
						mWifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
							try {
								// Blocks the receiving thread for 500 ms before the probe starts.
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

						// The probe only stores its result and signals mHandler, so all
						// notification updates happen on the handler's thread.
						new Thread(){
							public void run() {

								externalNetState = CommonUtil.getExternalNetState();
								mHandler.sendEmptyMessage(0);
							};
						}.start();
					} else {
 						// No message is sent here, so a notification already shown stays until a
 						// later message or a cancel broadcast.
 						mWifiInfo = null;
					}
				}
			} else if (intent.getAction().equals(AppConst.BROADCAST_CANCEL_NO)) {
				// Removes the notification at once, with no change to mWifiInfo.
				mNotificationManager.cancel(mId);
			} 
 
		}
	};
	
	/**
	 * Bound to the looper of the thread that builds the service; message 0 cancels when there is
	 * no WifiInfo, and posts only in the verify state.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg) 
		{
			switch (msg.what)
			{
			case 0:
 				if (mWifiInfo != null) {
					
 					// With a WifiInfo but any other probe result, nothing is posted or cancelled,
 					// so an earlier notification stays.
 					if (externalNetState == AppConst.EXTERNAL_NET_VERIFY) {
 						remoteViews.setTextViewText(R.id.tv_noti_title, getString(R.string.notification_title,mWifiInfo.getSSID()));
 						
 						// The SSID picks between the login texts and the verify texts for both the
 						// description and the button.
 						if(CommonUtil.isOffWifi(mWifiInfo.getSSID())){
 							remoteViews.setTextViewText(R.id.tv_noti_des, getResources().getString(R.string.notification_des_login));
 							remoteViews.setTextViewText(R.id.btn_login, getResources().getString(R.string.notification_login));
 						}else{
 							remoteViews.setTextViewText(R.id.tv_noti_des, getResources().getString(R.string.notification_des_verify));
 							remoteViews.setTextViewText(R.id.btn_login, getResources().getString(R.string.notification_verify));
 						}
 						mBuilder.setTicker(getString(R.string.notification_ticker, mWifiInfo.getSSID()));
						Notification notification = mBuilder.build();
						// Set after build, so the user cannot swipe the notification away; only
						// the cancel calls remove it.
						notification.flags = Notification.FLAG_NO_CLEAR;
						mNotificationManager.notify(mId, notification);
					}
				}else{
					mNotificationManager.cancel(mId);
				}

				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Must run before any handler message, because the handler uses remoteViews and mBuilder;
		// the title argument is not used.
		initBuilder("");
        initReceiver();
        
 		//获取连接WIFI用户信息
 		if(!CommonUtil.hasUserInfo()){
 			UserInfoManager.getInstance().initUserInfoBySave();
 		}
 		
 		// The id and manager are set before mBroadcastReceiver is registered below, which can
 		// trigger the handler and cancel.
 		mId = AppConst.NOTIFICATION_SERVICE_ID;
 		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
 		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		intentFilter.addAction(AppConst.BROADCAST_CANCEL_NO);
		registerReceiver(mBroadcastReceiver, intentFilter);

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, Service.START_STICKY, startId);
 	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		CommonUtil.debug(TAG, "=========onDestroy========");
		unregisterReceiver(mBroadcastReceiver);
		// mReceiver was registered on the application context, so it has to be unregistered from
		// that same context.
		getApplicationContext().unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		CommonUtil.debug(TAG, "=======onStart==========");
 	}
	
	
	/** 初始化构造器 */  
	public void initBuilder(String title){ 
		
        remoteViews = new RemoteViews(getPackageName(),R.layout.notification_wifi_prompt);  
          
        remoteViews.setTextViewText(R.id.tv_noti_title, "闪店WIFI 为您");
        
        Intent intent = new Intent(ACTION_BTN);
		intent.putExtra(INTENT_NAME, INTENT_BTN_LOGIN);
		// Request code INTENT_BTN_LOGIN with FLAG_UPDATE_CURRENT reuses one PendingIntent and
		// refreshes its extras if initBuilder runs again.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, INTENT_BTN_LOGIN, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.btn_login, pendingIntent);
        
        mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setOngoing(false);
        mBuilder.setAutoCancel(false);
        mBuilder.setContent(remoteViews);
        mBuilder.setTicker("闪店WIFI");
        mBuilder.setSmallIcon(R.drawable.icon_small);
        // Default sound plays on every notify, including re-posts for the same id.
        mBuilder.setDefaults(Notification.DEFAULT_SOUND);
    }
	
	private NotificationBroadcastReceiver mReceiver;
	public static final String ACTION_BTN = "notification_btn_login";
	public static final String INTENT_NAME = "btnid";
	/**
	 * The button's extra value, also used as the PendingIntent request code, and matched in
	 * NotificationBroadcastReceiver.
	 */
	public static final int INTENT_BTN_LOGIN = 1;
	
	private void initReceiver(){
        mReceiver = new NotificationBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_BTN);
        /* 注册接收器 */
        getApplicationContext().registerReceiver(mReceiver, intentFilter );
    }
	
	/**
	 * Gets the "statusbar" service and calls its collapse method by reflection: collapse up to API
	 * 16 and collapsePanels after that; any exception is printed and ignored.
	 */
	public void collapseStatusBar(Context context) {
		try {
			Object statusBarManager = context.getSystemService("statusbar");
			Method collapse;

			if (Build.VERSION.SDK_INT <= 16) {
				// API 16 and below
				collapse = statusBarManager.getClass().getMethod("collapse");
			} else {
				// API 17 and above
				collapse = statusBarManager.getClass().getMethod("collapsePanels");
			}

			collapse.invoke(statusBarManager);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 接收按钮广播事件接收器
	 * @ClassName: NotificationBroadcastReceiver
	 */
	class NotificationBroadcastReceiver extends BroadcastReceiver {  
	    /**
	     * For the login button, it first loads saved user info if there is none. On a Wi-Fi
	     * network that passes isOffWifi, it makes the off request when user info exists, otherwise
	     * it opens WelcomeActivity. In every other case it opens a web page.
	     */
	    @Override  
	    public void onReceive(Context context, Intent intent) {  
	        if (intent.getAction().equals(ACTION_BTN)) {  
	            // A missing extra gives 0, which falls to the default branch and does nothing.
	            int btnId = intent.getIntExtra(INTENT_NAME, 0);  
	            switch (btnId) {  
	            case INTENT_BTN_LOGIN:  
               	    //跳转
               	    if(!CommonUtil.hasUserInfo()){
               	    	UserInfoManager.getInstance().initUserInfoBySave();
               	    }
					if(mWifiInfo != null && CommonUtil.isOffWifi(mWifiInfo.getSSID())){
						// Checked again here because the load above may not have produced user
						// info.
						if(CommonUtil.hasUserInfo()){
							CommonUtil.makeOffRequest(new HttpCallBack() {
								
								@Override
								public void back(JSONObject data, String method) {

									  try {
											Thread.sleep(500);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}

										new Thread(){
											public void run() {
												// Probes again after the off request;
												// WelcomeActivity opens only if the network still
												// needs verification.
												externalNetState = CommonUtil.getExternalNetState();
												if (externalNetState == AppConst.EXTERNAL_NET_VERIFY) {
													Intent dialogIntent = new Intent(getBaseContext(),WelcomeActivity.class);
													// NEW_TASK is needed to start an activity from a
													// non-activity context; CLEAR_TASK clears the task
													// before starting it.
													dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
													getApplication().startActivity(dialogIntent);
												}
											};
										}.start();
								}
							});
						}else{
							Intent dialogIntent = new Intent(getBaseContext(),WelcomeActivity.class);
							dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							getApplication().startActivity(dialogIntent);
						}
					}else{
						Intent dialogIntent = new Intent();
						dialogIntent.setAction(Intent.ACTION_VIEW);
						// Opens a fixed web address in whatever app handles ACTION_VIEW.
						Uri contentUrl = Uri.parse("http://portal.example/");
						dialogIntent.setData(contentUrl);
						dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						getApplication().startActivity(dialogIntent);
					}
 					
	            	// Runs right after the request or activity start is launched, without waiting
	            	// for the off-request callback.
	            	mNotificationManager.cancel(mId);
 	                collapseStatusBar(getApplication());
	                break;  
	            default:
	                break;
	            }  
	        }  
	    }  
	}  

}
