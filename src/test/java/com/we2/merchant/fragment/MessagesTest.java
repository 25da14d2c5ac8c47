/*
 * Checks the Messages tab of TabsActivity under Robolectric, with chats written straight into the
 * chat DatabaseProvider before the activity starts. Two messages from Bob and one from Ann give
 * two rows, with Bob's first because his are later, and an unread count of 3 on the tab. The test
 * then rebinds a row to check the photo reset, taps a row to open the conversation and
 * long-presses one to delete it. Finally it checks that the adapter's cursor is closed whenever it
 * is replaced: on deletion, on resume and on destroy.
 */
package com.we2.merchant.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.we2.core.chat.data.DatabaseProvider;
import com.we2.core.chat.model.ChatUser;
import com.we2.core.chat.model.UserTypes;
import com.we2.core.chat.model.XmppItem;
import com.we2.merchant.AndroidTabs;
import com.we2.merchant.Host;
import com.we2.merchant.R;
import com.we2.merchant.activity.ConversationListActivity;
import com.we2.merchant.activity.TabsActivity;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The Messages tab: the active chats of the chat database.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AndroidTabs.Host.class, AndroidTabs.Spec.class })
public class MessagesTest {

	// Epoch milliseconds. Ann's date is the earlier one, so her chat is listed below Bob's.
	private static final long ANN_DATE = 1400000000000L, BOB_DATE = 1500000000000L;

	private static void received(DatabaseProvider database, String gaid, String name, String body, long date) {
		// The sender is added as a chat user with an empty picture before its message is stored
		// with the given date.
		database.addUser(new ChatUser(gaid, "", name, UserTypes.user));
		XmppItem item = XmppItem.received(gaid, body, name, "");
		item.setDate(date);
		database.addItem(item);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void messagesTabListsOpensAndRemovesChats() throws Exception {
		Host.bindSpiceService();
		Host.signUpOwner();
		Context context = RuntimeEnvironment.getApplication();
		DatabaseProvider database = new DatabaseProvider(context);
		// Bob gets a photo file first, and the test expects it to remain after received adds him
		// again with an empty picture.
		database.addUser(new ChatUser("bob2", Uri.fromFile(new File(Host.photo(0xff3366cc))).toString(), "Bob", UserTypes.user));
		received(database, "ann1", "Ann", "Hello from Ann", ANN_DATE);
		received(database, "bob2", "Bob", "Bob here", BOB_DATE);
		received(database, "bob2", "Bob", "Still there?", BOB_DATE + 1000);

		ActivityController<TabsActivity> controller = Robolectric.buildActivity(TabsActivity.class).setup();
		TabsActivity tabs = controller.get();
		FragmentTabHost tabHost = (FragmentTabHost) tabs.findViewById(android.R.id.tabhost);
		tabHost.setCurrentTabByTag("messages");
		// Creates the messages fragment now so that it can be found by its tag.
		tabs.getSupportFragmentManager().executePendingTransactions();
		MessagesFragment messages = (MessagesFragment) tabs.getSupportFragmentManager().findFragmentByTag("messages");
		final ListView list = messages.getListView();
		Host.waitFor("the chats shown", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getChildCount() == 2;
			}
		});

		// unread messages reach the tab
		TextView label = (TextView) tabHost.getTabWidget().getChildTabViewAt(3).findViewById(android.R.id.title);
		// The fourth tab's title adds the unread count: Ann's one message plus Bob's two make 3.
		assertEquals(tabs.getString(R.string.tab_messages) + " (3)", label.getText().toString());

		// the latest conversation first, with name, body and date
		java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
		// Row 1 holds Ann's chat, below Bob's later one, and its time is Ann's date in the
		// context's date format.
		View ann = list.getChildAt(1);
		assertEquals("Ann", text(ann, R.id.row_chats_name));
		assertEquals("Hello from Ann", text(ann, R.id.row_chats_body));
		assertEquals(dateFormat.format(ANN_DATE), text(ann, R.id.row_chats_time));
		assertEquals("Bob", text(list.getChildAt(0), R.id.row_chats_name));

		// Bob's row bound again to Ann's chat, which has no photo, shows the default one
		ImageView photo = (ImageView) list.getChildAt(0).findViewById(R.id.row_chats_profile_photo);
		// The wait passes once Bob's own photo has loaded in place of the gray default.
		Host.waitFor("Bob's photo", () -> photo.getDrawable() != null && shadowOf(photo.getDrawable()).getCreatedFromResId() != R.drawable.ic_user_gray);
		// Binding Ann's chat, which has no photo, into Bob's row must replace his image with the
		// default.
		list.getAdapter().getView(1, list.getChildAt(0), list);
		assertEquals(R.drawable.ic_user_gray, shadowOf(photo.getDrawable()).getCreatedFromResId());
		// Binds Bob's chat back, so the row is his again for the long press below.
		list.getAdapter().getView(0, list.getChildAt(0), list);

		// tapping opens that conversation
		list.performItemClick(ann, 1, ann.getId());
		Intent next = shadowOf(tabs).getNextStartedActivity();
		assertEquals(ConversationListActivity.class.getName(), next.getComponent().getClassName());
		// The id is compared ignoring case.
		assertTrue("ann1".equalsIgnoreCase(next.getStringExtra("gcmGaid")));
		assertEquals("Ann", next.getStringExtra("gcmName"));

		// a long press removes that conversation only
		View bob = list.getChildAt(0);
		// Kept to check that the deletion swaps in a new cursor and closes this one.
		Cursor read = ((CursorAdapter) list.getAdapter()).getCursor();
		// A true result means the listener consumed the long press.
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, bob, 0, bob.getId()));
		Host.waitFor("the conversation removed", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getChildCount() == 1;
			}
		});
		assertEquals("Ann", text(list.getChildAt(0), R.id.row_chats_name));
		// Bob's messages are gone from the database while Ann's remain.
		assertFalse(database.fetchMessageFromParticipant("bob2").moveToFirst());
		assertTrue(database.fetchMessageFromParticipant("ann1").moveToFirst());
		assertTrue(read.isClosed());
		// each resume reads the chats anew and closes what it read before, as the end does
		read = ((CursorAdapter) list.getAdapter()).getCursor();
		// Pausing and resuming reads the chats into a new cursor, and the one read before must be
		// closed by then.
		controller.pause().resume();
		assertTrue(read.isClosed());
		read = ((CursorAdapter) list.getAdapter()).getCursor();
		// Destroying the activity closes the last cursor as well.
		controller.pause().stop().destroy();
		assertTrue(read.isClosed());
	}
}
