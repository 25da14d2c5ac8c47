/*
 * Checks where the launcher screen, TabsActivity, sends the user on start. Without a stored user
 * it goes to LoginSelectorActivity. A stored user is routed by role_id and active. Older
 * preferences kept as separate keys are folded into the stored main user before routing. Each test
 * binds the SpiceService first, because the screens bind to it when they are set up.
 */
package com.we2.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.we2.core.We2CoreApp;
import com.we2.core.model.User;
import com.we2.merchant.activity.EmployeeInactiveActivity;
import com.we2.merchant.activity.LoginSelectorActivity;
import com.we2.merchant.activity.TabsActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Start and routing from the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private Context context;

	@Before
	public void setUp() {
		Host.bindSpiceService();
		context = RuntimeEnvironment.getApplication();
	}

	/**
	 * Builds and sets up TabsActivity. If it finished itself, this returns the intent it started.
	 * Null means it stayed as the main screen.
	 */
	private Intent launch() {
		TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class).setup().get();
		return tabs.isFinishing() ? shadowOf(tabs).getNextStartedActivity() : null;
	}

	@Test
	public void launcherWithoutUserOpensLoginSelector() {
		Intent next = launch();
		// With no main user saved, the launcher must hand on to the login selector.
		assertEquals(LoginSelectorActivity.class.getName(), next.getComponent().getClassName());

		LoginSelectorActivity selector = Robolectric.buildActivity(LoginSelectorActivity.class, next).setup().get();
		// The selector's two buttons must show the manager and employee texts.
		assertEquals(selector.getString(R.string.loginAsManager), ((TextView) selector.findViewById(R.id.login_selector_manager)).getText().toString());
		assertEquals(selector.getString(R.string.loginAsEmployee), ((TextView) selector.findViewById(R.id.login_selector_employee)).getText().toString());
	}

	@Test
	public void storedUserRoutesByRoleAndActive() throws Exception {
		// role_id 2 with active 1 goes to EmployeeInactiveActivity.
		We2CoreApp.saveMainUser(context, new User(new JSONObject("{\"id\":\"7\",\"merchant_id\":\"3\",\"role_id\":2,\"active\":1}")));
		assertEquals(EmployeeInactiveActivity.class.getName(), launch().getComponent().getClassName());

		We2CoreApp.saveMainUser(context, new User(new JSONObject("{\"id\":\"7\",\"merchant_id\":\"3\",\"role_id\":2,\"active\":2}")));
		// The same role with active 2 stays on the tabs.
		assertNull(launch());

		We2CoreApp.saveMainUser(context, new User(new JSONObject("{\"id\":\"5\",\"merchant_id\":\"3\",\"role_id\":1,\"active\":1}")));
		// role_id 1 with active 1 also stays on the tabs.
		assertNull(launch());
	}

	@Test
	public void previousVersionPreferencesAreUpgraded() throws Exception {
		// The stored user has only an id. The token, merchant, role and active values exist only
		// as the separate preference keys written below.
		We2CoreApp.saveMainUser(context, new User(new JSONObject("{\"id\":\"9\"}")));
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(Preferences.SESSION_TOKEN, "old-token")
				.putString(Preferences.MERCHANT_ID, "4")
				.putInt(Preferences.ROLE_ID, 2)
				.putInt(Preferences.ACTIVE, 1)
				.commit();

		// Routing to the inactive screen shows that ROLE_ID 2 and ACTIVE 1 were read from the old
		// keys into the user.
		assertEquals(EmployeeInactiveActivity.class.getName(), launch().getComponent().getClassName());

		User upgraded = We2CoreApp.getMainUser(context);
		assertEquals("9", upgraded.getId());
		assertEquals("old-token", upgraded.getSessionToken());
		assertEquals("4", upgraded.getMerchantId());
		// The old key must be removed once its value is moved into the user.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(context).contains(Preferences.SESSION_TOKEN));
		// USERNAME is the merchant id, an underscore and the user id: "4" and "9" give "4_9".
		assertEquals("4_9", PreferenceManager.getDefaultSharedPreferences(context).getString("USERNAME", null));
	}
}
