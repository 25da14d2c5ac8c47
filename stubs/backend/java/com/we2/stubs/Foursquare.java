// Stands in for the Foursquare API v2 (venues/search, venues/explore, venues/ID/tips) on 127.0.0.1:18081, over the venues and tips of foursquare.json.
package com.we2.stubs;

import fi.iki.elonen.NanoHTTPD;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Venues are searched by distance from ll within radius (1000 m when not given) and by a name
 * containing query; every call needs a client_id, a client_secret and a version v (YYYYMMDD).
 * Errors have Foursquare's shape and HTTP status: {"meta":{"code","errorType","errorDetail"},"response":{}}.
 */
final class Foursquare extends NanoHTTPD {

	static final int PORT = 18081;
	private static final Pattern TIPS = Pattern.compile("/v2/venues/([^/]+)/tips");

	/** Each venue as in the data file: id, name, location {lat, lng, address, ...}, tips [...]. */
	private final JSONArray venues;

	Foursquare(JSONObject data) throws JSONException {
		super("127.0.0.1", PORT);
		this.venues = data.getJSONArray("venues");
	}

	private static final class ParamError extends RuntimeException {
		final int code;
		final String type;

		ParamError(int code, String type, String detail) {
			super(detail);
			this.code = code;
			this.type = type;
		}
	}

	@Override
	public Response serve(IHTTPSession session) {
		Map<String, String> p = new HashMap<String, String>();
		for (Map.Entry<String, List<String>> e : session.getParameters().entrySet()) {
			p.put(e.getKey(), e.getValue().isEmpty() ? "" : e.getValue().get(0));
		}
		String path = session.getUri();
		try {
			// Only client_id and client_secret are taken as credentials here, while the real API
			// also answers calls that send a user's oauth_token in their place.
			need(p, "client_id");
			need(p, "client_secret");
			if (!need(p, "v").matches("\\d{8}")) {
				throw new ParamError(400, "param_error", "Value " + p.get("v") + " is invalid for v");
			}
			JSONObject response;
			Matcher tips = TIPS.matcher(path);
			if (path.equals("/v2/venues/search")) {
				response = new JSONObject().put("venues", search(p, false));
			} else if (path.equals("/v2/venues/explore")) {
				// The real explore response holds more fields beside groups, such as totalResults;
				// here it holds just this one group.
				JSONObject group = new JSONObject().put("type", "Recommended Places").put("name", "recommended")
						.put("items", search(p, true));
				response = new JSONObject().put("groups", new JSONArray().put(group));
			} else if (tips.matches()) {
				response = new JSONObject().put("tips", tips(tips.group(1), p));
			} else {
				throw new ParamError(404, "not_found", "Endpoint " + path + " not found");
			}
			return answer(Response.Status.OK, new JSONObject().put("code", 200), response);
		} catch (ParamError e) {
			try {
				JSONObject meta = new JSONObject().put("code", e.code).put("errorType", e.type).put("errorDetail", e.getMessage());
				return answer(e.code == 404 ? Response.Status.NOT_FOUND : Response.Status.BAD_REQUEST, meta, new JSONObject());
			} catch (JSONException impossible) {
				throw new IllegalStateException(impossible);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "bad data file");
		}
	}

	/** The venues (or explore items: venue and its latest tip) around ll, nearest first. */
	private JSONArray search(Map<String, String> p, boolean explore) throws JSONException {
		// ll is always required here, while the real search and explore endpoints also take near,
		// a place name, instead of ll.
		String[] ll = need(p, "ll").split(",");
		final double lat, lng;
		try {
			lat = Double.parseDouble(ll[0]);
			lng = Double.parseDouble(ll[ll.length == 2 ? 1 : -1]);
		} catch (RuntimeException e) {
			throw new ParamError(400, "param_error", "Must provide a valid ll");
		}
		if (Math.abs(lat) > 90 || Math.abs(lng) > 180) {
			throw new ParamError(400, "param_error", "Must provide a valid ll");
		}
		double radius = number(p, "radius", 1000);
		number(p, "llAcc", 0);
		int limit = (int) number(p, "limit", explore ? 30 : 50);
		String query = p.containsKey("query") ? p.get("query").toLowerCase(Locale.ROOT) : "";

		List<JSONObject> found = new ArrayList<JSONObject>();
		for (int i = 0; i < venues.length(); i++) {
			JSONObject v = venues.getJSONObject(i);
			JSONObject location = v.getJSONObject("location");
			double d = Model.distance(lat, lng, location.getDouble("lat"), location.getDouble("lng"));
			if (d <= radius && v.getString("name").toLowerCase(Locale.ROOT).contains(query)) {
				JSONObject venue = new JSONObject(v.toString());
				venue.remove("tips");
				venue.getJSONObject("location").put("distance", Math.round(d));
				found.add(venue);
			}
		}
		Collections.sort(found, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return Long.compare(a.optJSONObject("location").optLong("distance"), b.optJSONObject("location").optLong("distance"));
			}
		});
		JSONArray answer = new JSONArray();
		for (JSONObject venue : found.subList(0, Math.min(limit, found.size()))) {
			if (explore) {
				JSONArray latest = sortedTips(venue.getString("id"));
				JSONArray itemTips = latest.length() == 0 ? new JSONArray() : new JSONArray().put(latest.get(0));
				answer.put(new JSONObject().put("venue", venue).put("tips", itemTips));
			} else {
				answer.put(venue);
			}
		}
		return answer;
	}

	/** The venue's tips, latest first, up to limit. */
	private JSONObject tips(String venueId, Map<String, String> p) throws JSONException {
		JSONArray all = sortedTips(venueId);
		int limit = (int) number(p, "limit", 100);
		JSONArray items = new JSONArray();
		for (int i = 0; i < all.length() && i < limit; i++) {
			items.put(all.get(i));
		}
		return new JSONObject().put("count", all.length()).put("items", items);
	}

	private JSONArray sortedTips(String venueId) throws JSONException {
		for (int i = 0; i < venues.length(); i++) {
			if (venues.getJSONObject(i).getString("id").equals(venueId)) {
				List<JSONObject> tips = new ArrayList<JSONObject>();
				JSONArray raw = venues.getJSONObject(i).getJSONArray("tips");
				for (int t = 0; t < raw.length(); t++) {
					tips.add(raw.getJSONObject(t));
				}
				Collections.sort(tips, new Comparator<JSONObject>() {
					public int compare(JSONObject a, JSONObject b) {
						return Long.compare(b.optLong("createdAt"), a.optLong("createdAt"));
					}
				});
				return new JSONArray(tips);
			}
		}
		throw new ParamError(404, "not_found", "Venue " + venueId + " not found");
	}

	private static String need(Map<String, String> p, String key) {
		String value = p.get(key);
		if (value == null || value.trim().isEmpty()) {
			throw new ParamError(400, "param_error", "Missing parameter " + key);
		}
		return value.trim();
	}

	private static double number(Map<String, String> p, String key, double otherwise) {
		if (p.get(key) == null || p.get(key).isEmpty()) {
			return otherwise;
		}
		try {
			double value = Double.parseDouble(p.get(key));
			if (value < 0) {
				throw new NumberFormatException();
			}
			return value;
		} catch (NumberFormatException e) {
			throw new ParamError(400, "param_error", "Value " + p.get(key) + " is invalid for " + key);
		}
	}

	private static Response answer(Response.Status status, JSONObject meta, JSONObject response) throws JSONException {
		return newFixedLengthResponse(status, "application/json; charset=UTF-8",
				new JSONObject().put("meta", meta).put("response", response).toString());
	}
}
