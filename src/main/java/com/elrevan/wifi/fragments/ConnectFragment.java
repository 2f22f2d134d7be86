/*
 * Drives a Wi-Fi connection panel that shows one of three rows: the current or in-progress
 * connection, a single offered network that can be joined with one tap, or an entry that opens a
 * list when several networks are offered. An anonymous WifiAdmin built in initData turns Wi-Fi
 * events into mHandler messages, and both the handler and a repeating runnable call
 * refreshWifiInfo, which reads adapter and connection state and picks the row and its texts. Taps
 * either start a connection through WifiAdmin or ask the host activity, which must implement
 * ConnectListener, to add or remove a child fragment; the activity reports back through addPoint
 * and removePoint. The fields connecting, isMonitor, lastBSSID and hasAdd carry state between
 * these paths.
 */
package com.elrevan.wifi.fragments;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrevan.wifi.R;
import com.elrevan.wifi.UILApplication;
import com.elrevan.wifi.base.BaseFragment;
import com.elrevan.wifi.http.HttpCallBack;
import com.elrevan.wifi.mconst.AppConst;
import com.elrevan.wifi.utils.CommonUtil;
import com.elrevan.wifi.widget.WifiAdmin;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;

public class ConnectFragment extends BaseFragment {
	private static String TAG = "ConnectFragment";
	/**
	 * Message codes for mHandler: a full refresh that also restarts the periodic refresh, an
	 * external network result, and a signal-strength change.
	 */
	private static int WHAT_WIFIINFO = 0x1;
	private static int WHAT_EXTERNALNET = 0x2;
	private static int WHAT_WIFIRSSI = 0x3;
	/**
	 * The three alternative rows; every call to setLinearShowHide in this class makes exactly one
	 * of them visible.
	 */
	private LinearLayout linearWifi, linearFast, linearMultiwifi;
	private WifiAdmin mWifiAdmin;
	private TextView textSsid, textLinkState, textFastSsid, textFastState;
	private ImageView imageStrength, imageFastStrength, imageDivider, iv_expanded_arrow;
	private ConnectListener mConnectListener;
	/**
	 * Set true on connect success and cleared when an external net result arrives or a new
	 * connection starts; while true, the connected row shows the monitor text instead of the
	 * reachability result, and the flag is passed to DisconnectFragment.
	 */
	private boolean isMonitor = false;
	// 是否添加子页面
	private boolean hasAdd = false;
	/**
	 * Child fragment reported by the activity through addPoint; when it is a DisconnectFragment,
	 * addDisconnectFragment updates it in place instead of adding another.
	 */
	private Fragment curFragment = null;
	/**
	 * True from the start of a connection made here until the failure callback or
	 * refreshTextByDetailedState sees an address or a connected state; while true, refreshWifiInfo
	 * leaves the rows alone when there is no live connection, and RSSI messages only repaint the
	 * signal icon.
	 */
	private boolean connecting = false;

	private RotateAnimation expandAnimation;
	private RotateAnimation collapseAnimation;

