/*
 * Holds one venue together with its tips as parsed from an explore result item. The constructor
 * needs a tips array, and throws JSONException if it is missing; ResponseParser catches that per
 * item and skips the item.
 */
package com.we2.core.foursquare;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExplorePlace {

	private static final String VENUE = "venue";
	private static final String TIPS = "tips";

	private Venue venue;
	private List<Tip> tips = new ArrayList<Tip>();

	public ExplorePlace(final JSONObject jObject) throws JSONException {
		// optJSONObject yields null when the venue key is absent, so the Venue is built from null
		// in that case.
		venue = new Venue(jObject.optJSONObject(VENUE));
		JSONArray tipList = jObject.getJSONArray(TIPS);
		for (int i = 0; i < tipList.length(); i++) {
			Tip tipObj = new Tip(tipList.getJSONObject(i));
			tips.add(tipObj);
		}
	}

	public Venue getVenue() {
		return venue;
	}

	public List<Tip> getTips() {
		return tips;
	}

	public void setTips(final List<Tip> tips) {
		this.tips = tips;
	}
}
