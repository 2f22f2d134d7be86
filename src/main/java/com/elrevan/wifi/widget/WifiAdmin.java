package com.elrevan.wifi.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.elrevan.wifi.UILApplication;
import com.elrevan.wifi.mconst.AppConst;
import com.elrevan.wifi.utils.CommonUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Wi-Fi control on WifiManager/ConnectivityManager: scan, connect, disconnect and the external-net
 * check. The subclass registers the receiver (myRegisterReceiver) and gets the wifi broadcasts as
 * onNotifyWifiChange(AppConst.WIFI_ADMIN_*), onNotifyWifiConnected and onNotifyWifiConnectFailed.
 */
public abstract class WifiAdmin {
	private static final String TAG = "WifiAdmin";

	private WifiManager mWifiManager;
	private ConnectivityManager mConnectivityManager;
	private BroadcastReceiver mReceiver;
	private Handler mMainHandler = new Handler(Looper.getMainLooper());
	// 正在连接的热点
	private ScanResult mLinkingScanResult;
	// 外网状态：1 可用，2 需要认证，3 不可用，0 未检测
	private volatile int mExternalNetState = 0;
	private boolean mConnected = false;
	// 正在连接热点，尚未连上
	private boolean mJoining = false;

	public abstract void onNotifyWifiChange(int type);

	public abstract void onNotifyWifiConnected();

	public abstract void onNotifyWifiConnectFailed();

	public abstract Intent myRegisterReceiver(BroadcastReceiver receiver, IntentFilter filter);

	public abstract void myUnregisterReceiver(BroadcastReceiver receiver);

