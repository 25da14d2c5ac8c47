/*
 * Stores chat messages and users in the local SQLite database through DbAdapter, converting
 * XmppItem and ChatUser objects into rows and message rows back into XmppItem objects. The
 * constructor opens the database for writing, so calls work at once; after close() they need
 * open() again. Message status is stored as the ItemStatus ordinal, and participants are
 * upper-cased on insert. Methods that return a Cursor leave closing it to the caller.
 */
package com.we2.core.chat.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.we2.core.chat.data.DbAdapter.Columns;
import com.we2.core.chat.data.DbAdapter.Tables;
import com.we2.core.chat.model.ChatUser;
import com.we2.core.chat.model.ItemStatus;
import com.we2.core.chat.model.ItemsProvider;
import com.we2.core.chat.model.UsersProvider;
import com.we2.core.chat.model.XmppItem;

public class DatabaseProvider implements ItemsProvider, UsersProvider {

	public static final String SERVICE = "com.we2.core.chat.data.DataProvider.SERVICE";

	private DbAdapter dbAdapter = null;

	public DatabaseProvider(Context context) {
		dbAdapter = new DbAdapter(context);
		if (!dbAdapter.isOpen())
			dbAdapter.openWritable();
	}

	public void close() {
		dbAdapter.close();
	}

	public void open() {
		if (!dbAdapter.isOpen())
			dbAdapter.openWritable();
	}

	/**
	 * Tries the given context, then its application context, and throws IllegalStateException if
	 * neither yields an instance for SERVICE.
	 */
	public static DatabaseProvider get(Context context) {
		DatabaseProvider dp = (DatabaseProvider) context.getSystemService(SERVICE);
		if (dp == null) {
			dp = (DatabaseProvider) context.getApplicationContext().getSystemService(SERVICE);
			if (dp == null) {
				throw new IllegalStateException("DataProvider not available");
			}
		}
		return dp;
	}

	public void deleteDatabase() {
		dbAdapter.deleteDb();
	}

	@Override
	public long addItem(XmppItem item) {
		long rowId = -1;
		if (item.getType().equals(XmppItem.MSG_TYPE_TEXT)) {
			ContentValues values = new ContentValues();
			values.put(Columns.Messages.DATE, String.valueOf(item.getDate()));
			values.put(Columns.Messages.PARTICIPANT, item.getParticipant().toUpperCase());
			values.put(Columns.Messages.DIRECTION, item.getDirection());
			values.put(Columns.Messages.TYPE, item.getType());
			values.put(Columns.Messages.STATUS, item.getStatus().ordinal());
			values.put(Columns.Messages.BODY, item.getBody());

			rowId = dbAdapter.insertMessage(values);
		}

		return rowId;
	}

	/**
	 * Maps one row by column name into a new XmppItem; status 0 becomes Read and 1 becomes Unread,
	 * while nickname and picture URL stay null.
	 */
	private static XmppItem loadItem(Cursor cursor, boolean back) {
		XmppItem item = new XmppItem();
		item.setId(cursor.getString(cursor.getColumnIndexOrThrow(Columns.ID)));
		item.setDate(cursor.getLong(cursor.getColumnIndexOrThrow(Columns.Messages.DATE)));
		item.setParticipant(cursor.getString(cursor.getColumnIndexOrThrow(Columns.Messages.PARTICIPANT)));
		item.setBody(cursor.getString(cursor.getColumnIndexOrThrow(Columns.Messages.BODY)));
		item.setDirection(cursor.getString(cursor.getColumnIndexOrThrow(Columns.Messages.DIRECTION)));
		item.setType(cursor.getString(cursor.getColumnIndexOrThrow(Columns.Messages.TYPE)));
		int intStatus = cursor.getInt(cursor.getColumnIndexOrThrow(Columns.Messages.STATUS));
		ItemStatus status = ItemStatus.fromInt(intStatus);
		item.setStatus(status);

		return item;
	}

