package com.we2.merchant;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.we2.core.services.We2SpiceService;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What the Android host does for the app under Robolectric: it runs the SpiceService the screens
 * bind to, and lets the main looper run while background work answers.
 */
public class Host {

	public static void bindSpiceService() {
		Application application = RuntimeEnvironment.getApplication();
		We2SpiceService service = Robolectric.setupService(We2SpiceService.class);
		shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(application, We2SpiceService.class),
				service.onBind(new Intent(application, We2SpiceService.class)));
	}

	/**
	 * Runs the main looper until the condition holds, for at most 30 seconds.
	 */
	public static void waitFor(String what, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 30000;
		try {
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call()) {
					return;
				}
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(what, e);
		}
		fail("timed out waiting for " + what);
	}
}
