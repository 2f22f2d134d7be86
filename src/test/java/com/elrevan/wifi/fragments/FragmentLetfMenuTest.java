/*
 * Tests FragmentLetfMenu hosted in a bare FragmentActivity; AccountsTestSupport.session() gives
 * each test a fresh backend and no signed-in user. showMenu adds the fragment and idles the looper
 * so its view exists. clickStarts and text read from that view and from the shadow's record of
 * started activities. Tests that log in do so before showMenu, so the header is drawn for that
 * user, and replies from other threads are waited for with await. The last test drives
 * AndroidShareDialog on its own through its row of targets.
 */
package com.elrevan.wifi.fragments;

import static com.elrevan.wifi.beans.AccountsTestSupport.await;
import static com.elrevan.wifi.beans.AccountsTestSupport.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elrevan.wifi.R;
import com.elrevan.wifi.activity.AccountLoginActivity;
import com.elrevan.wifi.activity.AccountProfileActivity;
import com.elrevan.wifi.activity.DownloadListActivity;
import com.elrevan.wifi.activity.FeedBackActivity;
import com.elrevan.wifi.activity.WebViewActivity;
import com.elrevan.wifi.beans.AccountsTestSupport;
import com.elrevan.wifi.beans.UserInfoManager;
import com.elrevan.wifi.download.DownloadTaskManager;
import com.elrevan.wifi.stub.BackendStub;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/** The left menu against the stand-in backend: header, sign-in, pages, update and share. */
@RunWith(RobolectricTestRunner.class)
public class FragmentLetfMenuTest {
	private static final String PHONE = "13800000003";
	private FragmentActivity activity;
	private View menu;

	@Rule
	public final TestRule session = AccountsTestSupport.session();

	private void showMenu() {
		// setup() creates and resumes the host, so the fragment added next reaches the resumed
		// state at once.
		activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		FragmentLetfMenu fragment = new FragmentLetfMenu();
		// commitNow attaches the fragment synchronously, and the idle lets posted work run before
		// getView is read.
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		shadowOf(Looper.getMainLooper()).idle();
		menu = fragment.getView();
	}

	/** Clicks the view and names the screen it started. */
	private String clickStarts(int id) {
		menu.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Returns the next intent the shadow recorded as started, so each call reads the screen
		// this click opened.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent.getComponent().getClassName();
	}

	private String text(int id) {
		return ((TextView) menu.findViewById(id)).getText().toString();
	}

	@Test
	public void loggedOutHeaderAndSignInOpenLogin() throws Exception {
		showMenu();
		assertEquals(View.VISIBLE, menu.findViewById(R.id.btn_account).getVisibility());
		assertEquals(AccountLoginActivity.class.getName(), clickStarts(R.id.ll_user_account));
		assertEquals(AccountLoginActivity.class.getName(), clickStarts(R.id.hiv_sign));
		// Tapping sign-in while logged out must open the log-in screen without asking the backend
		// for the award.
		assertEquals(0, BackendStub.requests("User.getLoginAward"));
	}

	@Test
	public void headerShowsUserAndSignInAddsGolds() throws Exception {
		login(PHONE);
		showMenu();
		assertEquals(UserInfoManager.getInstance().getUserInfo().getUserName(), text(R.id.tv_account_name));
		assertEquals(View.GONE, menu.findViewById(R.id.btn_account).getVisibility());
		// A new user starts with 0 golds in the my_exchangeDes format.
		assertEquals(activity.getString(R.string.my_exchangeDes, 0), text(R.id.tv_my_golds));

		menu.findViewById(R.id.hiv_sign).performClick();
		// Signing in adds 10 golds, shown both on the label and in the backend's count.
		await(() -> text(R.id.tv_my_golds).equals(activity.getString(R.string.my_exchangeDes, 10)));
		assertEquals(10, BackendStub.golds(PHONE));
		assertFalse(menu.findViewById(R.id.hiv_sign).isEnabled()); // signed for today
		assertEquals(AccountProfileActivity.class.getName(), clickStarts(R.id.ll_user_account));
	}

