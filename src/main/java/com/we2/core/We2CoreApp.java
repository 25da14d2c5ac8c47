/*
 * At application start, the code checks whether the installed package is signed with the Android
 * debug certificate and records the answer in a static flag. That flag sets the log level of both
 * loggers and turns on Picasso debugging. When the build is not a debug build, it also switches
 * the server mode to production. Separately, the main user is stored as one JSON string in the
 * default shared preferences, and the static methods read and write it.
 */
package com.we2.core;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.squareup.picasso.Picasso;
import com.we2.core.model.User;
import com.we2.core.net.We2Server;
import com.we2.ln.Ln;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be the application class so that onCreate runs before any code reads isDebugVersion.
 */
public class We2CoreApp extends Application {

    public static final int CONNECTION_STATUS_OFFLINE = 0;
    public static final int CONNECTION_STATUS_ONLINE = 1;
    public static final int CONNECTION_STATUS_SHARING = 2;

    /**
     * Starts false and is written only by initDebugger. If reading the signatures throws, it keeps
     * whatever the loop had set so far, which is false unless a debug certificate was already
     * found.
     */
    public static boolean isDebugVersion = false;

    private static final String MAIN_USER = "mainUser";

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per process, so every later read of isDebugVersion sees the result of this
        // check.
        initDebugger();
    }

    private void initDebugger() {
        try {
            /*
             * Get our app info and it's list of signatures and Load our
             * signature and subject
             */
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);

            Signature[] signatures = pinfo.signatures;
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            /* The ANDROID DEBUG signature CN, O and C info. */
            X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");

            /* Loop through the known SIGNATURES. */
            for (Signature signature : signatures) {
                // Each signature's raw bytes are parsed as an X.509 certificate so that its
                // subject can be compared.
                InputStream is = new ByteArrayInputStream(signature.toByteArray());
                X509Certificate certificate = (X509Certificate) cf.generateCertificate(is);
                /* Compare the SIGNATURES. */
                isDebugVersion = certificate.getSubjectX500Principal().equals(DEBUG_DN);
                is.close();
                // The flag is overwritten on each pass, so the loop stops at the first debug match
                // to keep a later release signature from resetting it to false.
                if (isDebugVersion) {
                    break;
                }
            }
        } catch (Exception e) {
			/* Doesn't matter, continue */
        }

        // Reached after both success and the swallowed exception.
        Ln.i("is debug? %s", isDebugVersion);
        if (isDebugVersion) {
            Ln.setLogLevel(android.util.Log.VERBOSE);
            //RoboGuice
            roboguice.util.temp.Ln.getConfig().setLoggingLevel(android.util.Log.VERBOSE);
        } else {
            // Only release builds force production mode; a debug build keeps whatever mode
            // We2Server already holds.
            We2Server.serverMode = We2Server.ServerModes.Values.PRODUCTION;
            // Sets the threshold to Android's highest priority level for release builds.
            Ln.setLogLevel(android.util.Log.ASSERT);
            //RoboGuice
            roboguice.util.temp.Ln.getConfig().setLoggingLevel(android.util.Log.ASSERT);
        }
        Picasso.with(getApplicationContext()).setDebugging(isDebugVersion);
    }


    /**
     * Returns null when nothing has been saved (the empty default string) or when parsing fails;
     * the error is logged rather than thrown.
     */
    public static User getMainUser(Context context) {
        User mainUser = null;
        try {
            SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            String mainUserString = mPrefs.getString(MAIN_USER, "");
            if (!TextUtils.isEmpty(mainUserString)) {
                mainUser = new User(new JSONObject(mainUserString));
            }
        } catch (Exception e) {
            Ln.e(e, "Error to parse the main user");
        }
        return mainUser;
    }

    /**
     * Delegates to saveMainUser, which overwrites the whole stored JSON.
     */
    public static void updateMainUser(Context context, User user) {
        saveMainUser(context, user);
    }

    public static void saveMainUser(Context context, User user) {
        try {
            SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            // commit writes synchronously, so a getMainUser call that follows sees the new value.
            mPrefs.edit().putString(MAIN_USER, user.toJson().toString()).commit();
        } catch (JSONException e) {
            Ln.e(e, "saveMainUser ERROR!");
        }
    }

}
