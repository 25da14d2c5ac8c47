/*
 * String keys for session and user preference entries. The string values, not the constant names,
 * identify each entry.
 */
package com.we2.merchant;

/**
 * Constants to be used in preferences.
 */
public class Preferences {

    public static final String SESSION_TOKEN = "session_token";
    public static final String ACTIVE = "active";
    public static final String USER_ID = "user_id";
    public static final String ADMIN_CODE = "admin_code";
    public static final String MERCHANT_ID = "merchant_id";
    public static final String USER_EMAIL = "user_email";
    public static final String ROLE_ID = "role_id";
}
