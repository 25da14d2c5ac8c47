/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.we2.core;

public final class Manifest {
	
	public static final class permission {
		
        public static final String C2D_MESSAGE="com.we2.core.gcm.permission.C2D_MESSAGE";

	}
	
}
