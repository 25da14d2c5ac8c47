// Stand-in for Facebook SDK 3 Session: an open session holding the signed-in user's graph data; no login flow, no network.
package com.facebook;

import android.content.Context;

import org.json.JSONObject;

/**
 * A session opened on the signed-in user's graph data ("id", "name", "friends": {"data": [...]},
 * "likes": {"data": [...]}). Requests made with it answer from that data until close().
 */
public class Session {

    private static volatile Session activeSession;

    private final JSONObject me;
    private volatile boolean opened;

    public Session(Context context, JSONObject me) {
        if (me == null) {
            throw new IllegalArgumentException("me must not be null");
        }
        this.me = me;
        this.opened = true;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public boolean isOpened() {
        return opened;
    }

    public void close() {
        opened = false;
    }

    /** The signed-in user's graph data, for Request. */
    JSONObject getGraphData() {
        return me;
    }
}
