/*
 * Robolectric tests for the in-app web screens and the timed LoadingActivity, run with a logged-in
 * user. setUp resets the account test state, logs a number in, keeps its token and clears the
 * download manager's static instance. Each web screen is opened through page(), and the tests
 * check that the loaded URL carries the token. They then call the WebChromeClient callbacks by
 * hand to drive the progress bar, the title and the fullscreen video view, and call the
 * JavaScriptObject bridge registered as "JavaScriptInterface" directly.
 */
package com.elrevan.wifi.activity;

import static com.elrevan.wifi.beans.AccountsTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elrevan.wifi.CleanEnd;
import com.elrevan.wifi.R;
import com.elrevan.wifi.base.JavaScriptObject;
import com.elrevan.wifi.beans.AccountsTestSupport;
import com.elrevan.wifi.beans.UserInfoManager;
import com.elrevan.wifi.download.DownloadTaskManager;
import com.elrevan.wifi.stub.BackendStub;
import com.elrevan.wifi.utils.CommonUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.time.Duration;

/** The in-app web pages (WebViewActivity, WebViewPlayMediaActivity), their bridge, and LoadingActivity. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
	@Rule
	public final CleanEnd cleanEnd = new CleanEnd();
	/**
	 * The file the page asks to download; it is also the key later used to look the task up.
	 */
	private static final String APK = "http://data.wifi-app.example:2088/apk/notes.apk";

	/**
	 * Read after login; the screens are expected to append it to the loaded URL.
	 */
	private String token;

	@Before
	public void setUp() throws Exception {
		AccountsTestSupport.reset();
		AccountsTestSupport.login("13800000007");
		token = UserInfoManager.getInstance().getUserToken();
		Field me = DownloadTaskManager.class.getDeclaredField("sMe");
		me.setAccessible(true);
		me.set(null, null);
	}

	private static Intent page(String url) {
		// "token" set to true is what makes the screen add "&token=" and the user's token to the
		// URL.
		return new Intent().putExtra("url", url).putExtra("token", true);
	}

	@Test
	public void loadsThePageWithTheTokenAndItsBridgeWorks() throws Exception {
		String url = CommonUtil.getWebViewURL("Lottery.run", false);
		WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, page(url)).setup().get();
		WebView wv = (WebView) activity.findViewById(R.id.wv_common);
		ShadowWebView web = shadowOf(wv);
		assertEquals(url + "&token=" + token, web.getLastLoadedUrl());

		// the title and the progress follow the page
		ProgressBar bar = (ProgressBar) activity.findViewById(R.id.web_ProgressBar);
		web.getWebChromeClient().onProgressChanged(wv, 40);
		assertEquals(40, bar.getProgress());
		web.getWebChromeClient().onProgressChanged(wv, 100);
		assertEquals(View.GONE, bar.getVisibility());
		assertEquals(wv.getTitle(), ((TextView) activity.findViewById(R.id.tv_appname)).getText().toString());

		JavaScriptObject js = (JavaScriptObject) web.getJavascriptInterface("JavaScriptInterface");
		boolean found = false;
		for (ApplicationInfo app : js.getInstalledList()) {
			// The flag stays true once any entry matches, so the loop passes if the app's own
			// package is anywhere in the list.
			found |= app.packageName.equals(activity.getPackageName());
		}
		assertTrue(found);

		js.openLoginIn();
		assertEquals(AccountLoginActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// the page starts a download and hears its progress
		js.download("101", "Notes", APK, "http://data.wifi-app.example:2088/pic/notes.png");
		// Progress is sent back to the page by loading a javascript: URL from another thread, so
		// the test polls for it; String.valueOf keeps a null last URL from failing the check.
		await(() -> String.valueOf(web.getLastLoadedUrl()).startsWith("javascript:JavaInterface.updateProcess(101,"));
		assertNotNull(DownloadTaskManager.getInstance().queryDownloadTask(APK));

		// The count taken before the call lets the await demand exactly one more User.getUser
		// request.
		int asked = BackendStub.requests("User.getUser");
		js.onGetUserInfo();
		await(() -> BackendStub.requests("User.getUser") == asked + 1);

		// back: the page's history first, then the screen closes
		web.setCanGoBack(true);
		js.back();
		// Idling lets any work posted by back() run before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, web.getGoBackInvocations());
		assertFalse(activity.isFinishing());
		web.setCanGoBack(false);
		js.back();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aPageIsPausedAndResumedWithItsScreen() {
		String url = CommonUtil.getWebViewURL("Lottery.run", false);
		ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class, page(url)).setup();
		ShadowWebView web = shadowOf((WebView) controller.get().findViewById(R.id.wv_common));
		// Pausing and resuming the screen must be passed on to its WebView.
		controller.pause();
		assertTrue(web.wasOnPauseCalled());
		controller.resume();
		assertTrue(web.wasOnResumeCalled());
	}

	@Test
	public void aVideoPageRunsItsTitleScript() {
		WebViewPlayMediaActivity activity = Robolectric
				.buildActivity(WebViewPlayMediaActivity.class, page(CommonUtil.getWebViewURL("Video.run", false))).setup().get();
		// The title is asked for by loading a javascript: URL into the page.
		activity.setTitle();
		assertEquals("javascript:JavaInterface.getTitle()", shadowOf((WebView) activity.findViewById(R.id.wv_common)).getLastLoadedUrl());
	}

	@Test
	public void aVideoPageGoesFullscreenAndBack() {
		String url = CommonUtil.getWebViewURL("Video.run", false);
		WebViewPlayMediaActivity activity = Robolectric.buildActivity(WebViewPlayMediaActivity.class, page(url)).setup()
				.get();
		WebView wv = (WebView) activity.findViewById(R.id.wv_common);
		assertEquals(url + "&token=" + token, shadowOf(wv).getLastLoadedUrl());
		assertNotNull(shadowOf(wv).getJavascriptInterface("JavaScriptInterface"));

		WebChromeClient chrome = shadowOf(wv).getWebChromeClient();
		View video = new View(activity);
		// A new empty View and a callback that does nothing are enough to make the screen show its
		// video container.
		chrome.onShowCustomView(video, () -> {
		});
		assertEquals(View.VISIBLE, activity.findViewById(R.id.video_view).getVisibility());
		assertEquals(View.GONE, wv.getVisibility());
		// In fullscreen the title bar is hidden along with the WebView.
		assertEquals(View.GONE, activity.findViewById(R.id.ll_titlebar).getVisibility());
		chrome.onHideCustomView();
		assertEquals(View.GONE, activity.findViewById(R.id.video_view).getVisibility());
		assertEquals(View.VISIBLE, wv.getVisibility());
	}

	@Test
	public void theLoadingScreenClosesAfterItsTime() {
		LoadingActivity activity = Robolectric
				.buildActivity(LoadingActivity.class, new Intent().putExtra("time", 2000)).create().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertFalse(activity.isFinishing());
		// At 1900 ms the screen is still open, and 200 ms more passes the 2000 ms mark, so by then
		// it is finishing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(activity.isFinishing());
	}
}
