/*
 * Shows the signed-in user's account screen as three tabs: profile, employees and settings. setTab
 * switches between them by toggling button selection and layout visibility, then loads the chosen
 * tab. The profile tab branches on the user's role. Role 2 gets a reduced form filled by
 * getEmployeeInfoMerchant, and any other role gets the full merchant form filled by
 * getMerchantDetail and then a category list from getCategories. Save reads the fields back,
 * checks the optional password length, sends the update and, on success, reloads the profile with
 * the update flag set. The employees tab lists the merchant's users and lets a tap flip a user's
 * active state through a confirmation dialog, while the host activity, which must implement
 * OnAccountFragmentListener, receives photo taps and logout.
 */
package com.we2.merchant.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.squareup.picasso.Picasso;
import com.we2.core.CircleImageTransformation;
import com.we2.core.CustomToast;
import com.we2.core.We2CoreApp;
import com.we2.core.model.Merchant;
import com.we2.core.model.User;
import com.we2.core.net.We2Connection.OperationListener;
import com.we2.core.net.We2Server;
import com.we2.ln.Ln;
import com.we2.merchant.R;
import com.we2.merchant.We2Application;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * View references are looked up per tab, so the profile fields stay null until showProfileTab has
 * run. onCreateView always opens the profile tab first, which is what the save and load callbacks
 * rely on.
 */
public class AccountFragment extends BaseFragment {
	/**
	 * Tab indices passed to setTab. Each one selects one button and one layout.
	 */
	private static final int TAB_PROFILE = 0;
	private static final int TAB_EMPLOYEES = 1;
	private static final int TAB_SETTINGS = 2;
	private OnAccountFragmentListener onAccountFragmentListener;
	private View view;
	private TextView adminCodeTV;
	private EditText etEmail, etPass, etName, etPhone, etAddress, etPersonalName,
					 etCity, etZipCode;
	private Spinner category;
	private ImageView personalPhoto, merchantPhoto;
	private ImageButton personalPhotoButton, merchantPhotoButton;
	private Button saveButton, buttonProfile, buttonEmployees, buttonSettings;
	private View layoutProfile, layoutEmployees, layoutSettings, accountLoading;
	/**
	 * Raw category array kept by parseCategories once categories load. checkManagerFieldsAndUpdate
	 * and getPositionArrayFromCategoryId read it to map between spinner names and category ids,
	 * and it stays null until a load succeeds.
	 */
	private JSONArray jsonCategoriesArray;
	private TextView termsAndCondsText, logoutText;
	/**
	 * Static, so it is shared by every instance. It is re-read from the integer resource on each
	 * onCreateView, and both save validators compare a non-empty password against it.
	 */
	private static int minimalPasswordLength;
	private EmployeesAdapter employeesAdapter;
	/**
	 * Users from the last successful employees load, minus the first roleId 1 entry. The adapter
	 * holds this same list object.
	 */
	private ArrayList<User> merchantUsersList;
	/**
	 * Set only when a merchant detail response parses. getCategories reads its category, which is
	 * why categories are requested only after this is filled.
	 */
	private Merchant merchant;
	/**
	 * Read from the main user once in onCreateView, and shown by the owner profile as a formatted
	 * string.
	 */
	private String adminCode = null;
	/**
	 * Role id of the main user. The value 2 picks the employee path for tab visibility, profile
	 * loading and saving.
	 */
	private int userRole;

	/**
	 * The host gets the ImageView to show a picked photo. Saving later reads each photo view's tag
	 * cast to String, so a photo reaches the server only if its URI is stored there as a String;
	 * an untagged view sends null.
	 */
	public interface OnAccountFragmentListener{
		public void onMerchantPhotoClick(ImageView photoView);
		public void onPersonalPhotoClick(ImageView photoView);
		public void onLogoutClick();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so the root's XML layout params are not resolved against
		// container.
		view = inflater.inflate(R.layout.fragment_account, null);
		minimalPasswordLength = getResources().getInteger(R.integer.minimalPasswordLength);
		
