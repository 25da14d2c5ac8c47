// Stands in for the We2 backend's database: its records (kept in memory) and the JSON shapes the app reads (User, Merchant, AdCampaign).
package com.we2.stubs;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Model {

	private Model() {
	}

	/** A merchant's owner (role 1) or employee (role 2), or a consumer (known by its gaid). */
	static final class Account {
		final String id;
		final boolean consumer;
		final long insertDate = System.currentTimeMillis();
		String email, password, nickname, picture;
		// merchant users
		Merchant merchant;
		int role, active;
		// consumers
		String cover, description;
		long wifiConsumption;
		int wifiMbPlan;
		String hotspot;          // the hotspot last seen at
		boolean online;          // the last updateLocation status was not 0
		Visit visit;             // open while online at that hotspot
		String registeredAt;     // the hotspot of registerUser, for the downloads figure
		JSONArray fbFriends = new JSONArray();

		Account(String id, boolean consumer) {
			this.id = id;
			this.consumer = consumer;
		}
	}

	static final class Merchant {
		final String id, routerCode, adminCode;
		String email, name, phone, category, address, city, zip, shopPhoto;
		Account owner;           // firstname and merchant_custom_photo are the owner's name and photo

		Merchant(String id, String routerCode, String adminCode) {
			this.id = id;
			this.routerCode = routerCode;
			this.adminCode = adminCode;
		}
	}

	/** A router, known by its primary id; its position is the mean of the fixes of consumers at it. */
	static final class Hotspot {
		final String id;
		double latSum, lonSum;
		int fixes;

		Hotspot(String id) {
			this.id = id;
		}

		boolean located() {
			return fixes > 0;
		}

		double lat() {
			return latSum / fixes;
		}

		double lon() {
			return lonSum / fixes;
		}
	}

	/** A consumer's stay at a hotspot; to is 0 while it lasts. */
	static final class Visit {
		final Account consumer;
		final String hotspot;
		final long from;
		long to;

		Visit(Account consumer, String hotspot, long from) {
			this.consumer = consumer;
			this.hotspot = hotspot;
			this.from = from;
		}

		/** Milliseconds of this visit inside [start, now]. */
		long overlap(long start, long now) {
			return Math.max(0, Math.min(to == 0 ? now : to, now) - Math.max(from, start));
		}
	}

	static final class Campaign {
		static final int NOT_STARTED = 1, RUNNING = 2, ENDED = 3;
		static final int STOPPED_BY_MERCHANT = 1, END_DATE_REACHED = 2;

		final int id;
		final Merchant merchant;
		final long start, end;   // seconds
		final String content, text, image;
		long stopped;            // seconds, 0 while not stopped
		int impressions;

		Campaign(int id, Merchant merchant, long start, long end, String content, String text, String image) {
			this.id = id;
			this.merchant = merchant;
			this.start = start;
			this.end = end;
			this.content = content;
			this.text = text;
			this.image = image;
		}

		int status(long now) {
			return stopped != 0 || now >= end ? ENDED : now < start ? NOT_STARTED : RUNNING;
		}

		int endReason(long now) {
			return stopped != 0 ? STOPPED_BY_MERCHANT : now >= end ? END_DATE_REACHED : 0;
		}
	}

	static JSONObject merchant(Merchant m) throws JSONException {
		return new JSONObject().put("id", m.id).put("email", m.email).put("business_name", m.name)
				.put("phone_number", m.phone).put("category_id", m.category).put("address", m.address)
				.put("city", m.city).put("zip", m.zip).put("shop_custom_photo", m.shopPhoto)
				.put("merchant_custom_photo", m.owner.picture).put("firstname", m.owner.nickname)
				.put("router_code", m.routerCode);
	}

	/**
	 * A user as others see it, or (token != null) its own view, with that session: a merchant
	 * user's admin code, a consumer's email. A merchant user shows its email to its business.
	 */
	static JSONObject user(Account a, String token, JSONArray places) throws JSONException {
		JSONObject o = new JSONObject().put("id", a.id).put("nickname", a.nickname)
				.put("picture_url", a.picture).put("insert_date", a.insertDate);
		if (token != null) {
			o.put("session_token", token);
		}
		if (!a.consumer) {
			o.put("email", a.email).put("merchant_id", a.merchant.id).put("role_id", a.role)
					.put("active", a.active);
			return token != null ? o.put("admin_code", a.merchant.adminCode) : o;
		}
		return o.put("email", token != null ? a.email : null).put("cover_url", a.cover).put("description", a.description)
				.put("wifi_consumption", a.wifiConsumption).put("wifi_mb_plan", a.wifiMbPlan)
				.put("places", places);
	}

	static JSONObject campaign(Campaign c, long now) throws JSONException {
		return new JSONObject().put("id", c.id).put("start_date", c.start).put("end_date", c.end)
				.put("merchant_id", c.merchant.id).put("number_of_impressions", c.impressions)
				.put("max_impressions", 0).put("channel_id", 2).put("content", c.content)
				.put("description", c.text).put("image", c.image).put("associated_url", "")
				.put("time_band_id", 0).put("area_id", 0).put("user_scope_id", 0)
				.put("status", c.status(now)).put("end_reason", c.endReason(now));
	}

	/** Metres between two positions (haversine). */
	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	static <T> List<T> page(List<T> all, int page, int max) {
		List<T> out = new ArrayList<T>();
		for (int i = page * max; i >= 0 && i < all.size() && out.size() < max; i++) {
			out.add(all.get(i));
		}
		return out;
	}
}
