/*
 * Receives a request's parsed data and method name, or null on failure.
 */
package com.elrevan.wifi.http;

import org.json.JSONObject;

public interface HttpCallBack {
	void back(JSONObject data, String method);
}