	@Test
	public void aUserReplyComingAfterTheMenuIsGoneIsDropped() throws Exception {
		login(PHONE);
		showMenu();
		FragmentLetfMenu fragment = (FragmentLetfMenu) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
		Field field = FragmentLetfMenu.class.getDeclaredField("mHandler");
		field.setAccessible(true);
		Handler handler = (Handler) field.get(fragment);
		// The test then waits for a message of what 1 on mHandler, which the reply to this call
		// posts.
		fragment.showCurrentFragment();
		// the reply is in the queue when the menu goes, and is handled after
		for (long end = System.currentTimeMillis() + 10000; !handler.hasMessages(1); Thread.sleep(10)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
		}
		// Removes the fragment while the message is still queued. Idling then handles it after the
		// view is gone; this must not throw and must leave nothing queued.
		activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(handler.hasMessages(1));
	}

	@Test
	public void entriesOpenTheirPages() throws Exception {
		login(PHONE);
		showMenu();
		// The two arrays are matched by index. Each entry opens WebViewActivity on a URL that ends
		// in its method, with the token extra set.
		String[] methods = {"Lottery.run", "Market.exchange", "user.goldsLog"};
		int[] ids = {R.id.hiv_lottery, R.id.my_exchange, R.id.tv_my_golds_click};
		for (int i = 0; i < ids.length; i++) {
			menu.findViewById(ids[i]).performClick();
			Intent page = shadowOf(activity).getNextStartedActivity();
			assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
			assertTrue(page.getStringExtra("url").endsWith("?method=" + methods[i]));
			assertTrue(page.getBooleanExtra("token", false));
		}
		assertEquals(DownloadListActivity.class.getName(), clickStarts(R.id.download_manager));
		assertEquals(FeedBackActivity.class.getName(), clickStarts(R.id.mine_feedback));
		menu.findViewById(R.id.mine_share).performClick();
		// Share shows a dialog instead of starting a screen.
		assertTrue(ShadowDialog.getLatestDialog() instanceof AndroidShareDialog);
	}

	@Test
	public void newerVersionIsOfferedAndDownloaded() throws Exception {
		showMenu();
		String url = "http://data.wifi-app.example:2088/apk/wifi-app.apk";
		TextView subtitle = menu.findViewById(R.id.check_update).findViewById(R.id.labby_item_subtitleright);
		// The update row's right subtitle changes to mine_update_new once the version check reply
		// arrives.
		await(() -> subtitle.getText().toString().equals(activity.getString(R.string.mine_update_new)));
		menu.findViewById(R.id.check_update).performClick();
		// The click queues the app's apk with DownloadTaskManager under the backend's apk link.
		assertNotNull(DownloadTaskManager.getInstance().queryDownloadTask(url));
	}

	@Test
	public void shareHandsTheInvitationToTheChosenApp() {
		activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		new AndroidShareDialog(activity).show();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog's content holds a row of share targets as its first child, and targets are
		// picked by their position in it.
		ViewGroup row = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		row.getChildAt(2).performClick(); // QQ
		Intent qq = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, qq.getAction());
		assertEquals("com.tencent.mobileqq", qq.getPackage());
		// The target at index 2 gets an ACTION_SEND for a fixed package whose text includes
		// invite_url, and the dialog closes after the choice.
		assertTrue(qq.getStringExtra(Intent.EXTRA_TEXT).contains(activity.getString(R.string.invite_url)));
		assertFalse(dialog.isShowing());

		new AndroidShareDialog(activity).show();
		row = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		row.getChildAt(4).performClick(); // other
		Intent other = shadowOf(activity).getNextStartedActivity();
		// The target at index 4 wraps the same send intent in a system chooser.
		assertEquals(Intent.ACTION_CHOOSER, other.getAction());
		assertEquals(Intent.ACTION_SEND, ((Intent) other.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
	}
}
