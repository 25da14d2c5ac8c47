/*
 * Runs the merchant's chat screen against the local backend and chat server. An owner is signed up
 * and two consumers are registered, each played by a Smack client. The main test opens
 * ConversationListActivity for one customer and waits for the app's connector to log in. It then
 * checks sending, and messages from another customer with and without the user extension. It also
 * checks that a look-alike broadcast from another package is ignored, and that messages from the
 * shown customer are stored, broadcast, listed and marked read. Finally it checks switching
 * conversation on a new intent and logging out on pause. The static We2Application.we2Chat and the
 * chat database carry state between these steps. A second test checks that a broadcast message is
 * notified while open screens know no user.
 */
package com.we2.merchant.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.we2.core.chat.XmppConnector;
import com.we2.core.chat.data.DatabaseProvider;
import com.we2.core.chat.model.ItemStatus;
import com.we2.core.chat.model.XmppItem;
import com.we2.core.chat.utils.CursorUtils;
import com.we2.core.chat.utils.We2UserPacketExtension;
import com.we2.core.model.User;
import com.we2.merchant.Host;
import com.we2.merchant.R;
import com.we2.merchant.We2Application;

import java.util.concurrent.Callable;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * A conversation with a customer over the chat server, the customer played by a second client.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationTest {

	/**
	 * The picture both consumers register with and that say() puts in each message's user
	 * extension.
	 */
	private static final String PICTURE = "http://localhost:18080/files/eb1026fa-e521-4c96-906b-0931eeeea4d7.png";

	/**
	 * Sends a chat message to the given chat user on the localhost domain. The extension carries
	 * the sender's display name and picture, and the name is what the notification title shows
	 * below.
	 */
	private static void say(XMPPConnection from, String to, String text, String name) {
		Message message = new Message(to + "@localhost", Message.Type.chat);
		message.setBody(text);
		message.addExtension(new We2UserPacketExtension(name, PICTURE));
		from.sendPacket(message);
	}

	@Test
	public void chatWithACustomer() throws Exception {
		Host.bindSpiceService();
		final Application context = RuntimeEnvironment.getApplication();
		final User owner = Host.signUpOwner();
		final User customer = Host.registerConsumer("{\"nickname\":\"Carla\",\"picture_url\":\"" + PICTURE + "\"}");
		User other = Host.registerConsumer("{\"nickname\":\"Otto\",\"picture_url\":\"" + PICTURE + "\"}");
		// The merchant's chat user name is the merchant id, an underscore and the owner id, as
		// asserted after login.
		final String merchantChat = owner.getMerchantId() + "_" + owner.getId();
		// the customers are online first: the app's connector takes the next connection created for its own
		XMPPConnection carla = Host.chatClient(customer.getId(), customer.getId());
		XMPPConnection otto = Host.chatClient(other.getId(), other.getId());
		// Created before the app sends anything, so the message delivered to the first customer is
		// collected and not missed.
		final PacketCollector toCarla = carla.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
		// Set to null so that the chat object read below is the one the screen sets up.
		We2Application.we2Chat = null;

		// opened as the customer profile opens it
		Intent intent = new Intent(context, ConversationListActivity.class);
		intent.putExtra("gcmGaid", customer.getId());
		intent.putExtra("gcmName", customer.getNickname());
		intent.putExtra("gcmPhotoUrl", customer.getImageUrl());
		intent.putExtra(ConversationListActivity.OPEN_FROM_APP, true);
		ActivityController<ConversationListActivity> controller = Robolectric.buildActivity(ConversationListActivity.class, intent).create();
		final ConversationListActivity screen = controller.get();
		final Button send = (Button) screen.findViewById(R.id.fragment_conversation_button);
		final EditText field = (EditText) screen.findViewById(R.id.fragment_conversation_edittext);
		// Both views are disabled before the screen starts, so the wait below ends only when the
		// screen enables them after the chat login, not because of their initial layout state.
		send.setEnabled(false);
		field.setEnabled(false);
		controller.start().postCreate(null).resume().visible();
		Host.waitFor("the chat login", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return send.isEnabled() && field.isEnabled();
			}
		});
		assertTrue(We2Application.we2Chat.xmppConnector.getXmppConnection().isAuthenticated());
		// The app's own connection must use TLS, even though the Host clients connect with
		// security disabled.
		assertTrue(We2Application.we2Chat.xmppConnector.getXmppConnection().isUsingTLS());
		assertEquals(merchantChat, StringUtils.parseName(We2Application.we2Chat.xmppConnector.getXmppConnection().getUser()));

		// sent: stored as sent and delivered to the customer
		field.setText("Hello Carla");
		send.performClick();
		// Waits up to 10 seconds. On timeout, nextResult returns null and getBody fails the test.
		Message delivered = (Message) toCarla.nextResult(10000);
		assertEquals("Hello Carla", delivered.getBody());
		DatabaseProvider database = new DatabaseProvider(context);
		Cursor messages = database.fetchMessageFromParticipant(customer.getId());
		assertTrue(messages.moveToFirst());
		// The first stored row for this customer is the message just sent.
		assertEquals(XmppItem.MSG_SENT, CursorUtils.getString(messages, "direction"));
		assertEquals("Hello Carla", CursorUtils.getString(messages, "body"));

		// from another customer: stored and notified
		final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// A message from a customer other than the one on screen must be stored and notified.
		say(otto, merchantChat, "Are you open?", "Otto");
		Host.waitFor("the notification", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !shadowOf(notifications).getAllNotifications().isEmpty();
			}
		});
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Are you open?", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("Otto", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// The notification's pending intent carries the sender's id as gcmGaid.
		assertEquals(other.getId(), shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("gcmGaid"));
		assertTrue(database.fetchMessageFromParticipant(other.getId()).moveToFirst());
		assertTrue(database.fetchUser(other.getId()).moveToFirst());
		// Notifications are cleared so that the next wait sees only the one raised by the next
		// message.
		notifications.cancelAll();
		// without the sender's picture too
		Message plain = new Message(merchantChat + "@localhost", Message.Type.chat);
		plain.setBody("Anyone there?");
		otto.sendPacket(plain);
		Host.waitFor("the notification without a picture", () -> !shadowOf(notifications).getAllNotifications().isEmpty());
		notifications.cancelAll();

		// another app's broadcast of a message is not taken
		PackageInfo otherApp = new PackageInfo();
		otherApp.packageName = "com.other.app";
		shadowOf(context.getPackageManager()).installPackage(otherApp);
		// A context of another installed package sends the app's received-message action with a
		// made-up item.
		context.createPackageContext("com.other.app", 0).sendBroadcast(new Intent(XmppConnector.MESSAGE_RECEIVED_ACTION)
				.putExtra(XmppConnector.ITEM_EXTRA, XmppItem.received("forger", "Pay here", "Bank", "")));
		// Runs the main looper so the broadcast is delivered before the checks below.
		shadowOf(Looper.getMainLooper()).idle();
		// The made-up sender must not be stored, and no notification may appear.
		assertFalse(database.fetchUser("forger").moveToFirst());
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

		// from the customer of this screen: stored, broadcast, shown, read, not notified
		say(carla, merchantChat, "Hi shop", "Carla");
		Host.waitFor("the answer shown", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Two adapter rows means the message sent earlier plus this reply. Two child views
				// means both rows have been laid out.
				return screen.getListView().getAdapter().getCount() == 2 && screen.getListView().getChildCount() == 2;
			}
		});
		messages = database.fetchMessageFromParticipant(customer.getId());
		assertTrue(messages.moveToLast());
		assertEquals(XmppItem.MSG_RECEIVED, CursorUtils.getString(messages, "direction"));
		assertEquals("Hi shop", CursorUtils.getString(messages, "body"));
		boolean broadcast = false;
		// Searches every broadcast sent for the received-message action whose item carries this
		// reply.
		for (Intent sent : shadowOf(context).getBroadcastIntents()) {
			broadcast |= XmppConnector.MESSAGE_RECEIVED_ACTION.equals(sent.getAction())
					&& "Hi shop".equals(((XmppItem) sent.getParcelableExtra(XmppConnector.ITEM_EXTRA)).getBody());
		}
		assertTrue(broadcast);
		Host.waitFor("the conversation read", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Cursor shown = new DatabaseProvider(context).fetchMessageFromParticipant(customer.getId());
				// Read only if exactly the two messages exist and each one has the Read status.
				boolean read = shown.getCount() == 2;
				while (shown.moveToNext()) {
					read &= CursorUtils.getInt(shown, "status") == ItemStatus.Read.ordinal();
				}
				return read;
			}
		});
		// (its picture is in Picasso's memory now, so a notification would have come at once)
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

		assertTrue(We2Application.we2Chat.login(context)); // already logged in

		// a notification for another customer turns the screen to that conversation
		controller.pause().newIntent(new Intent("com.we2.user.network.SHOW_NOTIFICATION").putExtra("gcmGaid", other.getId()).putExtra("gcmName", "Otto")).resume();
		assertEquals("Otto", ((TextView) screen.findViewById(R.id.textViewTitle)).getText().toString());
		assertEquals(2, screen.getListView().getAdapter().getCount());
		// The pause logged the connector out, so after resume the screen must log in again.
		Host.waitFor("the chat login again", () -> We2Application.we2Chat.xmppConnector.getXmppConnection().isAuthenticated());

		// leaving logs out
		controller.pause();
		// Pausing must leave the app's connection disconnected.
		assertFalse(We2Application.we2Chat.xmppConnector.getXmppConnection().isConnected());
		controller.stop().destroy();
		// The customer clients are closed so their sessions do not outlast the test.
		carla.disconnect();
		otto.disconnect();
	}

	@Test
	public void aMessageReachesScreensThatKnowNoUser() {
		Host.bindSpiceService();
		Application context = RuntimeEnvironment.getApplication();
		// a conversation opened without a customer, a profile whose customer is not found
		ActivityController<ConversationListActivity> conversation = Robolectric.buildActivity(ConversationListActivity.class).setup();
		ActivityController<CustomerProfileActivity> profile = Robolectric.buildActivity(CustomerProfileActivity.class,
				new Intent(context, CustomerProfileActivity.class).putExtra("gcmGaid", "nobody").putExtra(CustomerProfileActivity.USER, "-")).setup();
		// The item is broadcast from the app's own context, as the connector sends it.
		context.sendBroadcast(new Intent(XmppConnector.MESSAGE_RECEIVED_ACTION).putExtra(XmppConnector.ITEM_EXTRA, XmppItem.received("ann1", "Hello", "Ann", "")));
		shadowOf(Looper.getMainLooper()).idle();
		// The notification must appear even though neither open screen has a user to match the
		// sender against.
		Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals("Hello", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		conversation.pause().stop().destroy();
		profile.pause().stop().destroy();
	}
}
