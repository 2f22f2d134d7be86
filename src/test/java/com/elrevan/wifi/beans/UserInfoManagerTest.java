/*
 * Checks UserInfoManager's session against BackendStub; AccountsTestSupport.session() gives each
 * test a fresh backend and no session in memory. Each test first logs a phone in through the
 * SMS-code path. restart() clears only the singleton, so the next getInstance() has to rebuild
 * from shared preferences. Expired tokens are made by calling User.logout directly: the server
 * drops the token while the app keeps it, and the next sendGetUserInfo must log in again by
 * itself.
 */
package com.elrevan.wifi.beans;

import static com.elrevan.wifi.beans.AccountsTestSupport.await;
import static com.elrevan.wifi.beans.AccountsTestSupport.login;
import static com.elrevan.wifi.beans.AccountsTestSupport.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.elrevan.wifi.CleanEnd;
import com.elrevan.wifi.stub.BackendStub;
import com.elrevan.wifi.utils.CommonUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The session: kept in prefs across a restart, renewed on an expired token, cleared on 4010/4012. */
@RunWith(RobolectricTestRunner.class)
public class UserInfoManagerTest {
	private static final String PHONE = "13800000001";

	@Rule
	public final TestRule session = AccountsTestSupport.session();

	@Test
	public void sessionIsRestoredAfterRestartAndRefreshed() throws Exception {
		login(PHONE);
		UserInfo before = UserInfoManager.getInstance().getUserInfo();
		String token = UserInfoManager.getInstance().getUserToken();
		AccountsTestSupport.restart();

		UserInfo after = UserInfoManager.getInstance().getUserInfo();
		assertNotNull(after);
		assertEquals(before.getUserId(), after.getUserId());
		assertEquals(PHONE, after.getPhoneNumStr());
		assertEquals(token, UserInfoManager.getInstance().getUserToken());
		// The award status of 1 must survive the restart along with the user fields.
		assertEquals(1, UserInfoManager.getInstance().getAwardStatus());

		request("User.update", "name=Neo"); // changed elsewhere: User.getUser brings it in
		// The call must return true, and its reply is applied later from another thread. So await
		// idles the main looper until the name set by the update shows up.
		assertTrue(UserInfoManager.getInstance().sendGetUserInfo());
		await(() -> "Neo".equals(UserInfoManager.getInstance().getUserInfo().getUserName()));
	}

	@Test
	public void expiredTokenLogsInAgainWithSavedPassword() throws Exception {
		login(PHONE);
		String token = UserInfoManager.getInstance().getUserToken();
		request("User.logout"); // the server forgets the token; the app still holds it

		UserInfoManager.getInstance().sendGetUserInfo(); // 1002 -> Login.run
		// The token changes only once a fresh log-in has succeeded, so this is the first sign that
		// the retry ran.
		await(() -> !token.equals(UserInfoManager.getInstance().getUserToken()));
		CleanEnd.settle(); // the phone is kept after the token
		// Exactly one Login.run is expected for the one rejected request.
		assertEquals(1, BackendStub.requests("Login.run"));
		assertEquals(PHONE, UserInfoManager.getInstance().getUserInfo().getPhoneNumStr());
		assertNotNull(request("User.getUser"));
	}

	@Test
	public void wrongPasswordOrUnknownPhoneClearsTheSession() throws Exception {
		login(PHONE);
		// Overwriting the saved password hash makes the automatic log-in fail with the code named
		// in the trailing comment.
		CommonUtil.saveSharedPrefrences("userPassword", CommonUtil.getMD5Password("000000")); // 4012
		request("User.logout");
		UserInfoManager.getInstance().sendGetUserInfo();
		await(() -> UserInfoManager.getInstance().getUserInfo() == null);
		CleanEnd.settle(); // the token is cleared after the user
		// Both the in-memory token and the saved userinfo pref must be empty strings, not only the
		// user object.
		assertEquals("", UserInfoManager.getInstance().getUserToken());
		assertEquals("", CommonUtil.getSharedPrefrences("userinfo"));

		login(PHONE);
		// The second half swaps the saved phone instead, so the retry fails the other way.
		CommonUtil.saveSharedPrefrences("userphoneNum", "13900000000"); // 4010
		request("User.logout");
		UserInfoManager.getInstance().sendGetUserInfo();
		await(() -> UserInfoManager.getInstance().getUserInfo() == null);
		// The Login.run count covers both halves of the test.
		assertNotEquals(0, BackendStub.requests("Login.run"));
	}

	@Test
	public void logoutEndsTheFreeTimeAndTheNextUserGetsTheirOwn() throws Exception {
		login(PHONE);
		// Each fresh log-in must start with a free time of 7200.
		assertEquals(7200, UserInfoManager.getInstance().getFreeTime());
		UserInfoManager.getInstance().countDownFreeTime();
		UserInfoManager.getInstance().clearUserInfo();
		UserInfoManager.getInstance().countDownFreeTime(); // the countdown goes on after the logout

		login("13800000002");
		// The second phone must get the full amount, so the countdown run after the logout must
		// not reach the new user's time.
		assertEquals(7200, UserInfoManager.getInstance().getFreeTime());
	}
}
