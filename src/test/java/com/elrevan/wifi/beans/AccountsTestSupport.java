package com.elrevan.wifi.beans;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elrevan.wifi.CleanEnd;
import com.elrevan.wifi.stub.BackendStub;
import com.elrevan.wifi.utils.CommonUtil;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Shared steps of the account tests: a fresh backend and session, requests, waiting for replies. */
public final class AccountsTestSupport {
	private AccountsTestSupport() {
	}

	/** A fresh stand-in backend and no session in memory (as after a restart with empty prefs). */
	public static void reset() throws Exception {
		BackendStub.start();
		BackendStub.reset();
		restart();
	}

	/** A fresh backend and session before each test; after it a clean end, then the session in memory dropped. */
	public static TestRule session() {
		return RuleChain.outerRule(new ExternalResource() {
			@Override
			protected void before() throws Throwable {
				reset();
			}

			@Override
			protected void after() {
				try {
					restart();
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		}).around(new CleanEnd());
	}

	/** Drops the session held in memory, as a restart of the app does; the prefs stay. */
	public static void restart() throws Exception {
		Field instance = UserInfoManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** Runs the main looper until the condition holds (network replies come from other threads). */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(10);
		}
	}

	/** One API call through the app's request path; the reply's data, or null. */
	public static JSONObject request(String method, String... params) throws InterruptedException {
		final AtomicReference<JSONObject> reply = new AtomicReference<>();
		final CountDownLatch done = new CountDownLatch(1);
		CommonUtil.makeThreadRequest((data, m) -> {
			reply.set(data);
			done.countDown();
		}, false, 0L, method, params);
		done.await(10, TimeUnit.SECONDS);
		return reply.get();
	}

	/** Logs the phone in with an SMS code, as the log-in screen does, and keeps the session. */
	public static void login(String phone) throws InterruptedException {
		String uuid = CommonUtil.getMD5Password(CommonUtil.getImei());
		request("login.loginCode", "platformUserId=" + phone, "UUID=" + uuid, "captcha=");
		String code = BackendStub.smsCode(phone);
		JSONObject data = request("login.login", "platformUserId=" + phone, "code=" + code);
		assertNotNull(data);
		UserInfoManager.getInstance().saveUserInfo(data, phone, code);
	}
}