	/**
	 * Builds the WifiAdmin before any view exists, then registers its receivers and scans; if the
	 * view fields are still null here, every view update in refreshWifiInfo is guarded against
	 * that.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		CommonUtil.debug(TAG, "=========onCreate========");
		super.onCreate(savedInstanceState);
		initData(savedInstanceState);
		if (mWifiAdmin != null) {
			mWifiAdmin.register();
			// 启动一次扫描
			mWifiAdmin.startScan();
		}
		refreshWifiInfo();
	}

	/**
	 * Inflates the rows, wires their taps and loads the arrow animations; the host activity is
	 * cast to ConnectListener here, so an activity that does not implement it throws
	 * ClassCastException.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// 自主连接的页面（共三个布局页面）
		CommonUtil.debug(TAG, "=========onCreateView========");
		View wifiLayout = inflater.inflate(R.layout.layout_connect_view, container, false);
		// 已连接的布局页面
		linearWifi = (LinearLayout) wifiLayout.findViewById(R.id.linear_wifi);
		// 现在连接的布局页面
		linearFast = (LinearLayout) wifiLayout.findViewById(R.id.linear_fast);
		// 多个wifi，跳转到wifi列表布局页面
		linearMultiwifi = (LinearLayout) wifiLayout.findViewById(R.id.linear_multiwifi);
		imageDivider = (ImageView) wifiLayout.findViewById(R.id.image_divider);

		// The two rows share child ids, so each lookup is scoped to its own row to get that row's
		// icon and texts.
		imageStrength = (ImageView) linearWifi.findViewById(R.id.image_wifi_strength);
		textSsid = (TextView) linearWifi.findViewById(R.id.text_ssid);
		textLinkState = (TextView) linearWifi.findViewById(R.id.text_link_state);

		imageFastStrength = (ImageView) linearFast.findViewById(R.id.image_wifi_strength);
		textFastSsid = (TextView) linearFast.findViewById(R.id.text_ssid);
		textFastState = (TextView) linearFast.findViewById(R.id.text_link_state);

		if (imageDivider != null) {
			imageDivider.setVisibility(View.VISIBLE);
		}
		// 默认只显示已连接的布局（需显示其他界面时，单独设置）
		setLinearShowHide(true, false, false);

		// Tapping the connected row toggles the disconnect detail: it is added or updated when no
		// child is shown, and removal is requested otherwise.
		linearWifi.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addDisconnectFragment(false);
			}
		});
		linearFast.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CommonUtil.debug(TAG, "===onClick====cuScanResult======");
				// cuScanResult is the single offered network stored by refreshWifiInfo; when it is
				// set, the tap joins or disconnects it through linkClickHandler.
				if (cuScanResult != null) {
					linkClickHandler(cuScanResult);
				} else {
					int wifiState = mWifiAdmin.checkState();
					if (wifiState != WifiManager.WIFI_STATE_DISABLED && wifiState != WifiManager.WIFI_STATE_DISABLING) {
						mWifiAdmin.openWifi();
						mWifiAdmin.startScan();
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						mHandler.sendEmptyMessage(WHAT_WIFIINFO);
					} else {
						mWifiAdmin.openWifi();
						mHandler.sendEmptyMessage(WHAT_WIFIINFO);
					}
				}
			}
		});
		linearMultiwifi.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addConnectListFrgment();
			}
		});
		mConnectListener = (ConnectListener) this.getActivity();

		iv_expanded_arrow = (ImageView) linearMultiwifi.findViewById(R.id.iv_expanded_arrow);
		// Both animations are cast to RotateAnimation, so these anim resources must define
		// rotations; expand runs in addPoint and collapse in removePoint, on the arrow inside the
		// multi-network row.
		expandAnimation = (RotateAnimation) AnimationUtils.loadAnimation(getActivity().getApplicationContext(),
				R.anim.reverse_anim);
		collapseAnimation = (RotateAnimation) AnimationUtils.loadAnimation(getActivity(), R.anim.reverse_anim_2);
		LinearInterpolator interpolator = new LinearInterpolator();
		expandAnimation.setInterpolator(interpolator);
		collapseAnimation.setInterpolator(interpolator);
		return wifiLayout;
	}

	/**
	 * The WifiAdmin callbacks translate events into mHandler messages and connection results into
	 * listener calls; its receivers are registered on the application instance, so they stay
	 * registered until onDestroy calls unRegister.
	 */
	@SuppressLint("HandlerLeak")
	private void initData(Bundle savedInstanceState) {
		CommonUtil.debug(TAG, "=====initData===");
		mWifiAdmin = new WifiAdmin() {

			@Override
			public void onNotifyWifiChange(int type) {
				CommonUtil.debug(TAG, "=====onNotifyWifiChange=====type====" + type);
				switch (type) {
				case AppConst.WIFI_ADMIN_CHANGE_RSSI:
					// 发送消息，更新信号强度
					mHandler.sendEmptyMessage(WHAT_WIFIRSSI);
					break;
				case AppConst.WIFI_ADMIN_CONNECTING:
				case AppConst.WIFI_ADMIN_DISCONNECT:
					// 清空当前ssid，发送消息，刷新状态
					CommonUtil.curSsid = "";
					mHandler.sendEmptyMessage(WHAT_WIFIINFO);
					break;
				case AppConst.WIFI_ADMIN_EXTERNALNET:
					// 发送消息，刷新wifi状态,并开始检测可用网络状态
					isMonitor = false;
					mHandler.sendEmptyMessage(WHAT_WIFIINFO);
					mHandler.sendEmptyMessage(WHAT_EXTERNALNET);
					break;
				case AppConst.WIFI_ADMIN_OPEN_CLOSE:
					// 发送消息，刷新wifi状态
					mHandler.sendEmptyMessage(WHAT_WIFIINFO);
					break;
				case AppConst.WIFI_ADMIN_SUPPLICANT_STATE:
					// 发送消息，刷新wifi状态
					mHandler.sendEmptyMessage(WHAT_WIFIINFO);
					break;
				default:
					break;
				}
			}

			// On success, stores the SSID in CommonUtil.curSsid, logs an analytics event with
			// SSID, BSSID and gateway, sets isMonitor, and clears the pending target so refreshes
			// stop showing it as linking. connecting stays set until refreshTextByDetailedState
			// sees the connection.
			@Override
			public void onNotifyWifiConnected() {
				CommonUtil.debug(TAG, "have connected success!");
				WifiInfo currWifi = mWifiAdmin.getConnectionInfo();
				if (currWifi != null) {
					CommonUtil.curSsid = currWifi.getSSID();
					// UMeng统计链接成功
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("ssid", currWifi.getSSID());
					map.put("mac", currWifi.getBSSID());
					map.put("gateway", CommonUtil.getlocalIp(mWifiAdmin.getDhcpInfo().gateway));
					MobclickAgent.onEvent(getActivity(), "10050", map);
				}
				isMonitor = true;
				mWifiAdmin.setLinkingScanRelust(null);
				if (mConnectListener != null) {
					mConnectListener.connectLink();
				}
				mHandler.sendEmptyMessage(WHAT_WIFIINFO);
			}

			// Clearing connecting and the pending target lets the next refresh fall through to the
			// offered-network rows instead of keeping the linking text.
			@Override
			public void onNotifyWifiConnectFailed() {
				CommonUtil.debug(TAG, "have connected Fail!");
				mWifiAdmin.setLinkingScanRelust(null);
				connecting = false;
				mHandler.sendEmptyMessage(WHAT_WIFIINFO);
				if (mConnectListener != null) {
					mConnectListener.connectLink();
				}
			}

			@Override
			public void myUnregisterReceiver(BroadcastReceiver receiver) {
				UILApplication.getInstance().unregisterReceiver(receiver);
			}

			@Override
			public Intent myRegisterReceiver(BroadcastReceiver receiver, IntentFilter filter) {
				UILApplication.getInstance().registerReceiver(receiver, filter);
				return null;
			}
		};
	}