	/**
	 * Returns the newest message for the participant, or null when there is none; the cursor is
	 * closed before returning.
	 */
	@Override
	public XmppItem fetchLastMessage(String idUser) {
		XmppItem xi = null;
		// participants are stored upper-cased, so match case-insensitively
		Cursor cursor = dbAdapter.query(Tables.MESSAGES, Columns.Messages.PARTICIPANT + " LIKE ?",
				new String[] { idUser }, null, null, Columns.Messages.DATE + " DESC", "1");
		if (cursor.moveToFirst())
			xi = loadItem(cursor, false);
		cursor.close();
		return xi;
	}

	@Override
	public Cursor fetchMessages() {
		return dbAdapter.query(Tables.MESSAGES, null, null, null, null, Columns.ID + " ASC", null);
	}

	/**
	 * Returns one row per participant, joined to the user whose gaid matches it, adding user name,
	 * type and photo URL, newest date first.
	 */
	@Override
	public Cursor fetchActiveChats() {
		return dbAdapter
				.rawQuery(
						"select m.*,u.name,u.type,u.photo_url from messages m INNER JOIN users u ON m.participant like u.gaid group by participant order by m.date DESC",
						new String[] {});
	}

	@Override
	public Cursor fetchMessage(long rowId) {
		return dbAdapter.query(Tables.MESSAGES, Columns.ID + "= ?", new String[] { String.valueOf(rowId) },
				null, null, Columns.Messages.DATE + " DESC", null);
	}

	@Override
	public Cursor fetchMessageFromParticipant(String toUser) {
		return dbAdapter.query(Tables.MESSAGES, Columns.Messages.PARTICIPANT + " LIKE ?",
				new String[] { toUser }, null, null, Columns.Messages.DATE + " ASC", null);
	}

	@Override
	public Cursor fetchUsers() {
		return dbAdapter.query(Tables.USERS, null, null, null, null, Columns.Users.NAME + " ASC", null);
	}

	@Override
	public Cursor fetchUser(String gaid) {
		return dbAdapter.query(Tables.USERS, Columns.Users.GAID + "= ?", new String[] { gaid }, null, null,
				null, null);
	}

	/**
	 * Inserts only when no row has the same gaid, and otherwise returns -1; the nickname fills
	 * both the name and nickname columns, and the type is stored as its ordinal.
	 */
	@Override
	public long addUser(ChatUser user) {
		long rowId = -1;
		Cursor existing = fetchUser(user.getGaid());
		if (existing.getCount() == 0) {
			ContentValues values = new ContentValues();
			values.put(Columns.Users.NAME, user.getNickname());
			values.put(Columns.Users.NICKNAME, user.getNickname());
			values.put(Columns.Users.GAID, user.getGaid());
			values.put(Columns.Users.PHOTO_URL, user.getPhotoUrl());
			values.put(Columns.Users.TYPE, user.getType().ordinal());

			rowId = dbAdapter.insertUser(values);
		}
		existing.close();
		return rowId;
	}

	/**
	 * Counts Unread messages, not participants: three unread messages from one person give 3.
	 */
	@Override
	public int countUnreadChats() {
		Cursor cursorMessages = dbAdapter.query(Tables.MESSAGES, Columns.Messages.STATUS + "= ?",
				new String[] { String.valueOf(ItemStatus.Unread.ordinal()) }, null, null, null, null);

		int count = cursorMessages.getCount();
		cursorMessages.close();
		return count;

	}

	/**
	 * Returns the number of rows changed, 0 for an unknown id.
	 */
	@Override
	public int updateReadChat(long rowId) {
		ContentValues values = new ContentValues();
		values.put(Columns.Messages.STATUS, ItemStatus.Read.ordinal());
		return dbAdapter.updateMessage(rowId, values);
	}

	/**
	 * Matches the participant exactly with "=", unlike the LIKE used by the fetch methods.
	 */
	@Override
	public int removeConversation(String user) {
		return dbAdapter.deleteConversation(user);
	}
}