	public WifiAdmin() {
		Context context = UILApplication.getInstance();
		mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public void register() {
		if (mReceiver != null) {
			return;
		}
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				handleBroadcast(intent);
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
		filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		myRegisterReceiver(mReceiver, filter);
	}

	public void unRegister() {
		if (mReceiver != null) {
			myUnregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}

	private void handleBroadcast(Intent intent) {
		String action = intent.getAction();
		CommonUtil.debug(TAG, "====onReceive====" + action);
		if (WifiManager.RSSI_CHANGED_ACTION.equals(action)) {
			onNotifyWifiChange(AppConst.WIFI_ADMIN_CHANGE_RSSI);
		} else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
			onNotifyWifiChange(AppConst.WIFI_ADMIN_LIST);
		} else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
			onNotifyWifiChange(AppConst.WIFI_ADMIN_OPEN_CLOSE);
		} else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
			// 密码错误等认证失败
			if (intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0) == WifiManager.ERROR_AUTHENTICATING) {
				onNotifyWifiConnectFailed();
			} else {
				onNotifyWifiChange(AppConst.WIFI_ADMIN_SUPPLICANT_STATE);
			}
		} else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
			NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			if (info == null) {
				return;
			}
			DetailedState state = info.getDetailedState();
			if (state == DetailedState.CONNECTED) {
				mJoining = false;
				if (!mConnected) {
					mConnected = true;
					onNotifyWifiConnected();
					// 连接成功后检测外网
					wifiCheckExternalNet(true);
				}
			} else if (state == DetailedState.DISCONNECTED || state == DetailedState.FAILED) {
				mConnected = false;
				mExternalNetState = 0;
				if (mJoining) {
					// the hotspot being joined was lost before it connected
					mJoining = false;
					onNotifyWifiConnectFailed();
				} else {
					onNotifyWifiChange(AppConst.WIFI_ADMIN_DISCONNECT);
				}
			} else if (state == DetailedState.CONNECTING || state == DetailedState.AUTHENTICATING
					|| state == DetailedState.OBTAINING_IPADDR) {
				mConnected = false;
				mJoining = mLinkingScanResult != null;
				onNotifyWifiChange(AppConst.WIFI_ADMIN_CONNECTING);
			}
		}
	}

	public boolean startScan() {
		return mWifiManager.startScan();
	}

	/** WifiManager.WIFI_STATE_* */
	public int checkState() {
		return mWifiManager.getWifiState();
	}

	public void openWifi() {
		if (!mWifiManager.isWifiEnabled()) {
			mWifiManager.setWifiEnabled(true);
		}
	}

	public boolean isWifiEnabled() {
		return mWifiManager.isWifiEnabled();
	}

	public WifiInfo getConnectionInfo() {
		return mWifiManager.getConnectionInfo();
	}

	public DhcpInfo getDhcpInfo() {
		return mWifiManager.getDhcpInfo();
	}

	public void setLinkingScanRelust(ScanResult scanResult) {
		mLinkingScanResult = scanResult;
	}

	public ScanResult getLinkingScanRelust() {
		return mLinkingScanResult;
	}

	/** The last external-net answer: 1 usable, 2 needs the portal, 3 unusable, 0 not checked. */
	public int getExternalNetState() {
		return mExternalNetState;
	}

	/**
	 * Checks the external net off the main thread; with isNotify the answer is reported on the
	 * main thread as WIFI_ADMIN_EXTERNALNET.
	 */
	public void wifiCheckExternalNet(final boolean isNotify) {
		new Thread() {
			@Override
			public void run() {
				mExternalNetState = CommonUtil.getExternalNetState();
				CommonUtil.debug(TAG, "====externalNetState====" + mExternalNetState);
				if (isNotify) {
					mMainHandler.post(new Runnable() {
						@Override
						public void run() {
							onNotifyWifiChange(AppConst.WIFI_ADMIN_EXTERNALNET);
						}
					});
				}
			}
		}.start();
	}

	/** Whether the wifi network is in this state; tag only names the caller in the log. */
	public boolean checkConnectState(DetailedState state, String tag) {
		NetworkInfo info = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		boolean same = info != null && info.getDetailedState() == state;
		CommonUtil.debug(TAG, "====checkConnectState====" + tag + "==" + state + "==" + same);
		return same;
	}

	/** The scanned hotspots whose names pass CommonUtil.isOffWifi; null when there is no scan. */
	public List<ScanResult> getOffWifiList() {
		List<ScanResult> results = mWifiManager.getScanResults();
		if (results == null) {
			return null;
		}
		List<ScanResult> list = new ArrayList<ScanResult>();
		for (ScanResult result : results) {
			if (CommonUtil.isOffWifi(result.SSID)) {
				list.add(result);
			}
		}
		return list;
	}

	public boolean isHasWifiConfig(String ssid) {
		return IsExsits(ssid, false) != null;
	}

	/**
	 * The saved configuration for ssid. When none is saved: with isCreate a new open-network
	 * configuration (not yet added), else null.
	 */
	public WifiConfiguration IsExsits(String ssid, boolean isCreate) {
		List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
		if (configs != null && ssid != null) {
			for (WifiConfiguration config : configs) {
				if (config.SSID != null && CommonUtil.removeQuote(config.SSID).equals(CommonUtil.removeQuote(ssid))) {
					return config;
				}
			}
		}
		if (!isCreate || ssid == null) {
			return null;
		}
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "\"" + CommonUtil.removeQuote(ssid) + "\"";
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		return config;
	}

	/**
	 * Replaces any saved configuration of the hotspot by one with this password and connects.
	 * isShare is passed on to addNetworkUtil.
	 */
	public boolean addNetworkByPasswordUtil(ScanResult scanResult, String password, boolean isShare) {
		WifiConfiguration old = IsExsits(scanResult.SSID, false);
		if (old != null) {
			mWifiManager.removeNetwork(old.networkId);
		}
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "\"" + scanResult.SSID + "\"";
		switch (CommonUtil.getSecurity(scanResult.capabilities)) {
		case 1:
			// WEP
			config.wepKeys[0] = "\"" + password + "\"";
			config.wepTxKeyIndex = 0;
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
			break;
		case 2:
			// WPA/WPA2 PSK
			config.preSharedKey = "\"" + password + "\"";
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			break;
		default:
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			break;
		}
		return addNetworkUtil(config, isShare);
	}

	/**
	 * Connects with this configuration, adding it first when it is not saved yet; reports
	 * onNotifyWifiConnectFailed when it cannot be added or enabled. isShare: no share flow uses it.
	 */
	public boolean addNetworkUtil(WifiConfiguration config, boolean isShare) {
		int netId = config != null ? config.networkId : -1;
		if (config != null && netId == -1) {
			netId = mWifiManager.addNetwork(config);
		}
		boolean ok = netId != -1 && mWifiManager.enableNetwork(netId, true);
		CommonUtil.debug(TAG, "====addNetworkUtil====" + netId + "==" + ok);
		if (ok) {
			mWifiManager.reconnect();
		} else {
			onNotifyWifiConnectFailed();
		}
		return ok;
	}

	public void disconnectWifi(int netId) {
		mWifiManager.disableNetwork(netId);
		mWifiManager.disconnect();
	}
}
