/*
 * Wraps a merchant's insight figures read from a JSON object, each kept as a string.
 */
package com.we2.core.model;

import org.json.JSONObject;

/**
 * Manage merchant Insights
 * 
 */
public class Insights {

	private String visits;
	private String timeInBusiness;
	private String downloads;
	private String actCampaigns;

	/**
	 * Merchant Insights
	 * 
	 * @param oMain
	 *            JSON object with the insights data
	 */
	public Insights(JSONObject oMain) {
		// JSON keys differ from field names: unique_users fills visits, time_spent fills
		// timeInBusiness and running_campaings fills actCampaigns. optString gives the empty
		// string for any missing key.
		this.visits = oMain.optString("unique_users");
		this.timeInBusiness = oMain.optString("time_spent");
		this.setActCampaigns(oMain.optString("running_campaings"));
		this.setDownloads(oMain.optString("downloads"));
	}

	public String getVisits() {
		return visits;
	}

	public void setVisits(String visits) {
		this.visits = visits;
	}

	public String getTimeInBusiness() {
		return timeInBusiness;
	}

	public void setTimeInBusiness(String timeInBusiness) {
		this.timeInBusiness = timeInBusiness;
	}

	public String getActCampaigns() {
		return actCampaigns;
	}

	public void setActCampaigns(String actCampaigns) {
		this.actCampaigns = actCampaigns;
	}

	public String getDownloads() {
		return downloads;
	}

	public void setDownloads(String downloads) {
		this.downloads = downloads;
	}
}