	/**
	 * Bound to the looper of the thread that constructs the fragment. removeCallbacks before
	 * postDelayed keeps a single pending wifiRunnable, so repeated WHAT_WIFIINFO messages do not
	 * multiply the periodic refreshes.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			CommonUtil.debug(TAG, "==handleMessage==what=" + msg.what);
			// 根据wifi状态更新界面
			if (msg.what == WHAT_WIFIINFO) {
				refreshWifiInfo();
				mHandler.removeCallbacks(wifiRunnable);
				mHandler.postDelayed(wifiRunnable, AppConst.WIFI_REFRESH_SPACE_TIME);
				// 更新网络状态
			} else if (msg.what == WHAT_EXTERNALNET) {
				// Verify and no-use both call addDisconnectFragment forced, so an already shown
				// DisconnectFragment receives the new state instead of being toggled away.
				switch (mWifiAdmin.getExternalNetState()) {
				// 可使用
				case AppConst.EXTERNAL_NET_USE:
					if (mConnectListener != null) {
						mConnectListener.connectSueccess();
					}
					break;
				// 不可使用，需要验证
				case AppConst.EXTERNAL_NET_VERIFY:
					addDisconnectFragment(true);
					break;
				// 不可使用
				case AppConst.EXTERNAL_NET_NOUSE:
					addDisconnectFragment(true);
					break;
				default:
					break;
				}
				// 信号强度变化
			} else if (msg.what == WHAT_WIFIRSSI) {
				WifiInfo currWifi = mWifiAdmin.getConnectionInfo();
				// 在连接中，信号状态优先于连接状态
				if (connecting && null != currWifi) {
					// 连接中的信号强度
					int signalLevel = CommonUtil.calculateSignalRssi(currWifi.getRssi(), 4);
					setStrengthImageResource(imageStrength, signalLevel);
				} else {
					refreshWifiInfo();
				}

			}
		}
	};
	/**
	 * Self-scheduling refresh every AppConst.WIFI_REFRESH_SPACE_TIME; it is started only from the
	 * WHAT_WIFIINFO branch and stopped in onDestroy.
	 */
	private Runnable wifiRunnable = new Runnable() {

		@Override
		public void run() {
			CommonUtil.debug(TAG, "==================wifiRunnable=========");
			refreshWifiInfo();
			mHandler.postDelayed(this, AppConst.WIFI_REFRESH_SPACE_TIME);
		}
	};
	/**
	 * Network shown in the one-tap row; it is assigned only when the offline list has exactly one
	 * entry.
	 */
	private ScanResult cuScanResult;
	/**
	 * BSSID of the last network seen with an address or connected; it is passed to
	 * checkConnectState in the connecting, authenticating and address checks and is reset to empty
	 * on a disconnected or failed state.
	 */
	private String lastBSSID = "";

