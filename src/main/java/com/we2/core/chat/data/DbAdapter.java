/*
 * Owns the SQLite handle for the chat database and the schema of its two tables, messages and
 * users. An SQLiteOpenHelper creates both tables on first open, and drops and recreates them when
 * the version rises, losing all rows. Callers must open the adapter with openReadable or
 * openWritable before any query, insert, update or delete, since those use the handle directly.
 * Table and column names are shared as constants so DatabaseProvider builds its rows and
 * selections from the same strings.
 */
package com.we2.core.chat.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.we2.core.chat.We2Chat;

public class DbAdapter {

	private DatabaseHelper dbHelper;
	private SQLiteDatabase db;
	private final Context context;

	public static final String DATABASE_NAME = "We2Chat";
	public static final int DATABASE_VERSION = 1;

	/**
	 * Messages table: autoincrement _id, then date, participant, direction, type, integer status
	 * and body.
	 */
	public static final String DATABASE_CREATE_CONVERSATIONS = "create table " + Tables.MESSAGES + " ("
			+ Columns.ID + " integer primary key autoincrement, " + Columns.Messages.DATE
			+ " date not null, " + Columns.Messages.PARTICIPANT + " text not null, " + Columns.Messages.DIRECTION
			+ " text not null, " + Columns.Messages.TYPE + " text not null, " + Columns.Messages.STATUS
			+ " integer, " + Columns.Messages.BODY + " text);";

	/**
	 * gaid is unique, and ON CONFLICT IGNORE makes SQLite skip an insert with a duplicate gaid
	 * instead of failing.
	 */
	public static final String DATABASE_CREATE_USERS = "create table " + Tables.USERS + " (" + Columns.ID
			+ " integer primary key autoincrement, " + Columns.Users.NAME + " string not null, "
			+ Columns.Users.NICKNAME + " text, " + Columns.Users.PHOTO_URL + " text not null, " + Columns.Users.TYPE
			+ " integer not null," + Columns.Users.GAID + " text unique not null ON CONFLICT IGNORE); ";

	public interface Tables {
		String MESSAGES = "messages";
		String USERS = "users";
	}

	public interface Columns {
		String ID = "_id";

		interface Messages {
			String DATE = "date";
			String PARTICIPANT = "participant";
			String DIRECTION = "direction";
			String TYPE = "type";
			String STATUS = "status";
			String BODY = "body";
		}

		interface Users {
			String NAME = "name";
			String NICKNAME = "nickname";
			String GAID = "gaid";
			String PHOTO_URL = "photo_url";
			String TYPE = "type";
		}
	}

	public interface Indexes {

		interface Messages {
			int KEY_DATE = 1;
			int KEY_PARTICIPANT = 2;
			int KEY_DIRECTION = 3;
			int KEY_TYPE = 4;
			int KEY_BODY = 5;
		}

		interface Users {
			int KEY_NAME = 1;
			int KEY_NICKNAME = 2;
			int KEY_PHOTO_URL = 3;
			int KEY_TYPE = 4;
			int KEY_GAID = 4;
		}
	}

	DbAdapter(Context ctx) {
		context = ctx;
	}

	/**
	 * Does nothing when already open. Otherwise it closes a previous helper or creates the first
	 * one, then asks it for a handle; openWritable below works the same way.
	 */
	public DbAdapter openReadable() throws SQLException {
		if (!isOpen()) {
			if (dbHelper != null) {
				dbHelper.close();
			} else {
				dbHelper = new DatabaseHelper(context);
			}
			db = dbHelper.getReadableDatabase();
		}
		return this;
	}

	public DbAdapter openWritable() throws SQLException {
		if (!isOpen()) {
			if (dbHelper != null) {
				dbHelper.close();
			} else {
				dbHelper = new DatabaseHelper(context);
			}
			db = dbHelper.getWritableDatabase();
		}
		return this;
	}

	public void close() {
		if (dbHelper != null) {
			if (db != null) {
				dbHelper.close();
				db.close();
			}
		}
	}

	/**
	 * Returns false when never opened, since db is still null.
	 */
	public boolean isOpen() {
		return (db != null) ? db.isOpen() : false;
	}

	private class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE_CONVERSATIONS);
			db.execSQL(DATABASE_CREATE_USERS);
		}

		/**
		 * Any version change destroys stored data: both tables are dropped and rebuilt by
		 * onCreate.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (We2Chat.debug)
				Log.w(getClass().getName(), "Upgrading database from version " + oldVersion + " to " + newVersion
						+ ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS " + Tables.MESSAGES);
			db.execSQL("DROP TABLE IF EXISTS " + Tables.USERS);
			onCreate(db);
		}
	}

	/**
	 * Empties the database by dropping and recreating both tables on the open handle; the helper's
	 * version is left unchanged.
	 */
	public void deleteDb() {
		deleteTableMessages();
	}

	public void deleteTableMessages() {
		db.execSQL("DROP TABLE IF EXISTS " + Tables.MESSAGES);
		db.execSQL("DROP TABLE IF EXISTS " + Tables.USERS);
		db.execSQL(DATABASE_CREATE_CONVERSATIONS);
		db.execSQL(DATABASE_CREATE_USERS);
	}

	/**
	 * Passes distinct=true and a null column list, so rows come back with all columns and exact
	 * duplicates collapsed.
	 */
	public Cursor query(String table, String selection, String[] selectionArgs, String groupBy, String having,
			String orderBy, String limit) throws SQLException {
		return db.query(true, table, null, selection, selectionArgs, groupBy, having, orderBy, limit);
	}

	public Cursor rawQuery(String query, String[] args) throws SQLException {
		return db.rawQuery(query, args);
	}

	public long insertMessage(ContentValues values) {
		return db.insert(Tables.MESSAGES, null, values);
	}

	/**
	 * Selects by primary key, so at most one row changes; the return value is the affected count.
	 */
	public int updateMessage(long rowId, ContentValues values) {
		return db.update(Tables.MESSAGES, values, Columns.ID + "= ?", new String[] { String.valueOf(rowId) });
	}

	public int deleteMessage(long rowId) {
		return db.delete(Tables.MESSAGES, Columns.ID + "= ?", new String[] { String.valueOf(rowId) });
	}

	/**
	 * Removes every message in the conversation and returns how many were deleted.
	 */
	public int deleteConversation(String user) {
		return db.delete(Tables.MESSAGES, Columns.Messages.PARTICIPANT + "= ?", new String[] { user });
	}

	public long insertUser(ContentValues values) {
		return db.insert(Tables.USERS, null, values);
	}

	public int updateUser(long rowId, ContentValues values) {
		return db.update(Tables.USERS, values, Columns.ID + "= ?", new String[] { String.valueOf(rowId) });
	}

	public int deleteUser(long rowId) {
		return db.delete(Tables.USERS, Columns.ID + "= ?", new String[] { String.valueOf(rowId) });
	}
}
