/*
 * Drives the ad-creation form from the Ads tab through two attempts and checks the stored
 * campaign. The first attempt is refused by the server and the second is accepted. openForm and
 * fillIn rely on the tabs and ads fields, which the test sets first, and confirm expects fillIn to
 * have left the confirmation showing. The photo goes through the camera and crop screens by
 * handing each started intent's result back to the form. The last step reads the new campaign back
 * from the list.
 */
package com.we2.merchant.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.we2.core.We2CoreApp;
import com.we2.core.model.AdCampaign;
import com.we2.core.model.User;
import com.we2.merchant.Host;
import com.we2.merchant.R;

import eu.janmuller.android.simplecropimage.CropImage;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CreateAdTest {

	/**
	 * Set by the test before openForm runs; openForm reads the started activity from this tabs
	 * instance.
	 */
	private TabsActivity tabs;
	/**
	 * The campaigns list; openForm reaches the add button through this list's root view, so it
	 * must be assigned before any form is opened.
	 */
	private ListView ads;

	/** The Ads tab's add button opens the form. */
	private CreateAdActivity openForm() {
		// The button is looked up from the list's root view, so it has to sit in the same view
		// tree as the Ads list.
		ads.getRootView().findViewById(R.id.buttonAdd).performClick();
		// The tabs shadow records the intent the click started; building CreateAdActivity from
		// that intent runs the form with whatever extras the tabs passed.
		return Robolectric.buildActivity(CreateAdActivity.class, shadowOf(tabs).getNextStartedActivity()).setup().get();
	}

	/** Description, photo (camera, then the crop), the date from the dialog or, when null, the one shown (tomorrow), create: the confirmation shows. */
	private void fillIn(CreateAdActivity form, Calendar date) throws Exception {
		((EditText) form.findViewById(R.id.editTextDescription)).setText("Two for one");

		form.findViewById(R.id.imageViewPhoto).performClick();
		// Item 0 of the picture dialog is the camera choice, which starts the camera for a result.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = shadowOf(form).getNextStartedActivityForResult().intent;
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Acts as the camera by writing the photo file into the path the form passed in
		// EXTRA_OUTPUT; REPLACE_EXISTING keeps a second call from failing because the file is
		// already there.
		Files.copy(Paths.get(Host.photo(0xff3366cc)), Paths.get(output.getPath()), StandardCopyOption.REPLACE_EXISTING);
		shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = shadowOf(form).getNextStartedActivityForResult().intent;
		// The crop screen is run for real on the crop intent, and its result code and intent are
		// handed back to the form as the crop's answer.
		Activity cropImage = Robolectric.buildActivity(CropImage.class, crop).setup().get();
		shadowOf(form).receiveResult(crop, shadowOf(cropImage).getResultCode(), shadowOf(cropImage).getResultIntent());

		// Expected default: the form shows tomorrow's date until the dialog changes it.
		Calendar shown = Calendar.getInstance();
		shown.add(Calendar.DATE, 1);
		if (date != null) {
			form.findViewById(R.id.ad_create_expiration_date_text).performClick();
			DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
			dialog.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Idling the main looper runs work the positive button posted, so the date text is
			// updated before it is read below.
			shadowOf(Looper.getMainLooper()).idle();
			shown = date;
		}
		// Compared as yyyy-MM-dd in Locale.US, so the text must match that pattern with two-digit
		// month and day.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(shown.getTime()),
				((TextView) form.findViewById(R.id.ad_create_expiration_date_text)).getText().toString());

		form.findViewById(R.id.buttonCreate).performClick();
		// Create only shows the confirmation panel; the request is sent by confirm.
		assertEquals(View.VISIBLE, form.findViewById(R.id.ad_create_confirmation_container).getVisibility());
	}

	private void confirm(CreateAdActivity form, int toast) {
		form.findViewById(R.id.ad_create_confirmation_ok).performClick();
		// Waits until the latest toast equals the expected string, because the save answer arrives
		// asynchronously.
		Host.waitFor("the toast", () -> form.getString(toast).equals(ShadowToast.getTextOfLatestToast()));
		// The form finishes after both a refused and an accepted save.
		assertTrue(form.isFinishing());
	}

	@Test
	public void formCreatesTheAdWithItsPhoto() throws Exception {
		// Bound before any activity is built so the screens' requests have a service to run on.
		Host.bindSpiceService();
		// the device's camera folder
		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).mkdirs();
		User owner = Host.signUpOwner();
		ActivityController<TabsActivity> controller = Robolectric.buildActivity(TabsActivity.class).setup();
		tabs = controller.get();
		ads = (ListView) Host.showTab(tabs, "ads").findViewById(R.id.listViewAds);
		// The adapter is null until the campaigns have been fetched, so openForm waits for it.
		Host.waitFor("the campaigns", () -> ads.getAdapter() != null);
		// Ten days ahead is used only for the refused first attempt.
		Calendar date = Calendar.getInstance();
		date.add(Calendar.DATE, 10);

		CreateAdActivity form = openForm();
		form.findViewById(R.id.buttonCreate).performClick();
		// With nothing entered, the error lists the description and the image as missing and
		// passes an empty string for the middle argument.
		assertEquals(form.getString(R.string.errorTitleEnterFields, form.getString(R.string.enterDescription),
				"", form.getString(R.string.addImage)),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// refused by the server: an expired session
		fillIn(form, date);
		// The real token is kept so it can be restored after the refusal.
		String token = owner.getSessionToken();
		owner.setSessionToken("expired");
		// Saving the user with the bad token before confirm means the create request carries it
		// and the failSaving toast shows.
		We2CoreApp.saveMainUser(RuntimeEnvironment.getApplication(), owner);
		confirm(form, R.string.failSaving);
		// Restored and saved again so the second form's request is accepted.
		owner.setSessionToken(token);
		We2CoreApp.saveMainUser(RuntimeEnvironment.getApplication(), owner);

		// A new form is needed because the first one finished after the refusal.
		form = openForm();
		fillIn(form, null);
		confirm(form, R.string.adCreated);

		// back on the list
		controller.pause().resume();
		Host.waitFor("the new campaign", () -> ads.getAdapter().getCount() == 1);
		AdCampaign ad = (AdCampaign) ads.getAdapter().getItem(0);
		assertEquals("Two for one", ad.getContentText());
		assertTrue(ad.getContentImage(), ad.getContentImage().startsWith("http://localhost:18080/files/"));
		// getEndDate is in seconds, so it is scaled to milliseconds and divided by a day, which
		// truncates toward zero. An end 20 hours ahead gives 72000000 / 86400000 = 0, and adding 1
		// gives 1, so this passes only when the stored end is less than a day from now.
		assertEquals(1, (Long.valueOf(ad.getEndDate()) * 1000 - System.currentTimeMillis()) / (24 * 3600 * 1000L) + 1);
	}
}
