/*
 * Runs a POST request on the calling thread and reports the result through HttpCallBack. When
 * cacheTime is above zero, a response saved in shared preferences under apiUrl plus output is
 * returned instead, as long as it is younger than cacheTime milliseconds. A successful response is
 * passed on as its "data" object and "method" string. It is then stored whole, with a "saveTime"
 * stamp, for later cache hits. An "error" object makes the callback receive null, after handling
 * login-related codes.
 */
package com.elrevan.wifi.http;

import com.elrevan.wifi.R;
import com.elrevan.wifi.beans.UserInfoManager;
import com.elrevan.wifi.mconst.AppConst;
import com.elrevan.wifi.utils.CommonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRunnable implements Runnable {
	private final String TAG = "HttpPost";

	private final String apiUrl;
	private final String output;
	private final HttpCallBack callBack;
	private final boolean isJson;
	private final boolean isShow;
	private final long cacheTime;

	/**
	 * This constructor turns off JSON parsing, so makePostRequest returns null and the callback
	 * always receives (null, "").
	 */
	public HttpRunnable(HttpCallBack callBack, String apiUrl, String output) {
		this.callBack = callBack;
		this.apiUrl = apiUrl;
		this.isShow = false;
		this.output = output;
		this.isJson = false;
		this.cacheTime = 0;
	}

	public HttpRunnable(HttpCallBack callBack, boolean isShow, String apiUrl, String output, long cacheTime) {
		this.callBack = callBack;
		this.apiUrl = apiUrl;
		this.isShow = isShow;
		this.output = output;
		this.isJson = true;
		this.cacheTime = cacheTime;
	}

	@Override
	public void run() {
		JSONObject data = null;
		String strError = "";

		if (cacheTime > 0) {
			try {
				// 缓存处理
				String cacheStr = CommonUtil.getSharedPrefrences(apiUrl + output);
				// A cache entry that doesn't parse throws JSONException, which is logged, and the
				// request goes to the network.
				JSONObject cacheData = new JSONObject(cacheStr);
				if (cacheData != null) {
					CommonUtil.debug(TAG, "==apiUrl + output==" + apiUrl + output);
					CommonUtil.debug(TAG, "======cacheStr=========" + cacheStr);
					long saveTime = cacheData.getLong("saveTime");
					// Example: with cacheTime 60000 and an entry saved 30000 ms ago, the cached
					// data is returned and no request is made.
					if ((System.currentTimeMillis() - saveTime) < cacheTime) { // 缓存时间内
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// The whole response was cached, so these fields are read exactly as they
						// are on a live response.
						callBack.back(cacheData.getJSONObject("data"), cacheData.getString("method"));
						return;
					} else { // 超过缓存时间
						CommonUtil.removeSharedPrefrences(apiUrl + output);
					}
				}
			} catch (JSONException e) {
				CommonUtil.debug(TAG, "==cache===e=====" + e);
				e.printStackTrace();
			}
		}

		// The user token is appended to the URL as a query parameter, and output is sent as the
		// body.
		data = HttpUtil.makePostRequest(
				(apiUrl + "&" + "token" + "=" + UserInfoManager.getInstance().getUserToken() + "&"), output, isJson);
		try {
			if (callBack != null) {
				if (data == null) {
					Thread.sleep(100);
					callBack.back(null, "");
					if (isShow) {
						CommonUtil.toastDefault(R.string.network_error);
						CommonUtil.debug(TAG, "==HttpRunnable===error=======" + apiUrl);
					}
				} else if (data.has("error")) {
					try {
						JSONObject error = data.getJSONObject("error");
						if (error.has("code")) {
							int code = error.getInt("code");
							switch (code) {
								// The password and phone codes clear the stored user. A token
								// error opens the login screen when isShow is set, and otherwise
								// logs in again from saved data.
								case AppConst.ERROR_PASSWORD:
								case AppConst.ERROR_NOTPHONE:
									UserInfoManager.getInstance().clearUserInfo();
									break;
								case AppConst.ERROR_TOKEN:
									if (isShow) {
										CommonUtil.showActivityLogin();
									} else {
										UserInfoManager.getInstance().loginBySave();
									}
									break;
							}
						}
						if (isShow) {
							CommonUtil.toastDefault(error.getString("message"));
						}
					} catch (JSONException e) {
						CommonUtil.debug(TAG, "==================e===========" + e.toString());
						e.printStackTrace();
					}
					// strError is never changed, so error responses always report an empty method.
					callBack.back(null, strError);
				} else {
					// 设置缓存时间
					data.put("saveTime", System.currentTimeMillis());
					callBack.back(data.optJSONObject("data"), data.optString("method"));
					CommonUtil.removeSharedPrefrences(apiUrl + output);
					CommonUtil.saveSharedPrefrences(apiUrl + output, data.toString());
				}
			}
		} catch (Exception e) {
			CommonUtil.debug(TAG, "=HttpRunnable= " + e.toString());
			CommonUtil.debug(TAG, "=HttpRunnable===apiUrl= " + apiUrl);
		}
	}
}
