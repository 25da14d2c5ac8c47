/*
 * Entry screen of the merchant app. onCreate reads the stored main user, rebuilds it when the old
 * session-token preference is still present, and sends a missing user to the login selector and an
 * employee who is not yet active to the inactive screen. Otherwise it builds five fragment tabs
 * and opens a conversation when the launch intent names a chat sender; onNewIntent does the same
 * for later intents. Between onResume and onPause a receiver counts shown push messages and
 * refreshes the chats list while MessagesFragment reports it is visible. The fragments call back
 * here for photos, logout, clicks and the unread count on the messages tab.
 */
package com.we2.merchant.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTabHost;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.we2.core.GetPicture;
import com.we2.core.chat.GCMIntentService;
import com.we2.core.model.User;
import com.we2.ln.Ln;
import com.we2.merchant.Preferences;
import com.we2.merchant.R;
import com.we2.merchant.We2Application;
import com.we2.merchant.fragment.AccountFragment;
import com.we2.merchant.fragment.AdsFragment;
import com.we2.merchant.fragment.CustomersFragment;
import com.we2.merchant.fragment.InsightsFragment;
import com.we2.merchant.fragment.MessagesFragment;

import org.json.JSONException;

/**
 * The main screen and the launcher: a tab bar over insights, customers, ads, messages and account.
 * Without a stored main user it sends to the login selector, and an employee not yet allowed to the
 * inactive screen.
 */
