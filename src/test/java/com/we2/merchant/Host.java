package com.we2.merchant;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.view.View;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.we2.core.Utils;
import com.we2.core.We2CoreApp;
import com.we2.core.model.AdCampaign;
import com.we2.core.model.Hotspot;
import com.we2.core.model.Merchant;
import com.we2.core.model.User;
import com.we2.core.model.adapters.UserActionsAdapter;
import com.we2.core.net.Answer;
import com.we2.core.net.We2Server;
import com.we2.core.services.We2SpiceService;
import com.we2.merchant.activity.TabsActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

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
	 * Runs the main looper, its clock going on as time passes (Picasso, for one, hands its results
	 * over in batches after a short delay), until the condition holds, for at most 30 seconds.
	 */
	public static void waitFor(String what, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 30000;
		try {
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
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
	 * Registers a consumer with these User fields (nickname, description, picture_url, ...) through
	 * We2Server.registerUser, as the consumer app does, at the Wi-Fi access point the device is
	 * connected to (joinWifi), if any; the backend gives it a fresh gaid and its chat account. The
	 * main user stays. Returns the consumer with its session.
	 */
	public static User registerConsumer(String userJson) throws Exception {
		awaitServers();
		Application application = RuntimeEnvironment.getApplication();
		WifiManager wifiManager = (WifiManager) application.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager.getDhcpInfo() == null) {
			// what a device answers when it is on no Wi-Fi network
			shadowOf(wifiManager).setDhcpInfo(new DhcpInfo());
		}
		SpiceManager spiceManager = new SpiceManager(We2SpiceService.class);
		spiceManager.start(application);
		Answer<String> answer = new Answer<String>();
		We2Server.registerUser(application, spiceManager, new User(new JSONObject(userJson)), answer);
		String response = answer.get("the consumer registration");
		spiceManager.shouldStop();
		return new User(We2Server.parseResponse(application, response, "registerUser"));
	}

	/**
	 * registerConsumer, keeping the answered user as the main user, as a consumer app does.
	 */
	public static User signInConsumer(String nickname) throws Exception {
		User consumer = registerConsumer("{\"nickname\":\"" + nickname + "\",\"email\":\"" + nickname.toLowerCase() + "@people.test\"}");
		We2CoreApp.saveMainUser(RuntimeEnvironment.getApplication(), consumer);
		return consumer;
	}

	/**
	 * The owner's router code, as the hotspot look-up (We2Server.getPrimaryIdsByGaid) gives it.
	 */
	public static String routerCode(User owner) {
		Answer<Object> hotspots = new Answer<Object>();
		We2Server.getPrimaryIdsByGaid(RuntimeEnvironment.getApplication(), owner.getMerchantId(), hotspots);
		return ((ArrayList<Hotspot>) hotspots.await("the hotspot look-up").object).get(0).getPrimaryId();
	}

	/**
	 * Connects the device's Wi-Fi to the router with this code ("0000" and the 12 hex digits of its
	 * BSSID), as Utils.getMACCurrentWifiAPFormatted reads it.
	 */
	public static void joinWifi(String routerCode) {
		StringBuilder bssid = new StringBuilder(routerCode.substring(4, 6));
		for (int i = 6; i < 16; i += 2) {
			bssid.append(':').append(routerCode, i, i + 2);
		}
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setBSSID(bssid.toString().toLowerCase());
		Application application = RuntimeEnvironment.getApplication();
		shadowOf((WifiManager) application.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	/**
	 * The consumer's We2Server.updateLocation (status 0 leaves its hotspot; otherwise it is there,
	 * at the position if not null), sent as that consumer; the main user stays.
	 */
	public static void updateLocation(User consumer, Location location, int status) {
		Application application = RuntimeEnvironment.getApplication();
		User mainUser = We2CoreApp.getMainUser(application);
		We2CoreApp.saveMainUser(application, consumer);
		SpiceManager spiceManager = new SpiceManager(We2SpiceService.class);
		spiceManager.start(application);
		Answer<String> answer = new Answer<String>();
		We2Server.updateLocation(location, status, application, spiceManager, answer);
		String response = answer.get("the location update");
		spiceManager.shouldStop();
		We2CoreApp.saveMainUser(application, mainUser);
		if (We2Server.parseResponse(application, response, "updateLocation") == null) {
			throw new AssertionError(response);
		}
	}

	/**
	 * Creates a campaign of the main user's business, with a photo, ending at endSeconds, through
	 * We2Server.createAdCampaign.
	 */
	public static void createAd(String text, long endSeconds) throws Exception {
		Application application = RuntimeEnvironment.getApplication();
		AdCampaign ad = new AdCampaign();
		ad.setMerchantId(We2CoreApp.getMainUser(application).getMerchantId());
		ad.setContentText(text);
		ad.setContentImage(photo(0xff33aa33));
		ad.setEndDate(endSeconds);
		Answer<Object> answer = new Answer<Object>();
		We2Server.createAdCampaign(application, ad, answer);
		if (answer.await("the campaign").code != 0) {
			throw new AssertionError("createAdCampaign: " + answer.object);
		}
	}

	/**
	 * Shows this tab of the main screen and returns its fragment's view, once created.
	 */
	public static View showTab(TabsActivity tabs, String tag) {
		((FragmentTabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
		waitFor("the tab " + tag, () -> tabs.getSupportFragmentManager().findFragmentByTag(tag) != null
				&& tabs.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
		return tabs.getSupportFragmentManager().findFragmentByTag(tag).getView();
	}

	/**
	 * An employee (Eve, password secret2) of the merchant with this admin code, registered through
	 * User.registerEmployee as the employee screen does, not yet allowed. The main user stays.
	 */
	public static User registerEmployee(String adminCode) throws Exception {
		Application application = RuntimeEnvironment.getApplication();
		User employee = new User();
		employee.setEmail("employee" + UUID.randomUUID().toString().substring(0, 8) + "@shop.test");
		employee.setPassword("secret2");
		employee.setNickname("Eve");
		employee.setAdminCode(adminCode);
		employee.setImageUrl(photo(0xff22aa44));
		final User[] registered = new User[1];
		SpiceManager spiceManager = new SpiceManager(We2SpiceService.class);
		spiceManager.start(application);
		User.registerEmployee(spiceManager, application, employee, new UserActionsAdapter() {
			@Override
			public void onRegisterEmployee(User user) {
				registered[0] = user;
			}
		});
		waitFor("the employee registration", () -> registered[0] != null);
		spiceManager.shouldStop();
		return registered[0];
	}

	/**
	 * A Smack client logged in as this chat user, with the password the app derives from id (md5
	 * of base64), once the backend has made its account.
	 */
	public static XMPPConnection chatClient(final String user, final String id) {
		final XMPPConnection[] client = new XMPPConnection[1];
		waitFor("the chat account " + user, () -> {
			ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, "localhost");
			config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
			XMPPConnection connection = new XMPPConnection(config);
			try {
				connection.connect();
				connection.login(user, Utils.md5(Utils.toBase64(id)), "test");
				client[0] = connection;
				return true;
			} catch (XMPPException e) {
				connection.disconnect();
				return false;
			}
		});
		return client[0];
	}
}
