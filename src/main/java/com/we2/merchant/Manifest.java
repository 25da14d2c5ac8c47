/*
 * Holds the app's custom message permission name as a constant.
 */
package com.we2.merchant;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.we2.merchant.permission.C2D_MESSAGE";
    }
}
