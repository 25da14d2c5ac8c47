/*
 * Shows a customer's profile: nickname, bio, Wi-Fi use, cover and profile pictures, and favourite
 * merchants. The user is first parsed from the JSON in the USER extra and drawn if parsing
 * succeeds. Then User.getUserInfoIM asks for fresh data using the "gcmGaid" extra, and
 * userActionsAdapter passes the reply to updateUser, which draws everything again. While the
 * screen is resumed, chat is logged in and a broadcast receiver is registered. For each incoming
 * chat item, the receiver stores the sender in DatabaseProvider and posts a notification, unless
 * the sender is the user being shown. Pressing back logs chat out.
 */
package com.we2.merchant.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.we2.core.CircleImageTransformation;
import com.we2.core.RoundedCornersImageTransformation;
import com.we2.core.Utils;
import com.we2.core.activities.We2SpiceActivity;
import com.we2.core.chat.We2Chat;
import com.we2.core.chat.data.DatabaseProvider;
import com.we2.core.chat.model.ChatUser;
import com.we2.core.chat.model.UserTypes;
import com.we2.core.chat.model.UsersProvider;
import com.we2.core.chat.model.XmppItem;
import com.we2.core.chat.utils.NotificationHelper;
import com.we2.core.model.Merchant;
import com.we2.core.model.User;
import com.we2.core.model.adapters.UserActionsAdapter;
import com.we2.ln.Ln;
import com.we2.merchant.R;
import com.we2.merchant.We2Application;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerProfileActivity extends We2SpiceActivity {
	/**
	 * Extra key whose value is the user as JSON text.
	 */
	public static final String USER = "user";
	private TextView titleActionBar;

	private ImageView customerProfileImage;
	private ImageView customerCoverImage;
	private TextView customerBioText;
	private TextView customerJoinWifiText;
	private ViewGroup customerFavoriteMerchants;
	private LinearLayout.LayoutParams layoutParams;
	private View customerFavoriteMerchantsContainer;
	private ProgressBar customerFavoriteMerchantsSpinner;
	

	private User user;
	private IntentFilter intentFilter;
	/**
	 * Lets register and unregister each act only once, however many times onResume or onDestroy
	 * runs.
	 */
	private boolean isXmppItemReceiverRegistered = false;
	/**
	 * Picasso holds its targets weakly: the notification's target is kept here while its picture
	 * loads.
	 */
	private Target notificationTarget;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customer_profile);

		// One 100 dp square with 10 dp margins is shared by every merchant thumbnail; at density
		// 2.0 that gives 200 px images with 20 px margins.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int marginPixel = (int) (10 * dm.density);
		int imageSize = (int) (100 * dm.density);
		
		layoutParams = new LinearLayout.LayoutParams(imageSize, imageSize);
		layoutParams.setMargins(marginPixel, marginPixel, marginPixel, marginPixel);

		this.customerCoverImage = (ImageView) findViewById(R.id.customer_profile_cover_image);
		this.customerProfileImage = (ImageView) findViewById(R.id.customer_profile_profile_image);
		this.customerBioText = (TextView) findViewById(R.id.customer_profile_bio_text);
		this.customerJoinWifiText = (TextView) findViewById(R.id.customer_profile_join_wifi_text);
		this.customerFavoriteMerchants = (ViewGroup) findViewById(R.id.customer_profile_favorite_merchants_photos);
		this.customerFavoriteMerchantsSpinner = (ProgressBar) findViewById(R.id.customer_profile_favorite_merchants_progress);
		customerFavoriteMerchantsContainer = findViewById(R.id.customer_profile_favorite_merchants_container);
		// The spinner stays up until loadCustomerFavoriteMerchants has handled the places list.
		showLoadingFavouritesMerchants();
		
		Bundle intentExtras = getIntent().getExtras();
		String customerJid = intentExtras.getString("gcmGaid");
			
		// On a JSON error, user stays null and nothing is drawn until the server reply arrives.
		try {
			JSONObject jsonObject = new JSONObject(getIntent().getExtras()
					.getString(USER));
			this.user = new User(jsonObject);
		} catch (JSONException e) {
		}
		
		if (user != null) {
			initActionBar();
			initCustomerFields();
		}
		
		// Runs even when parsing succeeded, so the fields can be drawn twice: first from the
		// extra, then from the fresh server data.
		User.getUserInfoIM(getSpiceManager(), getApplicationContext(), customerJid, userActionsAdapter);
	}

	
	/**
	 * Initialised when the object is built, before onCreate runs, so it already exists when the
	 * request is made.
	 */
	private UserActionsAdapter userActionsAdapter = new UserActionsAdapter() {
		@Override
		public void onGetUserInfoIM(User user) {
			super.onGetUserInfoIM(user);
			updateUser(user);
		}
	};


	/**
	 * A null reply is ignored and the previously shown user stays.
	 */
	private void updateUser(User user) {
		if (user != null) {
			Ln.d("getUserInfoIM() %s", user.toString());
			this.user = user;
			
			initActionBar();
			initCustomerFields();
		}
	}

	/**
	 * A limitWifi of -1 selects the unlimited text; any other value is passed into usedFreeWiFi.
	 * The registration date, the byte count and that text then fill join_wifi_used in that order.
	 */
	private void showWifiConsumption(int amountWifiUsed, int limitWifi, long timeFromUserRegistrered) {
		Ln.v("ShowWifiConsumption AmountWifiUsed %s, limitWifi %s, timeFromUserRegistered %s", 
				amountWifiUsed, limitWifi, timeFromUserRegistrered);
		
		customerJoinWifiText.setTypeface(We2Application.font);
		String joinWiFi = String.format(getApplicationContext().getString(R.string.join_wifi_used), 
					Utils.getRelativeTimeFormattedDate(timeFromUserRegistrered, getApplicationContext()),
					Utils.humanReadableByteCount(amountWifiUsed, true), 
					limitWifi != -1 ? getString(R.string.usedFreeWiFi, limitWifi) : getString(R.string.unlimitedFreeWiFi));
		
		customerJoinWifiText.setText(joinWiFi);
	}

	private void initActionBar() {
		this.titleActionBar = (TextView) findViewById(R.id.textViewTitle);
		this.titleActionBar.setTypeface(We2Application.fontBold);
		this.titleActionBar.setText(user.getNickname());

		findViewById(R.id.buttonLeft).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The overridden onBackPressed logs chat out before the activity closes.
						onBackPressed();
						finish();
					}
				});

		findViewById(R.id.buttonRight).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Opens the conversation screen for the shown user, passing their id,
						// nickname and picture under the gcm extra keys.
						final Intent chatIntent = new Intent(getApplicationContext(), 
								ConversationListActivity.class);
						final Bundle newExtras = new Bundle();
						newExtras.putString("gcmGaid", user.getId());
						newExtras.putString("gcmName", user.getNickname());
						newExtras.putString("gcmPhotoUrl", user.getImageUrl());
						newExtras.putBoolean("openFromApp", true);
						chatIntent.putExtras(newExtras);

						startActivity(chatIntent);
					}
				});
	}

	private void initCustomerFields() {

		// An empty description hides the bio view.
		if (!TextUtils.isEmpty(user.getDescription())) {
			customerBioText.setTypeface(We2Application.font);
			customerBioText.setText(user.getDescription());
		} else {
			if (We2Application.isDebugVersion)
				Log.d(getClass().getName(), "user.getFbBio() empty! ");
			customerBioText.setVisibility(View.GONE);
		}

		showWifiConsumption(user.getWifiConsumption(), user.getWifiMbPlan(), user.getInsertDate());
		if (!TextUtils.isEmpty(user.getCoverImageUrl())) {
			Picasso.with(getApplicationContext())
				.load(user.getCoverImageUrl())
				.placeholder(getResources().getDrawable(R.drawable.cover_photo_placeholder))
				.transform(new RoundedCornersImageTransformation())
				.into(customerCoverImage);
		} else {
			if (We2Application.isDebugVersion)
				Log.d(getClass().getName(), "user.getFbCover() empty! ");

		}

		if (!TextUtils.isEmpty(user.getImageUrl())) {
			Picasso.with(getApplicationContext())
				.load(user.getImageUrl())
				.placeholder(getResources().getDrawable(R.drawable.empty_circle))
				.transform(new CircleImageTransformation())
				.into(customerProfileImage);
		} else {
			if (We2Application.isDebugVersion)
				Log.d(getClass().getName(), "user.getPicturePath() empty! ");
		}

		loadCustomerFavoriteMerchants();
	}

	/**
	 * A null places list hides the row. Otherwise the old thumbnails are removed first, so drawing
	 * again does not duplicate them. Each merchant gets a view showing the default image, and
	 * Picasso is called only when the merchant has an image URL.
	 */
	private void loadCustomerFavoriteMerchants() {
		if (user.getPlaces() == null) {
			Ln.d("user getPlaces is null");
			customerFavoriteMerchants.setVisibility(View.GONE);
			hideLoadingFavouritesMerchants();
		} else {
			customerFavoriteMerchants.removeAllViews();
			for (Merchant merchant : user.getPlaces()) {
				
				final ImageView merchantPhoto = new ImageView(getApplicationContext());
				merchantPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
				merchantPhoto.setImageResource(R.drawable.default_image);
				customerFavoriteMerchants.addView(merchantPhoto, layoutParams);

				if (!TextUtils.isEmpty(merchant.getImageUrl())) {
					Picasso.with(getApplicationContext())
						.load(merchant.getImageUrl())
						.placeholder(R.drawable.default_image)
						.into(merchantPhoto, new Callback() {
							@Override
							public void onSuccess() {
								merchantPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
							}
							
							@Override
							public void onError() {
								merchantPhoto.setImageResource(R.drawable.default_image);
							}
						});
				}

				// The container becomes visible only inside the loop, so it needs at least one
				// merchant.
				customerFavoriteMerchantsContainer.setVisibility(View.VISIBLE);
				customerFavoriteMerchants.setVisibility(View.VISIBLE);
				hideLoadingFavouritesMerchants();
			}
			// an empty list must stop the spinner too
			hideLoadingFavouritesMerchants();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// we2Chat is shared through We2Application and created lazily the first time any resume
		// finds it null.
		if (We2Application.we2Chat == null) {
			We2Application.we2Chat = new We2Chat(We2Application.isDebugVersion, getApplicationContext());
		}

		We2Application.we2Chat.login(getApplicationContext());

		// The flag keeps repeated resumes from registering twice; the receiver is unregistered
		// only in onDestroy.
		registerXmppItemReceiver();
	}

	@Override
	public void onDestroy() {
		unregisterXmppItemReceiver();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			consumed = true;
			break;

		default:
			consumed = super.onOptionsItemSelected(item);
			break;
		}
		return consumed;
	}

	/**
	 * Compared with each incoming sender so that messages from the shown user raise no
	 * notification.
	 */
	public String getActiveChatGaid() {
		return user != null ? user.getId() : null;
	}

	// Notification Receiver
	private BroadcastReceiver xmppItemReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final XmppItem xmppItem = intent
					.getParcelableExtra("com.we2.core.chat.We2ChatService.ITEM");

			// Kept as final locals so the Picasso target callbacks can use them after onReceive
			// returns.
			final String gaid = xmppItem.getParticipant();
			final String body = xmppItem.getBody();
			final String name = xmppItem.getNickname();

			if (We2Application.isDebugVersion) {
				Log.v(getClass().getName(), "itemReceiver: "
						+ xmppItem.toString());
			}

			UserTypes type = UserTypes.user;
			// A participant id containing "_" is stored as a merchant; any other id is stored as a
			// user.
			if (xmppItem.getParticipant().contains("_")) {
				type = UserTypes.merchant;
			}

			final UsersProvider userProvider = new DatabaseProvider(
					getApplicationContext());
			final ChatUser user = new ChatUser(xmppItem.getParticipant(),
					xmppItem.getPictureUrl(), xmppItem.getNickname(), type);
			userProvider.addUser(user);

			final NotificationHelper notificationHelper = new NotificationHelper(
					context);

			final Bundle extras = intent.getExtras();
			// Call this method only if the message doesn't come from the
			// currentChat user
			String currentChat = getActiveChatGaid();
			// The comparison ignores case. When no user is loaded, currentChat is null,
			// equalsIgnoreCase returns false, and the notification is shown.
			if (!gaid.equalsIgnoreCase(currentChat)) {
				// Both callbacks post the same notification; only the bitmap differs, and it is
				// null on failure.
				notificationTarget = new Target() {
						@Override
						public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
							boolean offline = false;
							if (extras != null) {
								// A message flagged offline is passed on with false as the fifth
								// argument, and an online one with true.
								offline = extras.getBoolean("com.we2.core.chat.We2ChatService.offline");
							}

							notificationHelper.showNotificationMessage(gaid,
									body, name, bitmap, !offline,
									getClass().getName(),
									createIntentForNotification(gaid));
						}

						@Override
						public void onBitmapFailed(Drawable errorDrawable) {
							boolean offline = false;
							if (extras != null) {
								offline = extras.getBoolean("com.we2.core.chat.We2ChatService.offline");
							}

							notificationHelper.showNotificationMessage(gaid,
									body, name, null, !offline,
									getClass().getName(),
									createIntentForNotification(gaid));
						}

						@Override
						public void onPrepareLoad(Drawable placeholderDrawable) {
						}
					};
				// Picasso takes no empty path: without a picture the notification goes without one
				if (TextUtils.isEmpty(xmppItem.getPictureUrl())) {
					notificationTarget.onBitmapFailed(null);
				} else {
					Picasso.with(getApplicationContext()).load(xmppItem.getPictureUrl()).into(notificationTarget);
				}
			}
		}
	};

	private void registerXmppItemReceiver() {
		if (!isXmppItemReceiverRegistered) {
			intentFilter = new IntentFilter("com.we2.core.chat.We2ChatService.MESSAGE_RECEIVED");
			// only senders holding the app's signature permission, the app itself, reach it
			registerReceiver(xmppItemReceiver, intentFilter, getPackageName() + ".permission.C2D_MESSAGE", null);
			isXmppItemReceiverRegistered = true;
		}
	}

	/**
	 * If unregisterReceiver throws, the error is logged only in debug builds and the flag stays
	 * true.
	 */
	private void unregisterXmppItemReceiver() {
		if (isXmppItemReceiverRegistered) {
			try {
				unregisterReceiver(xmppItemReceiver);
				isXmppItemReceiverRegistered = false;
			} catch (Exception e) {
				if (We2Application.isDebugVersion) {
					Log.e(getClass().getName(), "unregisterReceiver: ", e);
				}
			}
		}
	}

	private Intent createIntentForNotification(String gaid) {
		// CLEAR_TOP brings an existing TabsActivity forward, removing the activities above it,
		// instead of stacking a new copy.
		Intent intent = new Intent(getApplicationContext(), TabsActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	@Override
	public void onBackPressed() {
		if (We2Application.we2Chat != null) {
			We2Application.we2Chat.logout(getApplicationContext());
		}
		super.onBackPressed();
	}

	private void showLoadingFavouritesMerchants() {
		// If the layout has no spinner view, the field is null; the NullPointerException is caught
		// and logged so the screen keeps loading.
		try{
			customerFavoriteMerchantsSpinner.setVisibility(View.VISIBLE);
		}catch(NullPointerException e){
			Ln.e(e);
		}
	}
	
	private void hideLoadingFavouritesMerchants() {
		try{
			customerFavoriteMerchantsSpinner.setVisibility(View.GONE);
		}catch(NullPointerException e){
			Ln.e(e);
		}
	}
}
