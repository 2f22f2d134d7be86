/*
 * Holds one category tab read from JSON. Any missing key leaves that field an empty string,
 * through optString.
 */
package com.elrevan.wifi.beans;

import org.json.JSONObject;

/**
 * MV分类标签：id作为getMvUrl的分类参数，name为标签标题
 */
public class CateTabInfo {

	private String id = "";
	private String name = "";

	public String getID() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * 解析分类对象
	 */
	public static CateTabInfo parseData(JSONObject infoObj) {
		CateTabInfo info = new CateTabInfo();
		info.id = infoObj.optString("id");
		info.name = infoObj.optString("name");
		return info;
	}
}
