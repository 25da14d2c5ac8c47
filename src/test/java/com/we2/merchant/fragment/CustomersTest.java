/*
 * Checks the Customers tab of TabsActivity under Robolectric, with the owner and consumers set up
 * through Host before the tab opens. openCustomers waits until the progress spinner is gone, then
 * returns the background text when it is visible and null otherwise. A null result therefore means
 * the lists are shown instead of a message.
 */
package com.we2.merchant.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.we2.core.We2CoreApp;
import com.we2.core.model.User;
import com.we2.merchant.Host;
import com.we2.merchant.R;
import com.we2.merchant.activity.CustomerProfileActivity;
import com.we2.merchant.activity.TabsActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomersTest {

	private TabsActivity tabs;
	private View customers;

	@Before
	public void setUp() {
		Host.bindSpiceService();
	}

	/** Opens the Customers tab and waits for its answer; returns the message shown, if any. */
	private String openCustomers() {
		tabs = Robolectric.buildActivity(TabsActivity.class).setup().get();
		customers = Host.showTab(tabs, "customers");
		Host.waitFor("the customers", () -> customers.findViewById(R.id.progressSpinner).getVisibility() == View.GONE);
		TextView bgText = (TextView) customers.findViewById(R.id.bgText);
		// For example, with no customers this returns the errorFragmentCustomersEmpty text, and
		// with listed customers it returns null.
		return bgText.getVisibility() == View.VISIBLE ? bgText.getText().toString() : null;
	}

	@Test
	public void connectedAndDisconnectedListsOpenTheProfile() throws Exception {
		User owner = Host.signUpOwner();
		// The owner's router code is joined before the consumers register, and both are expected
		// among its customers.
		Host.joinWifi(Host.routerCode(owner));
		User ann = Host.registerConsumer("{\"nickname\":\"Ann\"}");
		User bob = Host.registerConsumer("{\"nickname\":\"Bob\"}");
		// Bob's location update with 0 is expected to move him to the disconnected list, while Ann
		// stays connected.
		Host.updateLocation(bob, null, 0);

		assertEquals(null, openCustomers());
		ListView connected = (ListView) customers.findViewById(R.id.listViewCustomers);
		ListView disconnected = (ListView) customers.findViewById(R.id.listViewCustomersDis);
		assertEquals(View.VISIBLE, customers.findViewById(R.id.usersConnected).getVisibility());
		assertEquals(View.VISIBLE, customers.findViewById(R.id.usersDisconnected).getVisibility());
		assertEquals(1, connected.getAdapter().getCount());
		assertEquals("Ann", ((User) connected.getAdapter().getItem(0)).getNickname());
		assertEquals(1, disconnected.getAdapter().getCount());
		assertEquals("Bob", ((User) disconnected.getAdapter().getItem(0)).getNickname());

		// Clicking Ann's row starts CustomerProfileActivity with her id as gcmGaid and her user as
		// JSON under CustomerProfileActivity.USER.
		connected.performItemClick(null, 0, 0);
		Intent profile = shadowOf(tabs).getNextStartedActivity();
		assertEquals(CustomerProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(ann.getId(), profile.getStringExtra("gcmGaid"));
		assertEquals("Ann", new JSONObject(profile.getStringExtra(CustomerProfileActivity.USER)).getString("nickname"));
	}

	@Test
	public void noCustomersShowTheEmptyMessage() throws Exception {
		Host.signUpOwner();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.errorFragmentCustomersEmpty), openCustomers());
	}

	@Test
	public void refusedRequestShowsTheApiErrorMessage() throws Exception {
		User owner = Host.signUpOwner();
		// The altered token is saved as the main user, so the tab's request goes out with it and
		// is expected to be refused.
		owner.setSessionToken("expired");
		We2CoreApp.saveMainUser(RuntimeEnvironment.getApplication(), owner);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.errorGetMyCustomersAPI), openCustomers());
		// After the refusal the connected header stays hidden, and only the error text shows.
		assertEquals(View.GONE, customers.findViewById(R.id.usersConnected).getVisibility());
	}
}
