/*
 * Collects a business's details, an owner's name and credentials, and two photos, validates them,
 * and registers a merchant through We2Server.registerMerchant. onCreate disables the category
 * spinner and requests the category list for the app locale. parseCategories turns the response
 * into spinner labels and keeps the raw JSONArray, so that the continue handler can map the
 * selection back to a category. Both camera buttons share one GetPicture, and waitForPersonalPhoto
 * tells onActivityResult which path field the next result fills. A successful request hands the
 * returned user to We2Application.initMainUser and opens TabsActivity, while validation and
 * request errors hide the progress view and show a toast.
 */
package com.we2.merchant.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.we2.core.CustomToast;
import com.we2.core.GetPicture;
import com.we2.core.activities.We2SpiceActivity;
import com.we2.core.model.Merchant;
import com.we2.core.model.User;
import com.we2.core.net.We2Connection;
import com.we2.core.net.We2Server;
import com.we2.ln.Ln;
import com.we2.merchant.R;
import com.we2.merchant.We2Application;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterMerchantActivity extends We2SpiceActivity {

	/**
	 * Callback contract with a back action and a register action that carries the merchant and a
	 * boolean state.
	 */
	public static interface OnLoginRegisterMerchantListener {

		public void onRegisterback();

		public void onRegisterButton(Merchant merchant, boolean state);

	}

	/**
	 * Static and reloaded from resources in each onCreate; the password watcher and checkFields
	 * both compare against it.
	 */
	private static int minimalPasswordLength;

	/**
	 * Null until the category request succeeds; parseCategories then stores the response, and the
	 * continue handler passes it along with the spinner to getCategoryFromSpinner.
	 */
	private JSONArray jsonCategoriesArray;

	private EditText emailEdit;
	private EditText businessNameEdit;
	private EditText addressEdit;
	private EditText phoneEdit;
	private EditText passwordEdit;
	private EditText personalNameEdit;
	private EditText routerCodeEdit;

	private Button cancel;
	private Button continueButton;
	private ImageButton merchantCameraButton;
	private ImageButton personalCameraButton;
	private EditText cityEdit;
	private EditText zipCodeEdit;
	private Spinner categoryDropdown;
	private ImageView personalImageView;
	private ImageView merchantImageView;
	/**
	 * Set only in onActivityResult, according to waitForPersonalPhoto; checkFields requires both
	 * photo paths to be non-empty.
	 */
	private String merchantPhotoPath;
	private String personalPhotoPath;
	/**
	 * Looked up in onCreate; the show and hide helpers do nothing while it is null.
	 */
	private View progressView;


	private GetPicture getPicture;
	/**
	 * True after the personal camera button and false after the merchant one; before any camera
	 * click, a result goes to merchantPhotoPath.
	 */
	private boolean waitForPersonalPhoto = false;

	public void showProgressView() {
		if (progressView != null)
			progressView.setVisibility(View.VISIBLE);
	}

	public void hideProgressView() {
		if (progressView != null)
			progressView.setVisibility(View.GONE);
	}

	/**
	 * Show error message
	 * 
	 * @param resMessage
	 */
	private void showError(int resMessage) {
		// getText keeps any styling of the resource, and the CharSequence overload passes the text
		// straight to the toast.
		showError(getText(resMessage));
	}

	/**
	 * Show error message
	 * 
	 * @param message
	 */
	private void showError(CharSequence message) {
		// Every error path ends here, so the progress view shown by the continue click is hidden
		// whenever a toast appears.
		hideProgressView();
		CustomToast.show(getApplicationContext(), message);
	}

	/**
	 * Requests the category list asynchronously; the spinner stays disabled from onCreate until a
	 * successful, parsed response arrives.
	 */
	private void getCategories() {
		// language used for the category names
		final String lang = We2Application.getLocale(); 
		
		// The listener captures lang, so parsing reads the same key that was sent with the
		// request.
		We2Connection.OperationListener operationListener = new We2Connection.OperationListener() {

			@Override
			public void onOperationCompleted(int resultCode, Object data) {
				// A null result means the request failed; an empty array still counts as success
				// and leaves an empty, enabled spinner.
				String[] arraySpinner = parseCategories(resultCode, data, lang);
				if (arraySpinner != null) {
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(
							getApplicationContext(),
							android.R.layout.simple_spinner_item, arraySpinner);
					adapter.setDropDownViewResource(R.layout.spinner_categories);
					// Apply the adapter to the spinner
					categoryDropdown.setAdapter(adapter);
					categoryDropdown.setEnabled(true);
				} else {
					// On failure the spinner shows the error text as its only entry and stays
					// disabled, so that entry cannot be chosen.
					String text = getText(R.string.errorGetCategories).toString();
					arraySpinner = new String[1];
					arraySpinner[0] = text;
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(
							getApplicationContext(),
							android.R.layout.simple_spinner_item, arraySpinner);
					adapter.setDropDownViewResource(R.layout.spinner_categories);
					// Apply the adapter to the spinner
					categoryDropdown.setAdapter(adapter);
				}
			}
		};
		We2Server.getCategories(getApplicationContext(), lang, operationListener);
	}
	
	/**
	 * As a side effect, stores the response in jsonCategoriesArray, which later category lookups
	 * use; the returned labels keep the response order.
	 */
	private String[] parseCategories(int resultCode, Object data, String lang) {
		// Result code 0 means success, and data is then treated as a JSONArray. An entry whose
		// language key is missing is left out, so for 3 categories with the second lacking it the
		// result is [a, c].
		if (resultCode == We2Connection.OperationListener.OK) {
			jsonCategoriesArray = (JSONArray) data;
			List<String> arraySpinner = new ArrayList<String>();
			for (int i = 0; i < jsonCategoriesArray.length(); i++) {
				try {
					JSONObject jsonCategorie = jsonCategoriesArray
							.getJSONObject(i);
					arraySpinner.add(jsonCategorie.getString(lang));
				} catch (JSONException e) {
					// A bad entry is logged in debug builds only and skipped, and the loop moves
					// on to the next index.
					if (We2Application.isDebugVersion) Log.e(this.getClass().getName(),
							"Error to parse JSONArray Categorie :(", e);
				}
			}
			return arraySpinner.toArray(new String[arraySpinner.size()]);

		}
		// Any result code other than OK returns null and leaves jsonCategoriesArray unchanged.
		return null;
	}

	@Override
	public void onBackPressed() {
		// Runs the cancel handler, which opens LoginActivity on the manager page and finishes this
		// screen, before the default back handling.
		cancel.callOnClick();
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_merchant);

		// GetPicture is created before the buttons that call it are wired.
		getPicture = new GetPicture(this);
		// retrieve minimal password length
		RegisterMerchantActivity.minimalPasswordLength = getResources()
				.getInteger(R.integer.minimalPasswordLength);

		// retrieve screen view
		businessNameEdit = (EditText) findViewById(R.id.register_merchant_name_business);
		addressEdit = (EditText) findViewById(R.id.register_merchant_address);
		phoneEdit = (EditText) findViewById(R.id.register_merchant_phone);
		personalNameEdit = (EditText) findViewById(R.id.register_merchant_personal_name);
		emailEdit = (EditText) findViewById(R.id.register_merchant_email);
		passwordEdit = (EditText) findViewById(R.id.register_merchant_password);
		routerCodeEdit = (EditText) findViewById(R.id.register_merchant_router_code);
		cityEdit = (EditText) findViewById(R.id.register_merchant_city);
		zipCodeEdit = (EditText) findViewById(R.id.register_merchant_zip_code);
		categoryDropdown = (Spinner) findViewById(R.id.register_merchant_category);
		personalImageView = (ImageView) findViewById(R.id.register_merchant_personal_photo);
		merchantImageView = (ImageView) findViewById(R.id.register_merchant_photo);

		cancel = (Button) findViewById(R.id.register_merchant_back_button);
		continueButton = (Button) findViewById(R.id.register_merchant_continue_button);
		merchantCameraButton = (ImageButton) findViewById(R.id.register_merchant_camera_button);
		personalCameraButton = (ImageButton) findViewById(R.id.register_merchant_personal_camera_button);
		progressView = findViewById(R.id.login_register_progress);

		// set up graphic element
		categoryDropdown.setEnabled(false);
		// Disabling the spinner before the request starts keeps it unusable until getCategories
		// enables it; initButtons and initFields need the views found above.
		getCategories();
		initButtons();
		initFields();
	}

	private void initFields() {
		// password
		passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						boolean handled = false;
						// Only the Done action is consumed; any other action returns false and
						// keeps its default handling.
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							continueButton.performClick();
							handled = true;
						}
						return handled;
					}
				});
		// when user change password length
		passwordEdit.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						// Nothing
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
						// Nothing
					}

					@Override
					public void afterTextChanged(Editable s) {
						// if user type password too short
						if (s.length() < RegisterMerchantActivity.minimalPasswordLength) {
							// The colour only hints at length: with a minimum of 6, five
							// characters show red and the sixth turns the text black; checkFields
							// enforces the rule.
							passwordEdit.setTextColor(getResources().getColor(
									R.color.red));
						} else {
							passwordEdit.setTextColor(getResources().getColor(
									R.color.black));
						}
					}
				});
	}
	/**
	 * Set handlers on button
	 */
	private void initButtons() {
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens LoginActivity explicitly and finishes this screen, so it leaves the back
				// stack.
				Intent returnToLogin = new Intent(getApplicationContext(),LoginActivity.class);
				// This screen opens the manager page; the employee registration screen the employee page.
				returnToLogin.putExtra("EXTRA", LoginActivity.LOGIN_MANAGER_FRAGMENT_POSITION);
				startActivity(returnToLogin);
				finish();		
			}
		});

		continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Progress is shown before validation; a failed check hides it again through
				// showError, and a passing one leaves it visible until the request returns.
				showProgressView();
				// get field
				String email = emailEdit.getText().toString();
				String password = passwordEdit.getText().toString();
				String businessName = businessNameEdit.getText().toString();
				String phone = phoneEdit.getText().toString();
				String address = addressEdit.getText().toString();
				String personalName = personalNameEdit.getText().toString();
				String city = cityEdit.getText().toString();
				String zipCode = zipCodeEdit.getText().toString();
				String routerCode = routerCodeEdit.getText().toString();

				// A new Merchant is built on every click; it is filled and sent only when
				// checkFields passes.
				Merchant merchant = new Merchant();
				
				// The category is resolved from the spinner selection, jsonCategoriesArray and the
				// current locale before validation; checkFields does not look at it.
				String category = We2Application.getCategoryFromSpinner(categoryDropdown,jsonCategoriesArray, We2Application.getLocale());
					
				// Logged only in debug builds.
				if(We2Application.isDebugVersion)Log.i(this.getClass().getName(),"ContinueButton with email ["+email+
						"] bussinessName ["+businessName+"] phone ["+
						phone+"] category ["+category+"] address ["+address+
						"] personalName ["+personalName+"] merchantPhoto ["+merchantPhotoPath+
						"] personalPhoto ["+personalPhotoPath+"] city ["+city+"] zipCode ["+zipCode+"] routerCode ["+routerCode+"]");

				
				// check field (not empty)
				if (checkFields(routerCode, email, password, personalName,
						personalPhotoPath, businessName, address, zipCode, city, phone,
						merchantPhotoPath)) {

					// set field to merchant
					merchant.setEmail(email);
					merchant.setPassword(password);
					merchant.setName(businessName);
					merchant.setPhoneNumber(phone);
					merchant.setCategory(category);
					merchant.setAddress(address);
					merchant.setOwnerName(personalName);
					// The merchant photo becomes the image URL and the personal photo becomes the
					// owner photo.
					merchant.setImageUrl(merchantPhotoPath);
					merchant.setOwnerPhoto(personalPhotoPath);
					merchant.setCity(city);
					merchant.setRouterCode(routerCode);
					merchant.setZipCode(zipCode);


					// try to register merchant (async)
					registerMerchant(merchant);
				}
			}
		});

		personalCameraButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag must be set before the camera opens, because onActivityResult reads it
				// to decide which path to fill.
				waitForPersonalPhoto = true;
				getPicture.openTakePhoto(personalImageView);
			}
		});

		merchantCameraButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cleared so that the next result is stored as the merchant photo.
				waitForPersonalPhoto = false;
				getPicture.openTakePhoto(merchantImageView);
			}
		});

	}

	/**
	 * Validate field of merchant for registration
	 * @param routerCode 
	 * 
	 * @param email
	 * @param password
	 * @param personalName
	 * @param personalPicturePath
	 * @param businessName
	 * @param Address
	 * @param zipCode
	 * @param city
	 * @param phoneNumber
	 * @param merchantPicturePath
	 */
	private boolean checkFields(String routerCode, String email, String password,
			String personalName, String personalPicturePath,
			String businessName, String Address, String zipCode, String city,
			String phoneNumber, String merchantPicturePath) {


		//If empty Router
		if(TextUtils.isEmpty(routerCode)) {
			// Checks run in a fixed order and stop at the first failure, so only one toast
			// appears: with the personal photo and the business name both missing, only the photo
			// error shows. Each failure hides the progress view through showError.
			showError(R.string.registerErrorEmptyRouterCode);
			return false;

			//If empty personal name
		} else if(TextUtils.isEmpty(personalName)) {
			showError(R.string.registerErrorEmptyPersonalName);
			return false;

			//If empty email	
		} else if(TextUtils.isEmpty(email)) {
			showError(R.string.registerErrorEmptyEmail);
			return false;

			//If empty password	
		} else if(TextUtils.isEmpty(password)) {
			showError(R.string.registerErrorEmptyPassword);
			return false;

		} else if(password.length() < RegisterMerchantActivity.minimalPasswordLength) {
			// The message is formatted with the required length, so a minimum of 8 appears in the
			// text.
			String messageError = getString(R.string.registerErrorMinimumPasswordLength, RegisterMerchantActivity.minimalPasswordLength);
			showError(messageError);			
			return false;

			//If empty personal photo
		} else if(TextUtils.isEmpty(personalPicturePath)) {
			showError(R.string.registerErrorEmptyPersonalPhoto);
			return false;

			//If empty business name
		} else if(TextUtils.isEmpty(businessName)) {
			showError(R.string.registerErrorEmptyBusinessName);
			return false;

			//If empty address		
		} else if(TextUtils.isEmpty(Address)) {
			showError(R.string.registerErrorEmptyAddress);
			return false;

			//If empty zipCode		
		} else if(TextUtils.isEmpty(zipCode)) {
			showError(R.string.registerErrorEmptyZipCode);
			return false;

			//If empty city
		} else if(TextUtils.isEmpty(city)) {
			showError(R.string.registerErrorEmptyCity);
			return false;

			//If empty phone number
		} else if(TextUtils.isEmpty(phoneNumber)) {
			showError(R.string.registerErrorEmptyPhoneNumber);
			return false;

			//If empty merchant
		} else if(TextUtils.isEmpty(merchantPicturePath)) {
			showError(R.string.registerErrorEmptyMerchantPhotoPath);
			return false;

		}

		// Reached only when all eleven fields are non-empty and the password meets the minimum
		// length.
		return true;
	}

	/**
	 * Try to register new merchant
	 * 
	 * @param merchant
	 *            to register
	 */
	private void registerMerchant(Merchant merchant) {
		// A null merchant shows the empty-fields error instead of sending the request; the
		// continue handler always passes a new instance.
		if (merchant == null) {
			Ln.v("registerMerchant, merchant is null");
			showError(R.string.loginErrorEmptyFields);
		} else {
			Ln.v("registerMerchant -> %s", merchant.toString());
			// The request runs through this activity's spice manager, and the listener's callbacks
			// lead either to navigation or to an error toast.
			We2Server.registerMerchant(getApplicationContext(), merchant, getSpiceManager(), new RequestListener<User>() {
						@Override
						public void onRequestSuccess(User user) {
							// A successful response without a user is treated as an error.
							if (user == null) {
								showError(R.string.error);
							} else {
								// The main user is initialised before startMerchantApp finishes
								// this screen.
								We2Application.initMainUser(
										getApplicationContext(), user);
								startMerchantApp();
							}
						}

						@Override
						public void onRequestFailure(SpiceException ex) {
							// The exception message is shown as is, and showError hides the
							// progress view.
							showError(ex.getMessage());
						}

					});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String photoPath = getPicture.activityResult(requestCode, resultCode,
				data);
		// Whichever camera button was pressed last decides the target, so the path returned by
		// getPicture lands in either personalPhotoPath or merchantPhotoPath.
		if (waitForPersonalPhoto) {
			personalPhotoPath = photoPath;
		} else {
			merchantPhotoPath = photoPath;
		}
	}

	/**
	 * Start merchant app (tabs, list product)
	 */
	private void startMerchantApp() {
		// start tabs activity
		Intent tabsActivity = new Intent(getApplicationContext(),TabsActivity.class);
		// setFlags replaces any previous flags and must come before addFlags, or
		// FLAG_ACTIVITY_NEW_TASK would be lost; CLEAR_TOP removes activities above an existing
		// TabsActivity.
		tabsActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		tabsActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(tabsActivity);
		// Finishing removes the registration screen from the back stack.
		finish();
	}
}
