/*
 * Keeps at most one partial wake lock in a static field: acquire releases any lock still held
 * before taking a new one, and release drops it.
 */
package com.we2.core.gcm;

import android.content.Context;
import android.os.PowerManager;

/**
 * Holds one wake lock between acquire and release.
 */
public abstract class WakeLocker {

	private static PowerManager.WakeLock wakeLock;

	public static void acquire(Context context) {
		if (wakeLock != null) {
			wakeLock.release();
		}
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "We2:WakeLock");
		wakeLock.acquire();
	}

	public static void release() {
		if (wakeLock != null) {
			wakeLock.release();
		}
		wakeLock = null;
	}
}
