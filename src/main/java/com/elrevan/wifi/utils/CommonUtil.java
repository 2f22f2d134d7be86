package com.elrevan.wifi.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.elrevan.wifi.BuildConfig;
import com.elrevan.wifi.R;
import com.elrevan.wifi.UILApplication;
import com.elrevan.wifi.beans.UserInfoManager;
import com.elrevan.wifi.http.HttpCallBack;
import com.elrevan.wifi.http.HttpRunnable;
import com.elrevan.wifi.http.HttpRunnableGet;
import com.elrevan.wifi.http.HttpUtil;
import com.elrevan.wifi.mconst.AppConst;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The app's shared helpers: requests, saved preferences, storage folders, Wi-Fi names and signal,
 * and small conversions.
 */
public class CommonUtil {
	/** SSID of the network the Wi-Fi panel shows as connected ("" when none). */
	public static String curSsid = "";

	/** Estimated download speed in KB/s, used to show how long a download takes. */
	private static final int LOAD_SPEED_KB = 512;

	private static final String MEDIA_BASE_URL = "http://media.example:2088/";

	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	private static Context getContext() {
		return UILApplication.getInstance();
	}

	public static boolean getIsDebug() {
		return BuildConfig.DEBUG;
	}

	public static void debug(String tag, String msg) {
		if (getIsDebug()) {
			Log.d(tag, msg);
		}
	}

	/** Shows a short toast; may be called from any thread. */
	public static void toastDefault(final String msg) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void toastDefault(int resId) {
		toastDefault(getContext().getString(resId));
	}

	/**
	 * POSTs an API method on its own thread: REQUEST_BASE_URL + "?method=" + method, with the
	 * parameters joined by '&' as the body. A reply younger than cacheTime ms is served from the
	 * cache.
	 */
	public static void makeThreadRequest(HttpCallBack callBack, boolean isShow, long cacheTime, String method,
			String... params) {
		String apiUrl = AppConst.REQUEST_BASE_URL + "?method=" + method;
		new Thread(new HttpRunnable(callBack, isShow, apiUrl, TextUtils.join("&", params), cacheTime)).start();
	}

	/** GETs a JSON file or page on its own thread; url must already hold a query string. */
	public static void makeThreadRequest(HttpCallBack callBack, String url) {
		new Thread(new HttpRunnableGet(callBack, url, "")).start();
	}

	/** Logs this device in at the hotspot's portal gateway with the user's token. */
	public static void makeOffRequest(HttpCallBack callBack) {
		makeThreadRequest(callBack, AppConst.REQUEST_ROUTER_URL);
	}

	/**
	 * Checks the outside net; blocks, so call it off the main thread. 1 usable (200), 2 the portal
	 * asks for a login (a redirect), 3 unusable.
	 */
	public static int getExternalNetState() {
		int code = HttpUtil.getResponseCodeByPost(AppConst.REQUEST_VERIFY_URL, true);
		if (code == HttpURLConnection.HTTP_OK) {
			return AppConst.EXTERNAL_NET_USE;
		} else if (code >= HttpURLConnection.HTTP_MULT_CHOICE && code < HttpURLConnection.HTTP_BAD_REQUEST) {
			return AppConst.EXTERNAL_NET_VERIFY;
		}
		return AppConst.EXTERNAL_NET_NOUSE;
	}

	public static boolean hasUserInfo() {
		return UserInfoManager.getInstance().getUserInfo() != null;
	}

	public static void showActivityLogin() {
		// named, not imported: the login screen reaches most of the app, which needs this class
		Intent intent = new Intent().setClassName(getContext(), "com.elrevan.wifi.activity.AccountLoginActivity");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getContext().startActivity(intent);
	}

	/** Whether the SSID (quoted or not) is one of the app's own hotspots. */
	public static boolean isOffWifi(String ssid) {
		String name = removeQuote(ssid);
		return AppConst.offWifiName.equals(name) || Arrays.asList(AppConst.offWifiNameItems).contains(name);
	}

	public static boolean getCurIsOffWifi() {
		return isOffWifi(curSsid);
	}

	public static String removeQuote(String str) {
		if (str != null && str.length() > 1 && str.startsWith("\"") && str.endsWith("\"")) {
			return str.substring(1, str.length() - 1);
		}
		return str;
	}

	/** Level 0 .. numLevels-1 of a scan result's RSSI: -100 dBm or less is 0, -55 or more the top. */
	public static int calculateSignalLevel(int rssi, int numLevels) {
		final int minRssi = -100;
		final int maxRssi = -55;
		if (rssi <= minRssi) {
			return 0;
		} else if (rssi >= maxRssi) {
			return numLevels - 1;
		}
		return (rssi - minRssi) * (numLevels - 1) / (maxRssi - minRssi);
	}

	/** The level of the connected network's RSSI, on the same scale as a scan result's. */
	public static int calculateSignalRssi(int rssi, int numLevels) {
		return calculateSignalLevel(rssi, numLevels);
	}

	/** 0 open, 1 WEP, 2 WPA/WPA2 PSK, 3 802.1x EAP, from a scan result's capabilities. */
	public static int getSecurity(String capabilities) {
		if (capabilities == null) {
			return 0;
		} else if (capabilities.contains("WEP")) {
			return 1;
		} else if (capabilities.contains("PSK")) {
			return 2;
		} else if (capabilities.contains("EAP")) {
			return 3;
		}
		return 0;
	}

