/*
 * Android service kept alive by a repeating alarm: activateXmppService schedules it to start about
 * every 30 seconds, and disableXmppService cancels that alarm. While it runs, it registers
 * receivers for XmppConnector's MESSAGE_RECEIVED broadcasts and for connectivity changes, and it
 * unregisters them in onDestroy.
 */
package com.we2.core.chat;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.util.Log;

import com.we2.core.chat.model.XmppItem;

public class XmppService extends Service {

    /**
     * Time in ms between the periodic starts of the service
     */
    private static final long PERIOD = 30 * 1000L;
    /**
     * Shared by activateXmppService and disableXmppService; it is lost when the process dies, and
     * disableXmppService looks it up again in that case.
     */
    private static PendingIntent pendingIntent;


    /**
     * Starts the service
     *
     * @param context from where the service will be executed
     */
    public static void activateXmppService(Context context) {
        // Request code 0 with the same explicit intent yields the same PendingIntent on each call,
        // so the alarm can later be matched and cancelled.
        pendingIntent = PendingIntent
                .getService(context, 0, new Intent(context, XmppService.class),
                        PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        // Cancelling first leaves only one repeating alarm, however often this is called.
        alarmManager.cancel(pendingIntent);
        // A trigger time of 0 is already past in RTC time, so the first start is due at once;
        // after that it repeats roughly every 30 seconds, and inexact timing lets the system batch
        // the wakeups.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, 0, PERIOD, pendingIntent);
    }


    /**
     * Stops the service
     *
     * @param context from where the service will be stopped
     */
    public static void disableXmppService(Context context) {
        if (pendingIntent == null) {
            // a new process: the alarm's intent, if activateXmppService set one
            pendingIntent = PendingIntent.getService(context, 0, new Intent(context, XmppService.class),
                    PendingIntent.FLAG_NO_CREATE);
        }
        if (pendingIntent != null) {
            AlarmManager alarmManager = (AlarmManager) context
                    .getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
        }
    }

    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Boolean networkDown = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        }
    };

    private BroadcastReceiver itemReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            XmppItem item = intent.getParcelableExtra(XmppConnector.ITEM_EXTRA);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        if (We2Chat.debug) Log.v(this.getClass().getName(), "onCreate");
        IntentFilter filter = new IntentFilter(XmppConnector.MESSAGE_RECEIVED_ACTION);
        // Each registration here is matched by an unregister in onDestroy; unregistering a
        // receiver that was never registered throws IllegalArgumentException.
        registerReceiver(itemReceiver, filter);

        // register for network connectivity changes
        IntentFilter networkFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, networkFilter);
    }

    @Override
    public void onDestroy() {
        if (We2Chat.debug) Log.v(this.getClass().getName(), "onDestroy");
        unregisterReceiver(itemReceiver);
        unregisterReceiver(connectivityReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients can start this service but cannot bind to it.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // START_STICKY asks the system to recreate the service after killing it, and the alarm
        // restarts it as well.
        return START_STICKY;
    }

}
