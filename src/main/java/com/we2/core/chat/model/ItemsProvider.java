/*
 * Contract for storing and querying chat messages; DatabaseProvider implements it over SQLite, and
 * callers close the returned Cursor results.
 */
package com.we2.core.chat.model;

import android.database.Cursor;

public interface ItemsProvider {

	long addItem(XmppItem item);

	XmppItem fetchLastMessage(String idUser);

	Cursor fetchMessages();

	Cursor fetchActiveChats();

	Cursor fetchMessage(long rowId);

	Cursor fetchMessageFromParticipant(String toUser);

	int countUnreadChats();

	int updateReadChat(long rowId);

	int removeConversation(String user);

}
