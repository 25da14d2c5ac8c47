/*
 * Shows a two-page login screen, one page for managers and one for employees, with shared email
 * and password fields below a pager. The page shown first comes from the int extra "EXTRA" in the
 * launching intent. Pressing login builds a User from the fields and hands it to
 * User.loginMerchantOrEmployee, whose result arrives in userActionsAdapter; a non-null user
 * becomes the stored main user and TabsActivity starts. The sign-up button picks merchant or
 * employee registration by the current page, the forgotten-password link sends a reset email, and
 * Back returns to LoginSelectorActivity.
 */
package com.we2.merchant.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.we2.core.We2CoreApp;
import com.we2.core.activities.We2SpiceFragmentActivity;
import com.we2.core.model.User;
import com.we2.core.model.adapters.UserActionsAdapter;
import com.we2.core.net.We2Connection;
import com.we2.core.net.We2Server;
import com.we2.ln.Ln;
import com.we2.merchant.R;
import com.we2.merchant.We2Application;
import com.we2.merchant.fragment.LoginEmployeeFragment;
import com.we2.merchant.fragment.LoginManagerFragment;
import com.we2.merchant.view.PageContainer;

public class LoginActivity extends We2SpiceFragmentActivity implements LoginEmployeeFragment.OnLoginEmployeeListener, LoginManagerFragment.OnLoginManagerListener {

	/**
	 * Pager index constants; LoginSelectorActivity passes one of them as the intent extra to
	 * choose the starting page.
	 */
	public static final int LOGIN_MANAGER_FRAGMENT_POSITION = 0;

	public static final int LOGIN_EMPLOYEE_FRAGMENT_POSITION = 1;
	
	private LinearLayout loginFieldsContainer;

	private ViewPager viewPager;

	private Button signMeUp;

	private Button login;

	private PageContainer pageContainer;

	private EditText username, password;

	private TextView forgotPasswordText;

	private LoginEmployeeFragment loginEmployeeFragment;

	private View progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		progressBar = findViewById(R.id.login_progress);

		signMeUp = (Button) findViewById(R.id.login_signmeup_button);
		login = (Button) findViewById(R.id.login_login_button);
		forgotPasswordText = (TextView) findViewById(R.id.login_forgot_password);

		SpannableString spanString = new SpannableString(getString(R.string.forgotYourPassword));
		// The span runs from index 0 to the text's length, so every character of the link is
		// underlined.
		spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
		forgotPasswordText.setText(spanString);

		loginFieldsContainer = (LinearLayout) findViewById(R.id.login_register_fields_container);
		password = (EditText) findViewById(R.id.login_password_edittext);
		username = (EditText) findViewById(R.id.login_username_edittext);

		pageContainer = (PageContainer) findViewById(R.id.login_pager_container);

		viewPager = pageContainer.getViewPager();

