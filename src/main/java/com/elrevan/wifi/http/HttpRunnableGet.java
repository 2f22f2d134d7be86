/*
 * Runs a GET request and reports the result through HttpCallBack, with no caching. The user token
 * and the current time in milliseconds are appended to the URL, so each call requests a distinct
 * address. A missing response or an "error" object gives the callback (null, ""). Otherwise the
 * callback receives the "data" object and the "method" string.
 */
package com.elrevan.wifi.http;

import com.elrevan.wifi.beans.UserInfoManager;
import com.elrevan.wifi.utils.CommonUtil;

import org.json.JSONObject;

public class HttpRunnableGet implements Runnable {
	private final String TAG = "HttpGet";

	private final String apiUrl;
	private final String output;
	private final HttpCallBack callBack;

	public HttpRunnableGet(HttpCallBack callBack, String apiUrl, String output) {
		this.callBack = callBack;
		this.apiUrl = apiUrl;
		this.output = output;
	}

	@Override
	public void run() {
		JSONObject data = null;
		data = HttpUtil.makeGetRequest(
				(apiUrl + "&" + "token" + "=" + UserInfoManager.getInstance().getUserToken() + "&" + Long.toString(System.currentTimeMillis())),
				output);
		try {
			if (callBack != null) {
				if (data == null) {
					Thread.sleep(100);
					callBack.back(null, "");
				} else {
					CommonUtil.debug(TAG, "======data====makeGetClientRequest=====" + data.toString());
					if (data.has("error")) {
						callBack.back(null, "");
					} else {
						callBack.back(data.optJSONObject("data"), data.optString("method"));
					}
				}
			}
		} catch (Exception e) {
			CommonUtil.debug(TAG, "=HttpRunnable= " + e.toString());
		}
	}
}
