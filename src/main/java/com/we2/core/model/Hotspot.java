package com.we2.core.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A hotspot (router) of a merchant, known by its primary id.
 */
public class Hotspot {

	private String primaryId;

	public Hotspot(JSONObject jsonObject) throws JSONException {
		this.primaryId = jsonObject.getString("primary_id");
	}

	public String getPrimaryId() {
		return primaryId;
	}
}
