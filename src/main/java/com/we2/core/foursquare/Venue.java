package com.we2.core.foursquare;

import org.json.JSONObject;

public class Venue {

	private static final String ID = "id";

	private String id;

	/**
	 * A null object, as ExplorePlace passes for an item without venue, gives a venue with no id.
	 */
	public Venue(final JSONObject jObject) {
		if (jObject != null) {
			id = jObject.optString(ID);
		}
	}

	public String getId() {
		return id;
	}
}
