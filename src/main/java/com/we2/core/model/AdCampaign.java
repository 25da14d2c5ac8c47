/*
 * Holds one ad campaign read from a server JSON object and writes it back out as JSON. The static
 * getNextAd asks We2Server for the next ad, unwraps the object under the getNextAd key and builds
 * a campaign from it before handing it to the caller's listener. Apart from the JSON constructor,
 * the fields change only through their setters.
 */
package com.we2.core.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.we2.core.net.We2Server;
import com.we2.ln.Ln;

import org.json.JSONException;
import org.json.JSONObject;

public class AdCampaign {

	public static final int NOT_STARTED = 1;
	public static final int RUNNIG = 2;
	public static final int ENDED = 3;

	private int id;
	private String startDate;
	private String endDate;
	private String merchantId;
	private int numberOfImpressions;
	private int maxImpressions;
	private int channelId;
	private String content;
	private String description;
	private String contentText;
	private String contentImage;
	/**
	 * Kept only in memory: the JSON constructor never sets it, so it stays null until setPhoto is
	 * called.
	 */
	private Bitmap photo;
	private String associatedUrl;
	private int timeBandId;

	private int areaId;
	private int userScopeId;
	private int status;
	private int endReason;

	public AdCampaign() {
	}

	/**
	 * optInt and optString do not throw on a missing key. An absent number becomes 0 and an absent
	 * string becomes the empty string, so a sparse object still yields a campaign.
	 */
	public AdCampaign(JSONObject jsonObject) {
		this.id = jsonObject.optInt("id");
		this.startDate = jsonObject.optString("start_date");
		this.description = jsonObject.optString("description");
		this.endDate = jsonObject.optString("end_date");
		this.merchantId = jsonObject.optString("merchant_id");
		this.numberOfImpressions = jsonObject.optInt("number_of_impressions");
		this.maxImpressions = jsonObject.optInt("max_impressions");
		this.channelId = jsonObject.optInt("channel_id");
		this.content = jsonObject.optString("content");
		try {
			// content is itself a JSON string. When it is empty or not valid JSON, this parse
			// throws and the catch sets both fields to empty.
			JSONObject jsonContent = new JSONObject(this.content);
			this.contentText = jsonContent.optString("text");
			this.contentImage = jsonContent.optString("image");
		} catch (JSONException e) {
			e.printStackTrace();
			this.contentText = "";
			this.contentImage = "";
		}

		this.contentText = jsonObject.optString("description");
		this.contentImage = jsonObject.optString("image");
		this.associatedUrl = jsonObject.optString("associated_url");
		this.timeBandId = jsonObject.optInt("time_band_id");
		this.areaId = jsonObject.optInt("area_id");
		this.userScopeId = jsonObject.optInt("user_scope_id");
		this.status = jsonObject.optInt("status");
		this.endReason = jsonObject.optInt("end_reason");
	}

	/**
	 * put with a null value removes the key, so null strings and a null photo are left out of the
	 * result. The int fields are always written, as 0 when unset.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject jsonObject = new JSONObject();

		jsonObject.put("id", this.id);
		jsonObject.put("start_date", this.startDate);
		jsonObject.put("end_date", this.endDate);
		jsonObject.put("merchant_id", this.merchantId);
		jsonObject.put("number_of_impressions", this.numberOfImpressions);
		jsonObject.put("max_impressions", this.maxImpressions);
		jsonObject.put("channel_id", this.channelId);
		jsonObject.put("content", this.content);
		jsonObject.put("content_text", this.contentText);
		jsonObject.put("content_image", this.contentImage);
		jsonObject.put("photo", this.photo);

		jsonObject.put("description", this.description);
		jsonObject.put("associated_url", this.associatedUrl);
		jsonObject.put("time_band_id", this.timeBandId);
		jsonObject.put("area_id", this.areaId);
		jsonObject.put("user_scope_id", this.userScopeId);
		jsonObject.put("status", this.status);
		jsonObject.put("end_reason", this.endReason);

		return jsonObject;

	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	/**
	 * Stores the long as its decimal text, e.g. 1500 becomes "1500", so this setter takes a number
	 * while getEndDate returns a String.
	 */
	public void setEndDate(long endDate) {
		this.endDate = String.valueOf(endDate);
	}

	public String getMerchantId() {
		return merchantId;
	}

	public void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}

	public int getNumberOfImpressions() {
		return numberOfImpressions;
	}

	public void setNumberOfImpressions(int numberOfImpressions) {
		this.numberOfImpressions = numberOfImpressions;
	}

	public int getMaxImpressions() {
		return maxImpressions;
	}

	public void setMaxImpressions(int maxImpressions) {
		this.maxImpressions = maxImpressions;
	}

	public int getChannelId() {
		return channelId;
	}

	public void setChannelId(int channelId) {
		this.channelId = channelId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getContentText() {
		return contentText;
	}

	public void setContentText(String contentText) {
		this.contentText = contentText;
	}

	public String getContentImage() {
		return contentImage;
	}

	public void setContentImage(String contentImage) {
		this.contentImage = contentImage;
	}

	public Bitmap getPhoto() {
		return photo;
	}

	public void setPhoto(Bitmap photo) {
		this.photo = photo;
	}

	public String getAssociatedUrl() {
		return associatedUrl;
	}

	public void setAssociatedUrl(String associatedUrl) {
		this.associatedUrl = associatedUrl;
	}

	public int getTimeBandId() {
		return timeBandId;
	}

	public void setTimeBandId(int timeBandId) {
		this.timeBandId = timeBandId;
	}

	public int getAreaId() {
		return areaId;
	}

	public void setAreaId(int areaId) {
		this.areaId = areaId;
	}

	public int getUserScopeId() {
		return userScopeId;
	}

	public void setUserScopeId(int userScopeId) {
		this.userScopeId = userScopeId;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getEndReason() {
		return endReason;
	}

	public void setEndReason(int endReason) {
		this.endReason = endReason;
	}

	/**
	 * Returns nothing; the result arrives later through requestListener. Transport errors are
	 * logged and passed on to onRequestFailure unchanged.
	 */
	public static final void getNextAd(String merchantId, Location location, final Context context, SpiceManager spiceManager, final RequestListener<AdCampaign> requestListener) {
		We2Server.getNextAd(location, context, spiceManager, new RequestListener<String>() {

			@Override
			public void onRequestFailure(SpiceException exception) {
				Ln.e(exception, "getNextAd() error at getNextAd call ");
				requestListener.onRequestFailure(exception);
			}

			@Override
			public void onRequestSuccess(String responseString) {
				AdCampaign adCampaign = null;
				Ln.d("getNextAd() response: %s", responseString);
				try {
					JSONObject responseObject = new JSONObject(responseString);
					// getJSONObject throws when the getNextAd key is missing or not an object,
					// which lands in the catch below.
					JSONObject data = responseObject.getJSONObject("getNextAd");

					adCampaign = new AdCampaign(data);

				} catch (JSONException e) {
					Ln.e(e, "Error Parsing response: ");
				}

				// Called even when parsing failed, so onRequestSuccess can receive null and
				// callers must check for it.
				requestListener.onRequestSuccess(adCampaign);
			}
		});
	}
}
