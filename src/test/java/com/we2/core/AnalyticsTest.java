/*
 * Checks the Analytics calls against what the Google Analytics tracker logs under its tag and what
 * the Crittercism agent ends up holding. Each test uses the one shared Analytics instance and
 * reads only the log lines added after a recorded count, so hits logged earlier in the run don't
 * shift the indexes. Reporting depends on We2Configuration.serverMode: the first test switches it
 * to 0 partway through, and tearDown puts 2 back so the next test reports again.
 */
package com.we2.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.location.Location;
import android.net.Uri;

import com.google.analytics.tracking.android.EasyTracker;
import com.we2.core.model.User;
import com.we2.merchant.Host;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Analytics through the Google Analytics stand-in (hits logged under GAv3) and the real
 * Crittercism agent, whose metadata and location are read from the agent (5.0.6) itself.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

	private final Application application = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		// Restores mode 2, which reportsInServerModeTwoOnly expects at its start; without this, a
		// test run after it would start in mode 0 and see no hits.
		We2Configuration.serverMode = 2;
	}

	/**
	 * Every hit logged so far under the tracker's tag, oldest first.
	 */
	private static List<ShadowLog.LogItem> hits() {
		return ShadowLog.getLogsForTag(EasyTracker.LOG_TAG);
	}

	private static String lastHit() {
		List<ShadowLog.LogItem> hits = hits();
		return hits.get(hits.size() - 1).msg;
	}

	/**
	 * Makes each public Analytics call once, in one fixed order that the hit indexes in
	 * reportsInServerModeTwoOnly depend on; only the latitude is set on the location.
	 */
	private static void everyCall(Analytics analytics, Activity activity, User user, double latitude) {
		Location location = new Location("gps");
		location.setLatitude(latitude);
		analytics.activityStart(activity, R.string.crittercismKey);
		analytics.sendEvent(R.string.category_app, R.string.action_open_access_controller, "ok", 5L);
		analytics.sendSocialEvent(R.string.category_app, R.string.action_open_access_controller, "friend");
		analytics.sendVisibleScreen(R.string.app_name);
		analytics.sendCampaign(Uri.parse("http://partner.test/page"));
		analytics.sendException(new IllegalStateException("boom"), true);
		analytics.setUser(user);
		analytics.updateLocation(location);
		analytics.activityStop(activity);
	}

	@Test
	public void reportsInServerModeTwoOnly() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Analytics analytics = Analytics.getInstance(application);
		int before = hits().size();
		everyCall(analytics, activity, new User(new JSONObject("{\"id\":\"gaid-7\",\"type\":2}")), 41.5);

		// Keeps only the hits this run of everyCall added. Nine calls give seven lines because
		// setUser and updateLocation log no hit, which leaves activityStop at index 6.
		List<ShadowLog.LogItem> hits = hits().subList(before, hits().size());
		assertEquals(7, hits.size());
		assertEquals("activityStart: android.app.Activity", hits.get(0).msg);
		assertTrue(hits.get(1).msg, hits.get(1).msg.contains("&t=event, &ec=App, &ea=Open access controller, &el=ok, &ev=5"));
		assertTrue(hits.get(2).msg, hits.get(2).msg.contains("&t=social, &sn=App, &sa=Open access controller, &st=friend"));
		assertTrue(hits.get(3).msg, hits.get(3).msg.contains("&cd=" + application.getString(R.string.app_name) + ", &t=appview}"));
		// The description names the exception class and the method where it was created, so
		// renaming everyCall changes it; the fatal flag true shows up as &exf=1.
		assertTrue(hits.get(5).msg, hits.get(5).msg.contains("&t=exception, &exd=IllegalStateException (@AnalyticsTest:everyCall:"));
		assertTrue(hits.get(5).msg, hits.get(5).msg.endsWith("&exf=1}"));
		assertEquals("activityStop: android.app.Activity", hits.get(6).msg);
		// Polls until the agent's values, read back through these calls, carry gaid-7 from
		// setUser; then checks the type 2 and the latitude 41.5 given to updateLocation.
		Host.waitFor("the user metadata in Crittercism",
				() -> crittercism.android.az.A().y() != null && crittercism.android.az.A().y().a().optString("gaid").equals("gaid-7"));
		assertEquals(2, crittercism.android.az.A().y().a().getInt("type"));
		assertEquals(41.5, crittercism.android.bc.a().getLatitude(), 0);

		// another server mode: nothing is reported
		We2Configuration.serverMode = 0;
		// With mode 0 the same nine calls add no hits, and the agent keeps gaid-7 and 41.5, so
		// gaid-8 and latitude 12 never reach it.
		everyCall(analytics, activity, new User(new JSONObject("{\"id\":\"gaid-8\"}")), 12);
		assertEquals(before + 7, hits().size());
		assertEquals(41.5, crittercism.android.bc.a().getLatitude(), 0);
		assertEquals("gaid-7", crittercism.android.az.A().y().a().getString("gaid"));
	}

	@Test
	public void campaignHitsCarryTheReferrer() {
		Analytics analytics = Analytics.getInstance(application);
		// Clears the screen name so these hits show only their own fields; otherwise a screen name
		// set earlier in the run would stay in every hit.
		EasyTracker.getInstance(application).set("&cd", null);
		analytics.sendCampaign(null);
		// A null uri still sends an appview hit, just without campaign fields.
		assertEquals("send: {&t=appview}", lastHit());
		// campaign parameters when the uri names a utm_source
		analytics.sendCampaign(Uri.parse("http://shop.test/promo?utm_source=mail&utm_medium=email&utm_campaign=spring"));
		assertEquals("send: {&t=appview, &cs=mail, &cm=email, &cn=spring}", lastHit());
		// else a referral from the uri's authority, if it has one
		analytics.sendCampaign(Uri.parse("http://partner.test/page?ref=1"));
		// Only the host becomes the source; the query ref=1 is not sent.
		assertEquals("send: {&t=appview, &cm=referral, &cs=partner.test}", lastHit());
		// A relative uri has no authority, so nothing but the bare appview remains.
		analytics.sendCampaign(Uri.parse("/page?ref=1"));
		assertEquals("send: {&t=appview}", lastHit());
	}
}
