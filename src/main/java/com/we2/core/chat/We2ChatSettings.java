/*
 * Keeps the chat client's settings in the default shared preferences: login name and password,
 * silent mode, the status-notification switch and the currently open chat. Getters fall back to
 * fixed defaults, and each setter commits at once. The server host comes from the IM URL in
 * We2Connection when the object is built, and the port is a constant.
 */
package com.we2.core.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.we2.core.net.We2Connection;

public class We2ChatSettings {
    /**
     * SERVER SETTINGS
     */
    private final String domain;

    private final String serverHost;

    public static final int SERVER_PORT = 5222;

    /**
     * KEYS USED TO PERSIST DATA
     */
    private static final String USERNAME_KEY = "USERNAME";
    private static final String PASSWORD_KEY = "PASSWORD";
    private static final String SILENTMODE_KEY = "SILENTMODE";
    private static final String ACTIVE_CHAT_KEY = "ACTIVECHAT";
    private static final String STATUS_NOTIFICATION_KEY = "STATUSNOTIFICATION";

    /**
     * DEFAULT VALUES
     */
    private static final String USERNAME_DEFAULT = "";
    private static final String PASSWORD_DEFAULT = "";
    private static final String ACTIVE_CHAT_DEFAULT = "";
    private static final boolean SILENTMODE_DEFAULT = false;
    /**
     * Status notifications are on until something turns them off.
     */
    private static final boolean STATUS_NOTIFICATION_DEFAULT = true;

    /**
     * PREFEENCES NEEDED FOR PERSISTENCE
     */
    private SharedPreferences prefs;


    public We2ChatSettings(Context applicationContext) {
        prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext);

        domain = We2Connection.getServerUrl(applicationContext, We2Connection.UrlsFunctionsPositions.IM);
        serverHost = domain;
    }

    public String getUserName() {
        return prefs.getString(USERNAME_KEY, USERNAME_DEFAULT);
    }

    public void setUserName(String userName) {
        // commit writes before returning, so a getUserName call that follows sees the new name.
        prefs.edit().putString(USERNAME_KEY, userName).commit();
    }

    public String getPassword() {
        return prefs.getString(PASSWORD_KEY, PASSWORD_DEFAULT);
    }

    public void setPassword(String password) {
        prefs.edit().putString(PASSWORD_KEY, password).commit();
    }

    public boolean isSilentMode() {
        return prefs.getBoolean(SILENTMODE_KEY, SILENTMODE_DEFAULT);
    }

    public void setSilentMode(boolean silentMode) {
        prefs.edit().putBoolean(SILENTMODE_KEY, silentMode).commit();
    }

    /**
     * statusNotification in {@link android.app.Notification}
     *
     * @return true if status notifications are activated
     */
    public boolean isStatusNotifiedActivated() {
        return prefs.getBoolean(STATUS_NOTIFICATION_KEY, STATUS_NOTIFICATION_DEFAULT);
    }

    /**
     * statusNotification in {@link android.app.Notification}
     */
    public void setStatusNotification(boolean mode) {
        prefs.edit().putBoolean(STATUS_NOTIFICATION_KEY, mode).commit();
    }

    /**
     * Resets Username, Password, SilentMode and the active chat
     */
    public void reset() {
        setUserName(USERNAME_DEFAULT);
        setPassword(PASSWORD_DEFAULT);
        setSilentMode(SILENTMODE_DEFAULT);
        setActiveChat(ACTIVE_CHAT_DEFAULT);
    }

    public String getServerHost() {
        return serverHost;
    }

    public int getServerPort() {
        return SERVER_PORT;
    }

    public String getActiveChat() {
        return prefs.getString(ACTIVE_CHAT_KEY, ACTIVE_CHAT_DEFAULT);
    }

    public void setActiveChat(String user) {
        prefs.edit().putString(ACTIVE_CHAT_KEY, user).commit();
    }

    public void unsetActiveChat() {
        // Writes the empty default instead of removing the key, so getActiveChat returns "" both
        // before any chat and after one ends.
        setActiveChat(ACTIVE_CHAT_DEFAULT);
    }

    /**
     * @return true if Username and Password are set
     */
    public boolean isLoggedIn() {
        // Checks only the stored credentials, not whether an XMPP connection is open.
        return !TextUtils.isEmpty(getUserName()) && !TextUtils.isEmpty(getPassword());
    }

}
