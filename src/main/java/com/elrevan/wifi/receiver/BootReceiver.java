/*
 * Turns system Wi-Fi broadcasts into one UPDATE_WIFI_INFO broadcast that carries two ints,
 * wifiState and connectState, and sets -1 for whichever value the event does not report. Wi-Fi
 * on/off events pass the raw Wi-Fi state through. Network-state events report only a connected
 * network, as code 5. Supplicant events map the detailed state to codes 0 to 9. All three paths
 * end in sendBroadcast, which sends through the application instance.
 */
package com.elrevan.wifi.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Parcelable;

import com.elrevan.wifi.UILApplication;
import com.elrevan.wifi.mconst.BroadCastConst;
import com.elrevan.wifi.utils.CommonUtil;

public class BootReceiver extends BroadcastReceiver
{
	private static final String TAG = "BootReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if(action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)){
			// If the extra is missing, 0 is used; the WifiManager state value goes out unchanged,
			// with connectState -1.
			int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
			
			CommonUtil.debug(TAG , "=======WIFI_STATE_CHANGED_ACTION=======");
			sendBroadcast(wifiState,-1);
		}else if(action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)){
			Parcelable parcelable = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			CommonUtil.debug(TAG, "=======NETWORK_STATE_CHANGED_ACTION======="+ parcelable);
			
			if (parcelable != null) 
			{
				NetworkInfo.DetailedState mState = ((NetworkInfo) parcelable).getDetailedState();
				CommonUtil.debug(TAG, "=======NETWORK_STATE_CHANGED_ACTION=====mState==" + mState);
				CommonUtil.debug(TAG, "=======NETWORK_STATE_CHANGED_ACTION=====getState==" + ((NetworkInfo) parcelable).getState());
				// Only CONNECTED is reported here, as 5, the same code the supplicant mapping
				// gives CONNECTED; other network states are left to the supplicant events.
				if (mState == NetworkInfo.DetailedState.CONNECTED)
				{
					sendBroadcast(-1,5);
				} 
			}
			
		}else if(action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)){
			Parcelable parcelable = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
			CommonUtil.debug(TAG , "=======SUPPLICANT_STATE_CHANGED_ACTION======="+parcelable);
			// This stays -1 when the detailed state matches none of the listed states, and a
			// broadcast is still sent with -1.
			int netState = -1;
			if (parcelable != null )
			{
				CommonUtil.debug(TAG , "=======SUPPLICANT_STATE_CHANGED_ACTION======2=");
				// Converts the supplicant state to the coarser DetailedState, so the codes below
				// follow the detailed state and not the raw supplicant value.
				NetworkInfo.DetailedState mState = WifiInfo.getDetailedStateOf((SupplicantState) parcelable);
				if (mState == NetworkInfo.DetailedState.IDLE)
				{			
					netState = 0;
				} 
				else if (mState == NetworkInfo.DetailedState.SCANNING) 
				{
					netState = 1;
				} 
				else if (mState == NetworkInfo.DetailedState.CONNECTING) 
				{
					netState = 2;
				} 
				else if (mState == NetworkInfo.DetailedState.AUTHENTICATING)
				{
					netState = 3;
				} 
				else if (mState == NetworkInfo.DetailedState.OBTAINING_IPADDR) 
				{
					netState = 4;
				} 
				else if (mState == NetworkInfo.DetailedState.CONNECTED) 
				{
					netState = 5;
				} 
				else if (mState == NetworkInfo.DetailedState.SUSPENDED)
				{
					netState = 6;
				} 
				else if (mState == NetworkInfo.DetailedState.DISCONNECTING) 
				{
					netState = 7;
				} 
				else if (mState == NetworkInfo.DetailedState.DISCONNECTED) 
				{
					netState = 8;
				}
				else if (mState == NetworkInfo.DetailedState.FAILED) 
				{
					netState = 9;
				}
				
				sendBroadcast(-1,netState);
			}
		}
	}
	
	/**
	 * Puts both values under the extras "wifiState" and "connectState"; for example, Wi-Fi being
	 * enabled sends (3, -1) and a supplicant CONNECTED sends (-1, 5).
	 */
	private void sendBroadcast(int wifiState, int connectState){
		CommonUtil.debug(TAG, "=======sendBroadcast======wifiState="+wifiState);
		CommonUtil.debug(TAG, "=======sendBroadcast======connectState="+connectState);
		
		Intent intent = new Intent(BroadCastConst.UPDATE_WIFI_INFO);
		intent.putExtra("wifiState", wifiState);
	    intent.putExtra("connectState", connectState);
	    // Sends through the application singleton, not the context passed to onReceive, so
	    // UILApplication must already hold an instance.
	    UILApplication.getInstance().sendBroadcast(intent);
	}
	
}
