/*
 * Walks AccessController through open, fail and success for a signed-in consumer, using a real
 * activity's SpiceManager. Each callback is recorded as a short string in last, and await polls
 * until one arrives and then clears it, so every step sees only its own result and the steps run
 * strictly in sequence. Fail with no window open reports closed, a second open reports the KO
 * error, open after success reports not found, and open after a logout reports opened again.
 */
package com.we2.core.net;

import static org.junit.Assert.assertEquals;

import com.octo.android.robospice.SpiceManager;
import com.we2.core.activities.We2SpiceFragmentActivity;
import com.we2.core.model.User;
import com.we2.merchant.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * AccessController's Facebook login events against the backend's access controller entry.
 */
@RunWith(RobolectricTestRunner.class)
public class AccessControllerTest {

	/**
	 * Set by any of the four callbacks and cleared by await; a non-null value means a result not
	 * yet read.
	 */
	private String last;

	private final AccessController.AccessControllerAction action = new AccessController.AccessControllerAction() {
		public void accessControllerNotFound() {
			last = "not found";
		}

		public void accessControllerOpened() {
			last = "opened";
		}

		public void accessControllerClosed() {
			last = "closed";
		}

		public void accessControllerError(int errorCode, String errorMessage) {
			// Only the code is kept, because the test compares it with the KO constant.
			last = "error " + errorCode;
		}
	};

	private String await(String what) {
		Host.waitFor(what, () -> last != null);
		// Clearing after the read makes the next wait block until a fresh callback arrives,
		// instead of returning the previous one.
		String answer = last;
		last = null;
		return answer;
	}

	@Test
	public void loginEventsOpenAndCloseTheWindow() throws Exception {
		Host.bindSpiceService();
		User consumer = Host.signInConsumer("Portal");
		// setup runs the activity through its lifecycle, so its SpiceManager is started before the
		// calls use it.
		We2SpiceFragmentActivity activity = Robolectric.buildActivity(We2SpiceFragmentActivity.class).setup().get();

		AccessController.fail(activity, action); // no window is left open
		assertEquals("closed", await("fail"));
		AccessController.open(activity, action);
		assertEquals("opened", await("open"));
		// a second start while the window is open: ko
		AccessController.open(activity, action);
		assertEquals("error " + AccessController.ERROR_ACCESS_CONTROLLER_REQUEST_KO, await("open again"));
		AccessController.success(consumer, activity, action);
		assertEquals("closed", await("success"));
		// the client is online now: the portal page answers, not JSON
		AccessController.open(activity, action);
		assertEquals("not found", await("open while online"));

		// offline again (logout), a new window opens
		Answer<String> logout = new Answer<String>();
		// The logout Answer is read with get, so a failed logout fails the test before the next
		// open.
		SpiceManager spiceManager = activity.getSpiceManager();
		We2Server.logout(activity, spiceManager, logout);
		logout.get("logout");
		AccessController.open(activity, action);
		assertEquals("opened", await("open after logout"));
		AccessController.fail(activity, action);
		assertEquals("closed", await("fail after open"));
	}
}
