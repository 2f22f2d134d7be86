/*
 * Action strings for broadcast intents; MarketModel sends GETLIST_SUCCESS or GETLIST_FAILURE after
 * a list request and GETISNAV_SUCCESS after the navigation request.
 */
package com.elrevan.wifi.mconst;

public class BroadCastConst {
    public static final String CHANGE_USERINFO = "change_UserInfo";
    public static final String UPDATE_WIFI_INFO = "update_wifi_info";

    public static final String GETLIST_SUCCESS = "getlist_Success";
    public final static String GETLIST_FAILURE = "getlist_Failure";
    public final static String GETISNAV_SUCCESS = "Getisnav_Success";
    public static final String SCROLL_MAIN_INFO = "scroll_main_info";
}
