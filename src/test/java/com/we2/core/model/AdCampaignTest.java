/*
 * Checks AdCampaign's JSON constructor against a full server campaign and a sparse one. Dates sent
 * as numbers read back as their decimal strings, status 3 compares equal to AdCampaign.ENDED, and
 * content is kept as its raw text. The second object shows the fallbacks: plain-text content gives
 * contentText from description, and absent keys give empty strings or zero.
 */
package com.we2.core.model;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdCampaignTest {

	@Test
	public void readsTheServerCampaign() throws Exception {
		// content is a JSON string whose text is itself a JSON object, hence the doubled escaping
		// inside the Java literal.
		AdCampaign ad = new AdCampaign(new JSONObject("{\"id\":12,\"start_date\":1700000000,\"end_date\":1700864000,\"merchant_id\":\"3\","
				+ "\"number_of_impressions\":4,\"content\":\"{\\\"text\\\":\\\"Two for one\\\"}\",\"description\":\"Two for one\","
				+ "\"image\":\"http://x/ad.png\",\"status\":3,\"end_reason\":1}"));
		assertEquals(12, ad.getId());
		assertEquals("1700000000", ad.getStartDate());
		assertEquals("1700864000", ad.getEndDate());
		assertEquals("3", ad.getMerchantId());
		assertEquals(4, ad.getNumberOfImpressions());
		assertEquals("{\"text\":\"Two for one\"}", ad.getContent());
		assertEquals("Two for one", ad.getContentText());
		assertEquals("http://x/ad.png", ad.getContentImage());
		assertEquals(AdCampaign.ENDED, ad.getStatus());
		assertEquals(1, ad.getEndReason());

		// content that is not JSON, and missing keys
		ad = new AdCampaign(new JSONObject("{\"content\":\"plain text\",\"description\":\"Happy hour\"}"));
		// Content is not JSON here, so the text matches description and the image falls back to an
		// empty string.
		assertEquals("Happy hour", ad.getContentText());
		assertEquals("", ad.getContentImage());
		assertEquals("", ad.getEndDate());
		assertEquals(0, ad.getStatus());
	}
}
