/*
 * Pins CommonUtil's pure helpers with fixed inputs: RSSI to a signal level, a capability string to
 * a security code from 0 (open) to 3 (EAP), quote stripping and the app-hotspot name check, MD5 as
 * hex, and the shared-preference cache of request replies keyed by base URL and method.
 */
package com.elrevan.wifi.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elrevan.wifi.mconst.AppConst;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilTest {

	@Test
	public void signalLevelSpansWeakToStrong() {
		assertEquals(0, CommonUtil.calculateSignalLevel(-110, 4));
		assertEquals(1, CommonUtil.calculateSignalLevel(-75, 4));
		assertEquals(3, CommonUtil.calculateSignalLevel(-40, 4));
		// calculateSignalRssi is a separate scale from calculateSignalLevel: -60 dBm maps to 2
		// here.
		assertEquals(2, CommonUtil.calculateSignalRssi(-60, 4));
	}

	@Test
	public void securityFromCapabilities() {
		assertEquals(0, CommonUtil.getSecurity("[ESS]"));
		assertEquals(1, CommonUtil.getSecurity("[WEP][ESS]"));
		assertEquals(2, CommonUtil.getSecurity("[WPA2-PSK-CCMP][ESS]"));
		assertEquals(3, CommonUtil.getSecurity("[WPA2-EAP-CCMP][ESS]"));
	}

	@Test
	public void hotspotNameIsCheckedWithoutQuotes() {
		assertEquals("Cafe", CommonUtil.removeQuote("\"Cafe\""));
		assertTrue(CommonUtil.isOffWifi("\"" + AppConst.offWifiName + "\""));
		// A name taken from offWifiNameItems is accepted bare, without the quotes the first case
		// has.
		assertTrue(CommonUtil.isOffWifi(AppConst.offWifiNameItems[2]));
		assertFalse(CommonUtil.isOffWifi("\"Cafe\""));
	}

	@Test
	public void md5IsLowerCaseHex() {
		// The digest is 32 lower-case hex digits, the form the login code compares.
		assertEquals("e10adc3949ba59abbe56e057f20f883e", CommonUtil.MD5("123456"));
	}

	@Test
	public void missingPrefReadsEmptyAndCachedRepliesOfOneMethodClear() {
		assertEquals("", CommonUtil.getSharedPrefrences("nothing"));
		CommonUtil.saveSharedPrefrences(AppConst.REQUEST_BASE_URL + "?method=User.getUser", "{}");
		CommonUtil.saveSharedPrefrences(AppConst.REQUEST_BASE_URL + "?method=User.update", "{}");
		// Only entries for the named method are removed; User.update's entry under the same base
		// URL stays.
		CommonUtil.clearRequestShared("User.getUser");
		assertEquals("", CommonUtil.getSharedPrefrences(AppConst.REQUEST_BASE_URL + "?method=User.getUser"));
		assertEquals("{}", CommonUtil.getSharedPrefrences(AppConst.REQUEST_BASE_URL + "?method=User.update"));
	}
}