	/**
	 * 根据wifi状态，刷新wifi状态
	 */
	private void refreshWifiInfo() {
		int wifiState = mWifiAdmin.checkState();
		CommonUtil.debug(TAG, "==============refreshWifiInfo===========wifiState======" + wifiState);
		switch (wifiState) {
		case WifiManager.WIFI_STATE_ENABLED:
			// wifi可用,判断当前的wifi状态，更新状态
			WifiInfo currWifi = mWifiAdmin.getConnectionInfo();
			CommonUtil.debug(TAG, "==========currWifi========" + currWifi);
			CommonUtil.debug(TAG, "==========connecting========" + connecting);
			// A connection counts as live when connection info exists and checkConnectState
			// reports none of suspended, disconnected, disconnecting or failed; the connected row
			// then shows its RSSI icon and state text.
			if ((currWifi != null)
					&& !mWifiAdmin.checkConnectState(NetworkInfo.DetailedState.SUSPENDED, "===")
					&& !mWifiAdmin.checkConnectState(NetworkInfo.DetailedState.DISCONNECTED, "===")
					&& !mWifiAdmin.checkConnectState(NetworkInfo.DetailedState.DISCONNECTING, "===")
					&& !mWifiAdmin.checkConnectState(NetworkInfo.DetailedState.FAILED, "===")) {
				int signalLevel = CommonUtil.calculateSignalRssi(currWifi.getRssi(), 4);
				setStrengthImageResource(imageStrength, signalLevel);
				refreshTextByDetailedState(currWifi);
				setLinearShowHide(true, false, false);
			} else {
				// While a connection started here is in progress, nothing is redrawn, so the
				// linking text set by connectScanShow stays visible.
				if (!connecting) {
					// A pending target recorded in WifiAdmin, for example by conAddNetwork, is
					// shown as linking with its scanned level.
					ScanResult scanResult = mWifiAdmin.getLinkingScanRelust();
					if (scanResult != null) {
						int signalLevel = CommonUtil.calculateSignalLevel(scanResult.level, 4);
						setStrengthImageResource(imageStrength, signalLevel);
						connectInfoShow(scanResult.SSID, getString(R.string.link_state_linking));
						setLinearShowHide(true, false, false);
					} else {
						if (mWifiAdmin.isWifiEnabled()) {
							// 查找后无连接
							List<ScanResult> wifiList = mWifiAdmin.getOffWifiList();
							if (wifiList != null) {
								if (wifiList.size() == 1) {
									ScanResult linkScanResult = wifiList.get(0);
									if (linkScanResult != null) {
										cuScanResult = linkScanResult;
										int signalLevel = CommonUtil.calculateSignalLevel(linkScanResult.level, 4);
										setStrengthImageResource(imageFastStrength, signalLevel);
									}
									if (textFastSsid != null && linkScanResult != null) {
										textFastSsid.setText(getString(R.string.wifi_find_fast, linkScanResult.SSID));
									}
									if (textFastState != null) {
										textFastState.setVisibility(View.VISIBLE);
										textFastState.setText(R.string.wifi_fast_lanked);
									}
									setLinearShowHide(false, true, false);
								} else if (wifiList.size() > 1) {
									setLinearShowHide(false, false, true);
								} else {
									if (textSsid != null) {
										textSsid.setText(R.string.wifi_no_shandian);
									}
									if (textLinkState != null) {
										textLinkState.setVisibility(View.GONE);
									}
									setLinearShowHide(true, false, false);
								}
							}
						}
					}
				}
			}
			break;
		// Disabling falls through to disabled, so both show the Wi-Fi-off text and the open-Wi-Fi
		// hint in the one-tap row.
		case WifiManager.WIFI_STATE_DISABLING:
			// wifi断开中
		case WifiManager.WIFI_STATE_DISABLED:
			setStrengthImageResource(imageFastStrength, 0);
			// wifi断开
			if (textFastSsid != null) {
				textFastSsid.setText(R.string.wifi_close);
			}
			if (textFastState != null) {
				textFastState.setVisibility(View.VISIBLE);
				textFastState.setText(R.string.open_wifi);
			}
			setLinearShowHide(false, true, false);
			break;
		case WifiManager.WIFI_STATE_ENABLING:
			// 开启wifi中
			setStrengthImageResource(imageFastStrength, 0);
			if (textFastSsid != null) {
				textFastSsid.setText(R.string.opening_wifi);
			}
			if (textFastState != null) {
				textFastState.setVisibility(View.GONE);
			}
			setLinearShowHide(false, true, false);
			break;
		default:
			break;
		}
	}