public class TabsActivity extends BaseActivity implements AccountFragment.OnAccountFragmentListener,
		CustomersFragment.OnCustomersListFragmentListener, MessagesFragment.OnMessagesFragmentListener {

	/**
	 * Used both as the tab spec tag and as the fragment tag searched in notificationReceiver;
	 * FragmentTabHost tags each tab's fragment with its spec tag, so the two must stay the same.
	 */
	private static final String TAB_MESSAGES = "messages";
	/**
	 * Index of the messages tab in the addTab order below (insights 0, customers 1, ads 2,
	 * messages 3); moving a tab breaks the label update in onCountUnreadChats.
	 */
	private static final int TAB_MESSAGES_POSITION = 3;

	private FragmentTabHost tabHost;
	private GetPicture getPicture;
	/**
	 * Set by MessagesFragment through onEnterChatsList and onLeaveChatsList; the receiver only
	 * refreshes the list while it is true.
	 */
	private boolean isChatsListShown = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		User mainUser = We2Application.getMainUser(getApplicationContext());
		// The previous version kept the user in separate preference keys
		if (mainUser != null && PreferenceManager.getDefaultSharedPreferences(this).contains(Preferences.SESSION_TOKEN)) {
			mainUser = We2Application.upgradeMainUser(getApplicationContext());
		}

		// Each redirect finishes this screen and returns before setContentView, so tabHost and
		// getPicture stay null for that instance.
		if (mainUser == null) {
			startActivity(new Intent(this, LoginSelectorActivity.class));
			finish();
			return;
		}
		// Role 2 is an employee, who works here once the owner allowed it (active 2)
		if (mainUser.getRoleId() == 2 && mainUser.getActive() != 2) {
			startActivity(new Intent(this, EmployeeInactiveActivity.class));
			finish();
			return;
		}

		setContentView(R.layout.activity_tabs);
		// Created before any fragment can call onMerchantPhotoClick or onPersonalPhotoClick, which
		// hand the work to it.
		getPicture = new GetPicture(this);

		tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		// setup has to run before addTab; R.id.tabs_content is the container the tab fragments are
		// placed in.
		tabHost.setup(this, getSupportFragmentManager(), R.id.tabs_content);
		tabHost.addTab(tabHost.newTabSpec("insights").setIndicator(getString(R.string.tab_insights)), InsightsFragment.class, null);
		tabHost.addTab(tabHost.newTabSpec("customers").setIndicator(getString(R.string.tab_customers)), CustomersFragment.class, null);
		tabHost.addTab(tabHost.newTabSpec("ads").setIndicator(getString(R.string.tab_ads)), AdsFragment.class, null);
		tabHost.addTab(tabHost.newTabSpec(TAB_MESSAGES).setIndicator(getString(R.string.tab_messages)), MessagesFragment.class, null);
		tabHost.addTab(tabHost.newTabSpec("account").setIndicator(getString(R.string.tab_account)), AccountFragment.class, null);

		openConversationFromNotification(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		openConversationFromNotification(intent);
	}

	/**
	 * A push notification opens this screen with the sender in its extras; its conversation opens
	 * on top.
	 */
	private void openConversationFromNotification(Intent intent) {
		String gaid = intent.getStringExtra(GCMIntentService.GCM_GAID);
		// A missing or empty sender is a normal launch, and only the tabs are shown.
		if (!TextUtils.isEmpty(gaid)) {
			openConversation(gaid, intent.getStringExtra(GCMIntentService.GCM_NAME), intent.getStringExtra(GCMIntentService.GCM_PHOTO));
		}
	}

	private void openConversation(String gaid, String name, String photoUrl) {
		Intent chatIntent = new Intent(this, ConversationListActivity.class);
		chatIntent.putExtra(GCMIntentService.GCM_GAID, gaid);
		chatIntent.putExtra(GCMIntentService.GCM_NAME, name);
		chatIntent.putExtra(GCMIntentService.GCM_PHOTO, photoUrl);
		// Set on both paths here, the notification and a click in the chats list.
		chatIntent.putExtra(ConversationListActivity.OPEN_FROM_APP, true);
		startActivity(chatIntent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered only while the screen is resumed; a push broadcast arriving while it is
		// paused is not counted by this receiver.
		registerReceiver(notificationReceiver, new IntentFilter(GCMIntentService.GCM_MESSAGE_ACTION_SHOW_NOTIFICATION));
	}

	@Override
	protected void onPause() {
		// Unregistered before super.onPause so each onResume registration is matched by one
		// removal.
		unregisterReceiver(notificationReceiver);
		super.onPause();
	}

	/**
	 * Counts each push message shown while this screen is up, and refreshes the chats list if it is
	 * shown.
	 */
	private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			We2Application.addUnreadGCMCount(context);
			// The messages fragment is looked up by its tab tag; the flag is true only after
			// MessagesFragment reported that its list is shown.
			if (isChatsListShown) {
				((MessagesFragment) getSupportFragmentManager().findFragmentByTag(TAB_MESSAGES)).refreshChatsList();
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result of a photo picker opened by getPicture.openTakePhoto comes back here and is
		// handed back to getPicture.
		getPicture.activityResult(requestCode, resultCode, data);
	}

	@Override
	public void onMerchantPhotoClick(ImageView photoView) {
		getPicture.openTakePhoto(photoView);
	}

	@Override
	public void onPersonalPhotoClick(ImageView photoView) {
		getPicture.openTakePhoto(photoView);
	}

	@Override
	public void onLogoutClick() {
		startActivity(new Intent(this, LoginSelectorActivity.class));
		finish();
	}

	@Override
	public void onCustomerClick(User user) {
		Intent intent = new Intent(this, CustomerProfileActivity.class);
		try {
			// When toJson fails, the profile still opens without this extra but with the user id
			// as the chat gaid.
			intent.putExtra(CustomerProfileActivity.USER, user.toJson().toString());
		} catch (JSONException e) {
			Ln.e(e, "onCustomerClick %s", user.getId());
		}
		intent.putExtra(GCMIntentService.GCM_GAID, user.getId());
		startActivity(intent);
	}

	@Override
	public void onChatsListClick(User user) {
		// The customer's user id serves as the chat gaid, with nickname and picture as the name
		// and photo of the conversation.
		openConversation(user.getId(), user.getNickname(), user.getImageUrl());
	}

	@Override
	public void onEnterChatsList() {
		isChatsListShown = true;
	}

	@Override
	public void onLeaveChatsList() {
		isChatsListShown = false;
	}

	@Override
	public void onCountUnreadChats(int countUnreadChats) {
		// With 3 unread chats the label becomes the tab_messages text plus " (3)"; with 0 it goes
		// back to the plain text.
		TextView title = (TextView) tabHost.getTabWidget().getChildTabViewAt(TAB_MESSAGES_POSITION).findViewById(android.R.id.title);
		String label = getString(R.string.tab_messages);
		title.setText(countUnreadChats > 0 ? label + " (" + countUnreadChats + ")" : label);
	}
}
