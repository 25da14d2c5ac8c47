/*
 * Checks the ads tab's campaign list and AdsFragment.AdsAdapter under Robolectric. Campaign end
 * dates are seconds since the epoch, the same unit as DAY. row lays the ListView out at 480 by 800
 * before reading a child, since a list that has not been laid out has no row views. The helpers
 * then read a row's days-left text and the resource its icon drawable was created from.
 */
package com.we2.merchant.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.we2.core.We2CoreApp;
import com.we2.core.model.AdCampaign;
import com.we2.core.model.User;
import com.we2.merchant.Host;
import com.we2.merchant.R;
import com.we2.merchant.activity.TabsActivity;

import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

	/**
	 * 86400, in seconds rather than milliseconds, because end dates here are
	 * System.currentTimeMillis() / 1000 plus a number of days.
	 */
	private static final long DAY = 24 * 3600;

	private static String daysLeft(View row) {
		return ((TextView) row.findViewById(R.id.textViewDateAd)).getText().toString();
	}

	private static int icon(View row) {
		return shadowOf(((ImageView) row.findViewById(R.id.removeAd)).getDrawable()).getCreatedFromResId();
	}

	/** The list's row at this position, as laid out now. */
	private static View row(ListView list, int position) {
		// getChildAt counts the rows on screen, so it matches the adapter position only while the
		// list stays scrolled to the top.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.getChildAt(position);
	}

	@Test
	public void listStopsARunningCampaignAndRemovesAStoppedOne() throws Exception {
		Host.bindSpiceService();
		Host.signUpOwner();
		long now = System.currentTimeMillis() / 1000;
		Host.createAd("Two for one", now + 3 * DAY);
		Host.createAd("Happy hour", now + 5 * DAY);

		TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class).setup().get();
		ListView list = (ListView) Host.showTab(tabs, "ads").findViewById(R.id.listViewAds);
		Host.waitFor("the campaigns", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		assertEquals("Two for one", ((TextView) row(list, 0).findViewById(R.id.textViewTextAd)).getText().toString());
		assertEquals("Days left: 3", daysLeft(row(list, 0)));
		assertEquals(R.drawable.pause_ad, icon(row(list, 0)));
		assertEquals("Days left: 5", daysLeft(row(list, 1)));
		assertEquals(R.drawable.pause_ad, icon(row(list, 1)));

		// stop: the list is fetched again and shows the campaign ended
		row(list, 0).findViewById(R.id.removeAd).performClick();
		// After the stop, the first campaign reads ENDED and its icon turns from pause to remove,
		// while the second keeps pause.
		Host.waitFor("the stopped campaign", () -> ((AdCampaign) list.getAdapter().getItem(0)).getStatus() == AdCampaign.ENDED);
		assertEquals(R.drawable.remove_ad, icon(row(list, 0)));
		assertEquals(R.drawable.pause_ad, icon(row(list, 1)));

		// remove: the row goes
		row(list, 0).findViewById(R.id.removeAd).performClick();
		// The second click on the same icon removes the ended campaign, which leaves Happy hour in
		// the first row.
		Host.waitFor("the removed campaign", () -> list.getAdapter().getCount() == 1);
		assertEquals("Happy hour", ((TextView) row(list, 0).findViewById(R.id.textViewTextAd)).getText().toString());
	}

	@Test
	public void leavingBeforeTheCampaignsComeIsQuiet() throws Exception {
		Host.bindSpiceService();
		User owner = Host.signUpOwner();
		owner.setMerchantId("999999"); // the campaigns are refused
		We2CoreApp.saveMainUser(RuntimeEnvironment.getApplication(), owner);
		ActivityController<TabsActivity> screen = Robolectric.buildActivity(TabsActivity.class).setup();
		((FragmentTabHost) screen.get().findViewById(android.R.id.tabhost)).setCurrentTabByTag("ads");
		// Runs the tab switch now, so the ads fragment exists and has asked for its campaigns
		// before the activity is torn down.
		screen.get().getSupportFragmentManager().executePendingTransactions();
		screen.pause().stop().destroy();
		long end = System.currentTimeMillis() + 2000;
		// The condition turns true only 2000 ms later, which gives a late answer time to arrive
		// after destroy. The test passes if nothing throws meanwhile.
		Host.waitFor("the answer", () -> System.currentTimeMillis() > end);
	}

	@Test
	public void adapterCountsDaysLeftAndChoosesTheIcon() {
		long inTwoDays = System.currentTimeMillis() / 1000 + 2 * DAY;
		Calendar noon = Calendar.getInstance();
		noon.set(Calendar.HOUR_OF_DAY, 12);
		// Seconds of today at 12:00 local time. Before noon this is less than a day ahead, after
		// noon it is past, and both cases expect 0 days left.
		long today = noon.getTimeInMillis() / 1000;
		// For example, a running campaign ending today shows 0 and the remove icon instead of
		// pause. One that ended two days ago also shows 0, not -2.
		long[][] cases = { // status, end, days left, icon
				{ AdCampaign.NOT_STARTED, inTwoDays, 2, R.drawable.resume_ad }, { AdCampaign.RUNNIG, inTwoDays, 2, R.drawable.pause_ad },
				{ AdCampaign.ENDED, inTwoDays, 2, R.drawable.remove_ad }, { AdCampaign.RUNNIG, today, 0, R.drawable.remove_ad },
				{ AdCampaign.ENDED, today, 0, R.drawable.remove_ad }, { AdCampaign.RUNNIG, today - 2 * DAY, 0, R.drawable.remove_ad } };
		ArrayList<AdCampaign> campaigns = new ArrayList<AdCampaign>();
		for (long[] c : cases) {
			AdCampaign ad = new AdCampaign();
			ad.setStatus((int) c[0]);
			ad.setEndDate(c[1]);
			campaigns.add(ad);
		}
		AdsFragment.AdsAdapter adapter = new AdsFragment.AdsAdapter();
		adapter.init(RuntimeEnvironment.getApplication(), campaigns);
		ListView parent = new ListView(RuntimeEnvironment.getApplication());
		for (int i = 0; i < cases.length; i++) {
			// each row recycles the row of a running campaign
			View row = adapter.getView(i, adapter.getView(1, null, parent), parent);
			// Because every row is bound over a running campaign's row, each case must set both
			// its text and its icon and not keep the pause icon.
			assertEquals("Days left: " + cases[i][2], daysLeft(row));
			assertEquals(cases[i][3], icon(row));
		}
	}
}
