/*
 * Read state of a chat item; fromInt maps a stored ordinal back, 0 to Read and 1 to Unread.
 */
package com.we2.core.chat.model;

public enum ItemStatus {
	Read, Unread;

	public static ItemStatus fromInt(int x) {
		return ItemStatus.class.getEnumConstants()[x];
	}
}
