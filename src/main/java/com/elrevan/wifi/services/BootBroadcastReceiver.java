/*
 * Starts WifiAdminService for every broadcast it receives, without checking the action, and logs
 * the action first; which broadcasts arrive depends on how the receiver is registered.
 */
package com.elrevan.wifi.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elrevan.wifi.utils.CommonUtil;

public class BootBroadcastReceiver  extends BroadcastReceiver {
   
	private static final String TAG = "BootBroadcastReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
    	CommonUtil.debug(TAG, "=====onReceive======="+intent.getAction());
        Intent service = new Intent(context,WifiAdminService.class);
        context.startService(service);
        CommonUtil.debug(TAG, "开机自动服务自动启动.....");
    }
}
