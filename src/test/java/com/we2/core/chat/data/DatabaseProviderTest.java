/*
 * Checks DatabaseProvider's chat storage in a fresh Robolectric database for each test. It covers
 * how participants are matched, how messages are counted, read, fetched and removed, and that each
 * user id is stored once. Messages go in through received, which stores an incoming XmppItem with
 * no nickname or picture.
 */
package com.we2.core.chat.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.we2.core.chat.We2Chat;
import com.we2.core.chat.model.ChatUser;
import com.we2.core.chat.model.UserTypes;
import com.we2.core.chat.model.XmppItem;
import com.we2.core.chat.utils.CursorUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseProviderTest {

	private final DatabaseProvider database = new DatabaseProvider(RuntimeEnvironment.getApplication());

	private long received(String participant, String body) {
		return database.addItem(XmppItem.received(participant, body, null, null));
	}

	@Test
	public void participantsMatchWhateverTheirCaseAndUnreadAreCounted() {
		// AbC12 and abc12 end up in one conversation. Later reads return the participant as ABC12,
		// so it is stored in upper case while lookups ignore case.
		long first = received("AbC12", "one");
		received("abc12", "two");
		received("other", "three");
		database.addUser(new ChatUser("abc12", "http://x/a.png", "Ann", UserTypes.user));
		database.addUser(new ChatUser("OTHER", "", "Otto", UserTypes.user));

		Cursor messages = database.fetchMessageFromParticipant("ABC12");
		assertEquals(2, messages.getCount());
		// one row per conversation, joined with its user
		Cursor chats = database.fetchActiveChats();
		assertEquals(2, chats.getCount());
		chats.moveToFirst();
		do {
			String name = CursorUtils.getString(chats, "name");
			assertEquals(name.equals("Ann") ? "ABC12" : "OTHER", CursorUtils.getString(chats, "participant"));
		} while (chats.moveToNext());

		// All three received messages start unread; updateReadChat marks one row by id and returns
		// 1, the number of rows changed.
		assertEquals(3, database.countUnreadChats());
		assertEquals(1, database.updateReadChat(first));
		assertEquals(2, database.countUnreadChats());

		// the last message of a participant, with its date and participant
		XmppItem last = XmppItem.received("abc12", "latest", null, null);
		// A minute later than now, so it is the newest abc12 row whatever the clock gave the
		// earlier ones.
		last.setDate(last.getDate() + 60000);
		database.addItem(last);
		XmppItem fetched = database.fetchLastMessage("Abc12");
		assertEquals("latest", fetched.getBody());
		assertEquals(last.getDate(), fetched.getDate());
		assertEquals("ABC12", fetched.getParticipant());
	}

	@Test
	public void aUserIsAddedOnceAndAConversationIsRemovedAlone() {
		ChatUser ann = new ChatUser("ann1", "", "Ann", UserTypes.user);
		assertTrue(database.addUser(ann) > 0);
		// A second user with the same id returns -1 and keeps the first nickname; We2Chat.addUser
		// with the known user adds no row either.
		assertEquals(-1, database.addUser(new ChatUser("ann1", "", "Other name", UserTypes.merchant)));
		new We2Chat(false, RuntimeEnvironment.getApplication()).addUser(ann);
		Cursor users = database.fetchUsers();
		assertEquals(1, users.getCount());
		users.moveToFirst();
		assertEquals("Ann", CursorUtils.getUser(users).getNickname());

		received("ann1", "hi");
		received("ann1", "again");
		received("bob2", "hello");
		// as the messages list gives it: the participant as stored
		assertEquals(2, database.removeConversation("ANN1"));
		assertEquals(0, database.fetchMessageFromParticipant("ann1").getCount());
		assertEquals(1, database.fetchMessageFromParticipant("bob2").getCount());
	}
}