		// Fails at once with a readable message when the host activity does not implement the
		// listener.
		try{
			onAccountFragmentListener 	 = (OnAccountFragmentListener) getActivity();
		} catch (ClassCastException e) {
			throw new ClassCastException(getActivity().toString()+" must implement OnAccountFragmentListener");
		}

		adminCode = We2CoreApp.getMainUser(getActivity().getApplicationContext()).getAdminCode();
				
		accountLoading = view.findViewById(R.id.account_loading);

		buttonProfile = (Button) view.findViewById(R.id.buttonProfile);
		buttonProfile.setTypeface(We2Application.font);
		buttonProfile.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setTab(TAB_PROFILE);
			}

		});
		buttonEmployees = (Button) view.findViewById(R.id.buttonEmployees);
		buttonEmployees.setTypeface(We2Application.font);
		buttonEmployees.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setTab(TAB_EMPLOYEES);
			}

		});
		
		// The role decides here whether the employees tab button is offered at all.
		userRole = We2CoreApp.getMainUser(getActivity().getApplicationContext()).getRoleId();
		// Role 2 is an employee
		if(userRole == 2){
			buttonEmployees.setVisibility(View.GONE);
		} else {
			buttonEmployees.setVisibility(View.VISIBLE);
		}

		buttonSettings = (Button) view.findViewById(R.id.buttonSettings);
		buttonSettings.setTypeface(We2Application.font);
		buttonSettings.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setTab(TAB_SETTINGS);
			}

		});

		layoutProfile = view.findViewById(R.id.layoutProfile);
		layoutEmployees = view.findViewById(R.id.layoutEmployees);
		layoutSettings = view.findViewById(R.id.layoutSettings);

		// Opening on the profile tab looks up the profile fields and starts the first profile load
		// before the view is returned.
		setTab(TAB_PROFILE);
		return view;
	}

	/**
	 * Every call reloads the chosen tab, so tapping Profile or Employees again refetches from the
	 * server. Example: setTab(1) selects only buttonEmployees, shows only layoutEmployees and
	 * calls showEmployeesTab.
	 */
	private void setTab(int tabPos){
		buttonProfile.setSelected(tabPos == TAB_PROFILE);
		buttonEmployees.setSelected(tabPos == TAB_EMPLOYEES);
		buttonSettings.setSelected(tabPos == TAB_SETTINGS);
		layoutProfile.setVisibility(tabPos == TAB_PROFILE ? View.VISIBLE : View.GONE);
		layoutEmployees.setVisibility(tabPos == TAB_EMPLOYEES ? View.VISIBLE : View.GONE);
		layoutSettings.setVisibility(tabPos == TAB_SETTINGS ? View.VISIBLE : View.GONE);
		
		if(tabPos == TAB_PROFILE){
			showProfileTab();
		} else if(tabPos == TAB_EMPLOYEES){
			showEmployeesTab();
		} else if(tabPos == TAB_SETTINGS){
			// The settings views are looked up and their listeners replaced each time this tab is
			// opened.
			termsAndCondsText = (TextView) view.findViewById(R.id.account_settings_terms_cond);
			logoutText = (TextView) view.findViewById(R.id.account_settings_logout);
			logoutText.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The host is told first, then We2Application.logout runs with the current
					// activity.
					onAccountFragmentListener.onLogoutClick();
					We2Application.logout(getActivity());
				}
			});
			termsAndCondsText.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Opens the terms URL from a string resource in whatever app handles
					// ACTION_VIEW. If no app can handle it, Android throws
					// ActivityNotFoundException.
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.termsAndConditionsURL)));
					startActivity(browserIntent);
				}
			});
		}
	}
	
	/**
	 * Hides every merchant-only field and label, then loads the employee's own data. isUpdate is
	 * passed to the request unchanged: it is false when the tab is shown and true after a
	 * successful save.
	 */
	private void showEmployeeProfileTab(boolean isUpdate) {
		category.setVisibility(View.GONE);
		etAddress.setVisibility(View.GONE);
		etPhone.setVisibility(View.GONE);
		view.findViewById(R.id.textViewBName).setVisibility(View.GONE);
		view.findViewById(R.id.editTextName).setVisibility(View.GONE);
		view.findViewById(R.id.account_merchant_photo_container).setVisibility(View.GONE);
		view.findViewById(R.id.textViewCategory).setVisibility(View.GONE);
		view.findViewById(R.id.editTextAddress).setVisibility(View.GONE);
		view.findViewById(R.id.textViewPhone).setVisibility(View.GONE);
		view.findViewById(R.id.textViewAddress).setVisibility(View.GONE);
		view.findViewById(R.id.editTextCity).setVisibility(View.GONE);
		view.findViewById(R.id.textViewCity).setVisibility(View.GONE);
		view.findViewById(R.id.editTextZipCode).setVisibility(View.GONE);
		view.findViewById(R.id.textViewZipCode).setVisibility(View.GONE);
		etPhone.setVisibility(View.GONE);

		String userId = We2CoreApp.getMainUser(getActivity().getApplicationContext()).getId();
		// The request runs through the spice manager from BaseFragment, and its listener is called
		// back with the raw JSON string.
		We2Server.getEmployeeInfoMerchant( userId, isUpdate, getActivity(), getSpiceManager(), new RequestListener<String>() {

			@Override
			public void onRequestFailure(SpiceException spiceException) {
				accountLoading.setVisibility(View.GONE);
				We2Application.showError(getActivity(), R.string.error_loading_profile);
			}

			@Override
			public void onRequestSuccess(String result) {
				// The loader is hidden before parsing, so it also disappears when parsing fails.
				// In that case the method returns early and the save button stays disabled.
				accountLoading.setVisibility(View.GONE);
				User employee = null;
				try {
					JSONObject jsonResult = new JSONObject(result).getJSONObject("getEmployeeInfoMerchant");
					employee = new User(jsonResult);
				} catch (JSONException e) {
					Ln.e(e, "Error getEmployeeInfoMerchant from %s", result);
					return;
				}

				etEmail.setText(employee.getEmail());
				// The password field is filled with whatever the server returns for the employee.
				etPass.setText(employee.getPassword());
				etPersonalName.setText(employee.getNickname());
				// A missing image URL only shows a toast. The text fields stay filled and saving
				// is still enabled.
				if (!TextUtils.isEmpty(employee.getImageUrl())) {
					Picasso.with(getActivity().getApplicationContext())
						.load(employee.getImageUrl())
						.error(R.drawable.empty_circle)
						.into(personalPhoto);
				} else {
					We2Application.showToast(getActivity(), getString(R.string.error_loading_profile));
				}
				// Saving becomes possible only after a successful load, which keeps an empty form
				// from being sent.
				saveButton.setEnabled(true);
			}				
		});
	}

	/**
	 * Loads the full merchant record into the owner form and wires the merchant photo button,
	 * which only this path shows.
	 */
	private void showOwnerProfileTab(boolean isUpdate) {
		merchantPhotoButton = (ImageButton) view.findViewById(R.id.account_merchant_camera_button);
		merchantPhotoButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onAccountFragmentListener.onMerchantPhotoClick(merchantPhoto);
			}
		});
		String merchantId = We2CoreApp.getMainUser(getActivity().getApplicationContext()).getMerchantId();
		We2Server.getMerchantDetail(merchantId, isUpdate, getActivity().getApplicationContext(), getSpiceManager(), new RequestListener<String>() {
			
			@Override
			public void onRequestSuccess(String result) {
				accountLoading.setVisibility(View.GONE);
				
				try {
					// The merchant object sits under the getMerchantDetails key of the response.
					JSONObject jsonResult = new JSONObject(result).getJSONObject("getMerchantDetails");
					AccountFragment.this.merchant = new Merchant(jsonResult);
				} catch (JSONException e) {
					Log.e(getClass().getName(), "ERROR PARSE getMerchantDetail()", e);
					// no details to show: as a failed request
					onRequestFailure(null);
					return;
				}
				
				// The string resource is formatted with the admin code taken in onCreateView.
				adminCodeTV.setText(getString(R.string.showAdminCode, adminCode));
				etEmail.setText(AccountFragment.this.merchant.getEmail().toString());
				etName.setText(AccountFragment.this.merchant.getName());
				etPhone.setText(AccountFragment.this.merchant.getPhoneNumber().toString());
				etPersonalName.setText(AccountFragment.this.merchant.getOwnerName().toString());
				
				// Preselects the spinner by comparing the merchant's category with each
				// merchantTypes resource entry. If several match, the last one wins, and
				// getCategories later replaces the adapter and selection anyway.
				String[] merchantTypes = getResources().getStringArray(R.array.merchantTypes);
				for(int i=0; i<merchantTypes.length; i++){
					
					if(TextUtils.equals(AccountFragment.this.merchant.getCategory(), merchantTypes[i])){
						category.setSelection(i);
					}
				}
				
				etAddress.setText(AccountFragment.this.merchant.getAddress().toString());
				etCity.setText(AccountFragment.this.merchant.getCity());
				etZipCode.setText(AccountFragment.this.merchant.getZipCode());
				
				// Picasso loads both photos asynchronously and shows empty_circle when a load
				// fails.
				Picasso.with(getActivity().getApplicationContext()).load(AccountFragment.this.merchant.getImageUrl()).error(R.drawable.empty_circle).into(merchantPhoto);
				Picasso.with(getActivity().getApplicationContext()).load(AccountFragment.this.merchant.getOwnerPhoto()).error(R.drawable.empty_circle).into(personalPhoto);
				// Categories are requested only now, because their callback positions the spinner
				// using the merchant just parsed.
				getCategories();
				saveButton.setEnabled(true);
			}
			
			@Override
			public void onRequestFailure(SpiceException spiceException) {
				accountLoading.setVisibility(View.GONE);
				CustomToast.show(getActivity(), R.string.errorLoadingMerchantDetails);
			}
		});
	}

	/**
	 * Looks up all profile fields on every call, keeps save disabled until data arrives, and then
	 * loads either the employee or the owner profile by role.
	 */
	private void showProfileTab() {
		accountLoading.setVisibility(View.VISIBLE);
		// Showing the tab always passes false. Only the save callbacks reload with true.
		boolean isUpdate = false;
		
		adminCodeTV = (TextView) view.findViewById(R.id.edit_merchant_admin_code);
		etEmail = (EditText) view.findViewById(R.id.editTextEmail);
		etPass = (EditText) view.findViewById(R.id.editTextPassword);
		etName = (EditText) view.findViewById(R.id.editTextName);
		etPhone = (EditText) view.findViewById(R.id.editTextPhone);
		category = (Spinner) view.findViewById(R.id.edit_merchant_category_dropdown);
		etAddress = (EditText) view.findViewById(R.id.editTextAddress);
		saveButton = (Button) view.findViewById(R.id.saveButton);
		personalPhoto = (ImageView) view.findViewById(R.id.account_merchant_personal_photo);
		merchantPhoto = (ImageView) view.findViewById(R.id.account_merchant_photo);
		etCity = (EditText) view.findViewById(R.id.editTextCity);
		etZipCode = (EditText) view.findViewById(R.id.editTextZipCode);

		etPersonalName = (EditText) view.findViewById(R.id.account_merchant_personal_name_edit);
		personalPhotoButton = (ImageButton) view.findViewById(R.id.account_merchant_personal_camera_button);
		personalPhotoButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onAccountFragmentListener.onPersonalPhotoClick(personalPhoto);
			}
		});
		
		// Disabled until the profile load succeeds. The load callbacks enable it again.
		saveButton.setEnabled(false);
		saveButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Disabled with the loader shown while a save is in progress. Each validator turns
				// both back on, whether validation fails or the server answers.
				saveButton.setEnabled(false);
				accountLoading.setVisibility(View.VISIBLE);
				
				if(userRole == 2){
					checkEmployeeFieldsAndUpdate();
				} else {
					checkManagerFieldsAndUpdate();
				}
			}
		});
		
		if(userRole == 2){
			showEmployeeProfileTab(isUpdate);
		} else {
			showOwnerProfileTab(isUpdate);
		}
	}

	/**
	 * Fetches the merchant's users and binds them to the list. A tap on a row opens the status
	 * dialog for that user.
	 */
	private void showEmployeesTab() {
		accountLoading.setVisibility(View.VISIBLE);
		final ListView listEmployees = (ListView) view.findViewById(R.id.linearLyEmployees);
		
		String merchantId = We2CoreApp.getMainUser(getActivity().getApplicationContext()).getMerchantId();
		// The listener receives a result code and an object. On OK it treats the object as an
		// ArrayList of User, and on ERROR as a String message.
		We2Server.getMerchantUsers(getActivity(), merchantId, new OperationListener() {
			
			@Override
			public void onOperationCompleted(int result, Object object) {
				accountLoading.setVisibility(View.GONE);
				if(result == OperationListener.OK){
					merchantUsersList = (ArrayList<User>) object;
					// For an empty list no adapter is created, so whatever the list showed before
					// stays in place.
					if(merchantUsersList.size() > 0 ){
						// Only the first roleId 1 entry is removed. The break also stops the loop
						// before the index shift from remove could skip an element.
						for(int i=0; i< merchantUsersList.size(); i++){
							if(merchantUsersList.get(i).getRoleId() == 1){
								merchantUsersList.remove(i); //Remove Merchant owner in the list
								break;
							}
						}
						
						// The adapter wraps the same list object, so later changes to
						// merchantUsersList are seen after notifyDataSetChanged.
						employeesAdapter = new EmployeesAdapter(getActivity(), merchantUsersList);
						listEmployees.setAdapter(employeesAdapter);
						listEmployees.setOnItemClickListener(new OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								User user = (User) employeesAdapter.getItem(position);
								changeEmployeeStatusDialog(user);
								
								if(We2Application.isDebugVersion)Log.v(getClass().getName(), "listEmployees.onItemClick: "+user.toString());
							}
						});
					}
				}else if(result == OperationListener.ERROR){
					String error = (String) object;
					We2Application.showToast(getActivity(), "Error to load employees: "+error);
				}
			}
		});
		
		
	}

	/**
	 * Asks before changing a user's active state, and does nothing for a null user. The message
	 * and the new state both come from the user's current state.
	 */
	private void changeEmployeeStatusDialog(final User user) {
		if(user != null){
			final String userId = user.getId();
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			alert.setTitle(getText(R.string.changeStatusEmployee));
			
			// any state but allowed (2) is offered to be allowed
			switch(user.getActive()){
				case 1:
				case 3:
				default:
					alert.setMessage(getString(R.string.changeStatusEmployeeAllow, user.getNickname()));
					break;
				case 2:
					alert.setMessage(getString(R.string.changeStatusEmployeeDeny, user.getNickname()));
					break;
			}
			
			alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					String activeString = null;
					// Maps the current state to the one sent: 2 becomes "3", and 1, 3 or any other
					// value becomes "2". Example: a user with active 2 is confirmed, "3" is sent,
					// and the row then shows the remove_ad icon.
					switch(user.getActive()){
						case 1:
						case 3:
						default:
							activeString = String.valueOf(2);
							break;
						case 2:
							activeString = String.valueOf(3);
							break;
					}
					
					// Kept as an int so the local User can be updated to match what was sent.
					final int active = Integer.valueOf(activeString);
					
					We2Server.changeStatusActive(getActivity(), userId, activeString, new OperationListener() {
						
						@Override
						public void onOperationCompleted(int result, Object object) {
							if(result == OperationListener.OK){
								We2Application.showToast(getActivity(), getString(R.string.changeStatusEmployeeUpdated));
								// Removing and re-adding moves the updated user to the end of the
								// shared list before the adapter redraws.
								merchantUsersList.remove(user);
								user.setActive(active);
								merchantUsersList.add(user);
								employeesAdapter.update(merchantUsersList);
								employeesAdapter.notifyDataSetChanged();
								
							}else{
								We2Application.showToast(getActivity(), "Error: "+object);
							}
							
							// Runs for success and failure alike, so the list is always refetched
							// from the server after a change attempt.
							showEmployeesTab();
						}
					});
				}
			});

			alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// CANCEL
					dialog.dismiss();
				}
			});

			alert.show();
		}
	}

	/**
	 * Builds a User from the employee form and sends it. An empty password field leaves the
	 * password unset. Example: with a minimum of 6, "abc" shows the length toast and sends
	 * nothing, while "abcdef" is sent.
	 */
	private void checkEmployeeFieldsAndUpdate() {
		boolean fieldsValid = true;
		String email = etEmail.getText().toString();
		String pass = etPass.getText().toString();
		String personalName = etPersonalName.getText().toString();
		// The tag is null when no photo has been stored on the view.
		String personalPhotoUri = (String) personalPhoto.getTag();
		
		User user = new User();
		// Logged only in debug builds.
		if(We2Application.isDebugVersion)Log.i(getClass().getName(),
						"ContinueButton with email [" + email + 
						"] personalName [" + personalName + 
						"] personalPhoto [" + personalPhotoUri + 
						"]");
		
		user.setEmail(email);
		user.setNickname(personalName);
		
		if(!TextUtils.isEmpty(pass)){
			if(pass.length() < minimalPasswordLength){
				fieldsValid = false;
				We2Application.showToast(getActivity(), getString(R.string.registerErrorMinimumPasswordLength,minimalPasswordLength));
			}else{
				user.setPassword(pass);
			}
		}
		user.setImageUrl(personalPhotoUri);
		
		if (fieldsValid) {
			We2Server.updateUserMerchant(getActivity(), user, new OperationListener() {

				@Override
				public void onOperationCompleted(int result, Object object) {
					// The callback restores the button and loader before looking at the result.
					saveButton.setEnabled(true);
					accountLoading.setVisibility(View.GONE);
					if(result == OperationListener.OK){
						// A successful save reloads the employee profile with the update flag set
						// to true.
						showEmployeeProfileTab(true);
						We2Application.showToast(getActivity(), getString(R.string.profileUpdated));
					} else if(result == OperationListener.ERROR){
						We2Application.showToast(getActivity(), getString(R.string.errorSavingEmployeetDetails));
					}
				}
			});
		}else{
			// Validation failed, so no request was sent, and the button and loader are restored
			// here.
			saveButton.setEnabled(true);
			accountLoading.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Builds a Merchant from the owner form and sends it, with the same optional password rule as
	 * the employee form.
	 */
	private void checkManagerFieldsAndUpdate() {
		boolean fieldsValid = true;
		
		String email = etEmail.getText().toString();
		String pass = etPass.getText().toString();
		String bName = etName.getText().toString();
		String phone = etPhone.getText().toString();
		String pName = etPersonalName.getText().toString();
		String address = etAddress.getText().toString();
		String city = etCity.getText().toString();
		String zipCode = etZipCode.getText().toString();
		String personalPhotoUri = (String) personalPhoto.getTag();
		String merchantPhotoUri = (String) merchantPhoto.getTag();
		// The category is derived from the spinner selection through jsonCategoriesArray and the
		// current locale.
		String category = We2Application.getCategoryFromSpinner(this.category, jsonCategoriesArray, We2Application.getLocale());

		Merchant merchant = new Merchant();
		
		if (We2Application.isDebugVersion)
			Log.i(getClass().getName(),
						"ContinueButton with email [" + email + 
						"] bussinessName [" + bName + 
						"] phone [" + phone + 
						"] category [" + category +
						"] address [" + address +
						"] personalName [" + pName +
						"] merchantPhoto [" + merchantPhotoUri +
						"] personalPhoto [" + personalPhotoUri +
						"] city [" + city +
						"] zipCode [" + zipCode 
						);
		
		merchant.setName(bName);
		merchant.setEmail(email);

		// An empty password leaves it unset. A non-empty password shorter than the minimum blocks
		// the whole save.
		if(!TextUtils.isEmpty(pass)){
			if(pass.length() < minimalPasswordLength){
				fieldsValid = false;
				We2Application.showToast(getActivity(), getString(R.string.registerErrorMinimumPasswordLength,minimalPasswordLength));
			}else{
				merchant.setPassword(pass);
			}
		}
		
		// The remaining fields are copied only when a request will actually be sent.
		if(fieldsValid){
			merchant.setPhoneNumber(phone);
			merchant.setCategory(category);
			merchant.setAddress(address);
			merchant.setCity(city);
			merchant.setZipCode(zipCode);
			merchant.setOwnerName(pName);
			merchant.setOwnerPhoto(personalPhotoUri);
			merchant.setImageUrl(merchantPhotoUri);
			
			We2Server.updateMerchant(getActivity(), merchant, new OperationListener() {

				@Override
				public void onOperationCompleted(int result, Object object) {
					saveButton.setEnabled(true);
					accountLoading.setVisibility(View.GONE);
					boolean isUpdate = true;
					
					if(result == OperationListener.OK){
						We2Application.showToast(getActivity(), getString(R.string.profileUpdated));
						// A successful save reloads the merchant details with the update flag,
						// which also refetches the categories.
						showOwnerProfileTab(isUpdate);
					} else if(result == OperationListener.ERROR){
						We2Application.showToast(getActivity(), getString(R.string.errorSavingMerchantDetails));
					}
				}
			});
		}else{
			saveButton.setEnabled(true);
			accountLoading.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	
	/**
	 * Captures the locale once, so parsing and the position lookup both read names under the same
	 * language key.
	 */
	private void getCategories(){
		final String lang = We2Application.getLocale();
		OperationListener operationListener = new OperationListener(){
			@Override
			public void onOperationCompleted(int result, Object object) {
				String[] arraySpinner = parseCategories(result, object, lang);
				
				// The result is null only when the categories request did not return OK.
				if(arraySpinner != null){
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity().getApplicationContext(),android.R.layout.simple_spinner_item,arraySpinner);
			        adapter.setDropDownViewResource(R.layout.spinner_categories);
			        category.setAdapter(adapter);
			        category.setEnabled(true);
			        // Selects the entry whose localized name belongs to the merchant's category
			        // id. If nothing matches, the lookup returns 0.
			        category.setSelection(getPositionArrayFromCategoryId(merchant.getCategory(), jsonCategoriesArray, arraySpinner, lang));
				}else{
					// On failure the spinner shows a single error entry, and its enabled state is
					// left as it was.
					arraySpinner = new String[]{getText(R.string.errorGetCategories).toString()};
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity().getApplicationContext(),android.R.layout.simple_spinner_item,arraySpinner);
			        adapter.setDropDownViewResource(R.layout.spinner_categories);
			        category.setAdapter(adapter);
				}
			}
		};
		We2Server.getCategories(getActivity().getApplicationContext(), lang, operationListener);
	}
	
	/**
	 * On OK, stores the raw array in the field as well as in the local variable. It then collects
	 * each entry's name under the language key, in array order.
	 */
	private String[] parseCategories(int result, Object resultObj, String lang){
		JSONArray jsonCategoriesArray = null;
		String[] arraySpinner = null;
		if (result == OperationListener.OK) {

			AccountFragment.this.jsonCategoriesArray = jsonCategoriesArray = (JSONArray) resultObj;
			// a category without a name in this language is left out
			List<String> names = new ArrayList<String>();
			for (int i = 0; i < jsonCategoriesArray.length(); i++) {
				try {
					JSONObject jsonCategorie = jsonCategoriesArray.getJSONObject(i);
					names.add(jsonCategorie.getString(lang));
				} catch (JSONException e) {
					if(We2Application.isDebugVersion)Log.e(getClass().getName(), "Error to parse JSONArray Categorie :(", e);
				}
			}
			// Entries that fail to parse are skipped. An OK result therefore always gives a
			// non-null array, which may be empty.
			arraySpinner = names.toArray(new String[names.size()]);
		}
		
		return arraySpinner;
	}
	
	/**
	 * Finds the JSON entry whose id equals the merchant's category ignoring case, then returns the
	 * index of that entry's localized name in arraySpinner. The lookup goes by name because
	 * entries skipped during parsing make JSON and spinner indices differ. Example: names X, Y, Z
	 * for ids a, b, c and category "B" give name Y, which returns 1.
	 */
	private int getPositionArrayFromCategoryId(String merchantCategoryId, JSONArray jsonCategoriesArray ,String[] arraySpinner, String lang){
		int i = 0;
		int position = 0;
		try{
			for(; i< jsonCategoriesArray.length(); i++){
				String categoryId = jsonCategoriesArray.getJSONObject(i).getString("id");
				if(categoryId.equalsIgnoreCase(merchantCategoryId)){
					String nameCategory = jsonCategoriesArray.getJSONObject(i).getString(lang);
					for(String name : arraySpinner){
						if(name.contentEquals(nameCategory)){
							return position;
						}else{
							position++;
						}
					}
				}
			}
		}catch(JSONException e){
		}
		// Reached with 0 when no id matches, or with the number of names passed so far when the
		// name is missing or reading the JSON fails.
		return position;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if(We2Application.isDebugVersion)Log.i(getClass().getName(), "OnAttach Fragment");
		//Verify that the host activity implements the callback interface
		try{
			onAccountFragmentListener 	 = (OnAccountFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()+" must implement OnAccountFragmentListener");
		}
	}
	
	/**
	 * Binds users to rows showing email, nickname, an icon for the active state and a round photo.
	 */
	public static class EmployeesAdapter extends BaseAdapter{
		
		private Context context;
		private ArrayList<User> users;
		
		public EmployeesAdapter(Context context, ArrayList<User> users){
			this.context = context;
			this.users = users;
		}
		
		/**
		 * Only swaps the list reference. The caller must call notifyDataSetChanged to redraw.
		 */
		public void update(ArrayList<User> employees) {
			this.users = employees;
		}

		@Override
		public int getCount() {
			// A null list counts as empty, so no row is requested.
			return users != null ? users.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return users != null ? users.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as its id.
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// New rows get a ViewHolder stored in the tag, and recycled rows reuse it without
			// further findViewById calls.
			if(view == null){
				view = View.inflate(context, R.layout.view_employee, null);
				
				ViewHolder holder = new ViewHolder();
				holder.imageView = (ImageView) view.findViewById(R.id.imageViewUser);
				holder.userState = (ImageView) view.findViewById(R.id.imageViewEmployeeState);
				holder.textView = (TextView) view.findViewById(R.id.textViewEmailUser);
				holder.textView.setTypeface(We2Application.font);
				holder.userName = (TextView) view.findViewById(R.id.textViewNameUser);
				holder.userName.setTypeface(We2Application.font);
				
				view.setTag(holder);
			}
			ViewHolder holder = (ViewHolder) view.getTag();
			User user = users.get(position);
			
			holder.textView.setText(user.getEmail());
			holder.userName.setText(user.getNickname());
			// State 2 shows employees_verified, state 3 shows remove_ad, and any other value shows
			// employees_question, which is also the fallback if a load fails.
			switch(user.getActive()){
				case 2:
					Picasso.with(context).load(R.drawable.employees_verified).placeholder(R.drawable.employees_verified).error(R.drawable.employees_question).into(holder.userState);
					break;
				case 3:
					Picasso.with(context).load(R.drawable.remove_ad).placeholder(R.drawable.remove_ad).error(R.drawable.employees_question).into(holder.userState);
					break;
				default:
					Picasso.with(context).load(R.drawable.employees_question).placeholder(R.drawable.employees_question).error(R.drawable.employees_question).into(holder.userState);
					break;
			}
			String imageUrl = user.getImageUrl();
			// An empty image URL starts no load and leaves the image view as it is.
			if(!TextUtils.isEmpty(imageUrl)){
				Picasso.with(context).load(imageUrl)
									 .placeholder(R.drawable.ic_user_gray)
									 .error(R.drawable.empty_circle)
									 .transform(new CircleImageTransformation())
									 .into(holder.imageView);
			}
			
			
			return view;
		}
		
		/**
		 * Caches a row's child views so getView can reach them through the row's tag.
		 */
		private static class ViewHolder{
			ImageView imageView;
			ImageView userState;
			TextView textView;
			TextView userName;
		}
		
	}
}
