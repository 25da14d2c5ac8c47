/*
 * Exercises We2Server's consumer calls against the backend, with a fresh SpiceManager started
 * before each test and stopped after it. Most answers are JSON text whose top-level key is the
 * action name: answerOf unwraps that key, and Answer.get waits for the answer and fails the test
 * on a request failure. Each test signs in new accounts through Host, so no test depends on data
 * left by another. The hotspot tests share consumerAtNewShop, which links the device's access
 * point to a new shop and returns the random position the consumer reported.
 */
package com.we2.core.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.octo.android.robospice.SpiceManager;
import com.we2.core.model.AdCampaign;
import com.we2.core.model.Merchant;
import com.we2.core.model.User;
import com.we2.core.services.We2SpiceService;
import com.we2.merchant.Host;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/** We2Server's calls for a consumer app. */
@RunWith(RobolectricTestRunner.class)
public class ConsumerTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private SpiceManager spiceManager;

	@Before
	public void setUp() {
		Host.bindSpiceService();
		// Each test gets its own manager; tearDown stops it with shouldStop.
		spiceManager = new SpiceManager(We2SpiceService.class);
		spiceManager.start(context);
	}

	@After
	public void tearDown() {
		spiceManager.shouldStop();
	}

	private User profile(User user, int isPrivate) {
		Answer<User> answer = new Answer<User>();
		// isPrivate 0 asks for the public profile and 1 for the private one, which also carries
		// the session token.
		We2Server.getUserInfo(context, user.getId(), isPrivate, null, spiceManager, answer);
		return answer.get("getUserInfo");
	}

	private JSONObject answerOf(String action, Answer<String> answer) throws Exception {
		// For example, {"setUserInfo":{...}} yields the inner object, so callers read the fields
		// directly.
		return new JSONObject(answer.get(action)).getJSONObject(action);
	}

	private JSONObject merchantDetail(String id) throws Exception {
		Answer<String> detail = new Answer<String>();
		We2Server.getMerchantDetail(id, false, context, spiceManager, detail);
		return answerOf("getMerchantDetails", detail);
	}

	@Test
	public void registeredUserReadsItsProfileAndSendsOnlyChangedBioFields() throws Exception {
		User ann = Host.signInConsumer("Ann");
		assertEquals("Ann", profile(ann, 0).getNickname());

		// a change of case alone is not sent: the nickname stays
		User changed = new User(ann.toJson().put("nickname", "ANN").put("description", "Likes coffee"));
		// Only the case of the nickname differs from the stored "Ann", while description is new;
		// the answer shows the nickname kept and the description taken.
		Answer<String> bio = new Answer<String>();
		We2Server.updateBio(changed, context, spiceManager, bio);
		JSONObject stored = answerOf("setUserInfo", bio);
		assertEquals("Ann", stored.getString("nickname"));
		assertEquals("Likes coffee", stored.getString("description"));

		// the public profile comes from the one-minute cache, the private one from the server
		assertEquals("", profile(ann, 0).getDescription());
		User own = profile(ann, 1);
		assertEquals("Likes coffee", own.getDescription());
		assertEquals(ann.getSessionToken(), own.getSessionToken());
	}

	@Test
	public void reviewsReachTheServerUnderTheirAction() throws Exception {
		User bob = Host.signInConsumer("Bob");
		// All three requests are sent before any is awaited, so each Answer collects only its own
		// result, whatever order they finish in.
		Answer<String> feedback = new Answer<String>(), compliment = new Answer<String>(), complaint = new Answer<String>();
		We2Server.sendFeedback(context, bob.getId(), "bob@people.test", "Nice app", spiceManager, feedback);
		We2Server.sendCompliment(context, bob.getId(), null, "Great coffee", spiceManager, compliment);
		// An empty user id and email are accepted; the answer still echoes the content.
		We2Server.sendComplaint(context, "", "", "Too loud", spiceManager, complaint);
		JSONObject sent = answerOf("sendFeedback", feedback);
		assertEquals("Nice app", sent.getString("content"));
		assertEquals("bob@people.test", sent.getString("email"));
		assertEquals(bob.getId(), answerOf("sendCompliment", compliment).getString("gaid"));
		assertEquals("Too loud", answerOf("sendComplaint", complaint).getString("content"));
	}

	@Test
	public void mutualFriendsComeFromTheStoredFriends() throws Exception {
		// Ann stores uids 1,2,3 and Bob 2,3,4, with Bob signed in last. The call with Ann's id
		// returns the shared 2 and 3 in that order, and photos built as "photo"+uid make the
		// second entry "photo3".
		User ann = setFriends("Ann", "1", "2", "3");
		setFriends("Bob", "2", "3", "4");
		Answer<String> mutual = new Answer<String>();
		We2Server.getFbMutualFriends(context, ann.getId(), spiceManager, mutual);
		JSONArray friends = new JSONObject(mutual.get("getFbMutualFriends")).getJSONArray("getFbMutualFriends");
		assertEquals(2, friends.length());
		assertEquals("2", friends.getJSONObject(0).getString("uid"));
		assertEquals("photo3", friends.getJSONObject(1).getString("photo"));
	}

	private User setFriends(String nickname, String... uids) throws Exception {
		User user = Host.signInConsumer(nickname);
		JSONArray friends = new JSONArray();
		for (String uid : uids) {
			friends.put(new JSONObject().put("uid", uid).put("photo", "photo" + uid));
		}
		Answer<Object> answer = new Answer<Object>();
		// setFbFriends reports through the OperationListener side of Answer, where code 0 means
		// success. await is used instead of get because no RequestListener value arrives.
		We2Server.setFbFriends(context, new JSONObject().put("fb_friends", friends), user.getSessionToken(), answer);
		assertEquals(0, answer.await("setFbFriends").code);
		return user;
	}

	/**
	 * A new shop with a running campaign, and a new consumer at its hotspot (the device's access
	 * point) telling a position of its own. Returns the position; shop[0] is the merchant id.
	 */
	private Location consumerAtNewShop(String[] shop) throws Exception {
		User owner = Host.signUpOwner();
		shop[0] = owner.getMerchantId();
		// The BSSID is derived from router_code by dropping its first four characters, adding a
		// colon after every pair except the last, and lowercasing. For example, "XXXXAABBCCDDEEFF"
		// becomes "aa:bb:cc:dd:ee:ff".
		String routerCode = merchantDetail(shop[0]).getString("router_code");
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setBSSID(routerCode.substring(4).replaceAll("(..)(?!$)", "$1:").toLowerCase());
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

		AdCampaign campaign = new AdCampaign();
		campaign.setMerchantId(shop[0]);
		campaign.setContentText("2x1 coffee");
		campaign.setContentImage(Host.photo(0xff00aa00));
		// The end date is in seconds, one hour ahead, so the campaign is still running while the
		// test reads it.
		campaign.setEndDate(System.currentTimeMillis() / 1000 + 3600);
		Answer<Object> created = new Answer<Object>();
		We2Server.createAdCampaign(context, campaign, created);
		assertEquals(0, created.await("createAdCampaign").code);

		// The calls that follow run as this new consumer; the owner is needed only to create the
		// shop.
		Host.signInConsumer("Carla");
		Random random = new Random();
		Location here = new Location("gps");
		// The latitude is drawn in -40..40 and the longitude in -170..170. This makes shops from
		// earlier runs unlikely to be near this position, which the single-result assertions rely
		// on.
		here.setLatitude(-40 + 80 * random.nextDouble());
		here.setLongitude(-170 + 340 * random.nextDouble());
		Answer<String> update = new Answer<String>();
		We2Server.updateLocation(here, 1, context, spiceManager, update);
		// The backend matched the device's access point to the new shop, so the reported hotspot
		// id equals its router code.
		assertEquals(routerCode, answerOf("updateLocation", update).getString("hotspot_id"));
		return here;
	}

	@Test
	public void updateLocationAtAHotspotPlacesItsMerchantAroundUntilLogout() throws Exception {
		String[] shop = new String[1];
		Location here = consumerAtNewShop(shop);

		Answer<String> pois = new Answer<String>();
		We2Server.getPoisAround(here.getLatitude(), here.getLongitude(), context, spiceManager, pois);
		JSONArray around = new JSONObject(pois.get("getPoisAround")).getJSONArray("getPoisAround");
		// Exactly one point of interest is expected: the shop just linked to this consumer's
		// position.
		assertEquals(1, around.length());
		assertEquals(shop[0], around.getJSONObject(0).getJSONObject("merchant").getString("id"));

		assertEquals(shop[0], merchantsAround(here, 0).getJSONObject(0).getString("id"));
		// With a page size of 1, page 0 holds the shop and page 1 is empty.
		assertEquals(0, merchantsAround(here, 1).length());

		Answer<String> logout = new Answer<String>();
		We2Server.logout(context, spiceManager, logout);
		// Logout's answer carries an updateLocation object with status 0 and a null hotspot_id, so
		// the consumer no longer sits at the shop.
		JSONObject off = answerOf("updateLocation", logout);
		assertEquals(0, off.getInt("status"));
		assertTrue(off.isNull("hotspot_id"));
	}

	private JSONArray merchantsAround(Location here, int page) throws Exception {
		Answer<String> answer = new Answer<String>();
		// The arguments after the coordinates are the page number and the page size.
		We2Server.getMerchantsAround(here.getLatitude(), here.getLongitude(), page, 1, context, spiceManager, answer);
		return new JSONObject(answer.get("getMerchantsAround")).getJSONArray("getMerchantsAround");
	}

	@Test
	public void nextAdIsARunningCampaignNearThePosition() throws Exception {
		String[] shop = new String[1];
		Location here = consumerAtNewShop(shop);

		Answer<String> raw = new Answer<String>();
		We2Server.getNextAd(here, context, spiceManager, raw);
		assertEquals(shop[0], answerOf("getNextAd", raw).getString("merchant_id"));

		Answer<AdCampaign> ad = new Answer<AdCampaign>();
		AdCampaign.getNextAd(shop[0], here, context, spiceManager, ad);
		assertEquals("2x1 coffee", ad.get("AdCampaign.getNextAd").getContentText());
		// A campaign whose end date is still ahead reports status 2; AdCampaignTest shows that 3
		// is ENDED.
		assertEquals(2, ad.value.getStatus());

		// nothing runs 100 km away
		Location far = new Location(here);
		// One degree of latitude is roughly 111 km. Because the latitude started within -40..40,
		// the shifted value is still valid.
		far.setLatitude(here.getLatitude() + 1);
		Answer<AdCampaign> none = new Answer<AdCampaign>();
		AdCampaign.getNextAd(shop[0], far, context, spiceManager, none);
		// With no campaign nearby, the listener gets null as a success value rather than a
		// failure.
		assertNull(none.get("no ad far away"));
	}

	@Test
	public void editMerchantChangesTheBusiness() throws Exception {
		User owner = Host.signUpOwner();
		// The Merchant is built from the detail answer, so fields the test does not change are
		// sent back as they were; the unchanged city checked below shows this.
		Merchant merchant = new Merchant(merchantDetail(owner.getMerchantId()));
		merchant.setName("Renamed shop");
		merchant.setPhoneNumber("555 0199");
		merchant.setOwnerName("Nora");
		Answer<Object> edit = new Answer<Object>();
		We2Server.editMerchant(context, merchant, edit);
		assertEquals(0, edit.await("editMerchant").code);

		JSONObject stored = merchantDetail(owner.getMerchantId());
		assertEquals("Renamed shop", stored.getString("business_name"));
		assertEquals("555 0199", stored.getString("phone_number"));
		assertEquals("Nora", stored.getString("firstname"));
		assertEquals("Barcelona", stored.getString("city"));
	}
}
