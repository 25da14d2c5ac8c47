package com.we2.core.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.we2.ln.Ln;
import com.we2.merchant.Host;
import com.we2.merchant.We2Application;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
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

	/** Log lines and the threads that wrote them, so that an answer is told from another registration's. */
	private final List<Object[]> lines = Collections.synchronizedList(new ArrayList<Object[]>());
	private PrintStream stream;

	@Before
	public void recordLogThreads() {
		stream = ShadowLog.stream;
		ShadowLog.stream = new PrintStream(new ByteArrayOutputStream()) {
			@Override
			public void println(String line) {
				lines.add(new Object[] {Thread.currentThread(), line});
			}
		};
	}

	@After
	public void stopRecording() {
		ShadowLog.stream = stream;
	}

	/** Waits until the thread that posted setMsgDeviceId with these parameters logs the backend's answer; returns it. */
	private String backendAnswer(final String sent) {
		final String[] answer = new String[1];
		Host.waitFor("setMsgDeviceId answered", () -> {
			Object poster = null;
			synchronized (lines) {
				for (Object[] line : lines) {
					if (((String) line[1]).contains(sent)) {
						poster = line[0];
					} else if (line[0] == poster && ((String) line[1]).contains("sendRegistrationIdToBackend() --> response: ")) {
						answer[0] = (String) line[1];
						return true;
					}
				}
			}
			return false;
		});
		return answer[0];
	}

	private void backendAnswered(String regId) {
		assertTrue(backendAnswer("msg_device_id=" + regId + ",").endsWith("{\"code\":200}"));
	}

	/** Waits until a registration id other than this one is stored; returns it. */
	private String storedAfter(final String before) {
		Host.waitFor("the registration id stored", () -> !prefs.getString(We2GCM.PROPERTY_REG_ID, before).equals(before));
		return prefs.getString(We2GCM.PROPERTY_REG_ID, "");
	}

	@Test
	public void signInAndStartRegisterThePhoneAndLogoutForgetsIt() throws Exception {
		Host.bindSpiceService();
		Ln.setLogLevel(Log.VERBOSE);
		// signing in (initMainUser) registers the phone and reports it for the new session
		Host.signUpOwner();
		String first = storedAfter("");
		assertTrue(first.startsWith("APA91"));
		assertEquals(1, prefs.getInt("appVersion", 0));
		backendAnswered(first);

		// a start without a stored id registers again (the application's onCreate); its
		// registration waits until the log level, which onCreate lowers, is set again
		prefs.edit().remove(We2GCM.PROPERTY_REG_ID).commit();
		final CountDownLatch levelSet = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				levelSet.await();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		context.onCreate();
		Ln.setLogLevel(Log.VERBOSE);
		levelSet.countDown();
		String second = storedAfter("");
		assertNotEquals(first, second);
		backendAnswered(second);

		We2Application.logout(context);
		assertFalse(prefs.contains(We2GCM.PROPERTY_REG_ID));
	}

	@Test
	public void registersAgainOnlyWhenTheAppVersionChangedAndKeepsWhatTheBackendTook() throws Exception {
		Host.bindSpiceService();
		String session = Host.signUpOwner().getSessionToken();
		storedAfter("");
		prefs.edit().putString(We2GCM.PROPERTY_REG_ID, "kept").putInt("appVersion", 1).commit();
		new We2GCM(context, false, session, true).initiate();
		registrationsDone();
		assertEquals("kept", prefs.getString(We2GCM.PROPERTY_REG_ID, ""));

		// the backend refuses it (no such session): it is not kept, so the next start tries again
		prefs.edit().putInt("appVersion", 0).commit();
		Ln.setLogLevel(Log.VERBOSE);
		new We2GCM(context, false, "token", true).initiate();
		assertFalse(backendAnswer("session_token=token,").endsWith("{\"code\":200}"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("kept", prefs.getString(We2GCM.PROPERTY_REG_ID, ""));

		new We2GCM(context, false, session, true).initiate();
		assertTrue(storedAfter("kept").startsWith("APA91"));
		assertEquals(1, prefs.getInt("appVersion", 0));
	}
}
