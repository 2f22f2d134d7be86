package com.elrevan.wifi;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.os.Bundle;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Ends a test cleanly: closes the screens it left open (which stops their banner timers) and
 * waits for its requests, downloads and image loads, running what they post to the main thread,
 * so that nothing of this test reaches the next one.
 */
public final class CleanEnd extends ExternalResource {
	private static final int CREATED = 0, STARTED = 1, RESUMED = 2;
	private final Map<Activity, Integer> open = new LinkedHashMap<>();
	private final Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
		@Override
		public void onActivityCreated(Activity activity, Bundle state) {
			open.put(activity, CREATED);
		}

		@Override
		public void onActivityStarted(Activity activity) {
			open.put(activity, STARTED);
		}

		@Override
		public void onActivityResumed(Activity activity) {
			open.put(activity, RESUMED);
		}

		@Override
		public void onActivityPaused(Activity activity) {
			open.put(activity, STARTED);
		}

		@Override
		public void onActivityStopped(Activity activity) {
			open.put(activity, CREATED);
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle state) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
			open.remove(activity);
		}
	};

	@Override
	protected void before() {
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(callbacks);
	}

	@Override
	protected void after() {
		Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
		List<Activity> activities = new ArrayList<>(open.keySet());
		Collections.reverse(activities);
		for (Activity activity : activities) {
			Integer state = open.get(activity);
			if (state == null) {
				continue;
			}
			if (state == RESUMED) {
				instrumentation.callActivityOnPause(activity);
			}
			if (state >= STARTED) {
				instrumentation.callActivityOnStop(activity);
			}
			instrumentation.callActivityOnDestroy(activity);
		}
		RuntimeEnvironment.getApplication().unregisterActivityLifecycleCallbacks(callbacks);
		settle();
	}

	/** Waits until no request, download or image load runs, running on the main thread what they post. */
	public static void settle() {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			Map.Entry<Thread, StackTraceElement[]> busy = busyThread();
			if (busy == null) {
				shadowOf(Looper.getMainLooper()).idle();
				if (busyThread() == null) {
					return;
				}
			} else if (System.currentTimeMillis() > end) {
				fail("still under way after 10 s: " + busy.getKey().getName() + " "
						+ Arrays.toString(busy.getValue()));
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * A thread that runs the app's code (a request, download or image load), or has been started
	 * and not reached its task yet, or null.
	 */
	private static Map.Entry<Thread, StackTraceElement[]> busyThread() {
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			if (thread.getKey() == Thread.currentThread()) {
				continue;
			}
			if (starting(thread.getKey(), thread.getValue())) {
				return thread;
			}
			for (StackTraceElement frame : thread.getValue()) {
				String name = frame.getClassName();
				if (name.startsWith("com.elrevan.wifi.") && !name.startsWith("com.elrevan.wifi.stub.")
						&& !name.matches(".*Test(Support)?(\\$.*)?")
						|| name.startsWith("com.nostra13.universalimageloader.core.LoadAndDisplayImageTask")) {
					return thread;
				}
			}
		}
		return null;
	}

	/**
	 * Whether a thread outside the JVM's own group runs no code but Thread's: just started (as a
	 * request that another request's reply starts), its stack still empty, or just ending.
	 */
	private static boolean starting(Thread thread, StackTraceElement[] frames) {
		ThreadGroup group = thread.getThreadGroup();
		if (group == null || group.getParent() == null) {
			return false;
		}
		for (StackTraceElement frame : frames) {
			if (!frame.getClassName().equals(Thread.class.getName())) {
				return false;
			}
		}
		return true;
	}
}
