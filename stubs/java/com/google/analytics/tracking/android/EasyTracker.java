// Stand-in for Google Analytics v3 EasyTracker: hits are written to the Android log (tag "GAv3"), nothing is sent.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One tracker per process. Values given to set() are kept and merged into every hit; send()
 * logs the merged hit as "send: {key=value, ...}" under LOG_TAG.
 */
public class EasyTracker {

    public static final String LOG_TAG = "GAv3";

    private static EasyTracker instance;

    private final Map<String, String> values = new LinkedHashMap<String, String>();

    private EasyTracker() {
    }

    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }

    public void activityStart(Activity activity) {
        Log.i(LOG_TAG, "activityStart: " + activity.getClass().getName());
    }

    public void activityStop(Activity activity) {
        Log.i(LOG_TAG, "activityStop: " + activity.getClass().getName());
    }

    /** Keeps a value for all later hits; a null value removes it. */
    public synchronized void set(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    /** Logs the hit with the tracker's values merged in (the hit's own values win). */
    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new LinkedHashMap<String, String>(values);
        if (params != null) {
            hit.putAll(params);
        }
        Log.i(LOG_TAG, "send: " + hit);
    }
}
