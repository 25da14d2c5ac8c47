/*
 * Maps the current row of an Android Cursor to typed values or to chat model objects. The three
 * typed getters look a column up by name and fail fast when it is absent. getItem and getUser read
 * a fixed set of columns from whichever row the cursor is on, so the caller must move the cursor
 * to a valid row first.
 */
package com.we2.core.chat.utils;

import android.database.Cursor;

import com.we2.core.chat.model.ChatUser;
import com.we2.core.chat.model.XmppItem;

public class CursorUtils {

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException when the column does not exist, so a
     * wrong column name fails here rather than returning data from another column.
     */
    public static String getString(final Cursor cursor, final String columnName) {
        return cursor.getString(cursor.getColumnIndexOrThrow(columnName));
    }

    public static long getLong(final Cursor cursor, final String columnName) {
        return cursor.getLong(cursor.getColumnIndexOrThrow(columnName));
    }

    public static int getInt(final Cursor cursor, final String columnName) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(columnName));
    }

    public static XmppItem getItem(final Cursor cursor) {
        final XmppItem item = new XmppItem();
        // Unlike the getters above, these lookups use getColumnIndex, which returns -1 for a
        // missing column instead of throwing.
        item.setId(cursor.getString(cursor.getColumnIndex("_id")));
        item.setDate(cursor.getLong(cursor.getColumnIndex("date")));
        item.setParticipant(cursor.getString(cursor.getColumnIndex("participant")));
        item.setDirection(cursor.getString(cursor.getColumnIndex("direction")));
        item.setType(cursor.getString(cursor.getColumnIndex("type")));
        item.setBody(cursor.getString(cursor.getColumnIndex("body")));

        return item;
    }

    public static ChatUser getUser(final Cursor cursor) {
        final ChatUser chatUser = new ChatUser();
        // The nickname field is set twice, first from the name column and then from the nickname
        // column, so the nickname column's value is the one kept.
        chatUser.setNickname(cursor.getString(cursor.getColumnIndex("name")));
        chatUser.setGaid(cursor.getString(cursor.getColumnIndex("gaid")));
        chatUser.setNickname(cursor.getString(cursor.getColumnIndex("nickname")));
        chatUser.setPhotoUrl(cursor.getString(cursor.getColumnIndex("photo_url")));
        chatUser.setType(cursor.getInt(cursor.getColumnIndex("type")));

        return chatUser;
    }

}
