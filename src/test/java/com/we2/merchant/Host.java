package com.we2.merchant;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.we2.core.We2CoreApp;
import com.we2.core.model.Merchant;
import com.we2.core.model.User;
import com.we2.core.net.We2Server;
import com.we2.core.services.We2SpiceService;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What the Android host does for the app under Robolectric: it runs the SpiceService the screens
 * bind to, and lets the main looper run while background work answers. Also the fixtures the
 * tests share: a photo file, and a merchant signed up through the library.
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

	/**
	 * Waits for the backend replacement and prosody, which the build starts beside the tests.
	 */
	public static void awaitServers() {
		for (final int port : new int[] { 18080, 18081, 5222 }) {
			waitFor("port " + port, new Callable<Boolean>() {
				@Override
				public Boolean call() {
					try {
						new Socket("127.0.0.1", port).close();
						return true;
					} catch (Exception e) {
						return false;
					}
				}
			});
		}
	}

	/**
	 * A photo file on the device, as the camera and the crop leave one.
	 */
	public static String photo(int color) throws Exception {
		File file = File.createTempFile("photo", ".png");
		Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file.getAbsolutePath();
	}

	/**
	 * Registers a new merchant (unique email and router code) through We2Server and signs its owner
	 * in as LoginActivity does. The SpiceService must be bound.
	 */
	public static User signUpOwner() throws Exception {
		awaitServers();
		Application application = RuntimeEnvironment.getApplication();
		String unique = UUID.randomUUID().toString().replace("-", "").substring(0, 12).toUpperCase();
		Merchant merchant = new Merchant();
		merchant.setEmail("owner" + unique.toLowerCase() + "@shop.test");
		merchant.setPassword("secret1");
		merchant.setName("Shop " + unique);
		merchant.setPhoneNumber("555 0100");
		merchant.setCategory("1");
		merchant.setAddress("1 Main Street");
		merchant.setCity("Barcelona");
		merchant.setZipCode("08001");
		merchant.setOwnerName("Owner " + unique);
		merchant.setImageUrl(photo(0xff3366cc));
		merchant.setOwnerPhoto(photo(0xffcc6633));
		merchant.setRouterCode("0000" + unique);

		final User[] owner = new User[1];
		SpiceManager spiceManager = new SpiceManager(We2SpiceService.class);
		spiceManager.start(application);
		We2Server.registerMerchant(application, merchant, spiceManager, new RequestListener<User>() {
			@Override
			public void onRequestFailure(SpiceException spiceException) {
				throw new AssertionError(spiceException);
			}

			@Override
			public void onRequestSuccess(User user) {
				owner[0] = user;
			}
		});
		waitFor("the merchant registration", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return owner[0] != null;
			}
		});
		spiceManager.shouldStop();
		We2Application.initMainUser(application, owner[0]);
		return owner[0];
	}

	/**
	 * Registers a new consumer (a fresh gaid) through We2Server.registerUser, as the consumer app
	 * does, at the Wi-Fi access point the device is connected to (if any); the backend gives it its
	 * chat account. The SpiceService must be bound.
	 */
	public static User registerConsumer(String nickname, String pictureUrl) throws Exception {
		awaitServers();
		Application application = RuntimeEnvironment.getApplication();
		WifiManager wifiManager = (WifiManager) application.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager.getDhcpInfo() == null) {
			// what a device answers when it is on no Wi-Fi network
			shadowOf(wifiManager).setDhcpInfo(new DhcpInfo());
		}
		User user = new User();
		user.setNickname(nickname);
		user.setEmail(nickname.toLowerCase() + "@people.test");
		user.setImageUrl(pictureUrl);
		final String[] answer = new String[1];
		SpiceManager spiceManager = new SpiceManager(We2SpiceService.class);
		spiceManager.start(application);
		We2Server.registerUser(application, spiceManager, user, new RequestListener<String>() {
			@Override
			public void onRequestFailure(SpiceException spiceException) {
				throw new AssertionError(spiceException);
			}

			@Override
			public void onRequestSuccess(String response) {
				answer[0] = response;
			}
		});
		waitFor("the consumer registration", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return answer[0] != null;
			}
		});
		spiceManager.shouldStop();
		return new User(We2Server.parseResponse(application, answer[0], "registerUser"));
	}

	/**
	 * registerConsumer, keeping the answered user as the main user, as a consumer app does.
	 */
	public static User signInConsumer(String nickname) throws Exception {
		User consumer = registerConsumer(nickname, null);
		We2CoreApp.saveMainUser(RuntimeEnvironment.getApplication(), consumer);
		return consumer;
	}

	/**
	 * As waitFor, letting the (paused) clock run too, for work that waits a while on a background
	 * looper before it answers (Picasso batches its results for 200 ms).
	 */
	public static void waitForAsClockRuns(String what, final Callable<Boolean> condition) {
		waitFor(what, new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				return condition.call();
			}
		});
	}
}
