// Stand-in for the GCM client library GCMRegistrar: the app only calls onDestroy, which has nothing to release here.
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar {

    private GCMRegistrar() {
    }

    public static void onDestroy(Context context) {
        // No receivers or resources are held by this stand-in.
    }
}
