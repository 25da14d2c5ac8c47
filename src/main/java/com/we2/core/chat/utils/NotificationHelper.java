/*
 * Builds and posts chat message notifications and plays a short vibration. showNotificationMessage
 * checks the identifier, asks createNotification for a Notification, attaches a PendingIntent for
 * the given Intent and, if requested, posts it. One NotificationCompat.Builder is created per
 * helper and reused by every call, so any builder setting not overwritten carries over to the next
 * notification. Every message is posted under the same id, so a new one replaces the previous one
 * rather than stacking.
 */
package com.we2.core.chat.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.we2.core.R;
import com.we2.core.gcm.We2GCM;

public class NotificationHelper {

    private static final String TAG = NotificationHelper.class.getName();

    public static final String ACTION_CLEAN_NOTIFICATION = "com.we2.core.Notifications.action.CLEAN_NOTIFICATIONS";

    /**
     * LED blink timing in milliseconds, used with blue in setLights: 300 ms on, then 1000 ms off.
     */
    private static final int LED_ON_TIME = 300;
    private static final int LED_OFF_TIME = 1000;

    /**
     * A fixed id means each posted message notification replaces the one already shown.
     */
    private static final int NOTIFICATION_MESSAGE_ID = 0;

    private NotificationManager notificationManager;
    private Context context;
    private Vibrator vibrator;
    private NotificationCompat.Builder notificationBuilder;

    public NotificationHelper(final Context context) {
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.context = context;
        this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        this.notificationBuilder = new NotificationCompat.Builder(context);
    }

    /**
     * An empty or null identifier only logs in debug mode; nothing is built or posted. The intent
     * must be non-null because flags are added to it.
     */
    public void showNotificationMessage(
            final String identifier,
            final String message,
            final String name,
            final Bitmap bitmap,
            final boolean notify,
            final String screenName,
            final Intent intent) {

        if (!TextUtils.isEmpty(identifier)) {

            if (We2GCM.debug) {
                if (!TextUtils.isEmpty(message)) {
                    Log.v(TAG, "showNotificationMessage " + identifier + " " + message);

                } else {
                    Log.v(TAG, "showNotificationMessage " + identifier + " NO MESSAGE received");
                }
            }

            final Notification notification = createNotification(identifier, name, message, bitmap, notify);
            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from outside an Activity
            // context, as a notification does.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // FLAG_CANCEL_CURRENT with request code 0 discards any earlier pending intent first,
            // so tapping opens this call's intent and its extras rather than stale ones.
            final PendingIntent contentIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            notification.contentIntent = contentIntent;

            // With notify false, the notification is still built and given its intent but never
            // posted.
            if (notify) {
                notificationManager.notify(NOTIFICATION_MESSAGE_ID, notification);
            }


        } else {

            if (We2GCM.debug) {
                Log.v(TAG, "showNotificationMessage  EMPTY Identifier");
            }
        }
    }

    /**
     * Builds the notification; the message is used both as content text and ticker.
     * Falls back to the app name when no title is given.
     */
    private Notification createNotification(final String identifier, final String title, final String message, final Bitmap largeIcon, final boolean systemNotification) {

        String titleNotification = title;
        Notification notification;

        if (title == null) {
            titleNotification = context.getString(R.string.app_name);
        }

        if (largeIcon != null) {

            notification = notificationBuilder.setSmallIcon(R.drawable.ic_notification)
                    .setLargeIcon(largeIcon)
                    .setContentTitle(titleNotification)
                    .setContentText(message)
                    .setTicker(message)
                    .setLights(android.graphics.Color.BLUE, LED_ON_TIME, LED_OFF_TIME)
                    .build();

        } else {

            notification = notificationBuilder.setSmallIcon(R.drawable.ic_notification)
                    .setLargeIcon(null)
                    .setContentTitle(titleNotification)
                    .setContentText(message)
                    .setTicker(message)
                    .setLights(android.graphics.Color.BLUE, LED_ON_TIME, LED_OFF_TIME)
                    .build();
        }

        // Lights, auto-cancel on tap, default sound and default vibration are added only for
        // system notifications; otherwise the LED color from the builder is all that applies.
        if (systemNotification) {

            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.defaults |= Notification.DEFAULT_SOUND;
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        }

        return notification;
    }

    public void vibratePattern() {

        final long vibratePattern[] = {0, 200, 100, 200};
        final long vibratePattern2[] = {0, 100, 100, 100, 100, 300, 100, 100};
        final long vibratePatternDefault[] = {0, 800};
        // Pattern values alternate off and on durations in milliseconds: start at once, vibrate
        // 200, pause 100, vibrate 200. The -1 repeat index plays it once.
        vibrator.vibrate(vibratePattern, -1);
    }
}
