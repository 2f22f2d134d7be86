/*
 * Drives MainActivity under Robolectric against the shadow WifiManager and ConnectivityManager and
 * the local backend, and checks the home Wi-Fi panel's rows, the overlay fragment in
 * tab_tool_frame, and the networks the panel adds, enables or disables. Each test seeds scan
 * results or saved configurations before start(), clicks a panel row or list item, and idles the
 * main looper so that posted work and fragment transactions have run before it reads texts,
 * visibility or the shadow's last enabled network. connected() reports a finished join through
 * both shadows and a NETWORK_STATE_CHANGED broadcast. After that, await polls until the portal
 * check has opened DisconnectFragment, because that result is not ready once the looper goes idle.
 */
package com.elrevan.wifi.fragments;

import static com.elrevan.wifi.beans.AccountsTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elrevan.wifi.MainActivity;
import com.elrevan.wifi.R;
import com.elrevan.wifi.activity.AccountLoginActivity;
import com.elrevan.wifi.activity.WebViewActivity;
import com.elrevan.wifi.beans.AccountsTestSupport;
import com.elrevan.wifi.stub.BackendStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/** The Wi-Fi panel of the home screen on Robolectric's WifiManager and the stand-in portal. */
@RunWith(RobolectricTestRunner.class)
public class WifiPanelTest {
	/**
	 * An SSID that WifiAdmin.getOffWifiList keeps (see WifiRulesTest), so a scan that holds it
	 * makes the panel offer that hotspot.
	 */
	private static final String OFF = "闪店WiFi";
	private final Context app = RuntimeEnvironment.getApplication();
	private final WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
	private MainActivity activity;

	@Rule
	public final TestRule session = AccountsTestSupport.session();

	@Before
	public void setUp() {
		// Runs before each test's start(), so anything the activity reads from getDhcpInfo during
		// setup is this empty DhcpInfo.
		shadowOf(wm).setDhcpInfo(new DhcpInfo());
	}

	@After
	public void tearDown() {
		// The backend's accounts, tokens, request counts and gateway login outlive a test (they
		// sit in system properties), so a login made here would otherwise make the next test's
		// outside check pass at once.
		BackendStub.reset();
	}

