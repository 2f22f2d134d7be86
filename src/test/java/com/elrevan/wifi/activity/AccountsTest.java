/*
 * Drives the log-in, profile and feedback screens under Robolectric against BackendStub. The click
 * helper drains the main looper after each tap so that posted UI work runs, and assertToast drains
 * it again before reading the latest toast. Replies come back off the main thread, so the tests
 * poll with await on BackendStub request counts or on activity state rather than asserting right
 * after a click. Several tests read what the backend recorded, such as SMS codes, captchas and
 * feedback, and feed it back into the screens.
 */
package com.elrevan.wifi.activity;

import static com.elrevan.wifi.beans.AccountsTestSupport.await;
import static com.elrevan.wifi.beans.AccountsTestSupport.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.elrevan.wifi.CleanEnd;
import com.elrevan.wifi.R;
import com.elrevan.wifi.beans.AccountsTestSupport;
import com.elrevan.wifi.beans.UserInfoManager;
import com.elrevan.wifi.stub.BackendStub;
import com.elrevan.wifi.utils.CommonUtil;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The account screens against the stand-in backend: log-in, its checks, profile and feedback. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
	/**
	 * Every login-related test uses this account, and the log-in test also expects it stored as
	 * the user's phone and under a shared preference.
	 */
	private static final String PHONE = "13800000002";

	/**
	 * The tests assert absolute BackendStub request counts, such as exactly one Login.needCaptcha
	 * after typing a phone, so they rely on the per-test setup this rule provides.
	 */
	@Rule
	public final TestRule session = AccountsTestSupport.session();

	/**
	 * Idling the main looper after the click runs whatever the click posted, such as a toast or a
	 * dialog transaction, before the caller checks the screen.
	 */
	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The log-in tests rely on setting the text firing the field's listeners: typing a full phone
	 * is followed by a Login.needCaptcha request.
	 */
	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Compares against the resource string from the application context. Only the most recent
	 * toast is visible here, so each check has to follow directly after the action that shows it.
	 */
	private static void assertToast(int resId) {
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(RuntimeEnvironment.getApplication().getString(resId), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void logsInWithPhoneAndSmsCode() throws Exception {
		AccountLoginActivity activity = Robolectric.buildActivity(AccountLoginActivity.class).setup().get();
		type(activity, R.id.login_qaet_account, PHONE);
		// The test waits for the captcha-need check triggered by typing before it sends a code.
		await(() -> BackendStub.requests("Login.needCaptcha") == 1);
		click(activity, R.id.register_captcha_send_click);
		await(() -> BackendStub.smsCode(PHONE) != null);
		// After two seconds of looper time the countdown has started, and the send button stays
		// disabled while it runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		View send = activity.findViewById(R.id.register_captcha_send_click);
		assertFalse(send.isEnabled()); // counting down

		// The code the stub generated for this phone is typed back, so the log-in is accepted.
		type(activity, R.id.register_captcha_text, BackendStub.smsCode(PHONE));
		click(activity, R.id.login_click);
		await(activity::isFinishing);
		// A successful log-in finishes with result code 100. It leaves the phone both in
		// UserInfoManager and under the "userphoneNum" preference.
		assertEquals(100, shadowOf(activity).getResultCode());
		assertEquals(PHONE, UserInfoManager.getInstance().getUserInfo().getPhoneNumStr());
		assertEquals(PHONE, CommonUtil.getSharedPrefrences("userphoneNum"));
	}

	@Test
	public void imageCaptchaIsAskedForAfterTwoCodes() throws Exception {
		AccountLoginActivity activity = Robolectric.buildActivity(AccountLoginActivity.class).setup().get();
		type(activity, R.id.login_qaet_account, PHONE);
		// Two code requests in a row. Each one waits until the stub has counted it, because the
		// request runs off the main thread.
		for (int i = 1; i <= 2; i++) {
			final int n = i;
			click(activity, R.id.register_captcha_send_click);
			await(() -> BackendStub.requests("login.loginCode") == n);
		}
		CleanEnd.settle(); // the stub notes the second code after counting the request
		// Clearing and retyping the phone makes the screen ask again whether a captcha is needed.
		// After two codes, the reply shows the image captcha row.
		type(activity, R.id.login_qaet_account, "");
		type(activity, R.id.login_qaet_account, PHONE);
		View captchaRow = activity.findViewById(R.id.ll_login_image_captcha);
		await(() -> captchaRow.getVisibility() == View.VISIBLE);

		// The current code is kept so the last wait can tell that a new one was sent.
		String before = BackendStub.smsCode(PHONE);
		click(activity, R.id.register_captcha_send_click);
		// With the image captcha empty, the send is refused with a toast.
		assertToast(R.string.accounts_image_captcha_error);
		// The stub keys its captcha by the MD5 of the IMEI from CommonUtil, and the screen's
		// request must match that key for the next send to go through.
		type(activity, R.id.et_login_image_captcha, BackendStub.captcha(CommonUtil.getMD5Password(CommonUtil.getImei())));
		click(activity, R.id.register_captcha_send_click);
		await(() -> !BackendStub.smsCode(PHONE).equals(before));
	}

	@Test
	public void loginChecksShowTheirToasts() throws Exception {
		AccountLoginActivity activity = Robolectric.buildActivity(AccountLoginActivity.class).setup().get();
		// Seven digits is not a full number, so both buttons show the no-number toast.
		type(activity, R.id.login_qaet_account, "1380000");
		click(activity, R.id.register_captcha_send_click);
		assertToast(R.string.accounts_phone_error_no_number);
		click(activity, R.id.login_click);
		assertToast(R.string.accounts_phone_error_no_number);

		// With a valid number but no SMS code, log-in shows the empty-captcha toast.
		type(activity, R.id.login_qaet_account, PHONE);
		click(activity, R.id.login_click);
		assertToast(R.string.accounts_dialog_error_empty_captcha);
		((CheckBox) activity.findViewById(R.id.cb_account_protocol)).setChecked(false);
		// With the protocol box unchecked, both buttons are blocked with the protocol toast, even
		// though the number is valid.
		click(activity, R.id.register_captcha_send_click);
		assertToast(R.string.accounts_protocol_error_chinese);
		click(activity, R.id.login_click);
		assertToast(R.string.accounts_protocol_error_chinese);
		// None of the refused clicks reached the backend.
		assertEquals(0, BackendStub.requests("login.loginCode") + BackendStub.requests("login.login"));
	}

	/**
	 * Dialog fragments appear through a fragment transaction. Running pending transactions and
	 * idling makes the tagged fragment findable. The result is null if no fragment has that tag.
	 */
	private static DialogFragment shownDialog(Activity activity, String tag) {
		activity.getFragmentManager().executePendingTransactions();
		shadowOf(Looper.getMainLooper()).idle();
		return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
	}

	@Test
	public void profileSetsSexNicknameAndAvatar() throws Exception {
		login(PHONE);
		AccountProfileActivity profile = Robolectric.buildActivity(AccountProfileActivity.class).setup().get();
		TextView phone = profile.findViewById(R.id.profile_phone).findViewById(R.id.profile_item_content);
		assertEquals(PHONE, phone.getText().toString());

		click(profile, R.id.profile_sex);
		// Choosing female in the sex dialog sends the change, and the user's gender reads 1 once
		// the reply has been handled.
		shownDialog(profile, "SexSetDialog").getDialog().findViewById(R.id.sex_radioFemale).performClick();
		await(() -> UserInfoManager.getInstance().getUserInfo().getGender() == 1);
		CleanEnd.settle(); // the reply's other fields are kept after the gender

		click(profile, R.id.rl_change_avatar);
		// The camera option starts an image-capture intent from the profile.
		shownDialog(profile, "ChangeHeadDialog").getDialog().findViewById(R.id.tv_lm_camera).performClick();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(profile).getNextStartedActivity().getAction());

		click(profile, R.id.profile_nickname);
		Intent started = shadowOf(profile).getNextStartedActivity();
		assertEquals(AccountNicknameActivity.class.getName(), started.getComponent().getClassName());
		// The nickname screen is built from the very intent the profile started, so it receives
		// the same extras.
		AccountNicknameActivity nickname = Robolectric.buildActivity(AccountNicknameActivity.class, started).setup().get();
		type(nickname, R.id.accounts_nickname_text, "Neo");
		click(nickname, R.id.profile_nickname_submit);
		await(nickname::isFinishing);
		// Submitting finishes with result 102. Handing that result back to the profile makes it
		// show the new nickname.
		assertEquals(102, shadowOf(nickname).getResultCode());
		shadowOf(profile).receiveResult(started, 102, null);
		TextView name = profile.findViewById(R.id.profile_nickname).findViewById(R.id.profile_item_content);
		assertEquals("Neo", name.getText().toString());
	}

	@Test
	public void profileLogsOutWith101AndBackGives103() throws Exception {
		login(PHONE);
		AccountProfileActivity back = Robolectric.buildActivity(AccountProfileActivity.class).setup().get();
		// The back arrow finishes the profile at once with result 103. Logout below finishes only
		// after its request completes, with 101.
		click(back, R.id.linear_top_back);
		assertTrue(back.isFinishing());
		assertEquals(103, shadowOf(back).getResultCode());

		AccountProfileActivity profile = Robolectric.buildActivity(AccountProfileActivity.class).setup().get();
		click(profile, R.id.profile_logout);
		await(profile::isFinishing);
		assertEquals(101, shadowOf(profile).getResultCode());
		// Logout leaves no user in UserInfoManager and makes exactly one User.logout call.
		assertNull(UserInfoManager.getInstance().getUserInfo());
		assertEquals(1, BackendStub.requests("User.logout"));
	}

	@Test
	public void feedbackNeedsBothFieldsAndIsSent() throws Exception {
		FeedBackActivity activity = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
		// Content is checked before contact: an empty submit shows the content toast, and once
		// content is typed the contact toast appears.
		click(activity, R.id.btn_fb_submit);
		assertToast(R.string.fb_submit_toast_content);
		type(activity, R.id.et_feedback_content, "Slow at night");
		click(activity, R.id.btn_fb_submit);
		assertToast(R.string.fb_submit_toast_contact);
		type(activity, R.id.et_feedback_contact, "a@b.example");
		click(activity, R.id.btn_fb_submit);
		await(activity::isFinishing);
		// The stub records each feedback entry as the contact, a colon and a space, then the
		// content.
		assertEquals("a@b.example: Slow at night", BackendStub.feedback().get(0));
	}
}