	/** Dotted form of an IPv4 address as DhcpInfo holds it (lowest byte first). */
	public static String getlocalIp(int ip) {
		return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
	}

	private static SharedPreferences getPrefs() {
		return getContext().getSharedPreferences(AppConst.SHARE_NAME, Context.MODE_PRIVATE);
	}

	/** The saved value, or "" when there is none. */
	public static String getSharedPrefrences(String key) {
		return getPrefs().getString(key, "");
	}

	public static void saveSharedPrefrences(String key, String value) {
		getPrefs().edit().putString(key, value).commit();
	}

	public static void removeSharedPrefrences(String key) {
		getPrefs().edit().remove(key).commit();
	}

	/** Drops every cached reply of one API method, whatever its parameters. */
	public static void clearRequestShared(String method) {
		String prefix = AppConst.REQUEST_BASE_URL + "?method=" + method;
		for (String key : new ArrayList<String>(getPrefs().getAll().keySet())) {
			if (key.startsWith(prefix)) {
				removeSharedPrefrences(key);
			}
		}
	}

	private static PackageInfo getPackageInfo() {
		try {
			return getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String getVersion() {
		return getPackageInfo().versionName;
	}

	public static int getVersionCode() {
		return getPackageInfo().versionCode;
	}

	/** The channel that the manifest's UMENG_CHANNEL meta-data names, or "". */
	public static String getAppChannelName() {
		try {
			ApplicationInfo info = getContext().getPackageManager().getApplicationInfo(getContext().getPackageName(),
					PackageManager.GET_META_DATA);
			if (info.metaData != null && info.metaData.get("UMENG_CHANNEL") != null) {
				return info.metaData.get("UMENG_CHANNEL").toString();
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "";
	}

	/** The device id; Android's id where the phone's is withheld. */
	@SuppressWarnings("deprecation")
	public static String getImei() {
		String imei = null;
		try {
			TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
			imei = tm.getDeviceId();
		} catch (SecurityException e) {
			debug("CommonUtil", "==getImei==" + e);
		}
		if (TextUtils.isEmpty(imei)) {
			imei = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return imei == null ? "" : imei;
	}

	private static String getStorageDIR(String name) {
		File dir = new File(Environment.getExternalStorageDirectory(), AppConst.SHARE_NAME + "/" + name);
		dir.mkdirs();
		return dir.getAbsolutePath() + "/";
	}

	public static String getStorageLogDIR() {
		return getStorageDIR("log");
	}

	public static String getStorageApkDIR() {
		return getStorageDIR("apk");
	}

	public static String getStorageVideoDIR() {
		return getStorageDIR("video");
	}

	public static void recursionDeleteFile(File file) {
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					recursionDeleteFile(child);
				}
			}
		}
		file.delete();
	}

	public static String MD5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xFF));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** How a password (or the device id) is sent and saved: its MD5. */
	public static String getMD5Password(String str) {
		return MD5(str);
	}

	public static String utf8Encode(String str) {
		try {
			return URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts the installer intent that the caller built for a downloaded apk. */
	public static void installApk(Intent intent) {
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getContext().startActivity(intent);
	}

	/** Opens an installed app by its package name. */
	public static void openApk(String packageName) {
		Intent intent = getContext().getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent != null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getContext().startActivity(intent);
		}
	}

	public static DisplayImageOptions getDisplayImageOptions() {
		return new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.icon)
				.showImageForEmptyUri(R.drawable.icon).showImageOnFail(R.drawable.icon).cacheInMemory(true)
				.cacheOnDisc(true).build();
	}

	public static int dp2px(int dp, Context context) {
		return DisplayUtil.dip2px(context, dp);
	}

	/** Whether a download may go on: a network is connected. */
	public static boolean isContinueLoad() {
		ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static int getLoadSpeed() {
		return LOAD_SPEED_KB;
	}

	/** The address of an API page shown in the web view, with the user's token when asked. */
	public static String getWebViewURL(String method, boolean isToken, String... params) {
		StringBuilder url = new StringBuilder(AppConst.REQUEST_BASE_URL + "?method=" + method);
		for (String param : params) {
			url.append('&').append(param);
		}
		if (isToken) {
			url.append("&token=").append(UserInfoManager.getInstance().getUserToken());
		}
		return url.toString();
	}

	/** A media path from the data server made whole; full addresses and local files stay. */
	public static String getGatewayUrl(String url) {
		if (TextUtils.isEmpty(url) || url.startsWith("http://") || url.startsWith("https://") || url.startsWith("/")) {
			return url;
		}
		return MEDIA_BASE_URL + url;
	}

	/** The MV list page of one category. */
	public static String getMvUrl(String cate, int page) {
		return AppConst.MV_BASEURL + cate + "_" + page + ".json?" + System.currentTimeMillis();
	}

	/** "mm:ss" */
	public static String millisecondToTime(int time) {
		int seconds = time / 1000;
		return String.format("%02d:%02d", seconds / 60, seconds % 60);
	}
}