		viewPager.setAdapter(new LoginPagerAdapter(getSupportFragmentManager()));
		// With a limit of 2 and only two pages, both fragments stay created while the user swipes
		// between them.
		viewPager.setOffscreenPageLimit(2);
		viewPager.setOverScrollMode(ViewPager.OVER_SCROLL_NEVER);
		viewPager.setPageMargin(15);
		// Not clipping children lets pages draw outside the pager bounds, so part of a
		// neighbouring page can show beside the current one across the 15-pixel margin.
		viewPager.setClipChildren(false);

		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			public void onPageSelected(int position) {
				// Every page change makes the shared login fields visible, since the same fields
				// serve both pages.
				loginFieldsContainer.setVisibility(View.VISIBLE);
				switch (position) {
				case LOGIN_MANAGER_FRAGMENT_POSITION:
					break;

				case LOGIN_EMPLOYEE_FRAGMENT_POSITION:
					break;
				}
			}
		});

		initButtons();

		initFields();
		// The key matches the "EXTRA" constant used by LoginSelectorActivity; when the key is
		// absent the manager page is shown.
		viewPager.setCurrentItem(getIntent().getExtras().getInt("EXTRA", LOGIN_MANAGER_FRAGMENT_POSITION));
	}

	private void initButtons() {
		signMeUp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The manager page opens merchant sign-up; any other page opens employee sign-up.
				if (viewPager.getCurrentItem() == LOGIN_MANAGER_FRAGMENT_POSITION) {
					/* Register as a merchant */
					Intent intent = new Intent(getApplicationContext(), RegisterMerchantActivity.class);
					// NEW_TASK with CLEAR_TASK empties the current task, so registration becomes
					// the only activity; finish also ends this login screen.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					finish();

				}
				else {
					/* Register as an employee */
					Intent intent = new Intent(getApplicationContext(), RegisterEmployeeActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					finish();
				}
			}
		});

		login.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The spinner is shown before the request and hidden again by userActionsAdapter
				// on an error or a null user, or by startMerchantApp on success.
				progressBar.setVisibility(View.VISIBLE);
				onPressLoginButton();
			}
		});

		forgotPasswordText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showRecoverPasswordDialog();
			}
		});
	}

	/**
	 * Field text is sent exactly as entered, with the username field used as the email; the result
	 * comes back asynchronously to userActionsAdapter rather than being returned here.
	 */
	private void onPressLoginButton() {
		User user = new User();
		user.setEmail(username.getText().toString());
		user.setPassword(password.getText().toString());

		User.loginMerchantOrEmployee(getSpiceManager(), getApplicationContext(), user, userActionsAdapter);
	}

	/**
	 * Builds a dialog with an email-type input. OK sends the reset email for whatever was typed
	 * and dismisses the dialog only once the server answers, while Cancel dismisses at once; both
	 * paths hide the spinner and ask for the soft keyboard to be hidden.
	 */
	private void showRecoverPasswordDialog() {

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(getText(R.string.forgotYourPassword));

		final EditText input = new EditText(this);
		input.setHint(R.string.email);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		alert.setMessage(R.string.forgotYourPasswordBody);
		alert.setView(input);

		alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, int whichButton) {
				progressBar.setVisibility(View.VISIBLE);
				String value = input.getText().toString();

				We2Server.sendResetPasswordEmail(getApplicationContext(), value, new We2Connection.OperationListener() {

					@Override
					public void onOperationCompleted(int code, Object object) {
						
						if (code == We2Connection.OperationListener.OK) {
							We2Application.showToast(getApplicationContext(), getString(R.string.forgotYourPasswordOK));
						}
						else {
							// On any code other than OK, the listener's object is read as the
							// error text that is inserted into the failure message.
							String error = (String) object;
							We2Application.showToast(getApplicationContext(), getString(R.string.forgotYourPasswordERROR, error));
						}

						dialog.dismiss();
						progressBar.setVisibility(View.GONE);
						getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
						
					}
				});
			}
		});

		alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				progressBar.setVisibility(View.GONE);
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			}
		});

		alert.show();

	}

	private class LoginPagerAdapter extends FragmentPagerAdapter {

		/**
		 * Matches the two position constants: the pager asks only for indexes 0 and 1, and getItem
		 * returns null for any other index.
		 */
		private static final int PAGES = 2;

		public LoginPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int index) {
			Fragment f = null;
			switch (index) {
			case LOGIN_MANAGER_FRAGMENT_POSITION:
				f = new LoginManagerFragment();
				break;

			case LOGIN_EMPLOYEE_FRAGMENT_POSITION:
				// The employee fragment is also stored in loginEmployeeFragment; the adapter calls
				// getItem only when a page's fragment is first created.
				loginEmployeeFragment = new LoginEmployeeFragment();
				f = loginEmployeeFragment;
				break;

			}

			return f;
		}

		@Override
		public int getCount() {
			return PAGES;
		}

	}

	private void initFields() {
		password.setText("");
		username.setText("");
	}

	/**
	 * Receives the results of loginMerchantOrEmployee. An API error or a null user hides the
	 * spinner and shows a toast; a real user is stored as the main user, its active value is
	 * copied onto the stored main user, and the tabs open.
	 */
	private UserActionsAdapter userActionsAdapter = new UserActionsAdapter() {

		public void onApiError(com.we2.core.model.Error error) {
			if (progressBar!=null) {
				progressBar.setVisibility(View.GONE);
			}
			We2Application.showToast(getApplicationContext(), error.getMessage());
			super.onApiError(error);
		}

		public void onLoginManagerOrEmployee(User user) {
			super.onLoginManagerOrEmployee(user);
			if (user == null) {
				if (progressBar!=null) {
					progressBar.setVisibility(View.GONE);
				}
				We2Application.showToast(getApplicationContext(), getString(R.string.loginError));
			}
			else {
				We2Application.initMainUser(getApplicationContext(), user);
				Ln.d("User active --> %s", user.getActive());
				We2CoreApp.getMainUser(getApplicationContext()).setActive(user.getActive());
				startMerchantApp();
			}
		};

	};

	private void startMerchantApp() {
		if (progressBar!=null) {
			progressBar.setVisibility(View.GONE);
		}
		Intent intent = new Intent(getApplicationContext(), TabsActivity.class);
		// setFlags replaces any earlier flags before NEW_TASK is added; finish keeps this login
		// screen off the back stack.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}

	@Override
	public void onLoginEmployeePagerClick() {
		// Both pager-click callbacks toggle the same way: from the manager page to the employee
		// page, and from any other page back to the manager page.
		if (viewPager.getCurrentItem() == LOGIN_MANAGER_FRAGMENT_POSITION) {
			viewPager.setCurrentItem(LOGIN_EMPLOYEE_FRAGMENT_POSITION);
		}
		else {
			viewPager.setCurrentItem(LOGIN_MANAGER_FRAGMENT_POSITION);
		}

	}

	@Override
	public void onLoginManagerPagerClick() {
		if (viewPager.getCurrentItem() == LOGIN_MANAGER_FRAGMENT_POSITION) {
			viewPager.setCurrentItem(LOGIN_EMPLOYEE_FRAGMENT_POSITION);
		}
		else {
			viewPager.setCurrentItem(LOGIN_MANAGER_FRAGMENT_POSITION);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back opens the selector instead of simply closing; finish and super.onBackPressed both
		// end this activity after the selector has been started.
		Intent intent = new Intent(getApplicationContext(), LoginSelectorActivity.class);
		startActivity(intent);
		finish();
		super.onBackPressed();
	}

}
