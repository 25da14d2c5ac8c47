/*
 * Checks the Insights figures of TabsActivity under Robolectric. Data comes from Host, or in one
 * test from a shadow of We2Connection that fixes the insights answer. show builds the activity on
 * its first call and clicks a period button on later calls, then waits until the progress spinner
 * is gone, so each assertion reads figures of a finished request.
 */
package com.we2.merchant.fragment;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.we2.core.We2CoreApp;
import com.we2.core.model.User;
import com.we2.core.net.We2Connection;
import com.we2.merchant.Host;
import com.we2.merchant.R;
import com.we2.merchant.activity.TabsActivity;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InsightsTest {

	/**
	 * Three days in seconds: the lifetime of the campaigns created here, whose end dates are in
	 * seconds.
	 */
	private static final long DAYS = 3 * 24 * 3600;

	/**
	 * Null at the start of every test, since JUnit makes a new instance per test method. show
	 * relies on this to build the activity only once.
	 */
	private TabsActivity tabs;

	@Before
	public void setUp() {
		Host.bindSpiceService();
	}

	private String text(int id) {
		return ((TextView) tabs.findViewById(id)).getText().toString();
	}

	/** Opens the main screen (Insights first), or shows the period of this button, and waits for the figures. */
	private void show(int button) {
		// On the first call the button is not clicked, so the figures are those of the period the
		// screen opens with.
		if (tabs == null) {
			tabs = Robolectric.buildActivity(TabsActivity.class).setup().get();
		} else {
			tabs.findViewById(button).performClick();
		}
		Host.waitFor("the figures", () -> tabs.findViewById(R.id.progressSpinner).getVisibility() == View.GONE);
	}

	private int thumbnails(int id) {
		return ((ViewGroup) tabs.findViewById(id)).getChildCount();
	}

	@Test
	public void figuresOfEachPeriodThenThumbnails() throws Exception {
		User owner = Host.signUpOwner();
		Host.joinWifi(Host.routerCode(owner));
		Host.registerConsumer("{\"nickname\":\"Ann\"}");
		Host.createAd("Two for one", System.currentTimeMillis() / 1000 + DAYS);

		show(R.id.insights_filter_yesterday);
		assertEquals("1", text(R.id.textViewVisits));
		assertEquals("0", text(R.id.textViewTimeInBusiness));
		assertEquals("1", text(R.id.textViewActCampaigns));
		assertEquals("active campaign", text(R.id.textViewClicksActiveLabel));
		assertEquals("1", text(R.id.textViewDownloads));
		Host.waitFor("the thumbnails", () -> thumbnails(R.id.insights_ads_photos) == 1 && thumbnails(R.id.insights_customers_photos) == 1);

		// each period asks again
		Host.registerConsumer("{\"nickname\":\"Bob\"}");
		Host.createAd("Happy hour", System.currentTimeMillis() / 1000 + DAYS);
		// Bob and the second campaign only appear because the weekly button asks again: 2 visits,
		// and 2 campaigns with the plural label.
		show(R.id.insights_filter_weekly);
		assertEquals("2", text(R.id.textViewVisits));
		assertEquals("2", text(R.id.textViewActCampaigns));
		assertEquals("active campaigns", text(R.id.textViewClicksActiveLabel));
		assertEquals("2", text(R.id.textViewDownloads));

		Host.registerConsumer("{\"nickname\":\"Cy\"}");
		show(R.id.insights_filter_monthly);
		// Cy raises the visits to 3, yet the ads thumbnails stay at one although two campaigns
		// exist now.
		assertEquals("3", text(R.id.textViewVisits));
		// the thumbnails were loaded once
		assertEquals(1, thumbnails(R.id.insights_ads_photos));
	}

	@Test
	public void noSubscriptionShowsTheErrorAndDashes() throws Exception {
		User owner = Host.signUpOwner();
		owner.setMerchantId("999999");
		We2CoreApp.saveMainUser(RuntimeEnvironment.getApplication(), owner);

		show(R.id.insights_filter_yesterday);
		assertEquals(tabs.getString(R.string.errorNoSubcriptionFound), ShadowToast.getTextOfLatestToast());
		for (int id : new int[] { R.id.textViewVisits, R.id.textViewTimeInBusiness, R.id.textViewActCampaigns, R.id.textViewDownloads }) {
			assertEquals("-", text(id));
		}
	}

	@Test
	public void leavingBeforeTheFiguresComeIsQuiet() throws Exception {
		Host.signUpOwner();
		// The activity is destroyed right after setup, before its requests can answer. The
		// two-second wait lets late answers arrive, and the test passes if nothing throws.
		Robolectric.buildActivity(TabsActivity.class).setup().pause().stop().destroy();
		long end = System.currentTimeMillis() + 2000;
		Host.waitFor("the answers", () -> System.currentTimeMillis() > end);
	}

	/** The backend's insights answer with a campaign count of the test's choice; other posts go as they are. */
	@Implements(We2Connection.class)
	public static class InsightsAnswer {
		/**
		 * Set before each show, and sent back as a string under running_campaings.
		 */
		static String campaigns;

		@Implementation
		public static String httpPost(String server, List<NameValuePair> parameters) throws Exception {
			// Assumes the first parameter is the action. Other posts go to the three-argument
			// httpPost, which this shadow does not replace.
			if (!parameters.get(0).getValue().equals("getInsights")) {
				return We2Connection.httpPost(server, parameters, false);
			}
			// Fixed figures: 4 visitors, 12 minutes, the chosen campaign text and 2 downloads.
			return new JSONObject().put("getInsights", new JSONObject().put("unique_users", 4).put("time_spent", 12)
					.put("running_campaings", campaigns).put("downloads", 2)).toString();
		}
	}

	@Test
	@Config(shadows = InsightsAnswer.class)
	public void campaignCountThatIsNotANumberStaysBlank() throws Exception {
		Host.signUpOwner();
		// Neither value is a number, so the count must show blank and the label fall back to
		// insightsActiveCampaigns. The other figures show as sent.
		for (String campaigns : new String[] { "", "n/a" }) {
			InsightsAnswer.campaigns = campaigns;
			// The first pass opens the activity, and the second clicks weekly, sending a new
			// request that picks up the changed value.
			show(R.id.insights_filter_weekly);
			assertEquals("4", text(R.id.textViewVisits));
			assertEquals("12", text(R.id.textViewTimeInBusiness));
			assertEquals("", text(R.id.textViewActCampaigns));
			assertEquals(tabs.getString(R.string.insightsActiveCampaigns), text(R.id.textViewClicksActiveLabel));
			assertEquals("2", text(R.id.textViewDownloads));
		}
	}
}
