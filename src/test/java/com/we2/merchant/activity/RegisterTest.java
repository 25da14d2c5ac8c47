/*
 * Drives the merchant and employee registration screens end to end and checks the field errors of
 * each screen in order. setUp binds the request service, waits for the servers and creates the
 * camera folder. Photos follow the picture flow step by step. takePhoto and choosePhoto answer the
 * dialog, play the camera or the gallery by returning activity results, and then hand off to crop.
 * The gallery answer is read from MediaStoreProvider, registered under the media store authority.
 * Registrations are checked through the activity started next, the stored main user and server
 * answers received through listeners.
 */
package com.we2.merchant.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.we2.core.We2CoreApp;
import com.we2.core.chat.We2ChatSettings;
import com.we2.core.model.User;
import com.we2.core.net.We2Connection;
import com.we2.core.net.We2Server;
import com.we2.merchant.Host;
import com.we2.merchant.R;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Registering a merchant and an employee through the screens, with their photos through GetPicture
 * and the crop, and the field checks of both screens.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

	/**
	 * Prefix of the URLs the server gives to uploaded files; every photo URL checked below starts
	 * with it.
	 */
	private static final String FILES = "http://localhost:18080/files/";

	/**
	 * The application context set in setUp; stored users and preferences are read through it.
	 */
	private Context context;

	@Before
	public void setUp() {
		Host.bindSpiceService();
		Host.awaitServers();
		context = RuntimeEnvironment.getApplication();
		// the device's camera folder, which GetPicture writes its photos into
		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).mkdirs();
	}

	@Test
	public void registerMerchantOpensTabsAsOwner() throws Exception {
		// The screen is built from the intent the login screen's sign-me-up button started, so
		// that path is exercised too.
		final RegisterMerchantActivity screen = Robolectric.buildActivity(RegisterMerchantActivity.class, signMeUp(LoginActivity.LOGIN_MANAGER_FRAGMENT_POSITION))
				.setup().get();
		final Spinner categories = (Spinner) screen.findViewById(R.id.register_merchant_category);
		// The spinner is enabled once the categories have loaded, so its count is read only after
		// that.
		Host.waitFor("the categories", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return categories.isEnabled();
			}
		});
		assertEquals(6, categories.getCount());
		assertEquals("Cafe", categories.getItemAtPosition(2));
		categories.setSelection(2);

		// Eight uppercase hex characters from the start of a random UUID. They make the router
		// code (12 characters after "0000"), the email and the business name unique on each run.
		String unique = UUID.randomUUID().toString().substring(0, 8).toUpperCase();
		String email = "cafe" + unique.toLowerCase() + "@shop.test";
		type(screen, R.id.register_merchant_router_code, "0000" + unique);
		type(screen, R.id.register_merchant_personal_name, "Olga");
		type(screen, R.id.register_merchant_email, email);
		type(screen, R.id.register_merchant_password, "secret1");
		type(screen, R.id.register_merchant_name_business, "Cafe " + unique);
		type(screen, R.id.register_merchant_address, "2 Sea Street");
		type(screen, R.id.register_merchant_zip_code, "08002");
		type(screen, R.id.register_merchant_city, "Barcelona");
		type(screen, R.id.register_merchant_phone, "555 0101");
		// The personal photo goes through the camera and the business photo through the gallery,
		// so both picture paths are covered.
		takePhoto(screen, R.id.register_merchant_personal_camera_button);
		choosePhoto(screen, R.id.register_merchant_camera_button);
		screen.findViewById(R.id.register_merchant_continue_button).performClick();

		assertOpensTabs(screen);
		User owner = We2CoreApp.getMainUser(context);
		assertEquals(1, owner.getRoleId());
		assertEquals(email, owner.getEmail());
		assertTrue(owner.getImageUrl().startsWith(FILES));
		assertEquals(owner.getMerchantId() + "_" + owner.getId(), new We2ChatSettings(context).getUserName());
		// A tabs screen built with the owner stored does not finish, unlike the one for a
		// not-yet-allowed employee in launchTabs.
		TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class).setup().get();
		assertFalse(tabs.isFinishing());

		// A one-element array lets the anonymous listener hand the answer back to the test.
		final String[] details = new String[1];
		We2Server.getMerchantDetail(owner.getMerchantId(), false, context, tabs.getSpiceManager(), new RequestListener<String>() {
			@Override
			public void onRequestFailure(SpiceException e) {
				throw new AssertionError(e);
			}

			@Override
			public void onRequestSuccess(String result) {
				details[0] = result;
			}
		});
		Host.waitFor("the merchant details", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return details[0] != null;
			}
		});
		JSONObject merchant = new JSONObject(details[0]).getJSONObject("getMerchantDetails");
		// Selecting spinner position 2 ("Cafe") is expected to store category id "3".
		assertEquals("3", merchant.getString("category_id"));
		assertTrue(merchant.getString("shop_custom_photo").startsWith(FILES));
	}

	@Test
	public void registerEmployeeWaitsUntilOwnerAllows() throws Exception {
		User owner = Host.signUpOwner();
		// Clearing the preferences after the sign-up means the registration screen starts with no
		// stored user.
		PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();

		RegisterEmployeeActivity screen = Robolectric.buildActivity(RegisterEmployeeActivity.class, signMeUp(LoginActivity.LOGIN_EMPLOYEE_FRAGMENT_POSITION))
				.setup().get();
		type(screen, R.id.register_employee_admin_code, owner.getAdminCode());
		type(screen, R.id.register_employee_name, "Eve");
		// nanoTime keeps the address unique across runs.
		type(screen, R.id.register_employee_email, "eve" + System.nanoTime() + "@shop.test");
		type(screen, R.id.register_employee_password, "secret2");
		takePhoto(screen, R.id.register_employee_camera);
		screen.findViewById(R.id.register_employee_continue_button).performClick();

		assertOpensTabs(screen);
		User employee = We2CoreApp.getMainUser(context);
		assertEquals(owner.getMerchantId(), employee.getMerchantId());
		assertEquals(2, employee.getRoleId());
		assertTrue(employee.getImageUrl().startsWith(FILES));

		// launchTabs asserts that the tabs screen sends this employee to the inactive screen.
		final EmployeeInactiveActivity inactive = Robolectric.buildActivity(EmployeeInactiveActivity.class, launchTabs()).setup().get();
		Host.waitFor("the inactive screen", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((ViewGroup) inactive.findViewById(android.R.id.content)).getChildCount() > 0;
			}
		});
		// The message is read as the second child of the first view under the content root.
		TextView text = (TextView) ((ViewGroup) ((ViewGroup) inactive.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
		assertEquals(inactive.getString(R.string.employeeInactive), text.getText().toString());
		assertFalse(inactive.isFinishing());

		// the owner allows the employee, from its own device
		We2CoreApp.saveMainUser(context, owner);
		// -1 marks that no answer has arrived yet; the wait ends when the callback stores the
		// code.
		final int[] allowed = { -1 };
		We2Server.changeStatusActive(context, employee.getId(), "2", new We2Connection.OperationListener() {
			@Override
			public void onOperationCompleted(int code, Object object) {
				allowed[0] = code;
			}
		});
		Host.waitFor("the owner's allowance", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return allowed[0] != -1;
			}
		});
		// Code 0 is the answer for an accepted change.
		assertEquals(0, allowed[0]);
		// The employee is stored again so the next inactive screen checks this employee.
		We2CoreApp.saveMainUser(context, employee);
		// later on: the employee's answer cached for a minute has expired
		inactive.getSpiceManager().removeDataFromCache(String.class, String.format(We2Server.EMPLOYEE_DETAIL, employee.getId())).get();

		// Built from a new tabs launch; with the cached answer gone, the screen reads the new
		// status and goes on to the tabs.
		final EmployeeInactiveActivity again = Robolectric.buildActivity(EmployeeInactiveActivity.class, launchTabs()).setup().get();
		assertOpensTabs(again);
		// The stored user now has the active value 2 that was sent in the status change.
		assertEquals(2, We2CoreApp.getMainUser(context).getActive());
		assertFalse(Robolectric.buildActivity(TabsActivity.class).setup().get().isFinishing());
	}

	@Test
	public void categoriesWithoutANameInTheLanguageAreLeftOut() {
		// The default locale is global, so it is restored in finally even when an assertion fails.
		Locale language = Locale.getDefault();
		Locale.setDefault(Locale.FRENCH);
		try {
			RegisterMerchantActivity screen = Robolectric.buildActivity(RegisterMerchantActivity.class).setup().get();
			Spinner categories = (Spinner) screen.findViewById(R.id.register_merchant_category);
			Host.waitFor("the categories", () -> categories.isEnabled());
			// In French no category is listed, though the spinner still becomes enabled.
			assertEquals(0, categories.getCount());
		} finally {
			Locale.setDefault(language);
		}
	}

	@Test
	public void employeeScreenGoesByTheStoredStateWhenTheAnswerIsNoEmployee() throws Exception {
		// A stored employee whose id the server does not know. The screen must still lay out its
		// content from the stored role and active values.
		We2CoreApp.saveMainUser(context, new User(new JSONObject("{\"id\":\"nobody\",\"role_id\":2,\"active\":1,\"session_token\":\"t\"}")));
		EmployeeInactiveActivity screen = Robolectric.buildActivity(EmployeeInactiveActivity.class).setup().get();
		Host.waitFor("the inactive screen", () -> ((ViewGroup) screen.findViewById(android.R.id.content)).getChildCount() > 0);
	}

	@Test
	public void merchantFieldsAreCheckedInOrder() throws Exception {
		// Each expect clicks continue with one more field missing and checks the toast for the
		// first missing field. Each field is filled only after its error has been seen, which pins
		// the order of the checks.
		RegisterMerchantActivity screen = Robolectric.buildActivity(RegisterMerchantActivity.class).setup().get();
		int done = R.id.register_merchant_continue_button;
		expect(screen, done, R.string.registerErrorEmptyRouterCode);
		type(screen, R.id.register_merchant_router_code, "0000FFFFFFFF");
		expect(screen, done, R.string.registerErrorEmptyPersonalName);
		type(screen, R.id.register_merchant_personal_name, "Olga");
		expect(screen, done, R.string.registerErrorEmptyEmail);
		type(screen, R.id.register_merchant_email, "olga@shop.test");
		expect(screen, done, R.string.registerErrorEmptyPassword);
		type(screen, R.id.register_merchant_password, "12345");
		// Five characters give the minimum-length error with 6 filled in; six characters pass.
		expect(screen, done, screen.getString(R.string.registerErrorMinimumPasswordLength, 6));
		type(screen, R.id.register_merchant_password, "123456");
		expect(screen, done, R.string.registerErrorEmptyPersonalPhoto);
		// the camera left without a photo: none still
		screen.findViewById(R.id.register_merchant_personal_camera_button).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// A cancelled camera result starts no crop, so no personal photo is recorded.
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(screen).getNextStartedActivityForResult());
		expect(screen, done, R.string.registerErrorEmptyPersonalPhoto);
		takePhoto(screen, R.id.register_merchant_personal_camera_button);
		expect(screen, done, R.string.registerErrorEmptyBusinessName);
		type(screen, R.id.register_merchant_name_business, "Bar");
		expect(screen, done, R.string.registerErrorEmptyAddress);
		type(screen, R.id.register_merchant_address, "3 Hill Road");
		expect(screen, done, R.string.registerErrorEmptyZipCode);
		type(screen, R.id.register_merchant_zip_code, "08003");
		expect(screen, done, R.string.registerErrorEmptyCity);
		type(screen, R.id.register_merchant_city, "Girona");
		expect(screen, done, R.string.registerErrorEmptyPhoneNumber);
		type(screen, R.id.register_merchant_phone, "555 0102");
		// Everything but the business photo is filled, so its error is the last one shown.
		expect(screen, done, R.string.registerErrorEmptyMerchantPhotoPath);
	}

	@Test
	public void employeeFieldsAreCheckedInOrder() throws Exception {
		RegisterEmployeeActivity screen = Robolectric.buildActivity(RegisterEmployeeActivity.class).setup().get();
		int done = R.id.register_employee_continue_button;
		expect(screen, done, R.string.registerErrorEmptyAdmin);
		type(screen, R.id.register_employee_admin_code, "123456");
		expect(screen, done, R.string.registerErrorEmptyPersonalName);
		type(screen, R.id.register_employee_name, "Eve");
		expect(screen, done, R.string.registerErrorEmptyEmail);
		type(screen, R.id.register_employee_email, "eve@shop.test");
		expect(screen, done, R.string.registerErrorEmptyPassword);
		type(screen, R.id.register_employee_password, "12345");
		expect(screen, done, screen.getString(R.string.registerErrorMinimumPasswordLength, 6));
		type(screen, R.id.register_employee_password, "123456");
		expect(screen, done, R.string.registerErrorEmptyPersonalPhoto);
	}

	/** The sign-me-up button of the login screen on this page, and the registration screen it opens. */
	private Intent signMeUp(int page) {
		// The login screen is opened on the given page so the button starts the matching
		// registration screen.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent(context, LoginActivity.class).putExtra(LoginSelectorActivity.extra, page))
				.setup().get();
		login.findViewById(R.id.login_signmeup_button).performClick();
		return shadowOf(login).getNextStartedActivity();
	}

	/** The launcher with the stored user: it sends a not-yet-allowed employee to the inactive screen. */
	private static Intent launchTabs() {
		// Built with the user already stored, so no extras are needed; the screen must finish at
		// once and start EmployeeInactiveActivity.
		TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class).setup().get();
		assertTrue(tabs.isFinishing());
		Intent next = shadowOf(tabs).getNextStartedActivity();
		assertEquals(EmployeeInactiveActivity.class.getName(), next.getComponent().getClassName());
		return next;
	}

	/**
	 * Waits for the screen to finish, then checks that TabsActivity is what it started.
	 */
	private static void assertOpensTabs(final Activity screen) {
		Host.waitFor("the tabs", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return screen.isFinishing();
			}
		});
		assertEquals(TabsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	private static void type(Activity screen, int field, String text) {
		((EditText) screen.findViewById(field)).setText(text);
	}

	/**
	 * Resolves the string resource and checks through the String overload.
	 */
	private static void expect(Activity screen, int button, int message) {
		expect(screen, button, screen.getString(message));
	}

	/**
	 * After the click the latest toast must be this message and the screen must stay open.
	 */
	private static void expect(Activity screen, int button, String message) {
		screen.findViewById(button).performClick();
		assertEquals(message, ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
	}

	/** GetPicture's camera choice: the camera writes the photo into the file it was given, then the crop. */
	private static void takePhoto(Activity screen, int button) throws Exception {
		// Item 0 of the picture dialog is the camera choice.
		screen.findViewById(button).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Writes the photo into the file named in EXTRA_OUTPUT, as the camera would;
		// REPLACE_EXISTING lets a second call reuse the path.
		Files.copy(new File(Host.photo(0xff3366cc)).toPath(), new File(output.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
		crop(screen);
	}

	/** GetPicture's gallery choice: the gallery answers with a picture of the media store, then the crop. */
	private static void choosePhoto(Activity screen, int button) throws Exception {
		// The static picture path is set before the provider is registered so its query returns
		// this file.
		MediaStoreProvider.picture = Host.photo(0xffcc6633);
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		screen.findViewById(button).performClick();
		// Item 1 of the picture dialog is the gallery choice.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent gallery = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.getData());
		// Answers with item "1" under the images URI; the provider ignores the URI and returns its
		// one row.
		shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(gallery.getData(), "1")));
		crop(screen);
	}

	/**
	 * Takes the crop intent the screen started and creates CropImage from it with create() only.
	 * It then gives the screen back whatever result code and intent the crop set.
	 */
	private static void crop(Activity screen) {
		Intent crop = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
		CropImage cropImage = Robolectric.buildActivity(CropImage.class, crop).create().get();
		shadowOf(screen).receiveResult(crop, shadowOf(cropImage).getResultCode(), shadowOf(cropImage).getResultIntent());
	}

	/** The device's media store, holding the one picture the gallery offers. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Static so the test can set it before Robolectric creates the provider; query returns it
		 * for every URI.
		 */
		static String picture;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// A single DATA column with one row holding the picture path, whatever projection,
			// selection or URI is asked for.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.ImageColumns.DATA });
			cursor.addRow(new Object[] { picture });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			// Always "image/png", for any URI.
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Writes are not supported: insert returns null, while delete and update report 0
			// rows.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
