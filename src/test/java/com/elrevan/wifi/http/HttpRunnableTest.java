/*
 * Calls the API the way the app does, through CommonUtil.makeThreadRequest, against BackendStub on
 * port 80, and blocks on a latch until the HttpCallBack fires, so each test reads the reply in
 * line. logIn follows the SMS flow: loginCode makes the server issue a code, smsCode reads it back
 * from the backend, and login.login's reply is saved through UserInfoManager so that later calls
 * carry its token. setUp starts the server (once per JVM), resets it and clears the saved user, so
 * every test begins logged out with zero request counts.
 */
package com.elrevan.wifi.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elrevan.wifi.CleanEnd;
import com.elrevan.wifi.beans.UserInfoManager;
import com.elrevan.wifi.mconst.AppConst;
import com.elrevan.wifi.stub.BackendStub;
import com.elrevan.wifi.utils.CommonUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** API calls as the app makes them (CommonUtil.makeThreadRequest, HttpRunnable) against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class HttpRunnableTest {
	@Rule
	public final CleanEnd cleanEnd = new CleanEnd();
	private static final String PHONE = "13800000001";

	@Before
	public void setUp() {
		BackendStub.start();
		BackendStub.reset();
		UserInfoManager.getInstance().clearUserInfo();
	}

	/**
	 * The callback may run on another thread: the AtomicReference carries the reply across, and
	 * the 15 s bound on the latch fails the test with the method's name instead of hanging.
	 */
	private static JSONObject call(long cacheTime, String method, String... params) throws InterruptedException {
		final AtomicReference<JSONObject> reply = new AtomicReference<>();
		final CountDownLatch done = new CountDownLatch(1);
		CommonUtil.makeThreadRequest(new HttpCallBack() {
			@Override
			public void back(JSONObject data, String m) {
				reply.set(data);
				done.countDown();
			}
		}, false, cacheTime, method, params);
		assertTrue(method + " answered", done.await(15, TimeUnit.SECONDS));
		return reply.get();
	}

	/** Logs in with an SMS code as AccountLoginActivity does and keeps the session. */
	private static void logIn() throws Exception {
		assertNotNull(call(0L, "login.loginCode", "platformUserId=" + PHONE,
				"UUID=" + CommonUtil.getMD5Password(CommonUtil.getImei()), "captcha="));
		// The backend removes the code when login.login accepts it, so it is read here between the
		// two calls.
		String code = BackendStub.smsCode(PHONE);
		JSONObject session = call(0L, "login.login", "platformUserId=" + PHONE, "code=" + code);
		UserInfoManager.getInstance().saveUserInfo(session, PHONE, code);
	}

	@Test
	public void roundTripCarriesTokenAndEncodedValues() throws Exception {
		logIn();
		String userId = UserInfoManager.getInstance().getUserInfo().getUserId();
		assertTrue(UserInfoManager.getInstance().getUserToken().length() > 0);

		// utf8Encode keeps the space and the '&' from splitting the '&'-joined body; the backend
		// URL-decodes each value, so the name comes back unchanged.
		JSONObject user = call(0L, "User.update", "name=" + CommonUtil.utf8Encode("小明 & co"));
		assertEquals(userId, user.getJSONObject("user").getString("userId"));
		assertEquals("小明 & co", user.getJSONObject("user").getString("name"));
	}

	@Test
	public void replyInsideCacheTimeMakesNoRequest() throws Exception {
		JSONObject first = call(60000L, "Market.run", "category=2", "page=1", "jsonOption=0", "desc=1");
		// HttpRunnable stores the reply just after handing it over
		String key = AppConst.REQUEST_BASE_URL + "?method=Market.run" + "category=2&page=1&jsonOption=0&desc=1";
		// The cache key is the base URL, "?method=Market.run", then the parameters joined by '&'
		// with no separator before the first. The loop waits up to 100 × 50 ms = 5 s for that
		// entry before the second call.
		for (int i = 0; i < 100 && CommonUtil.getSharedPrefrences(key).isEmpty(); i++) {
			Thread.sleep(50);
		}
		JSONObject again = call(60000L, "Market.run", "category=2", "page=1", "jsonOption=0", "desc=1");
		// One counted request for two calls means the second reply came from the cache.
		assertEquals(1, BackendStub.requests("Market.run"));
		assertEquals(first.getJSONArray("list").toString(), again.getJSONArray("list").toString());

		// Page 2 gives a different key, so it misses the cache and reaches the server.
		call(60000L, "Market.run", "category=2", "page=2", "jsonOption=0", "desc=1");
		assertEquals(2, BackendStub.requests("Market.run"));
	}

	@Test
	public void expiredTokenReLogsInAndUnknownPhoneClearsUser() throws Exception {
		logIn();
		// the server forgets the account: the token fails (1002), the saved re-login gets 4010
		BackendStub.reset();
		// After reset the token is unknown, the server answers 1002, and the callback gets null.
		assertNull(call(0L, "User.getUser"));
		CleanEnd.settle(); // the re-login and the clearing it ends in
		// One Login.run is the re-login with the saved password. The server has no account for the
		// phone, answers 4010, and that clears the user, token and saved userinfo checked below.
		assertEquals(1, BackendStub.requests("Login.run"));
		assertNull(UserInfoManager.getInstance().getUserInfo());
		assertEquals("", UserInfoManager.getInstance().getUserToken());
		assertEquals("", CommonUtil.getSharedPrefrences("userinfo"));
	}
}
