/*
 * Drives the Account tab of TabsActivity under Robolectric. Users are created through the Host
 * helpers before the activity starts. openAccount stores the tab's root view in the account field,
 * and text, type, save and employees then read that view. Every step that sends a request is
 * followed by a wait on a visible result, so the assertions read a settled screen: the loading
 * view gone, Save enabled, a given toast, or an adapter set. changeStatus chains an item click,
 * the dialog's positive button and the status toast, then clears the toasts.
 */
package com.we2.merchant.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.we2.core.We2CoreApp;
import com.we2.core.model.User;
import com.we2.core.net.Answer;
import com.we2.core.net.We2Server;
import com.we2.merchant.Host;
import com.we2.merchant.R;
import com.we2.merchant.We2Application;
import com.we2.merchant.activity.TabsActivity;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Replaced on every openAccount call, so the helpers read the screen opened most recently.
	 */
	private TabsActivity tabs;
	private View account;

	@Before
	public void setUp() {
		Host.bindSpiceService();
	}

	private void openAccount() {
		tabs = Robolectric.buildActivity(TabsActivity.class).setup().get();
		account = Host.showTab(tabs, "account");
		awaitLoaded();
	}

	private void awaitLoaded() {
		// The wait needs both conditions, the loading view gone and Save enabled. save repeats it,
		// so a form still busy after a save is never read or typed into.
		Host.waitFor("the account", () -> account.findViewById(R.id.account_loading).getVisibility() == View.GONE
				&& account.findViewById(R.id.saveButton).isEnabled());
	}

	private String text(int id) {
		return ((TextView) account.findViewById(id)).getText().toString();
	}

	private void type(int id, String text) {
		((EditText) account.findViewById(id)).setText(text);
	}

	private void save(String toast) {
		account.findViewById(R.id.saveButton).performClick();
		// Only the latest toast is compared, by exact text, so a leftover toast with the same text
		// would end the wait at once.
		Host.waitFor("the toast " + toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
		awaitLoaded();
	}

	private ListView employees() {
		ListView list = (ListView) account.findViewById(R.id.linearLyEmployees);
		Host.waitFor("the employees", () -> account.findViewById(R.id.account_loading).getVisibility() == View.GONE && list.getAdapter() != null);
		return list;
	}

	/** Taps the first employee and confirms; returns the question asked and the new status listed. */
	private String changeStatus() {
		// A null view at position 0 with id 0 makes the click listener act on the first employee.
		employees().performItemClick(null, 0, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs what the positive button posted to the main looper before the wait for the status
		// toast.
		shadowOf(Looper.getMainLooper()).idle();
		String updated = context.getString(R.string.changeStatusEmployeeUpdated);
		Host.waitFor("the new status", () -> updated.equals(ShadowToast.getTextOfLatestToast()));
		// Both rounds wait for the same updated toast, so without this reset the second round
		// could pass on the first round's toast.
		ShadowToast.reset();
		// The list is fetched again so that the status read is the reloaded one. For example, the
		// first round on a new employee returns the allow question followed by 2.
		return shadowOf(dialog).getMessage() + " " + ((User) employees().getAdapter().getItem(0)).getActive();
	}

	@Test
	public void ownerEditsTheBusinessAllowsEmployeesAndReadsTheTerms() throws Exception {
		User owner = Host.signUpOwner();
		User eve = Host.registerEmployee(owner.getAdminCode());

		openAccount();
		assertEquals(tabs.getString(R.string.showAdminCode, owner.getAdminCode()), text(R.id.edit_merchant_admin_code));
		assertEquals(owner.getEmail(), text(R.id.editTextEmail));
		assertEquals(owner.getNickname(), text(R.id.account_merchant_personal_name_edit));
		// The zip code and the category are not set in this test, so they are expected from the
		// owner's sign-up.
		assertEquals("08001", text(R.id.editTextZipCode));
		Spinner category = (Spinner) account.findViewById(R.id.edit_merchant_category_dropdown);
		Host.waitFor("the merchant's category selected", () -> "Restaurant".equals(category.getSelectedItem()));

		type(R.id.editTextPassword, "abc");
		// Three characters fall below the minimum of 6 named in the message, so this save must end
		// in the length error and not an update.
		save(tabs.getString(R.string.registerErrorMinimumPasswordLength, 6));
		type(R.id.editTextPassword, "secret2");
		type(R.id.editTextName, "Corner Cafe");
		type(R.id.editTextEmail, "new." + owner.getEmail());
		category.setSelection(2);
		save(tabs.getString(R.string.profileUpdated));
		assertEquals("Cafe", category.getSelectedItem());
		openAccount(); // as the server now holds it
		assertEquals("Corner Cafe", text(R.id.editTextName));
		assertEquals("new." + owner.getEmail(), text(R.id.editTextEmail));

		// the employees without the owner: allow, then deny
		account.findViewById(R.id.buttonEmployees).performClick();
		assertEquals(1, employees().getAdapter().getCount());
		assertEquals(eve.getId(), ((User) employees().getAdapter().getItem(0)).getId());
		// Each round flips the status: first Eve is offered for allowing and ends at 2, then for
		// denying and ends at 3.
		assertEquals(tabs.getString(R.string.changeStatusEmployeeAllow, "Eve") + " 2", changeStatus());
		assertEquals(tabs.getString(R.string.changeStatusEmployeeDeny, "Eve") + " 3", changeStatus());

		account.findViewById(R.id.buttonSettings).performClick();
		account.findViewById(R.id.account_settings_terms_cond).performClick();
		Intent terms = shadowOf(tabs).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, terms.getAction());
		assertEquals(tabs.getString(R.string.termsAndConditionsURL), terms.getDataString());
	}

	@Test
	public void businessDetailsThatCannotBeReadShowTheError() throws Exception {
		User owner = Host.signUpOwner();
		owner.setMerchantId("999999");
		We2CoreApp.saveMainUser(context, owner);
		// openAccount is not used because its wait needs a loaded form with Save enabled, which
		// this test does not expect.
		tabs = Robolectric.buildActivity(TabsActivity.class).setup().get();
		account = Host.showTab(tabs, "account");
		String error = context.getString(R.string.errorLoadingMerchantDetails);
		Host.waitFor("the error", () -> error.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void employeeEditsItsProfile() throws Exception {
		User eve = Host.registerEmployee(Host.signUpOwner().getAdminCode());
		Answer<Object> allowed = new Answer<Object>();
		We2Server.changeStatusActive(context, eve.getId(), "2", allowed);
		assertEquals(0, allowed.await("the owner's allowance").code);
		// The local copy takes the same status before Eve becomes the main user, so the tab opens
		// as that employee.
		eve.setActive(2);
		We2Application.initMainUser(context, eve);

		openAccount();
		assertEquals(View.GONE, account.findViewById(R.id.editTextName).getVisibility());
		assertEquals(eve.getEmail(), text(R.id.editTextEmail));
		assertEquals("Eve", text(R.id.account_merchant_personal_name_edit));

		type(R.id.account_merchant_personal_name_edit, "Eve Adams");
		type(R.id.editTextPassword, "secret3");
		save(tabs.getString(R.string.profileUpdated));
		assertEquals("Eve Adams", text(R.id.account_merchant_personal_name_edit));
	}
}