	/**
	 * Maps the supplicant's detailed state, then WifiAdmin's own checks, to the connected row's
	 * status text and returns whether a case matched; refreshWifiInfo ignores the result. The
	 * first match wins, so the direct state tests take priority over the checkConnectState
	 * fallbacks further down.
	 */
	private boolean refreshTextByDetailedState(WifiInfo localWifiInfo) {
		CommonUtil.debug(TAG, "=======refreshTextByDetailedState=====1=======");
		if (localWifiInfo != null) {
			DetailedState localDetailedState = WifiInfo.getDetailedStateOf(localWifiInfo.getSupplicantState());
			// Idle and scanning leave the current text as it is.
			if (localDetailedState == DetailedState.IDLE) {
				return true;
			}
			if (localDetailedState == DetailedState.SCANNING) {
				return true;
			}
			if (localDetailedState == DetailedState.CONNECTING
					|| mWifiAdmin.checkConnectState(DetailedState.CONNECTING, lastBSSID)) {
				connectInfoShow(localWifiInfo.getSSID(), getString(R.string.link_state_linking));
				return true;
			}
			if (localDetailedState == DetailedState.AUTHENTICATING
					|| mWifiAdmin.checkConnectState(DetailedState.AUTHENTICATING, lastBSSID)) {
				connectInfoShow(localWifiInfo.getSSID(), getString(R.string.link_state_verify));
				return true;
			}

			// OBTAINING_IPADDR is split by address: 0 means none yet and shows the get-IP text,
			// while a non-zero address is treated as connected, ending connecting and remembering
			// the BSSID.
			if (localDetailedState == DetailedState.OBTAINING_IPADDR && localWifiInfo.getIpAddress() == 0) {
				connectInfoShow(localWifiInfo.getSSID(), getString(R.string.link_state_getip));
				return true;
			}

			if (localDetailedState == DetailedState.OBTAINING_IPADDR && localWifiInfo.getIpAddress() != 0) {
				connecting = false;
				// The reachability text follows WifiAdmin's external net state: use, verify, or
				// anything else shown as not usable.
				if (isMonitor) {
					connectInfoShow(localWifiInfo.getSSID(), getString(R.string.wifi_monitor));
				} else {
					if (mWifiAdmin.getExternalNetState() == AppConst.EXTERNAL_NET_USE) {
						connectInfoShow(localWifiInfo.getSSID(), getString(R.string.link_state_linked));
					} else if (mWifiAdmin.getExternalNetState() == AppConst.EXTERNAL_NET_VERIFY) {
						connectInfoShow(localWifiInfo.getSSID(), getString(R.string.link_state_verification));
					} else {
						connectInfoShow(localWifiInfo.getSSID(), getString(R.string.link_state_notuse));
					}
				}
				lastBSSID = localWifiInfo.getBSSID();
				return true;
			}

			if (localDetailedState == DetailedState.DISCONNECTED) {
				lastBSSID = "";
				return true;
			}

			if (localDetailedState == DetailedState.FAILED) {
				lastBSSID = "";
				return true;
			}

			if (mWifiAdmin.checkConnectState(DetailedState.CONNECTING, lastBSSID)) {
				connectInfoShow(localWifiInfo.getSSID(), getString(R.string.link_state_linking));
				return true;
			}

			if (mWifiAdmin.checkConnectState(DetailedState.AUTHENTICATING, lastBSSID)) {
				connectInfoShow(localWifiInfo.getSSID(), getString(R.string.link_state_verify));
				return true;
			}
			if (mWifiAdmin.checkConnectState(DetailedState.OBTAINING_IPADDR, lastBSSID)) {
				connectInfoShow(localWifiInfo.getSSID(), getString(R.string.link_state_getip));
				return true;
			}
			// This check passes its own argument instead of lastBSSID, so a connected state is
			// reported even when lastBSSID is empty; it shows the same texts as the address case
			// above.
			if (mWifiAdmin.checkConnectState(DetailedState.CONNECTED, "--")) {
				if (isMonitor) {
					connectInfoShow(localWifiInfo.getSSID(), getString(R.string.wifi_monitor));
				} else {
					if (mWifiAdmin.getExternalNetState() == AppConst.EXTERNAL_NET_USE) {
						connectInfoShow(localWifiInfo.getSSID(), getString(R.string.link_state_linked));
					} else if (mWifiAdmin.getExternalNetState() == AppConst.EXTERNAL_NET_VERIFY) {
						connectInfoShow(localWifiInfo.getSSID(), getString(R.string.link_state_verification));
					} else {
						connectInfoShow(localWifiInfo.getSSID(), getString(R.string.link_state_notuse));
					}
				}
				lastBSSID = localWifiInfo.getBSSID();
				connecting = false;
				return true;
			}
		}
		return false;
	}

