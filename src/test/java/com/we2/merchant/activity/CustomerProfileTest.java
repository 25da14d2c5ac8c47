/*
 * Checks the customer profile screen twice. The first profile is opened from the Customers tab for
 * a consumer met at the owner's business, and the test checks its name, bio, Wi-Fi usage text and
 * the three images Picasso loads. Its chat button must open the conversation list for that
 * customer. The second profile is built directly from intent extras for a consumer with no
 * business, no bio and an unlimited plan. The profile field is what the text helper reads, so it
 * must be reassigned before each set of assertions.
 */
package com.we2.merchant.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.we2.core.model.User;
import com.we2.merchant.Host;
import com.we2.merchant.R;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomerProfileTest {

	/**
	 * Used as both the picture and the cover URL of the first consumer.
	 */
	private static final String PICTURE = "http://localhost:18080/files/eb1026fa-e521-4c96-906b-0931eeeea4d7.png";

	private CustomerProfileActivity profile;

	/**
	 * Reads from the current profile field, so it must be called after profile is assigned.
	 */
	private String text(int id) {
		return ((TextView) profile.findViewById(id)).getText().toString();
	}

	/** Picasso has put the downloaded picture in place of the placeholder. */
	private static boolean loaded(View view) {
		// The class is compared by its simple name string instead of by type.
		return ((ImageView) view).getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
	}

	@Test
	public void profileShowsTheCustomerAndOpensTheChat() throws Exception {
		Host.bindSpiceService();
		User owner = Host.signUpOwner();
		// Joining the Wi-Fi with the owner's router code before registering links the consumer
		// registered next to the owner's business; one place photo is expected below.
		Host.joinWifi(Host.routerCode(owner));
		User ann = Host.registerConsumer("{\"nickname\":\"Ann\",\"description\":\"Coffee lover\",\"picture_url\":\"" + PICTURE
				+ "\",\"cover_url\":\"" + PICTURE + "\",\"wifi_consumption\":2048}");

		// tapped in the Customers tab
		TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class).setup().get();
		ListView list = (ListView) Host.showTab(tabs, "customers").findViewById(R.id.listViewCustomers);
		Host.waitFor("the customers", () -> list.getAdapter() != null);
		// A click at position 0 with a null view is enough for the list's item listener to start
		// the profile.
		list.performItemClick(null, 0, 0);
		profile = Robolectric.buildActivity(CustomerProfileActivity.class, shadowOf(tabs).getNextStartedActivity()).setup().get();

		assertEquals("Ann", text(R.id.textViewTitle));
		assertEquals("Coffee lover", text(R.id.customer_profile_bio_text));
		// wifi_consumption 2048 is shown as "2.0 kB"; the 500 MB plan appears when the consumer's
		// JSON gives no plan.
		assertEquals("Joined 0 months ago. Used 2.0 kB on a 500 MB free Wi-Fi plan.", text(R.id.customer_profile_join_wifi_text));
		assertEquals(View.GONE, profile.findViewById(R.id.customer_profile_favorite_merchants_progress).getVisibility());
		ViewGroup places = (ViewGroup) profile.findViewById(R.id.customer_profile_favorite_merchants_photos);
		assertEquals(1, places.getChildCount());
		// All three images load asynchronously, so they are checked together in one wait.
		Host.waitFor("the cover, photo and place photo", () -> loaded(profile.findViewById(R.id.customer_profile_cover_image))
				&& loaded(profile.findViewById(R.id.customer_profile_profile_image)) && loaded(places.getChildAt(0)));

		profile.findViewById(R.id.buttonRight).performClick();
		Intent chat = shadowOf(profile).getNextStartedActivity();
		assertEquals(ConversationListActivity.class.getName(), chat.getComponent().getClassName());
		// The chat intent carries the customer's id under "gcmGaid".
		assertEquals(ann.getId(), chat.getStringExtra("gcmGaid"));

		// seen at no business, on an unlimited plan, no bio
		Host.joinWifi("0000" + UUID.randomUUID().toString().substring(24).toUpperCase());
		// A wifi_mb_plan of -1 is shown as an unlimited plan.
		User max = Host.registerConsumer("{\"nickname\":\"Max\",\"wifi_mb_plan\":-1}");
		// The profile takes the user as JSON under USER and the id under "gcmGaid", the same extra
		// the chat intent uses.
		Intent intent = new Intent().putExtra(CustomerProfileActivity.USER, max.toJson().toString()).putExtra("gcmGaid", max.getId());
		profile = Robolectric.buildActivity(CustomerProfileActivity.class, intent).setup().get();
		// No wifi_consumption is shown as "0 B".
		assertEquals("Joined 0 months ago. Used 0 B on an unlimited free Wi-Fi plan.", text(R.id.customer_profile_join_wifi_text));
		assertEquals(View.GONE, profile.findViewById(R.id.customer_profile_bio_text).getVisibility());
		assertEquals(View.GONE, profile.findViewById(R.id.customer_profile_favorite_merchants_progress).getVisibility());
		// With no business seen, the progress is hidden and no place photos are added.
		assertEquals(0, ((ViewGroup) profile.findViewById(R.id.customer_profile_favorite_merchants_photos)).getChildCount());
	}
}
