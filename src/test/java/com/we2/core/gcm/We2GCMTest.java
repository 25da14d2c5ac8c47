package com.we2.core.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.we2.ln.Ln;
import com.we2.merchant.Host;
import com.we2.merchant.We2Application;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Registration for push messages and its report to the backend.
 */
@RunWith(RobolectricTestRunner.class)
public class We2GCMTest {

	private final Application context = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

	/** Waits until the registrations already started (AsyncTasks, run one after another) are done. */
	private static void registrationsDone() throws InterruptedException {
		final CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				done.countDown();
			}
		});
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	/** Waits for the backend's answer to the n-th setMsgDeviceId, as the app logs it. */
	private static void backendAnswered(final int n) {
		Host.waitFor("setMsgDeviceId answered", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				int answered = 0;
				for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
					answered += item.msg.equals("sendRegistrationIdToBackend() --> response: {\"code\":200}") ? 1 : 0;
				}
				return answered == n;
			}
		});
	}

	@Test
	public void signInAndStartRegisterThePhoneAndLogoutForgetsIt() throws Exception {
		Host.bindSpiceService();
		Ln.setLogLevel(Log.VERBOSE);
		// signing in (initMainUser) registers the phone and reports it for the new session
		Host.signUpOwner();
		registrationsDone();
		String first = prefs.getString(We2GCM.PROPERTY_REG_ID, "");
		assertTrue(first.startsWith("APA91"));
		assertEquals(1, prefs.getInt("appVersion", 0));
		backendAnswered(1);

		// a start without a stored id registers again (the application's onCreate)
		prefs.edit().remove(We2GCM.PROPERTY_REG_ID).commit();
		context.onCreate();
		Ln.setLogLevel(Log.VERBOSE);
		registrationsDone();
		assertNotEquals(first, prefs.getString(We2GCM.PROPERTY_REG_ID, ""));
		backendAnswered(2);

		We2Application.logout(context);
		assertFalse(prefs.contains(We2GCM.PROPERTY_REG_ID));
	}

	@Test
	public void registersAgainOnlyWhenTheAppVersionChanged() throws Exception {
		prefs.edit().putString(We2GCM.PROPERTY_REG_ID, "kept").putInt("appVersion", 1).commit();
		new We2GCM(context, false, "token", true).initiate();
		registrationsDone();
		assertEquals("kept", prefs.getString(We2GCM.PROPERTY_REG_ID, ""));

		prefs.edit().putInt("appVersion", 0).commit();
		new We2GCM(context, false, "token", true).initiate();
		registrationsDone();
		assertTrue(prefs.getString(We2GCM.PROPERTY_REG_ID, "").startsWith("APA91"));
		assertEquals(1, prefs.getInt("appVersion", 0));
	}
}