	private void start() {
		// setup() takes the activity through create, start and resume; the idle then runs what
		// those steps posted to the main looper, so the panel has its first state when start()
		// returns.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the panel's 1.5 s refresh run. */
	private void tick() {
		// 1600 ms is 100 ms past one refresh period; an idle shorter than the period could end
		// before the refresh fires and leave the old panel on screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
	}

	private void scans(ScanResult... results) {
		// The results are copied into a growable ArrayList; Arrays.asList alone gives a fixed-size
		// view.
		shadowOf(wm).setScanResults(new ArrayList<>(Arrays.asList(results)));
	}

	private static ScanResult scan(String ssid, String bssid, int level) {
		ScanResult r = new ScanResult();
		r.SSID = ssid;
		r.BSSID = bssid;
		// No WEP or WPA mark means an open hotspot: CommonUtil.getSecurity("[ESS]") is 0.
		r.capabilities = "[ESS]";
		r.level = level;
		return r;
	}

	private String text(int panel, int id) {
		// Looks the id up inside the given panel, because the same ids (text_ssid,
		// text_link_state) occur in both linear_fast and linear_wifi.
		return ((TextView) activity.findViewById(panel).findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private Fragment overlay() {
		// null means no overlay is open; the tests use that to see an overlay close after a join
		// or a disconnect.
		return activity.getSupportFragmentManager().findFragmentById(R.id.tab_tool_frame);
	}

	/** The device joins the network, as the system reports it. */
	private void connected(String ssid, String bssid, int netId) throws Exception {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setBSSID(bssid);
		shadowOf(info).setRssi(-60);
		shadowOf(info).setNetworkId(netId);
		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.5"));
		// Both the WifiManager and the ConnectivityManager shadows are set before the broadcast,
		// so a receiver that queries either service instead of reading the extras sees the same
		// joined network.
		shadowOf(wm).setConnectionInfo(info);
		NetworkInfo net = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
				true, NetworkInfo.State.CONNECTED);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, net);
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, net)
				.putExtra(WifiManager.EXTRA_WIFI_INFO, info));
	}

	@Test
	public void panelOffersWifiOnThenFastConnectForOneHotspotAndTheListForSeveral() {
		// Wi-Fi is off before start(), so the first panel drawn is the fast row with the
		// wifi_close and open_wifi texts.
		wm.setWifiEnabled(false);
		start();
		assertTrue(shown(R.id.linear_fast));
		assertEquals(app.getString(R.string.wifi_close), text(R.id.linear_fast, R.id.text_ssid));
		assertEquals(app.getString(R.string.open_wifi), text(R.id.linear_fast, R.id.text_link_state));

		// Only OFF among these names is an app hotspot. Home is stronger (-40) but is not offered,
		// so after the click turns Wi-Fi on, the next refresh names OFF in the fast row.
		scans(scan(OFF, "00:00:00:00:00:02", -60), scan("Home", "00:00:00:00:00:03", -40));
		activity.findViewById(R.id.linear_fast).performClick();
		assertTrue(wm.isWifiEnabled());
		tick();
		assertEquals(app.getString(R.string.wifi_find_fast, OFF), text(R.id.linear_fast, R.id.text_ssid));

		// A second app hotspot in the scan swaps the single fast row for the multi-hotspot row at
		// the next refresh.
		scans(scan(OFF, "00:00:00:00:00:02", -60), scan("闪电WiFi", "00:00:00:00:00:04", -80));
		tick();
		assertTrue(shown(R.id.linear_multiwifi));
		assertFalse(shown(R.id.linear_fast));
	}

	@Test
	public void hotspotListShowsNamesAndSignalAndATapConnectsOrDisconnects() {
		// Two app hotspots are present from the first refresh, so start() shows linear_multiwifi
		// and a click on it opens the list.
		scans(scan(OFF, "00:00:00:00:00:02", -60), scan("闪电WiFi", "00:00:00:00:00:04", -90));
		start();
		activity.findViewById(R.id.linear_multiwifi).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(overlay() instanceof WiFiListFragment);
		ListView list = (ListView) overlay().getView().findViewById(R.id.list_connect);
		// Position 2 is the second hotspot, the -90 dBm one, because position 0 is the list's
		// header row. Asking the adapter for the view directly needs no layout pass.
		View row = list.getAdapter().getView(2, null, list);
		assertEquals("闪电WiFi", ((TextView) row.findViewById(R.id.nameTextView)).getText().toString());
		assertEquals(R.drawable.wifilist_signal_icon1,
				shadowOf(((android.widget.ImageView) row.findViewById(R.id.imageView)).getDrawable()).getCreatedFromResId());

		// the first hotspot (after the list's header row): open and not saved, so it is added and joined
		list.performItemClick(null, 1, 1);
		// The item click adds a configuration for the open, unsaved hotspot and enables it. The
		// idle lets the overlay's removal commit before the null check.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(overlay());
		// getLastEnabledNetwork().first is the id passed to enableNetwork. The new configuration's
		// SSID must be quoted, as WifiConfiguration expects for text SSIDs.
		int netId = shadowOf(wm).getLastEnabledNetwork().first;
		assertEquals("\"" + OFF + "\"", shadowOf(wm).getWifiConfiguration(netId).SSID);
		assertTrue(shadowOf(wm).isNetworkEnabled(netId));

		// a tap on the hotspot the device is on disconnects it
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setBSSID("00:00:00:00:00:02");
		shadowOf(info).setNetworkId(netId);
		// The connection info now carries the first row's BSSID and the id just joined, so the
		// next tap on that row finds the hotspot the device is on and disables its network instead
		// of joining again.
		shadowOf(wm).setConnectionInfo(info);
		activity.findViewById(R.id.linear_multiwifi).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((ListView) overlay().getView().findViewById(R.id.list_connect)).performItemClick(null, 1, 1);
		assertFalse(shadowOf(wm).isNetworkEnabled(netId));
	}

	@Test
	public void joiningASavedHotspotChecksTheNetAndOpensTheOverlayWhenThePortalAsks() throws Exception {
		// A saved open configuration (KeyMgmt.NONE) for OFF exists before start(), so the
		// fast-connect click should reuse it and not add a second one; the size check below holds
		// the count at 1.
		WifiConfiguration saved = new WifiConfiguration();
		saved.SSID = "\"" + OFF + "\"";
		saved.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		wm.addNetwork(saved);
		scans(scan(OFF, "00:00:00:00:00:02", -60));
		start();
		activity.findViewById(R.id.linear_fast).performClick();
		// The linking text is read with no idle or tick in between, so the click itself sets it on
		// the connected panel.
		assertEquals(app.getString(R.string.link_state_linking), text(R.id.linear_wifi, R.id.text_link_state));
		int netId = shadowOf(wm).getLastEnabledNetwork().first;
		assertEquals("\"" + OFF + "\"", shadowOf(wm).getWifiConfiguration(netId).SSID);
		assertEquals(1, wm.getConfiguredNetworks().size());

		connected(OFF, "00:00:00:00:00:02", netId);
		// Runs the receiver of the broadcast that connected() sent, which puts the SSID on
		// linear_wifi.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(OFF, text(R.id.linear_wifi, R.id.text_ssid));
		// the stand-in portal redirects the outside check until the device logs in: state 2
		await(() -> overlay() instanceof DisconnectFragment);
		// By the time the login overlay is up, the link state shows the verification text rather
		// than linked, because the outside check was redirected.
		assertEquals(app.getString(R.string.link_state_verification), text(R.id.linear_wifi, R.id.text_link_state));
		View view = overlay().getView();
		// The overlay's title is wifi_login_link formatted with the hotspot's SSID.
		assertEquals(app.getString(R.string.wifi_login_link, OFF), ((TextView) view.findViewById(R.id.text_disconnect_name)).getText().toString());
	}

	@Test
	public void aTapOnASavedSecuredHotspotJoinsItWithItsSavedConfiguration() {
		WifiConfiguration saved = new WifiConfiguration();
		saved.SSID = "\"" + OFF + "\"";
		// The key is quoted, as WifiConfiguration takes a text passphrase.
		saved.preSharedKey = "\"password\"";
		saved.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		int savedId = wm.addNetwork(saved);
		ScanResult secured = scan(OFF, "00:00:00:00:00:02", -60);
		// With a WPA2-PSK capability getSecurity gives 2, so joining needs the saved key; the test
		// checks that the click uses the saved configuration without asking for one.
		secured.capabilities = "[WPA2-PSK-CCMP][ESS]";
		scans(secured);
		start();
		activity.findViewById(R.id.linear_fast).performClick();
		assertEquals(app.getString(R.string.link_state_linking), text(R.id.linear_wifi, R.id.text_link_state));
		// Same id as addNetwork returned and still one configuration: no new entry was made for
		// the secured hotspot.
		assertEquals(savedId, (int) shadowOf(wm).getLastEnabledNetwork().first);
		assertEquals(1, wm.getConfiguredNetworks().size());
	}

	@Test
	public void aScreenRecreatedWithAnOverlayOpenComesBackAndThePanelOpensItAgain() throws Exception {
		scans(scan(OFF, "00:00:00:00:00:02", -60), scan("闪电WiFi", "00:00:00:00:00:04", -90));
		// The controller is kept so the test can recreate the same activity, as a rotation does.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		activity.findViewById(R.id.linear_multiwifi).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(overlay() instanceof WiFiListFragment);

		// the phone is turned with the hotspot list open: the screen comes back, and the panel opens
		// the list again
		activity = controller.recreate().get();
		// Runs the restore after recreate; the fragment in tab_tool_frame is expected to come back
		// with the new activity.
		shadowOf(Looper.getMainLooper()).idle();
		activity.findViewById(R.id.linear_multiwifi).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The frame is visible again after the click, so the restored overlay is shown and not
		// left hidden.
		assertTrue(shown(R.id.tab_tool_frame));
		// the two hotspots between the list's header and footer rows
		assertEquals(2 + 2, ((ListView) overlay().getView().findViewById(R.id.list_connect)).getCount());

		// the same with the overlay of a hotspot whose portal asks for a login
		connected(OFF, "00:00:00:00:00:02", 7);
		// Both conditions are awaited, so the recreate below happens with the login overlay both
		// attached and on screen.
		await(() -> overlay() instanceof DisconnectFragment && shown(R.id.tab_tool_frame));
		activity = controller.recreate().get();
		shadowOf(Looper.getMainLooper()).idle();
		// On the recreated activity, a tap on the connected panel brings back the same login
		// overlay, still formatted with OFF.
		activity.findViewById(R.id.linear_wifi).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.wifi_login_link, OFF),
				((TextView) overlay().getView().findViewById(R.id.text_disconnect_name)).getText().toString());
	}

	@Test
	public void aHotspotLostWhileJoiningEndsTheLinking() {
		scans(scan(OFF, "00:00:00:00:00:02", -60));
		start();
		activity.findViewById(R.id.linear_fast).performClick();
		assertEquals(app.getString(R.string.link_state_linking), text(R.id.linear_wifi, R.id.text_link_state));
		// The detailed state goes CONNECTING and then DISCONNECTED while State is DISCONNECTED in
		// both. The panel has to give up linking on the second broadcast even though the hotspot
		// is still in the scan.
		for (NetworkInfo.DetailedState state : new NetworkInfo.DetailedState[]{NetworkInfo.DetailedState.CONNECTING,
				NetworkInfo.DetailedState.DISCONNECTED}) {
			NetworkInfo net = ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
			shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, net);
			app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, net));
		}
		tick();
		// After one refresh the panel is back to offering the same hotspot for fast connect.
		assertTrue(shown(R.id.linear_fast));
		assertEquals(app.getString(R.string.wifi_find_fast, OFF), text(R.id.linear_fast, R.id.text_ssid));
	}

	@Test
	public void overlayLogsInAtThePortalOrDisconnects() throws Exception {
		// No scans are seeded; the test starts from a join reported by the system, not from a tap.
		start();
		connected(OFF, "00:00:00:00:00:02", 7);
		await(() -> overlay() instanceof DisconnectFragment);
		// no user yet: the login screen
		overlay().getView().findViewById(R.id.btn_login).performClick();
		// getNextStartedActivity takes the intent off Robolectric's queue, so each call reads the
		// next activity started after the last one read.
		assertEquals(AccountLoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// a logged-in user: the device logs in at the portal, and the check finds the net
		AccountsTestSupport.login("13800000055");
		// The same button, now with a logged-in user, sends the token to the gateway. That takes
		// time, so the test awaits the overlay closing before it reads the gateway state.
		overlay().getView().findViewById(R.id.btn_login).performClick();
		await(() -> overlay() == null);
		assertTrue(BackendStub.online());
		// After the gateway login the outside check passes and the panel reads linked.
		assertEquals(app.getString(R.string.link_state_linked), text(R.id.linear_wifi, R.id.text_link_state));

		// another network's portal: its page in the web view; then disconnect from the overlay
		BackendStub.reset();
		// reset cleared the gateway login and the user's token. The DISCONNECTED broadcast ends
		// the first join before the CMCC one is reported.
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
						NetworkInfo.State.DISCONNECTED)));
		WifiConfiguration cmcc = new WifiConfiguration();
		cmcc.SSID = "\"CMCC\"";
		// No key management is set, and enableNetwork is called directly, so the shadow holds CMCC
		// as the enabled network that the disconnect below has to turn off.
		int cmccId = wm.addNetwork(cmcc);
		wm.enableNetwork(cmccId, true);
		connected("CMCC", "00:00:00:00:00:09", cmccId);
		await(() -> overlay() instanceof DisconnectFragment);
		overlay().getView().findViewById(R.id.btn_login).performClick();
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		// The web view is given the portal page to load through the "url" extra.
		assertNotNull(web.getStringExtra("url"));

		activity.findViewById(R.id.linear_wifi).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Disconnect closes the overlay and disables the CMCC network id, the one enabled above.
		overlay().getView().findViewById(R.id.btn_disconnect).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(overlay());
		assertFalse(shadowOf(wm).isNetworkEnabled(cmccId));
	}
}
