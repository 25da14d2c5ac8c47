package com.we2.core.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.widget.ListView;

import com.we2.core.chat.data.DatabaseProvider;
import com.we2.core.chat.model.XmppItem;
import com.we2.core.chat.utils.CursorUtils;
import com.we2.core.chat.utils.NotificationHelper;
import com.we2.core.model.User;
import com.we2.merchant.AndroidTabs;
import com.we2.merchant.Host;
import com.we2.merchant.We2Application;
import com.we2.merchant.activity.ConversationListActivity;
import com.we2.merchant.activity.TabsActivity;
import com.we2.merchant.fragment.MessagesFragment;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * Push messages as Google's service delivers them, while the tabs screen is shown.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AndroidTabs.Host.class, AndroidTabs.Spec.class })
public class PushMessageTest {

	private static final String PICTURE = "http://localhost:18080/files/eb1026fa-e521-4c96-906b-0931eeeea4d7.png";

	/** Delivers a GCM message to the app; returns the start of the service its receiver asks for. */
	private static Intent deliver(Application context, String gaid, String body, String type) {
		shadowOf(context).clearStartedServices();
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(context.getPackageName());
		message.putExtra("gaid", gaid);
		message.putExtra("body", body);
		message.putExtra("type", type);
		context.sendBroadcast(message);
		shadowOf(Looper.getMainLooper()).idle();
		Intent started; // among the SpiceServices the screens start
		do {
			started = shadowOf(context).getNextStartedService();
		} while (!GCMIntentService.class.getName().equals(started.getComponent().getClassName()));
		return started;
	}

	/** Delivers a GCM message to the app and runs the service its receiver starts; returns the notification. */
	private static Notification push(Application context, String gaid, String body, String type) {
		final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notifications.cancelAll();
		Robolectric.buildService(GCMIntentService.class, deliver(context, gaid, body, type)).create().startCommand(0, 1);
		Host.waitFor("the notification of " + gaid, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !shadowOf(notifications).getAllNotifications().isEmpty();
			}
		});
		List<Notification> posted = shadowOf(notifications).getAllNotifications();
		return posted.get(posted.size() - 1);
	}

	private static String text(Notification notification, String key) {
		return notification.extras.getCharSequence(key).toString();
	}

	@Test
	public void aNotificationWithoutPictureShowsNoneOfTheOneBefore() {
		Application context = RuntimeEnvironment.getApplication();
		NotificationHelper helper = new NotificationHelper(context);
		helper.showNotificationMessage("ann1", "Hi", "Ann", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), true, "", new Intent());
		helper.showNotificationMessage("bob2", "Hello", "Bob", null, true, "", new Intent());
		List<Notification> posted = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertNull(posted.get(posted.size() - 1).getLargeIcon());
	}

	@Test
	public void pushMessageNotifiesAndOpensTheConversation() throws Exception {
		Host.bindSpiceService();
		Application context = RuntimeEnvironment.getApplication();
		User otherMerchant = Host.signUpOwner();
		Host.signUpOwner();
		User customer = Host.registerConsumer("{\"nickname\":\"Carla\",\"picture_url\":\"" + PICTURE + "\"}");
		DatabaseProvider database = new DatabaseProvider(context);
		// the customer's chat message is stored, but the list knows no sender for it yet
		database.addItem(XmppItem.received(customer.getId(), "Hi", "Carla", PICTURE));

		TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class).setup().get();
		((FragmentTabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTabByTag("messages");
		tabs.getSupportFragmentManager().executePendingTransactions();
		ListView list = ((MessagesFragment) tabs.getSupportFragmentManager().findFragmentByTag("messages")).getListView();
		assertEquals(0, list.getAdapter().getCount());

		// from a customer: its public profile names it
		Notification fromCustomer = push(context, customer.getId(), "Carla: Hi", "U");
		assertEquals("Carla", text(fromCustomer, Notification.EXTRA_TITLE));
		assertEquals("Carla: Hi", text(fromCustomer, Notification.EXTRA_TEXT));
		Cursor user = database.fetchUser(customer.getId());
		assertTrue(user.moveToFirst());
		assertEquals("Carla", CursorUtils.getString(user, "nickname"));
		// the tabs screen counted it and refreshed the list, which now shows the chat
		assertEquals(1, We2Application.gcmUnreadCount);
		assertEquals(1, list.getAdapter().getCount());

		// from a merchant user "<merchantId>_<userId>": its merchant's details name it
		String merchantUser = otherMerchant.getMerchantId() + "_" + otherMerchant.getId();
		Notification fromMerchant = push(context, merchantUser, "Hello neighbour", "M");
		user = database.fetchUser(merchantUser);
		assertTrue(user.moveToFirst());
		assertTrue(CursorUtils.getString(user, "nickname").startsWith("Owner "));
		assertEquals(CursorUtils.getString(user, "nickname"), text(fromMerchant, Notification.EXTRA_TITLE));
		assertEquals("M", shadowOf(fromMerchant.contentIntent).getSavedIntent().getStringExtra("gcmType"));
		assertEquals(2, We2Application.gcmUnreadCount);

		// two messages in a row, the second from a customer without a picture: each sender is
		// looked up and stored as itself
		final User dora = Host.registerConsumer("{\"nickname\":\"Dora\",\"picture_url\":\"" + PICTURE + "\"}");
		final User otto = Host.registerConsumer("{\"nickname\":\"Otto\"}");
		Intent first = deliver(context, dora.getId(), "Dora: Hi", "U");
		Intent second = deliver(context, otto.getId(), "Otto: Hi", "U");
		ServiceController<GCMIntentService> service = Robolectric.buildService(GCMIntentService.class, first).create().startCommand(0, 1);
		service.withIntent(second).startCommand(0, 2);
		// both handled on the service's thread before the answers are taken on the main one
		shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
		Host.waitFor("both senders stored", () -> database.fetchUser(dora.getId()).moveToFirst() && database.fetchUser(otto.getId()).moveToFirst());
		for (User sender : new User[] { dora, otto }) {
			user = database.fetchUser(sender.getId());
			user.moveToFirst();
			assertEquals(sender.getNickname(), CursorUtils.getString(user, "nickname"));
		}

		// the notification opens the tabs screen, which opens that conversation
		Intent opened = shadowOf(fromCustomer.contentIntent).getSavedIntent();
		assertEquals(TabsActivity.class.getName(), opened.getComponent().getClassName());
		TabsActivity fromNotification = Robolectric.buildActivity(TabsActivity.class, opened).setup().get();
		Intent conversation = shadowOf(fromNotification).getNextStartedActivity();
		assertEquals(ConversationListActivity.class.getName(), conversation.getComponent().getClassName());
		assertEquals(customer.getId(), conversation.getStringExtra("gcmGaid"));
		assertEquals("Carla", conversation.getStringExtra("gcmName"));
	}
}
