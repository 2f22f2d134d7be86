/*
 * Checks WifiAdminService and what surrounds it: BootBroadcastReceiver starting the service after
 * boot, WifiManager broadcasts being relayed as "update_wifi_info" intents with wifiState and
 * connectState extras, and notification 1000, which appears when the outside check after a join is
 * redirected. A tap on the notification's login button is imitated by broadcasting ACTION_BTN with
 * INTENT_BTN_LOGIN, and the backend's gateway flag shows whether that login reached it.
 */
package com.elrevan.wifi.services;

import static com.elrevan.wifi.beans.AccountsTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.elrevan.wifi.beans.AccountsTestSupport;
import com.elrevan.wifi.stub.BackendStub;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.List;

/** The portal notification of WifiAdminService, the boot start and the relay of wifi broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class WifiAdminServiceTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Rule
	public final TestRule session = AccountsTestSupport.session();

	@After
	public void tearDown() {
		BackendStub.reset();
	}

	@Test
	public void bootStartsTheServiceAndWifiBroadcastsAreRelayed() {
		// onReceive is called directly. Robolectric records the startService call instead of
		// running the service, so the check reads the recorded intent.
		new BootBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(WifiAdminService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()
				.getComponent().getClassName());

		final List<String> relayed = new ArrayList<>();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Each relay is recorded as "wifiState/connectState", with 0 for an extra that is
				// missing.
				relayed.add(intent.getIntExtra("wifiState", 0) + "/" + intent.getIntExtra("connectState", 0));
			}
		}, new IntentFilter("update_wifi_info"), Context.RECEIVER_NOT_EXPORTED);
		app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE,
				WifiManager.WIFI_STATE_ENABLED));
		app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_STATE,
				(android.os.Parcelable) SupplicantState.DISCONNECTED));
		shadowOf(Looper.getMainLooper()).idle();
		// 3 is WifiManager.WIFI_STATE_ENABLED. Each relay carries -1 in the extra its source did
		// not set, so the two broadcasts give two entries in send order.
		assertEquals("[3/-1, -1/8]", relayed.toString());
	}

	@Test
	public void portalAfterConnectPostsTheNotificationWhoseButtonLogsInThere() throws Exception {
		// A logged-in user with a token lets the notification's button log in at the gateway.
		AccountsTestSupport.login("13800000056");
		// The service is created directly, without the boot receiver, so its receivers are
		// registered for the broadcasts below.
		Robolectric.buildService(WifiAdminService.class).create().get();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		WifiInfo info = ShadowWifiInfo.newInstance();
		// Only the SSID is set; the broadcast's NetworkInfo is what reports the join.
		shadowOf(info).setSSID("闪店WiFi");
		NetworkInfo net = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
				true, NetworkInfo.State.CONNECTED);
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, net)
				.putExtra(WifiManager.EXTRA_WIFI_INFO, info));
		// the stand-in portal redirects the outside check: state 2
		await(() -> shadowOf(nm).getNotification(1000) != null);

		// This broadcast is what the notification button sends, so it imitates the tap without
		// using the notification's PendingIntent.
		app.sendBroadcast(new Intent(WifiAdminService.ACTION_BTN).putExtra(WifiAdminService.INTENT_NAME,
				WifiAdminService.INTENT_BTN_LOGIN));
		await(() -> BackendStub.online());
		// The notification is cancelled once the gateway login has gone through.
		assertNull(shadowOf(nm).getNotification(1000));
	}

	@Test
	public void aServiceStartedAgainAfterItsDestroyHandlesATapOnce() {
		// The first instance is destroyed before the second is created; a receiver left registered
		// by the first would handle the tap a second time.
		Robolectric.buildService(WifiAdminService.class).create().destroy();
		Robolectric.buildService(WifiAdminService.class).create(); // sticky restart
		app.sendBroadcast(new Intent(WifiAdminService.ACTION_BTN).putExtra(WifiAdminService.INTENT_NAME,
				WifiAdminService.INTENT_BTN_LOGIN));
		shadowOf(Looper.getMainLooper()).idle();
		// no network joined: the tap opens the portal page in a browser, once
		assertEquals(Intent.ACTION_VIEW, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
		// Nothing else was started, so exactly one receiver handled the tap.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
