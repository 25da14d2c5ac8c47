/*
 * Checks that a main user saved through We2CoreApp reads back with identical JSON, including
 * values set after parsing. Also checks that Utils' Base64 and MD5 helpers give the expected text.
 * The store is empty at the start of the Robolectric test, so getMainUser returns null before the
 * save.
 */
package com.we2.core.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.we2.core.Utils;
import com.we2.core.We2CoreApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserTest {

	@Test
	public void mainUserRoundTripsThroughTheStore() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		assertNull(We2CoreApp.getMainUser(context));

		User user = new User(new JSONObject("{\"id\":\"5\",\"session_token\":\"tok\",\"nickname\":\"Ann\",\"email\":\"ann@shop.test\","
				+ "\"picture_url\":\"http://x/a.png\",\"cover_url\":\"http://x/c.png\",\"description\":\"bio\",\"merchant_id\":\"3\","
				+ "\"admin_code\":\"AB12\",\"role_id\":1,\"active\":2,\"type\":1,\"wifi_consumption\":2048,\"wifi_mb_plan\":-1,"
				+ "\"insert_date\":1400000000000,\"places\":[{\"id\":\"3\",\"business_name\":\"Shop\",\"shop_custom_photo\":\"http://x/s.png\"}]}"));
		// setRoleId takes a string and overrides role_id 1 from the JSON; the stored user then
		// reports 2 as an int.
		user.setRoleId("2");
		user.setMd5Password(Utils.md5("secret"));
		We2CoreApp.saveMainUser(context, user);

		User stored = We2CoreApp.getMainUser(context);
		// Comparing the toJson text covers every field at once, including the MD5 password set
		// after parsing.
		assertEquals(user.toJson().toString(), stored.toJson().toString());
		assertEquals(2, stored.getRoleId());
		assertEquals(2, stored.getActive());
		assertEquals(1400000000000L, stored.getInsertDate());
		// A negative plan value such as -1 survives the round trip unchanged.
		assertEquals(-1, stored.getWifiMbPlan());
		// Each places entry maps business_name to getName and shop_custom_photo to getImageUrl.
		assertEquals("Shop", stored.getPlaces().get(0).getName());
		assertEquals("http://x/s.png", stored.getPlaces().get(0).getImageUrl());
	}

	@Test
	public void chatPasswordIsMd5OfBase64() {
		// "12" encodes to "MTI=", with padding and no trailing newline. The chat password is the
		// MD5 of that text, written as a 32-character lowercase hex digest.
		assertEquals("MTI=", Utils.toBase64("12"));
		assertEquals("7e7175c2e20d590551e9fb500bc38c8c", Utils.md5(Utils.toBase64("12")));
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", Utils.md5(""));
	}
}
