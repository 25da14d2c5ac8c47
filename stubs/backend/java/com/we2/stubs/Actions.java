// Stands in for the We2 backend's business logic: every action the app sends, by URL entry, over the in-memory state of Model.
package com.we2.stubs;

import com.we2.stubs.Model.Account;
import com.we2.stubs.Model.Campaign;
import com.we2.stubs.Model.Hotspot;
import com.we2.stubs.Model.Merchant;
import com.we2.stubs.Model.Visit;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One synchronized call per request. Sessions are random tokens, each one a login of an account
 * (merchant user or consumer). A merchant's router code is its hotspot; consumers are seen at a
 * hotspot (registerUser's hotspot_id, later getMerchantsAround's hotspot_id or
 * getIspCustomization's hotspot), stay there while their last updateLocation status is not 0, and
 * their positions meanwhile locate the hotspot.
 */
final class Actions {

	/** An error answer: {"code": code, "cause": name of a string resource of the app}. */
	static final class Fail extends RuntimeException {
		final int code;
		final String cause;

		Fail(int code, String cause) {
			super(cause);
			this.code = code;
			this.cause = cause;
		}

		JSONObject toJson() {
			try {
				return new JSONObject().put("code", code).put("cause", cause);
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** What "near" means for getPoisAround, getMerchantsAround and getNextAd. */
	static final double NEAR_METRES = 1000;
	private static final long DAY = 24 * 3600 * 1000L;
	private static final JSONObject DONE = new JSONObject();

	private final JSONObject seed;
	private final ChatAccounts chat;
	private final SecureRandom random = new SecureRandom();

	private final Map<String, Account> sessions = new HashMap<String, Account>();
	private final Map<String, String> msgDevices = new HashMap<String, String>();
	private final Map<String, Account> merchantUsers = new LinkedHashMap<String, Account>();
	private final Map<String, Account> consumers = new LinkedHashMap<String, Account>();
	private final Map<String, Merchant> merchants = new LinkedHashMap<String, Merchant>();
	private final Map<String, Hotspot> hotspots = new LinkedHashMap<String, Hotspot>();
	private final List<Visit> visits = new ArrayList<Visit>();
	private final Map<Integer, Campaign> campaigns = new LinkedHashMap<Integer, Campaign>();
	private final List<JSONObject> reviews = new ArrayList<JSONObject>();
	private final Map<String, Long> loginWindows = new HashMap<String, Long>();
	private final Map<String, Account> onlineClients = new HashMap<String, Account>();
	private int lastMerchantId, lastUserId, lastCampaignId;

	Actions(JSONObject seed, ChatAccounts chat) {
		this.seed = seed;
		this.chat = chat;
	}

	/** The answer to one request to the URL entry (people, business, ...) with its action. */
	synchronized JSONObject handle(String entry, Map<String, String> p) throws JSONException {
		String action = p.get("action");
		Object answer = answer(entry + "/" + action, p);
		if (answer == DONE) {
			return new JSONObject().put("code", 200);
		}
		return new JSONObject().put(action, answer);
	}

	private Object answer(String request, Map<String, String> p) throws JSONException {
		switch (request) {
		case "business/registerMerchant": return registerMerchant(p);
		case "business/login": return login(p);
		case "business/registerEmployee": return registerEmployee(p);
		case "business/getCategories": return seed.getJSONArray("categories");
		case "business/sendResetPasswordEmail": return sendResetPasswordEmail(p);
		case "business/getMerchantDetails": session(p); return Model.merchant(merchant(p.get("id")));
		case "business/updateMerchant": return updateMerchant(p);
		case "business/editMerchant": return editMerchant(p);
		case "business/updateUserMerchant": return updateUserMerchant(p);
		case "business/getEmployeeInfoMerchant": return getEmployeeInfoMerchant(p);
		case "business/getMerchantUsers": return getMerchantUsers(p);
		case "business/changeStatusActive": return changeStatusActive(p);
		case "business/getMyCustomers": return getMyCustomers(p);
		case "business/getMerchantsAround": return getMerchantsAround(p);
		case "business/setMsgDeviceId":
		case "people/setMsgDeviceId": return setMsgDeviceId(p);
		case "people/registerUser": return registerUser(p);
		case "people/getUserInfo": return getUserInfo(p);
		case "people/setUserInfo": return setUserInfo(p);
		case "people/setFbFriends": return setFbFriends(p);
		case "people/getFbMutualFriends": return getFbMutualFriends(p);
		case "people/sendFeedback":
		case "people/sendCompliment":
		case "people/sendComplaint": return sendReview(p);
		case "maps/updateLocation": return updateLocation(p);
		case "maps/getPoisAround": return getPoisAround(p);
		case "ads/getAdCampaigns": return getAdCampaigns(p);
		case "ads/createAdCampaign": return createAdCampaign(p);
		case "ads/stopAdCampaign": return stopAdCampaign(p);
		case "ads/removeAdCampaign": return removeAdCampaign(p);
		case "ads/getNextAd": return getNextAd(p);
		case "net/getPrimaryIdByGaid": return getPrimaryIdByGaid(p);
		case "net/getIspCustomization": return getIspCustomization(p);
		case "insights/getInsights": return getInsights(p);
		default: throw new Fail(404, "errorUnknownAction");
		}
	}

	// ---------------------------------------------------------------- business

	private Object registerMerchant(Map<String, String> p) throws JSONException {
		// the fields in the order RegisterMerchantActivity checks them, each with its own message
		String[][] required = { { "router_code", "registerErrorEmptyRouterCode" },
				{ "firstname", "registerErrorEmptyPersonalName" }, { "email", "registerErrorEmptyEmail" },
				{ "password", "registerErrorEmptyPassword" }, { "merchant_custom_photo", "registerErrorEmptyPersonalPhoto" },
				{ "business_name", "registerErrorEmptyBusinessName" }, { "address", "registerErrorEmptyAddress" },
				{ "zip", "registerErrorEmptyZipCode" }, { "city", "registerErrorEmptyCity" },
				{ "phone_number", "registerErrorEmptyPhoneNumber" }, { "shop_custom_photo", "registerErrorEmptyMerchantPhotoPath" } };
		for (String[] field : required) {
			need(p, field[0], field[1]);
		}
		String routerCode = hotspotId(p.get("router_code"));
		for (Merchant m : merchants.values()) {
			if (m.routerCode.equals(routerCode)) {
				throw new Fail(409, "errorRouterCodeTaken");
			}
		}
		checkEmailFree(p.get("email"), null);
		String category = category(p.get("category_id"));

		Merchant m = new Merchant(String.valueOf(++lastMerchantId), routerCode, newAdminCode());
		m.email = p.get("email").trim();
		m.name = p.get("business_name");
		m.phone = p.get("phone_number");
		m.category = category;
		m.address = p.get("address");
		m.city = p.get("city");
		m.zip = p.get("zip");
		m.shopPhoto = p.get("shop_custom_photo");
		merchants.put(m.id, m);
		hotspot(routerCode);
		m.owner = newMerchantUser(m, 1, 2, p.get("email"), p.get("password"), p.get("firstname"),
				p.get("merchant_custom_photo"));
		return Model.user(m.owner, newSession(m.owner), null);
	}

	private Object login(Map<String, String> p) throws JSONException {
		Account a = merchantUserByEmail(p.get("email"));
		if (a == null || !a.password.equals(p.get("password"))) {
			throw new Fail(401, "loginError");
		}
		return Model.user(a, newSession(a), null);
	}

	private Object registerEmployee(Map<String, String> p) throws JSONException {
		need(p, "admin_code", "registerErrorEmptyAdmin");
		need(p, "nickname", "registerErrorEmptyPersonalName");
		need(p, "email", "registerErrorEmptyEmail");
		need(p, "password", "registerErrorEmptyPassword");
		need(p, "merchant_custom_photo", "registerErrorEmptyPersonalPhoto");
		Merchant merchant = merchantByAdminCode(p.get("admin_code").trim());
		if (merchant == null) {
			throw new Fail(404, "errorAdminCodeUnknown");
		}
		checkEmailFree(p.get("email"), null);
		Account a = newMerchantUser(merchant, 2, 1, p.get("email"), p.get("password"), p.get("nickname"),
				p.get("merchant_custom_photo"));
		return Model.user(a, newSession(a), null);
	}

	private Object sendResetPasswordEmail(Map<String, String> p) {
		need(p, "email", "registerErrorEmptyEmail");
		Account a = merchantUserByEmail(p.get("email"));
		if (a == null) {
			throw new Fail(404, "errorEmailUnknown");
		}
		System.out.println("[backend] password reset mail for user " + a.id + " sent to " + a.email);
		return DONE;
	}

	private Object updateMerchant(Map<String, String> p) {
		Account owner = session(p);
		if (owner.consumer || owner.role != 1 || !owner.id.equals(p.get("user_id"))) {
			throw new Fail(403, "errorNotAllowed");
		}
		edit(owner.merchant, p, "category_id", "shop_custom_photo");
		owner.nickname = or(p, "firstname", owner.nickname);
		owner.picture = or(p, "merchant_custom_photo", owner.picture);
		return DONE;
	}

	/** The older edit form: no session is sent, the merchant is named by id. */
	private Object editMerchant(Map<String, String> p) throws JSONException {
		Merchant m = merchant(p.get("id"));
		edit(m, p, "category", "img_path");
		m.owner.nickname = or(p, "first_name", m.owner.nickname);
		return Model.merchant(m);
	}

	/** Sets the merchant's fields that were sent (not empty); email and password are its owner's login. */
	private void edit(Merchant m, Map<String, String> p, String categoryKey, String shopPhotoKey) {
		m.category = has(p, categoryKey) ? category(p.get(categoryKey)) : m.category; // checked first
		if (has(p, "email")) {
			checkEmailFree(p.get("email"), m.owner);
			m.email = m.owner.email = p.get("email").trim();
		}
		m.name = or(p, "business_name", m.name);
		m.phone = or(p, "phone_number", m.phone);
		m.address = or(p, "address", m.address);
		m.city = or(p, "city", m.city);
		m.zip = or(p, "zip", m.zip);
		m.shopPhoto = or(p, shopPhotoKey, m.shopPhoto);
		m.owner.password = or(p, "password", m.owner.password);
	}

	private Object updateUserMerchant(Map<String, String> p) {
		Account a = session(p);
		if (a.consumer || !a.id.equals(p.get("id"))) {
			throw new Fail(403, "errorNotAllowed");
		}
		a.password = or(p, "password", a.password);
		a.nickname = or(p, "nickname", a.nickname);
		a.picture = or(p, "merchant_custom_photo", a.picture);
		return DONE;
	}

	/** The user itself gets its own view (with this session); its business owner the plain one. */
	private Object getEmployeeInfoMerchant(Map<String, String> p) throws JSONException {
		Account me = session(p);
		Account a = merchantUsers.get(p.get("user_id"));
		if (a == null) {
			throw new Fail(404, "errorUserNotFound");
		}
		if (a == me) {
			return Model.user(a, p.get("session_token"), null);
		}
		if (me.consumer || me.merchant != a.merchant || me.role != 1) {
			throw new Fail(403, "errorNotAllowed");
		}
		return Model.user(a, null, null);
	}

	private Object getMerchantUsers(Map<String, String> p) throws JSONException {
		Merchant m = memberMerchant(session(p), p.get("merchant_id"));
		JSONArray users = new JSONArray();
		for (Account a : merchantUsers.values()) {
			if (a.merchant == m) {
				users.put(Model.user(a, null, null));
			}
		}
		return users;
	}

	private Object changeStatusActive(Map<String, String> p) {
		Account owner = session(p);
		Account a = merchantUsers.get(p.get("user_id"));
		if (a == null) {
			throw new Fail(404, "errorUserNotFound");
		}
		if (owner.consumer || owner.role != 1 || owner.merchant != a.merchant || a.role != 2) {
			throw new Fail(403, "errorNotAllowed");
		}
		int active = integer(p.get("active"), "errorInvalidValue");
		if (active < 1 || active > 3) {
			throw new Fail(400, "errorInvalidValue");
		}
		a.active = active;
		return DONE;
	}

	/** The consumers ever seen at the merchant's hotspot, latest first; connected while still there. */
	private Object getMyCustomers(Map<String, String> p) throws JSONException {
		Merchant m = memberMerchant(session(p), p.get("merchant_id"));
		Set<Account> seen = new LinkedHashSet<Account>();
		for (int i = visits.size() - 1; i >= 0; i--) {
			if (visits.get(i).hotspot.equals(m.routerCode)) {
				seen.add(visits.get(i).consumer);
			}
		}
		JSONArray connected = new JSONArray(), disconnected = new JSONArray();
		for (Account c : seen) {
			boolean here = c.online && m.routerCode.equals(c.hotspot);
			(here ? connected : disconnected).put(publicUser(c));
		}
		return new JSONObject().put("connected", connected).put("disconnected", disconnected);
	}

	private Object getMerchantsAround(Map<String, String> p) throws JSONException {
		Account a = session(p);
		if (a.consumer) {
			seen(a, p, "hotspot_id");
		}
		final double lat = number(p.get("lat"), "errorInvalidPosition"), lon = number(p.get("lon"), "errorInvalidPosition");
		int page = integer(or(p, "page", "0"), "errorInvalidValue");
		int max = integer(or(p, "max", "10"), "errorInvalidValue");
		List<Merchant> near = new ArrayList<Merchant>();
		for (Merchant m : merchants.values()) {
			Hotspot h = hotspots.get(m.routerCode);
			if (h.located() && Model.distance(lat, lon, h.lat(), h.lon()) <= NEAR_METRES) {
				near.add(m);
			}
		}
		Collections.sort(near, new Comparator<Merchant>() {
			public int compare(Merchant a, Merchant b) {
				return Double.compare(distance(a, lat, lon), distance(b, lat, lon));
			}
		});
		JSONArray answer = new JSONArray();
		for (Merchant m : Model.page(near, page, max)) {
			answer.put(Model.merchant(m).put("distance", Math.round(distance(m, lat, lon))));
		}
		return answer;
	}

	private Object setMsgDeviceId(Map<String, String> p) {
		session(p);
		need(p, "msg_device_id", "errorMissingField");
		msgDevices.put(p.get("session_token"), p.get("device_type") + ":" + p.get("msg_device_id"));
		return DONE;
	}

	// ---------------------------------------------------------------- people

	/** Creates the consumer (gaid = its id, or a new one), or signs it in again; a new session either way. */
	private Object registerUser(Map<String, String> p) throws JSONException {
		String gaid = or(p, "id", UUID.randomUUID().toString());
		Account c = consumers.get(gaid);
		if (c == null) {
			c = new Account(gaid, true);
			c.wifiMbPlan = seed.getJSONObject("isp").getInt("wifi_mb_plan");
			c.registeredAt = has(p, "hotspot_id") ? hotspotId(p.get("hotspot_id")) : null;
			consumers.put(gaid, c);
			chat.register(gaid, ChatAccounts.password(gaid));
		}
		c.nickname = or(p, "nickname", c.nickname);
		c.email = or(p, "email", c.email);
		c.picture = or(p, "picture_url", c.picture);
		c.cover = or(p, "cover_url", c.cover);
		c.description = or(p, "description", c.description);
		if (has(p, "wifi_consumption")) { // bytes used so far, as the device counts them: never less
			c.wifiConsumption = Math.max(c.wifiConsumption, (long) number(p.get("wifi_consumption"), "errorInvalidValue"));
		}
		// a plan of 0 is the client's empty default: the ISP's plan stays
		if (has(p, "wifi_mb_plan") && integer(p.get("wifi_mb_plan"), "errorInvalidValue") != 0) {
			c.wifiMbPlan = integer(p.get("wifi_mb_plan"), "errorInvalidValue");
		}
		c.online = true;
		seen(c, p, "hotspot_id");
		return Model.user(c, newSession(c), places(c));
	}

	/** private=1 asked by the consumer itself is its own view (email, session); else the public one. */
	private Object getUserInfo(Map<String, String> p) throws JSONException {
		Account me = session(p);
		Account c = consumer(p.get("gaid"));
		if ("1".equals(p.get("private")) && me == c) {
			return Model.user(c, p.get("session_token"), places(c));
		}
		return publicUser(c);
	}

	private Object setUserInfo(Map<String, String> p) throws JSONException {
		Account c = self(p, "id");
		c.nickname = p.containsKey("nickname") ? p.get("nickname") : c.nickname;
		c.description = p.containsKey("description") ? p.get("description") : c.description;
		return Model.user(c, p.get("session_token"), places(c));
	}

	private Object setFbFriends(Map<String, String> p) throws JSONException {
		Account c = self(p, "gaid");
		JSONArray friends;
		try {
			friends = new JSONArray(need(p, "fb_friends", "errorMissingField"));
			for (int i = 0; i < friends.length(); i++) {
				friends.getJSONObject(i).getString("uid");
			}
		} catch (JSONException e) {
			throw new Fail(400, "errorInvalidValue");
		}
		c.fbFriends = friends;
		return new JSONObject().put("gaid", c.id).put("count", friends.length());
	}

	private Object getFbMutualFriends(Map<String, String> p) throws JSONException {
		session(p);
		Account origin = consumer(p.get("gaid_origin")), destiny = consumer(p.get("gaid_destiny"));
		Set<String> theirs = new LinkedHashSet<String>();
		for (int i = 0; i < destiny.fbFriends.length(); i++) {
			theirs.add(destiny.fbFriends.getJSONObject(i).getString("uid"));
		}
		JSONArray mutual = new JSONArray();
		for (int i = 0; i < origin.fbFriends.length(); i++) {
			JSONObject friend = origin.fbFriends.getJSONObject(i);
			if (theirs.contains(friend.getString("uid"))) {
				mutual.put(new JSONObject().put("uid", friend.getString("uid")).put("photo", friend.optString("photo")));
			}
		}
		return mutual;
	}

	/** sendFeedback, sendCompliment and sendComplaint: kept as they come. */
	private Object sendReview(Map<String, String> p) throws JSONException {
		session(p);
		JSONObject review = new JSONObject().put("id", reviews.size() + 1).put("type", p.get("action"))
				.put("content", need(p, "content", "errorMissingField")).put("gaid", p.get("gaid"))
				.put("email", p.get("email")).put("date", System.currentTimeMillis());
		reviews.add(review);
		return review;
	}

	// ---------------------------------------------------------------- maps

	/** Status 0 is offline (logout, no position); otherwise the consumer is back at its hotspot, whose position it tells. */
	private Object updateLocation(Map<String, String> p) throws JSONException {
		Account c = self(p, "gaid");
		int status = integer(p.get("status"), "errorInvalidValue");
		long now = System.currentTimeMillis();
		if (status == 0) {
			c.online = false;
			closeVisit(c, now);
			onlineClients.values().removeAll(Collections.singleton(c));
		} else {
			c.online = true;
			if (c.visit == null && c.hotspot != null) {
				c.visit = new Visit(c, c.hotspot, now);
				visits.add(c.visit);
			}
			if (has(p, "lat") || has(p, "lon")) {
				double lat = number(p.get("lat"), "errorInvalidPosition"), lon = number(p.get("lon"), "errorInvalidPosition");
				if (c.visit != null) {
					Hotspot h = hotspots.get(c.visit.hotspot);
					h.latSum += lat;
					h.lonSum += lon;
					h.fixes++;
				}
			}
		}
		return new JSONObject().put("gaid", c.id).put("status", status).put("hotspot_id", c.online ? c.hotspot : null);
	}

	private Object getPoisAround(Map<String, String> p) throws JSONException {
		session(p);
		final double lat = number(p.get("lat"), "errorInvalidPosition"), lon = number(p.get("lon"), "errorInvalidPosition");
		List<Hotspot> near = new ArrayList<Hotspot>();
		for (Hotspot h : hotspots.values()) {
			if (h.located() && Model.distance(lat, lon, h.lat(), h.lon()) <= NEAR_METRES) {
				near.add(h);
			}
		}
		Collections.sort(near, new Comparator<Hotspot>() {
			public int compare(Hotspot a, Hotspot b) {
				return Double.compare(Model.distance(lat, lon, a.lat(), a.lon()), Model.distance(lat, lon, b.lat(), b.lon()));
			}
		});
		JSONArray pois = new JSONArray();
		for (Hotspot h : near) {
			JSONObject poi = new JSONObject().put("primary_id", h.id).put("lat", h.lat()).put("lon", h.lon())
					.put("distance", Math.round(Model.distance(lat, lon, h.lat(), h.lon())));
			Merchant m = merchantAt(h.id);
			pois.put(m == null ? poi : poi.put("merchant", Model.merchant(m)));
		}
		return pois;
	}

	// ---------------------------------------------------------------- ads

	private Object getAdCampaigns(Map<String, String> p) throws JSONException {
		Merchant m = memberMerchant(session(p), p.get("merchant_id"));
		long now = seconds();
		JSONArray answer = new JSONArray();
		for (Campaign c : campaigns.values()) {
			if (c.merchant == m) {
				answer.put(Model.campaign(c, now));
			}
		}
		return answer;
	}

	private Object createAdCampaign(Map<String, String> p) throws JSONException {
		Merchant m = memberMerchant(session(p), p.get("merchant_id"));
		String content = need(p, "content", "errorMissingField");
		String text;
		try {
			text = new JSONObject(content).getString("text");
		} catch (JSONException e) {
			throw new Fail(400, "errorInvalidValue");
		}
		long now = seconds();
		long end = (long) number(p.get("end_date"), "errorInvalidEndDate");
		if (end <= now) {
			throw new Fail(400, "errorInvalidEndDate");
		}
		Campaign c = new Campaign(++lastCampaignId, m, now, end, content, text, p.get("image"));
		campaigns.put(c.id, c);
		return Model.campaign(c, now);
	}

	private Object stopAdCampaign(Map<String, String> p) {
		Campaign c = campaign(session(p), p.get("campaign_id"));
		if (c.status(seconds()) != Campaign.ENDED) {
			c.stopped = seconds();
		}
		return DONE;
	}

	private Object removeAdCampaign(Map<String, String> p) {
		Campaign c = campaign(session(p), p.get("campaign_id"));
		campaigns.remove(c.id);
		return DONE;
	}

	/** A running campaign of the nearest business around the position, the least shown first. */
	private Object getNextAd(Map<String, String> p) throws JSONException {
		session(p);
		double lat = number(p.get("lat"), "errorInvalidPosition"), lon = number(p.get("lon"), "errorInvalidPosition");
		long now = seconds();
		Campaign best = null;
		double bestDistance = 0;
		for (Campaign c : campaigns.values()) {
			Hotspot h = hotspots.get(c.merchant.routerCode);
			double d = h.located() ? Model.distance(lat, lon, h.lat(), h.lon()) : Double.MAX_VALUE;
			if (c.status(now) != Campaign.RUNNING || d > NEAR_METRES) {
				continue;
			}
			if (best == null || d < bestDistance || (d == bestDistance && c.impressions < best.impressions)) {
				best = c;
				bestDistance = d;
			}
		}
		if (best == null) {
			throw new Fail(404, "errorNoAdAround");
		}
		best.impressions++;
		return Model.campaign(best, now);
	}

	// ---------------------------------------------------------------- net and insights

	private Object getPrimaryIdByGaid(Map<String, String> p) throws JSONException {
		session(p);
		Merchant m = merchants.get(p.get("gaid"));
		if (m == null) {
			throw new Fail(404, "errorNoSubcriptionFound");
		}
		return new JSONArray().put(new JSONObject().put("primary_id", m.routerCode));
	}

	private Object getIspCustomization(Map<String, String> p) throws JSONException {
		number(p.get("lat"), "errorInvalidPosition");
		number(p.get("lon"), "errorInvalidPosition");
		Account c = consumers.get(p.get("gaid"));
		if (c != null) {
			seen(c, p, "hotspot");
		}
		JSONObject isp = seed.getJSONObject("isp");
		return new JSONObject().put("name", isp.getString("name")).put("logo", Backend.FILES_URL + isp.getString("logo"));
	}

	/**
	 * For the period up to now (day = 24 h, week = 7 days, month = 30 days) at the hotspot:
	 * distinct consumers there, minutes they stayed, the business's campaigns running now, and the
	 * consumers who registered there.
	 */
	private Object getInsights(Map<String, String> p) throws JSONException {
		Account me = session(p);
		String time = String.valueOf(p.get("time"));
		int days = time.equals("day") ? 1 : time.equals("week") ? 7 : time.equals("month") ? 30 : 0;
		if (days == 0) {
			throw new Fail(400, "errorInvalidValue");
		}
		Merchant m = merchantAt(hotspotId(or(p, "hotspot", "")));
		if (m == null) {
			throw new Fail(404, "errorNoSubcriptionFound");
		}
		memberMerchant(me, m.id);
		long now = System.currentTimeMillis(), from = now - days * DAY;
		Set<Account> users = new LinkedHashSet<Account>();
		long spent = 0;
		for (Visit v : visits) {
			if (v.hotspot.equals(m.routerCode) && (v.to == 0 || v.to > from)) {
				users.add(v.consumer);
				spent += v.overlap(from, now);
			}
		}
		int running = 0;
		for (Campaign c : campaigns.values()) {
			running += c.merchant == m && c.status(now / 1000) == Campaign.RUNNING ? 1 : 0;
		}
		int downloads = 0;
		for (Account c : consumers.values()) {
			downloads += m.routerCode.equals(c.registeredAt) && c.insertDate >= from ? 1 : 0;
		}
		return new JSONObject().put("unique_users", users.size()).put("time_spent", Math.round(spent / 60000.0))
				.put("running_campaings", running).put("downloads", downloads);
	}

	// ---------------------------------------------------------------- access controller

	/**
	 * The captive portal's Facebook login, per client address (a router's access controller):
	 * - login-event=start opens a login window if none is open (or the open one is older than
	 *   5 minutes) -> {"request":"ok"}; while one is open -> {"request":"ko"};
	 * - success with gaid and session-token of a consumer's session closes the open window and
	 *   lets the client online as that consumer -> ok; no open window, or not a valid consumer
	 *   session -> ko (the window stays open);
	 * - fail closes the open window -> ok; no open window -> ko;
	 * - the portal page (plain HTML, not JSON) answers what the access controller does not handle:
	 *   another login-type than facebook, another event, and any request of a client that is
	 *   online already (until that consumer goes offline: updateLocation with status 0).
	 */
	synchronized String accessController(String client, Map<String, String> p) {
		String event = String.valueOf(p.get("login-event"));
		if (!"facebook".equals(p.get("login-type")) || !event.matches("start|success|fail")
				|| onlineClients.containsKey(client)) {
			return "<html><body><h1>We2 Wi-Fi</h1><p>Sign in to get online.</p></body></html>";
		}
		long now = System.currentTimeMillis();
		Long opened = loginWindows.get(client);
		boolean open = opened != null && now - opened < 5 * 60 * 1000;
		Account a = sessions.get(p.get("session-token"));
		boolean ok = event.equals("start") ? !open
				: open && (event.equals("fail") || (a != null && a.consumer && a.id.equals(p.get("gaid"))));
		if (ok && event.equals("start")) {
			loginWindows.put(client, now);
		} else if (ok) {
			loginWindows.remove(client);
			if (event.equals("success")) {
				onlineClients.put(client, a);
			}
		}
		return ok ? "{\"request\":\"ok\"}" : "{\"request\":\"ko\"}";
	}

	// ---------------------------------------------------------------- helpers

	private Account session(Map<String, String> p) {
		Account a = sessions.get(p.get("session_token"));
		if (a == null) {
			throw new Fail(401, "errorInvalidSession");
		}
		return a;
	}

	/** The session's consumer, which must be the one the parameter names. */
	private Account self(Map<String, String> p, String idParameter) {
		Account a = session(p);
		if (!a.consumer || !a.id.equals(p.get(idParameter))) {
			throw new Fail(403, "errorNotAllowed");
		}
		return a;
	}

	/** The merchant, if the account is its owner or one of its allowed employees. */
	private Merchant memberMerchant(Account a, String merchantId) {
		Merchant m = merchant(merchantId);
		if (a.consumer || a.merchant != m || (a.role != 1 && a.active != 2)) {
			throw new Fail(403, "errorNotAllowed");
		}
		return m;
	}

	private Merchant merchant(String id) {
		Merchant m = merchants.get(id);
		if (m == null) {
			throw new Fail(404, "errorMerchantNotFound");
		}
		return m;
	}

	private Merchant merchantAt(String hotspotId) {
		for (Merchant m : merchants.values()) {
			if (m.routerCode.equals(hotspotId)) {
				return m;
			}
		}
		return null;
	}

	private Account consumer(String gaid) {
		Account c = consumers.get(gaid);
		if (c == null) {
			throw new Fail(404, "errorUserNotFound");
		}
		return c;
	}

	private Campaign campaign(Account a, String id) {
		Campaign c = campaigns.get((int) number(id, "errorCampaignNotFound"));
		if (c == null) {
			throw new Fail(404, "errorCampaignNotFound");
		}
		memberMerchant(a, c.merchant.id);
		return c;
	}

	private Account merchantUserByEmail(String email) {
		for (Account a : merchantUsers.values()) {
			if (a.email.equalsIgnoreCase(email == null ? "" : email.trim())) {
				return a;
			}
		}
		return null;
	}

	private void checkEmailFree(String email, Account except) {
		Account a = merchantUserByEmail(email);
		if (a != null && a != except) {
			throw new Fail(409, "errorEmailTaken");
		}
	}

	/** A category id of the seed, as sent. */
	private String category(String id) {
		JSONArray categories = seed.optJSONArray("categories");
		for (int i = 0; i < categories.length(); i++) {
			if (id != null && String.valueOf(categories.optJSONObject(i).optInt("id")).equals(id.trim())) {
				return id.trim();
			}
		}
		throw new Fail(400, "errorInvalidValue");
	}

	private Account newMerchantUser(Merchant m, int role, int active, String email, String password,
			String nickname, String picture) {
		Account a = new Account(String.valueOf(++lastUserId), false);
		a.merchant = m;
		a.role = role;
		a.active = active;
		a.email = email.trim();
		a.password = password;
		a.nickname = nickname;
		a.picture = picture;
		merchantUsers.put(a.id, a);
		chat.register(m.id + "_" + a.id, ChatAccounts.password(a.id));
		return a;
	}

	private String newSession(Account a) {
		String token = new java.math.BigInteger(130, random).toString(32);
		sessions.put(token, a);
		return token;
	}

	private String newAdminCode() {
		String code;
		do {
			code = Long.toString(100000 + random.nextInt(900000));
		} while (merchantByAdminCode(code) != null);
		return code;
	}

	private Merchant merchantByAdminCode(String code) {
		for (Merchant m : merchants.values()) {
			if (m.adminCode.equalsIgnoreCase(code)) {
				return m;
			}
		}
		return null;
	}

	private Hotspot hotspot(String id) {
		Hotspot h = hotspots.get(id);
		if (h == null) {
			hotspots.put(id, h = new Hotspot(id));
		}
		return h;
	}

	/** The consumer is at the hotspot the parameter names: a visit opens there (while online) unless one is on. */
	private void seen(Account c, Map<String, String> p, String key) {
		if (!has(p, key)) {
			return;
		}
		String id = hotspotId(p.get(key));
		hotspot(id);
		long now = System.currentTimeMillis();
		if (c.visit != null && c.visit.hotspot.equals(id)) {
			return;
		}
		closeVisit(c, now);
		c.hotspot = id;
		if (c.online) {
			c.visit = new Visit(c, id, now);
			visits.add(c.visit);
		}
	}

	private static void closeVisit(Account c, long now) {
		if (c.visit != null) {
			c.visit.to = now;
			c.visit = null;
		}
	}

	private JSONObject publicUser(Account c) throws JSONException {
		return Model.user(c, null, places(c));
	}

	/** The businesses whose hotspot the consumer has been at. */
	private JSONArray places(Account c) throws JSONException {
		Set<String> seenAt = new LinkedHashSet<String>();
		for (Visit v : visits) {
			if (v.consumer == c) {
				seenAt.add(v.hotspot);
			}
		}
		JSONArray places = new JSONArray();
		for (String hotspotId : seenAt) {
			Merchant m = merchantAt(hotspotId);
			if (m != null) {
				places.put(Model.merchant(m));
			}
		}
		return places;
	}

	private double distance(Merchant m, double lat, double lon) {
		Hotspot h = hotspots.get(m.routerCode);
		return Model.distance(lat, lon, h.lat(), h.lon());
	}

	private static String hotspotId(String id) {
		return id.trim().toUpperCase(Locale.ROOT);
	}

	private static long seconds() {
		return System.currentTimeMillis() / 1000;
	}

	/** Sent and not blank; the app sends "null" for a value it does not have (hotspot_id, session_token). */
	private static boolean has(Map<String, String> p, String key) {
		String value = p.get(key);
		return value != null && !value.trim().isEmpty() && !value.equals("null");
	}

	/** The parameter if it was sent (not empty), else otherwise. */
	private static String or(Map<String, String> p, String key, String otherwise) {
		return has(p, key) ? p.get(key) : otherwise;
	}

	private static String need(Map<String, String> p, String key, String cause) {
		if (!has(p, key)) {
			throw new Fail(400, cause);
		}
		return p.get(key);
	}

	private static double number(String value, String cause) {
		try {
			return Double.parseDouble(value.trim());
		} catch (RuntimeException e) {
			throw new Fail(400, cause);
		}
	}

	private static int integer(String value, String cause) {
		try {
			return Integer.parseInt(value.trim());
		} catch (RuntimeException e) {
			throw new Fail(400, cause);
		}
	}
}
