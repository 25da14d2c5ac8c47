/*
 * Implementers report which of three roles they hold and a user-type code.
 */
package com.we2.core.model;

public interface Item {
	boolean isMerchant();

	boolean isEmployee();

	boolean isUser();

	public int getTypeUser();
}
