/*
 * Kind of chat user, stored by ordinal; fromInt maps 0 to user and 1 to merchant.
 */
package com.we2.core.chat.model;

public enum UserTypes {
	user, merchant;

	public static UserTypes fromInt(int x) {
		return UserTypes.class.getEnumConstants()[x];
	}
}
