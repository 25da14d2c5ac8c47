/*
 * Collects a description, an expiration date and a photo for a new ad campaign, checks them, asks
 * the merchant to confirm, and then sends the campaign to the server. The year, month and day
 * fields are shared by onCreate, the date picker listener, the date label's click handler,
 * verifyFields and onCreateDialog. verifyFields builds the calendar that the OK handler reads, so
 * OK has to follow a successful press of the create button, which is the only path that shows the
 * confirmation row. The photo path comes back through onActivityResult from GetPicture, and
 * onDestroy asks GetPicture to delete its photo.
 */
package com.we2.merchant.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.we2.core.GetPicture;
import com.we2.core.We2CoreApp;
import com.we2.core.model.AdCampaign;
import com.we2.core.net.We2Connection;
import com.we2.core.net.We2Server;
import com.we2.ln.Ln;
import com.we2.merchant.R;
import com.we2.merchant.We2Application;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class CreateAdActivity extends Activity {
	private GetPicture getPicture;
	private EditText editTextDescription;
	/**
	 * Stays null until verifyFields runs, and is then read by the OK handler for the end date.
	 */
	private Calendar calendar;
	private String currentPhotoPath;
	private TextView expirationDateTextView;
	/**
	 * These fields keep Calendar's zero-based month, so January is 0.
	 */
	private int year;
	private int month;
	private int day;
	private Button createButton;
	private ImageButton photoImageButton;
	private Button cancelButton;
	private Button okButton;
	private LinearLayout confirmationContainer;
	private TextView confirmationText;
	private SimpleDateFormat simpleDateFormat;
	private View adLoading;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_ad);
		getPicture = new GetPicture(this);

		TextView textViewTitle = (TextView) findViewById(R.id.textViewTitle);
		textViewTitle.setTypeface(We2Application.fontBold);
		textViewTitle.setText(R.string.newAd);
		findViewById(R.id.buttonLeft).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

		adLoading = findViewById(R.id.add_create_loading);
		adLoading.setVisibility(View.GONE);
		photoImageButton = (ImageButton) findViewById(R.id.imageViewPhoto);
		photoImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getPicture.openTakePhoto(photoImageButton);
			}
		});

		editTextDescription = (EditText) findViewById(R.id.editTextDescription);
		editTextDescription.setTypeface(We2Application.font);

		TextView label = (TextView) findViewById(R.id.ad_create_expiration_date_icon);
		label.setTypeface(We2Application.font);

		simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

		expirationDateTextView = (TextView) findViewById(R.id.ad_create_expiration_date_text);
		expirationDateTextView.setTypeface(We2Application.fontBold);

		// This local calendar hides the field of the same name, so the field is still null after
		// onCreate. Adding one DATE rolls over month and year, so 31 December becomes 1 January of
		// the next year.
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, 1);
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH);
		day = calendar.get(Calendar.DAY_OF_MONTH);

		expirationDateTextView.setText(simpleDateFormat.format(calendar.getTime()));

		createButton = (Button) findViewById(R.id.buttonCreate);
		cancelButton = (Button) findViewById(R.id.ad_create_confirmation_cancel);
		okButton = (Button) findViewById(R.id.ad_create_confirmation_ok);

		confirmationText = (TextView) findViewById(R.id.ad_create_confirmation_text);
		confirmationContainer = (LinearLayout) findViewById(R.id.ad_create_confirmation_container);
		
		// Assigned before initButtons so the listener exists by the time the date dialog is first
		// created.
		datePickerListener = new DatePickerDialog.OnDateSetListener() {
			// when dialog box is closed, below method will be called.
			@Override
			public void onDateSet(DatePicker view, int selectedYear,
					int selectedMonth, int selectedDay) {
				day = selectedDay;
				month = selectedMonth;
				year = selectedYear;

				// Used only to format the label: the hour and minute keep the current time, and
				// verifyFields builds its own calendar.
				Calendar calendar = Calendar.getInstance();
				calendar.set(Calendar.YEAR, year);
				calendar.set(Calendar.MONTH, month);
				calendar.set(Calendar.DAY_OF_MONTH, day);
				
				expirationDateTextView.setText(simpleDateFormat.format(calendar.getTime()));
			}
		};
		
		initButtons();
		// Starts the form editable, with the confirmation text and buttons hidden.
		hideConfirmation();
	}

	private DatePickerDialog.OnDateSetListener datePickerListener;

	/**
	 * Locks the inputs so the values that passed verifyFields cannot change before OK reads them.
	 */
	private void showConfirmation() {
		createButton.setVisibility(View.GONE);
		
		confirmationText.setVisibility(View.VISIBLE);
		confirmationContainer.setVisibility(View.VISIBLE);
	
		expirationDateTextView.setEnabled(false);
		editTextDescription.setEnabled(false);
		photoImageButton.setEnabled(false);
	}

	private void hideConfirmation() {
		createButton.setVisibility(View.VISIBLE);
		
		confirmationText.setVisibility(View.GONE);
		confirmationContainer.setVisibility(View.GONE);
		
		expirationDateTextView.setEnabled(true);
		editTextDescription.setEnabled(true);
		photoImageButton.setEnabled(true);
	}

	/**
	 * Runs all three checks rather than stopping at the first failure, so one error dialog can
	 * list every problem; returns true only when all of them pass.
	 */
	private boolean verifyFields() {
		boolean result = true;

		String descriptionError = "";
		String expirationError = "";
		String imageError = "";
		
		Calendar today = Calendar.getInstance(Locale.getDefault());
		
		calendar = Calendar.getInstance(Locale.getDefault());
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DAY_OF_MONTH, day);
		
		// Only the hour and minute are cleared, so the seconds and milliseconds stay at the
		// current values. If the chosen date is today, it becomes 00:00, which is earlier than
		// now, so it is rejected. The earliest date accepted is tomorrow.
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		
		if (TextUtils.isEmpty(editTextDescription.getText().toString())) {
			result = false;
			descriptionError = getString(R.string.enterDescription);
		} 
		
		Ln.d("Expiration date %s compare to now %s", calendar.getTimeInMillis(), today.getTimeInMillis());
		if (calendar.compareTo(today) <= 0) {
			result = false;
			expirationError = getString(R.string.enterExpirationDate);
		} 

		if (TextUtils.isEmpty(currentPhotoPath)) {
			result = false;
			imageError = getString(R.string.addImage);
		} 

		if (!result) {
			// A check that passed contributes an empty string, so only the failing messages show
			// up in the formatted text.
			String errorMessage = getString(R.string.errorTitleEnterFields, 
					descriptionError, expirationError, imageError);
			We2Application.showError(this, errorMessage);
		}

		return result;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getPicture.deletePhoto();
	}

	private static final int DATE_DIALOG_ID = 1;

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		// With the click handler setting day to today, the 10th opens the dialog on the 11th. A
		// dialog shown through showDialog is created only once and then reused, so later opens
		// show its last state.
		case DATE_DIALOG_ID:
			return new DatePickerDialog(this, datePickerListener, year, month,
					day + 1);
		}

		return null;
	}

	private void initButtons() {
		expirationDateTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Resets the date to today before opening the picker. Until onDateSet runs,
				// verifyFields compares today's date and rejects it.
				final Calendar cal = Calendar.getInstance();
				year = cal.get(Calendar.YEAR);
				month = cal.get(Calendar.MONTH);
				day = cal.get(Calendar.DATE);
				showDialog(DATE_DIALOG_ID);
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideConfirmation();
			}
		});

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabling both buttons and showing the loader blocks a second request while one
				// is pending; the server listener re-enables them.
				okButton.setEnabled(false);
				cancelButton.setEnabled(false);
				adLoading.setVisibility(View.VISIBLE);
				AdCampaign adCampaign = new AdCampaign();
				adCampaign.setContentText(editTextDescription.getText().toString());
				// The end date is sent in whole seconds: 1700000000123 ms becomes 1700000000.
				adCampaign.setEndDate(calendar.getTimeInMillis() / 1000);
				String merchantId = We2CoreApp.getMainUser(getApplicationContext()).getMerchantId();
				adCampaign.setMerchantId(merchantId);
				// The image is sent as the local file path that GetPicture returned.
				adCampaign.setContentImage(currentPhotoPath);
				
				We2Server.createAdCampaign(getApplicationContext(), adCampaign, new We2Connection.OperationListener() {
					@Override
					public void onOperationCompleted(int state, Object result) {
						okButton.setEnabled(true);
						cancelButton.setEnabled(true);
						adLoading.setVisibility(View.GONE);
						
						String message = "";
						// state 0 means the campaign was saved
						if (state == We2Connection.OperationListener.OK) {
							message = getString(R.string.adCreated);
						} else {
							message = getString(R.string.failSaving);
						}
						
						Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
						// The screen closes after both success and failure; only the toast text
						// differs.
						finish();
					}
				});
			}
		});

		createButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				boolean valid = verifyFields();
				if (valid) {
					showConfirmation();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Each result replaces the path. An empty or null path means there is no photo, so
		// verifyFields then asks for an image.
		currentPhotoPath = getPicture.activityResult(requestCode, resultCode, data);
		
		if (!TextUtils.isEmpty(currentPhotoPath)) {
			Picasso.with(getApplicationContext())
				.load(new File(currentPhotoPath))
				.into(photoImageButton);

			InputMethodManager imm = (InputMethodManager) getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(photoImageButton, InputMethodManager.SHOW_IMPLICIT);
		} else {
			// Restores the placeholder icon when no photo came back.
			Picasso.with(getApplicationContext())
				.load(R.drawable.ic_photo)
				.into(photoImageButton);
		}
	}
}