	/**
	 * The SSID goes through CommonUtil.removeQuote before display, and the state line is made
	 * visible again because the no-network and enabling paths hide it.
	 */
	private void connectInfoShow(String ssid, String stateDes) {
		if (textSsid != null) {
			textSsid.setText(CommonUtil.removeQuote(ssid));
		}
		if (textLinkState != null) {
			textLinkState.setText(stateDes);
			textLinkState.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Does nothing without both a listener and connection info. Forced, or with no child shown, it
	 * updates a current DisconnectFragment with the monitor flag, net state and SSID, or adds a
	 * new one; unforced with a child shown, it asks the activity to remove that child. Forced
	 * calls never remove.
	 */
	private void addDisconnectFragment(boolean isForced) {
		WifiInfo wifiInfo = mWifiAdmin.getConnectionInfo();
		if (mConnectListener != null && wifiInfo != null) {
			if (isForced || !hasAdd) {
				if (curFragment != null && curFragment instanceof DisconnectFragment) {
					((DisconnectFragment) curFragment).setMonitor(isMonitor);
					((DisconnectFragment) curFragment).setNetState(mWifiAdmin.getExternalNetState());
					((DisconnectFragment) curFragment).setWifiName(wifiInfo.getSSID());
				} else {
					DisconnectFragment fragment = new DisconnectFragment(wifiInfo.getSSID(),
							mWifiAdmin.getExternalNetState(), isMonitor);
					mConnectListener.addPointOptionFragment(fragment);
				}
			} else {
				mConnectListener.removePointOptionFragment();
			}
		}
	}

	/**
	 * Toggles the network list: with no child shown, it passes the current offline list to a new
	 * WiFiListFragment; otherwise it asks the activity to remove the shown child, whatever its
	 * kind.
	 */
	private void addConnectListFrgment() {
		if (mConnectListener != null) {
			if (!hasAdd) {
				if (imageDivider != null) {
					imageDivider.setVisibility(View.VISIBLE);
				}
				WiFiListFragment fragment = new WiFiListFragment(mWifiAdmin.getOffWifiList());
				mConnectListener.addPointOptionFragment(fragment);
			} else {
				mConnectListener.removePointOptionFragment();
			}
		}
	}

	public void onResult(int resultCode) {
		// Only result code 100 triggers a new external network check. On the app's own hotspot a
		// logged-in user's device first logs in at its portal, as the notification's button does.
		if (resultCode == AppConst.RESULTCODE_MINE) {
			if (CommonUtil.getCurIsOffWifi() && CommonUtil.hasUserInfo()) {
				// The external check runs in the callback, so it starts only after the login
				// request calls back, whatever data comes with it.
				CommonUtil.makeOffRequest(new HttpCallBack() {
					@Override
					public void back(JSONObject data, String method) {
						mWifiAdmin.wifiCheckExternalNet(true);
					}
				});
			} else {
				mWifiAdmin.wifiCheckExternalNet(true);
			}
		}
	}

	/**
	 * Levels 1, 2 and 3 map to the second, third and fourth icons, while 0 and any other value
	 * fall to the first icon. A null view is ignored, so calls made before onCreateView are
	 * harmless.
	 */
	private void setStrengthImageResource(ImageView imageView, int signalLevel) {
		if (imageView != null) {
			switch (signalLevel) {
			// 信号不好
			case 1:
				imageView.setImageResource(R.drawable.lock_wifi_signal_icon2);
				break;
			// 信号一般
			case 2:
				imageView.setImageResource(R.drawable.lock_wifi_signal_icon3);
				break;
			// 信号较好
			case 3:
				imageView.setImageResource(R.drawable.lock_wifi_signal_icon4);
				break;
			// 信号最弱或无信号
			case 0:
			default:
				imageView.setImageResource(R.drawable.lock_wifi_signal_icon1);
				break;
			}
		}
	}

	private void setLinearShowHide(boolean showWifi, boolean showFast, boolean showMulti) {
		if (showWifi) {
			if (linearWifi != null) {
				linearWifi.setVisibility(View.VISIBLE);
			}
		} else {
			if (linearWifi != null) {
				linearWifi.setVisibility(View.GONE);
			}
		}
		if (showFast) {
			if (linearFast != null) {
				linearFast.setVisibility(View.VISIBLE);
			}
		} else {
			if (linearFast != null) {
				linearFast.setVisibility(View.GONE);
			}
		}
		if (showMulti) {
			if (linearMultiwifi != null) {
				linearMultiwifi.setVisibility(View.VISIBLE);
			}
		} else {
			if (linearMultiwifi != null) {
				linearMultiwifi.setVisibility(View.GONE);
			}
		}
	}

	// wifi连接
	public void linkClickHandler(final ScanResult scanResult) {
		CommonUtil.debug(TAG, "============linkClickHandler=================");

		// Tapping the network already connected, matched by BSSID, disconnects it. Otherwise a
		// saved configuration is reused through addSaveNetwork, and an unsaved network is joined
		// with an empty password only when getSecurity returns 0; other unsaved networks get no
		// action here.
		WifiInfo wifiInfo = mWifiAdmin.getConnectionInfo();
		if (wifiInfo != null && wifiInfo.getBSSID() != null && scanResult.BSSID.equals(wifiInfo.getBSSID())) {
			disconnectWifi();
		} else {
			CommonUtil.debug(TAG, "============linkClickHandler=================");
			boolean hasConfig = mWifiAdmin.isHasWifiConfig(scanResult.SSID);
			int security = CommonUtil.getSecurity(scanResult.capabilities);
			// wifi有配置信息
			if (hasConfig) {
				addSaveNetwork(scanResult, mWifiAdmin.IsExsits(scanResult.SSID, true));
			} else {
				// no password
				if (security == 0) {
					conAddNetwork(scanResult, "", false);
				}
			}
		}
	}

	/**
	 * Resets isMonitor, records the target so that refreshes show it as linking, shows it at once,
	 * sets connecting and then hands the password to WifiAdmin. The target must be recorded before
	 * connectScanShow, which reads it back.
	 */
	private void conAddNetwork(ScanResult scanResult, String password, boolean isShare) {
		isMonitor = false;
		mWifiAdmin.setLinkingScanRelust(scanResult);
		connectScanShow();
		mWifiAdmin.openWifi();
		connecting = true;
		mWifiAdmin.addNetworkByPasswordUtil(scanResult, password, isShare);
	}

	/**
	 * Same sequence as conAddNetwork, but it connects with the saved configuration looked up by
	 * SSID.
	 */
	private void addSaveNetwork(ScanResult scanResult, WifiConfiguration conf) {

		isMonitor = false;
		mWifiAdmin.setLinkingScanRelust(scanResult);
		connectScanShow();
		connecting = true;
		mWifiAdmin.openWifi();
		mWifiAdmin.addNetworkUtil(conf, false);
	}

	/**
	 * Reads the pending target back from WifiAdmin, so it must come after setLinkingScanRelust
	 * with a non-null result.
	 */
	public void connectScanShow() {
		if (mWifiAdmin != null) {
			connectInfoShow(mWifiAdmin.getLinkingScanRelust().SSID, getString(R.string.link_state_linking));
			setLinearShowHide(true, false, false);
		}
	}

	/**
	 * With connection info, the disconnect goes through WifiAdmin by network id; only the branch
	 * without info redraws directly.
	 */
	public void disconnectWifi() {
		WifiInfo wifiInfo = mWifiAdmin.getConnectionInfo();
		if (wifiInfo != null) {
			mWifiAdmin.disconnectWifi(wifiInfo.getNetworkId());
		} else {
			// 无当前连接，直接刷新
			refreshWifiInfo();
		}
	}

	/**
	 * Called by the activity once it shows a child; records it so the next tap removes it and a
	 * shown DisconnectFragment can be updated, then rotates the arrow open. iv_expanded_arrow is
	 * set in onCreateView, so this must come after it.
	 */
	public void addPoint(Fragment fragment) {
		this.curFragment = fragment;
		this.hasAdd = true;
		// 展开
		iv_expanded_arrow.clearAnimation();
		iv_expanded_arrow.startAnimation(expandAnimation);
	}

	/**
	 * Counterpart of addPoint: clears the child so the next tap adds again, then rotates the arrow
	 * back.
	 */
	public void removePoint() {
		this.hasAdd = false;
		if (imageDivider != null) {
			imageDivider.setVisibility(View.VISIBLE);
		}
		this.curFragment = null;
		// 收回
		iv_expanded_arrow.clearAnimation();
		iv_expanded_arrow.startAnimation(collapseAnimation);
	}

	/**
	 * Redraws on each resume so the rows match the current state without waiting for a message or
	 * the periodic runnable.
	 */
	@Override
	public void onResume() {
		CommonUtil.debug(TAG, "=========onResume========");
		refreshWifiInfo();
		super.onResume();
	}

	@Override
	public void onPause() {
		CommonUtil.debug(TAG, "=========onPause========");
		super.onPause();
	}

	/**
	 * removeCallbacksAndMessages(null) drops wifiRunnable and any queued messages so none run
	 * after destruction, and the receivers registered in onCreate are released here.
	 */
	@Override
	public void onDestroy() {
		CommonUtil.debug(TAG, "=========onDestroy========");
		// 停止定时刷新
		mHandler.removeCallbacksAndMessages(null);
		// 取消广播
		if (mWifiAdmin != null) {
			mWifiAdmin.unRegister();
		}
		super.onDestroy();
	}

	/**
	 * Implemented by the host activity: connectSueccess when the external network is usable,
	 * connectLink after each connect success or failure, and an add/remove pair asking it to show
	 * or drop the child fragment. hasAdd here changes only through addPoint and removePoint.
	 */
	public interface ConnectListener {
		public void connectSueccess();
		public void connectLink();
		public void addPointOptionFragment(Fragment fragment);
		public void removePointOptionFragment();
	}
}
