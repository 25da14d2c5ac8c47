/*
 * Contract for adding users and reading them back as cursors, keyed by gaid.
 */
package com.we2.core.chat.model;

import android.database.Cursor;

public interface UsersProvider {

	long addUser(ChatUser user);

	Cursor fetchUser(String gaid);

	Cursor fetchUsers();
}
