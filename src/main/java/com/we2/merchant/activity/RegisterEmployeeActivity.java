/*
 * Collects an employee's admin code, name, email, password and photo, validates them, and
 * registers the employee asynchronously through User.registerEmployee with this activity's spice
 * manager. The continue button, which the keyboard Done action on the password field also clicks,
 * creates or reuses the user field and runs checkFields. Only when every check passes does it send
 * the request, whose outcome arrives on userActionsAdapter. A successful registration passes the
 * returned user to We2CoreApp.saveMainUser and replaces this screen with TabsActivity, while
 * validation and API errors hide the progress view and show a toast. The photo path arrives
 * through onActivityResult after the camera button opens GetPicture.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.we2.core.CustomToast;
import com.we2.core.GetPicture;
import com.we2.core.We2CoreApp;
import com.we2.core.activities.We2SpiceActivity;
import com.we2.core.model.Error;
import com.we2.core.model.User;
import com.we2.core.model.adapters.UserActionsAdapter;
import com.we2.ln.Ln;
import com.we2.merchant.R;
import com.we2.merchant.We2Application;

public class RegisterEmployeeActivity extends We2SpiceActivity {
	
	/**
	 * Intent extra key read in onCreate; a non-empty value pre-fills the admin code field.
	 */
	public static final String ADMIN_CODE_KEY = "ADMIN_CODE";


	/**
	 * Static, so every instance shares it; onCreate reloads it from resources before initFields
	 * installs the watcher that reads it, and checkFields compares against the same bound.
	 */
	private static int minimalPasswordLength;
	private EditText personalNameEdit;
	private EditText emailEdit;
	private EditText passwordEdit;
	private EditText adminCodeEdit;
	private Button cancel;
	private Button continueButton;
	private ImageButton cameraButton;
	private ImageView photoProfile;
	/**
	 * Holds the latest path returned by getPicture in onActivityResult; checkFields rejects the
	 * form while it is null or empty.
	 */
	private String currentPhotoPath;
	private View progressView;
	private GetPicture getPicture;

	/**
	 * Created lazily on the first continue click and reused on later clicks; its fields are set
	 * only once checkFields passes.
	 */
	private User user;
	
	/**
	 * Both helpers do nothing while progressView is null, for example before onCreate has looked
	 * it up.
	 */
	public void showProgressView() {
		if(progressView != null) progressView.setVisibility(View.VISIBLE);
	}

	public void hideProgressView() {
		if(progressView != null) progressView.setVisibility(View.GONE);
	}

	@Override
	public void onBackPressed() {
		// Runs the cancel handler, which opens LoginActivity on the employee page and finishes
		// this screen, before the default back handling.
		cancel.callOnClick();
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_employee);

		// retrieve minimal password length
		RegisterEmployeeActivity.minimalPasswordLength = getResources().getInteger(R.integer.minimalPasswordLength);
		
		getPicture = new GetPicture(this);
		// retrieve screen view
		personalNameEdit  = (EditText) findViewById(R.id.register_employee_name);
		emailEdit         = (EditText) findViewById(R.id.register_employee_email);
		passwordEdit      = (EditText) findViewById(R.id.register_employee_password);
		adminCodeEdit     = (EditText) findViewById(R.id.register_employee_admin_code);

		cancel            = (Button) findViewById(R.id.register_employee_back_button);
		continueButton    = (Button) findViewById(R.id.register_employee_continue_button);
		cameraButton    = (ImageButton) findViewById(R.id.register_employee_camera);
		photoProfile    = (ImageView) findViewById(R.id.register_photo_profile);
		progressView = findViewById(R.id.login_register_progress);
		
		// getExtras() returns null when the intent carries no extras, hence the guard; the empty
		// default covers a missing key.
		if(getIntent().getExtras() != null) {
			String adminCode = getIntent().getExtras().getString(ADMIN_CODE_KEY, "");
			if(!TextUtils.isEmpty(adminCode)) {
				adminCodeEdit.setText(adminCode);
			}
		}
		
		// set up graphic element
		initButtons();
		// initButtons and initFields both need the views found above; the Done action that
		// initFields installs clicks continueButton, whose listener initButtons sets.
		initFields();
	}

	/**
	 * Set handlers on fields
	 */
	private void initFields() {
		// password
		passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only the Done action is consumed; any other action returns false and keeps its
				// default handling.
				if(actionId == EditorInfo.IME_ACTION_DONE) {
					continueButton.performClick();
					handled = true;
				}
				return handled;
			}
		});

		// when user change password
		passwordEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Nothing
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Nothing
			}

			@Override
			public void afterTextChanged(Editable s) {
				// if user type password too short
				if(s.length() < RegisterEmployeeActivity.minimalPasswordLength) {
					// The colour only hints at length: with a minimum of 6, typing five characters
					// shows red and the sixth turns the text black. The text is still accepted,
					// and checkFields enforces the bound.
					passwordEdit.setTextColor(getResources().getColor(R.color.red));
				}
				else {
					passwordEdit.setTextColor(getResources().getColor(R.color.black));
				}
			}

		});
	}

	/**
	 * Set handlers on button
	 */
	private void initButtons() {
		cameraButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The chosen picture's path comes back later through onActivityResult, not from
				// this call.
				getPicture.openTakePhoto(photoProfile);
			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens LoginActivity explicitly and then finishes this screen, so it leaves the
				// back stack.
				Intent returnToLogin = new Intent(getApplicationContext(), LoginActivity.class);
				// This screen opens the employee page; the merchant registration screen the manager page.
				returnToLogin.putExtra("EXTRA", LoginActivity.LOGIN_EMPLOYEE_FRAGMENT_POSITION);
				startActivity(returnToLogin);
				finish();
			}
		});

		continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The progress view is shown before validation; a failing check hides it again
				// through showError, while a passing one leaves it visible until the API callback.
				showProgressView();
				if(user == null) {
					user = new User();
				}
				String email 			= emailEdit.getText().toString();
				String password 		= passwordEdit.getText().toString();
				String personalName 		= personalNameEdit.getText().toString();
				String adminCode        = adminCodeEdit.getText().toString();
				// check field (not empty)
				// set field to user
				if(checkFields(adminCode,email, password, personalName,currentPhotoPath)) {
					// Values are copied to the user only after every check passes; the photo path
					// is stored as the image URL.
					user.setEmail(email);
					user.setPassword(password);
					user.setNickname(personalName);
					user.setAdminCode(adminCode);
					user.setImageUrl(currentPhotoPath);
					// Logged only in debug builds.
					if (We2Application.isDebugVersion) Log.i(this.getClass().getName(),"ContinueButton with user " + user.toString());	
				    
					// try to register employee (async)
					employeeWe2Register(user);
				}
			}
		});
	}

	/**
	 * Validate field of user for registration
	 * @param adminCode
	 * @param email
	 * @param password
	 * @param personalName
	 * @param picturePath
	 */
	private boolean checkFields(String adminCode,String email, String password, String personalName, String picturePath) {


		//If empty admin code
		if(TextUtils.isEmpty(adminCode)) {
			// Checks run in a fixed order and stop at the first failure, so only one toast
			// appears: with both name and email empty, only the name error is shown. Each failure
			// goes through showError, which also hides the progress view.
			showError(R.string.registerErrorEmptyAdmin);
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

		} else if(password.length() < RegisterEmployeeActivity.minimalPasswordLength) {
			// Unlike the empty-field checks, this message is formatted with the required length,
			// so a minimum of 8 yields a message that contains 8.
			Error error = new Error(0, getString(R.string.registerErrorMinimumPasswordLength, RegisterEmployeeActivity.minimalPasswordLength));	
			showError(error);
			return false;

			//If empty personal photo
		} else if(TextUtils.isEmpty(picturePath)) {
			showError(R.string.registerErrorEmptyPersonalPhoto);
			return false;
			
		}
		
		return true;
	}

	/**
	 * Try to register new user
	 * @param user to register
	 */
	private void employeeWe2Register(final User user) {
		// A null user shows the empty-fields error instead of sending a request.
		showProgressView();
		if(user == null) {
			showError(R.string.loginErrorEmptyFields);
		}
		else { 
			// The request runs through this activity's spice manager; its results come back on
			// userActionsAdapter.
			User.registerEmployee(getSpiceManager(), getApplicationContext(),user, userActionsAdapter);
		}
	}
	
	private void showError(int messageId) {
		// Wraps the resource text in an Error with code 0 so that both overloads share one display
		// path.
		String messageError = (String) getText(messageId);
		showError(new Error(0, messageError));
	}

	private void showError(Error error) {		
		// Validation failures and API errors both end here, so the progress view is hidden
		// whenever an error toast appears.
		hideProgressView();	
		CustomToast.show(getApplicationContext(),error.getMessage());
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Each result replaces the stored path with whatever getPicture returns for this request.
		currentPhotoPath = getPicture.activityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Start merchant app (tabs, list products)
	 */
	private void startMerchantApp() {
		//start tabs activity
		Intent tabsActivity = new Intent(getApplicationContext(), TabsActivity.class);
		// setFlags replaces any earlier flags, so it must come before addFlags; swapping them
		// would drop FLAG_ACTIVITY_NEW_TASK. CLEAR_TOP removes activities above an existing
		// TabsActivity in the task.
		tabsActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		tabsActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(tabsActivity);
		// Finishing removes the registration screen, so back does not return to it.
		finish();
	}
	
	/** Callback methods use when network interaction is done */
	private final UserActionsAdapter userActionsAdapter = new UserActionsAdapter() {
		@Override
		public void onApiError(Error error) {
			super.onApiError(error);
			Ln.d("onApiError %s", error.toString());
			// After the adapter's default handling, hides the progress view and toasts the error's
			// message.
			showError(error);
		}
		
		
		@Override
		public void onRegisterEmployee(User user) {	
			super.onRegisterEmployee(user);
			Ln.d("onRegisterEmployee");
			// A null user ends the callback with no navigation and no toast.
			if (user != null) {
				// Register well done
				We2CoreApp.saveMainUser(getApplicationContext(), user);
				
				// The user is saved before navigation; startMerchantApp then finishes this
				// activity.
				startMerchantApp();
				
			}
		}
	};
	
}
