/*
 * Drives the login screens end to end. setUp binds the request service, waits for the servers and
 * keeps the application context that every test reads stored state from. Each test builds its
 * activities with Robolectric, follows the intents their shadows recorded, and uses Host.waitFor
 * with small Callable helpers to wait for asynchronous answers. Assertions check the activity
 * started next, the main user stored through We2CoreApp, the chat settings and the chat database.
 */
package com.we2.merchant.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.EditText;

import com.we2.core.Utils;
import com.we2.core.We2CoreApp;
import com.we2.core.chat.We2ChatSettings;
import com.we2.core.chat.data.DatabaseProvider;
import com.we2.core.chat.model.ChatUser;
import com.we2.core.chat.model.UserTypes;
import com.we2.core.model.User;
import com.we2.merchant.Host;
import com.we2.merchant.R;
import com.we2.merchant.view.PageContainer;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The login selector, logging in as manager and employee, the forgotten password and the logout,
 * through the screens against the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/**
	 * The application context, set in setUp; stored users, preferences and chat settings are read
	 * through it.
	 */
	private Context context;

	@Before
	public void setUp() {
		Host.bindSpiceService();
		// Tests send real requests, so the servers must be up before any screen is built.
		Host.awaitServers();
		context = RuntimeEnvironment.getApplication();
	}

	@Test
	public void selectorShowsIspLogoAndOpensLoginPages() {
		// The location fix and the connected BSSID are put in place before the selector is built,
		// so the logo lookup that the wait below depends on has both to read.
		Location fix = new Location(LocationManager.PASSIVE_PROVIDER);
		fix.setLatitude(41.3851);
		fix.setLongitude(2.1734);
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, fix);
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifiManager).setConnectionInfo(new WifiInfo.Builder().setBssid("2a:a4:3c:a3:02:b0").build());

		final LoginSelectorActivity selector = Robolectric.buildActivity(LoginSelectorActivity.class).setup().get();
		Host.waitFor("the ISP logo", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return selector.findViewById(R.id.login_selector_logo_isp).getVisibility() == View.VISIBLE;
			}
		});

		// A selector finishes after a choice is clicked, so a new selector is built for the
		// employee choice.
		assertEquals(LoginActivity.LOGIN_MANAGER_FRAGMENT_POSITION, loginPage(selector, R.id.login_selector_manager));
		LoginSelectorActivity second = Robolectric.buildActivity(LoginSelectorActivity.class).setup().get();
		assertEquals(LoginActivity.LOGIN_EMPLOYEE_FRAGMENT_POSITION, loginPage(second, R.id.login_selector_employee));
	}

	/**
	 * Clicks the choice and asserts the selector finishes and starts LoginActivity. It then builds
	 * that activity from the recorded intent and returns the page its pager opened on, which the
	 * caller compares with the page constants.
	 */
	private static int loginPage(Activity selector, int choice) {
		selector.findViewById(choice).performClick();
		assertTrue(selector.isFinishing());
		Intent next = shadowOf(selector).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		return ((PageContainer) login.findViewById(R.id.login_pager_container)).getViewPager().getCurrentItem();
	}

	@Test
	public void managerAndEmployeeLogIn() throws Exception {
		User owner = Host.signUpOwner();
		User employee = Host.registerEmployee(owner.getAdminCode());
		// Clearing the default preferences after the sign-up means the checks below see only what
		// the login screen stores.
		PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();

		LoginActivity login = openLogin(LoginActivity.LOGIN_MANAGER_FRAGMENT_POSITION);
		logIn(login, owner.getEmail(), "wrong-password");
		Host.waitFor("the login error", toast(login.getString(R.string.loginError)));
		// A rejected login starts no activity and stores no main user.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertNull(We2CoreApp.getMainUser(context));

		// The same screen is reused; the correct password starts the tabs.
		logIn(login, owner.getEmail(), "secret1");
		assertLoggedIn(login, owner);

		login = openLogin(LoginActivity.LOGIN_EMPLOYEE_FRAGMENT_POSITION);
		logIn(login, employee.getEmail(), "secret2");
		assertLoggedIn(login, employee);
		// The employee is stored with role 2; the owner test in the registration screens expects
		// role 1.
		assertEquals(2, We2CoreApp.getMainUser(context).getRoleId());
	}

	/**
	 * Opens LoginActivity on the given pager page through the selector's extra, as the selector
	 * itself does.
	 */
	private LoginActivity openLogin(int page) {
		return Robolectric.buildActivity(LoginActivity.class, new Intent(context, LoginActivity.class).putExtra(LoginSelectorActivity.extra, page))
				.setup().get();
	}

	private static void logIn(LoginActivity login, String email, String password) {
		((EditText) login.findViewById(R.id.login_username_edittext)).setText(email);
		((EditText) login.findViewById(R.id.login_password_edittext)).setText(password);
		login.findViewById(R.id.login_login_button).performClick();
	}

	/**
	 * Waits for the login screen to finish, then checks it started TabsActivity and stored this
	 * user. The chat user name is built as merchant id, "_" and user id; for merchant "m" and user
	 * "u" it is "m_u". The chat password is the MD5 of the Base64 of the user id.
	 */
	private void assertLoggedIn(final LoginActivity login, User user) {
		Host.waitFor("the tabs", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return login.isFinishing();
			}
		});
		assertEquals(TabsActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		User main = We2CoreApp.getMainUser(context);
		assertEquals(user.getId(), main.getId());
		assertEquals(user.getMerchantId(), main.getMerchantId());
		We2ChatSettings chat = new We2ChatSettings(context);
		assertEquals(user.getMerchantId() + "_" + user.getId(), chat.getUserName());
		assertEquals(Utils.md5(Utils.toBase64(user.getId())), chat.getPassword());
	}

	@Test
	public void forgottenPasswordSendsMailOrTellsWhy() throws Exception {
		User owner = Host.signUpOwner();
		LoginActivity login = openLogin(LoginActivity.LOGIN_MANAGER_FRAGMENT_POSITION);

		resetPassword(login, owner.getEmail());
		Host.waitFor("the reset confirmation", toast(login.getString(R.string.forgotYourPasswordOK)));

		// An address no account has gives the error string with errorEmailUnknown filled into its
		// placeholder.
		resetPassword(login, "nobody@shop.test");
		Host.waitFor("the reset error", toast(login.getString(R.string.forgotYourPasswordERROR, login.getString(R.string.errorEmailUnknown))));
	}

	/**
	 * Opens the forgotten-password dialog, checks its message and types the address into the
	 * dialog's view, which is the EditText. The positive button then sends the reset request; the
	 * answer comes later as a toast.
	 */
	private static void resetPassword(LoginActivity login, String email) {
		login.findViewById(R.id.login_forgot_password).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(login.getString(R.string.forgotYourPasswordBody), shadowOf(dialog).getMessage().toString());
		((EditText) shadowOf(dialog).getView()).setText(email);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void logoutFromAccountSettings() throws Exception {
		Host.signUpOwner();
		DatabaseProvider chatDatabase = new DatabaseProvider(context);
		chatDatabase.open();
		// A chat user is stored first so the check after logout shows that the chat database was
		// emptied.
		chatDatabase.addUser(new ChatUser("a-customer", "http://localhost:18080/files/a.png", "Ana", UserTypes.user));
		assertEquals(1, count(chatDatabase.fetchUsers()));

		TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class).setup().get();
		((FragmentTabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTabByTag("account");
		shadowOf(Looper.getMainLooper()).idle();
		tabs.findViewById(R.id.buttonSettings).performClick();
		tabs.findViewById(R.id.account_settings_logout).performClick();

		assertTrue(tabs.isFinishing());
		assertEquals(LoginSelectorActivity.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
		assertNull(We2CoreApp.getMainUser(context));
		// Logout leaves the default preferences with no entries at all.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getAll().isEmpty());
		assertEquals(0, count(chatDatabase.fetchUsers()));
	}

	/**
	 * Reads the count, then closes the cursor so each fetch used for counting is released.
	 */
	private static int count(Cursor cursor) {
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/**
	 * Compares in the order text.equals(latest), so a missing toast (null) gives false and the
	 * wait keeps going.
	 */
	private static Callable<Boolean> toast(final String text) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		};
	}
}
