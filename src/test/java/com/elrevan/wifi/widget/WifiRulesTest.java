/*
 * Checks three rules the Wi-Fi code rests on. getExternalNetState answers 2 while the backend
 * redirects the outside check, 1 after makeOffRequest has logged the device in at the gateway, and
 * 3 when no connection is answered. isOffWifi and WifiAdmin.getOffWifiList keep only the app's
 * hotspot names. calculateSignalLevel spreads RSSI over four levels. CleanEnd, and the finally
 * block, restore what the first test changes.
 */
package com.elrevan.wifi.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.elrevan.wifi.CleanEnd;
import com.elrevan.wifi.beans.AccountsTestSupport;
import com.elrevan.wifi.beans.UserInfoManager;
import com.elrevan.wifi.stub.BackendStub;
import com.elrevan.wifi.utils.CommonUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The rules the Wi-Fi jobs rest on: the outside-net answer, the hotspot names, the signal level. */
@RunWith(RobolectricTestRunner.class)
public class WifiRulesTest {
	@Rule
	public final CleanEnd cleanEnd = new CleanEnd();

	static ScanResult scan(String ssid, String bssid, String caps, int level) {
		ScanResult r = new ScanResult();
		r.SSID = ssid;
		r.BSSID = bssid;
		r.capabilities = caps;
		r.level = level;
		return r;
	}

	@Test
	public void externalNetStateIsRedirectThenUsableAfterPortalLoginAndUnusableWithoutAnswer() throws Exception {
		AccountsTestSupport.reset();
		// the portal redirects the outside check until this device logs in at the gateway
		assertEquals(2, CommonUtil.getExternalNetState());
		AccountsTestSupport.login("13800000005");
		final String token = UserInfoManager.getInstance().getUserToken();
		// The gateway login happens after this call returns, so the test waits for the backend to
		// report it before checking the state again.
		CommonUtil.makeOffRequest(null);
		AccountsTestSupport.await(() -> BackendStub.online());
		assertTrue(token.length() > 0);
		assertEquals(1, CommonUtil.getExternalNetState());

		// no answer: every connection goes to a port where nothing listens
		ProxySelector old = ProxySelector.getDefault();
		final int port;
		// Binding to port 0 takes a free port, and closing the socket leaves nothing listening
		// there, so every proxied connection is refused.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
			}
		});
		try {
			assertEquals(3, CommonUtil.getExternalNetState());
		} finally {
			// The JVM-wide proxy selector and the gateway login would otherwise carry over into
			// later tests.
			ProxySelector.setDefault(old);
			BackendStub.reset();
		}
	}

	@Test
	public void offWifiListKeepsOnlyTheAppsHotspotNames() {
		// Quoted names are accepted. The "-5G" variant is rejected, so the match is on the whole
		// name and not a prefix. null gives false instead of throwing.
		assertTrue(CommonUtil.isOffWifi("\"闪电WiFi\""));
		assertTrue(CommonUtil.isOffWifi("闪店免费WiFi"));
		assertFalse(CommonUtil.isOffWifi("闪店WiFi-5G"));
		assertFalse(CommonUtil.isOffWifi(null));

		WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wm).setScanResults(new ArrayList<>(Arrays.asList(scan("CMCC", "00:00:00:00:00:01", "[ESS]", -50),
				scan("闪店WiFi", "00:00:00:00:00:02", "[ESS]", -60), scan("Home", "00:00:00:00:00:03", "[WPA2-PSK-CCMP][ESS]", -40),
				scan("闪电WiFi", "00:00:00:00:00:04", "[ESS]", -70))));
		// The callbacks are left empty and myRegisterReceiver returns null; only getOffWifiList's
		// filtering of the shadow's scan results is exercised.
		WifiAdmin admin = new WifiAdmin() {
			public void onNotifyWifiChange(int type) {
			}

			public void onNotifyWifiConnected() {
			}

			public void onNotifyWifiConnectFailed() {
			}

			public Intent myRegisterReceiver(BroadcastReceiver receiver, IntentFilter filter) {
				return null;
			}

			public void myUnregisterReceiver(BroadcastReceiver receiver) {
			}
		};
		List<ScanResult> off = admin.getOffWifiList();
		// CMCC and Home are dropped. The two kept are in the order the scan gave them, which here
		// is also strongest first (-60, then -70).
		assertEquals(2, off.size());
		assertEquals("闪店WiFi", off.get(0).SSID);
		assertEquals("闪电WiFi", off.get(1).SSID);
	}

	@Test
	public void signalLevelSpreadsRssiOverFourLevels() {
		// The boundaries: -100 dBm and below give 0, -85 gives 1, -70 gives 2, and -55 and above
		// give 3.
		assertEquals(0, CommonUtil.calculateSignalLevel(-100, 4));
		assertEquals(0, CommonUtil.calculateSignalLevel(-120, 4));
		assertEquals(1, CommonUtil.calculateSignalLevel(-85, 4));
		assertEquals(2, CommonUtil.calculateSignalLevel(-70, 4));
		assertEquals(3, CommonUtil.calculateSignalLevel(-55, 4));
		assertEquals(3, CommonUtil.calculateSignalLevel(-30, 4));
	}
}
