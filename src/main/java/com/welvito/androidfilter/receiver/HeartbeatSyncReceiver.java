/*
 * Schedules a five-minute repeating alarm and, on each firing, sends a heartbeat for the stored
 * client ID. scheduleHeartbeatSync registers a broadcast aimed at this receiver; onReceive checks
 * the action and the stored client ID before calling syncHeartbeat, which only logs the outcome.
 */
package com.welvito.androidfilter.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.welvito.androidfilter.api.API;
import com.welvito.androidfilter.api.model.useragent.HeartbeatResponse;
import com.welvito.androidfilter.util.LogFactory;
import com.welvito.androidfilter.util.preferences.Preferences;

/**
 * Responsible for registering and receiving heartbeat update alarms
 */
public class HeartbeatSyncReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "[HeartbeatSyncReceiver]";

    public static final String ACTION_SYNC_HEARTBEAT = "com.welvito.androidfilter.SYNC_HEARTBEAT";
    /**
     * 1000 × 60 × 5 = 300,000 ms, five minutes.
     */
    public static final long HEARTBEAT_SYNC_REPEATING_TIME = 1000 * 60 * 5;

    /**
     * Schedule the regular heartbeat update
     * @param context the context used to schedule the alarm
     */
    public static void scheduleHeartbeatSync(Context context) {
        LogFactory.writeMessage(context, LOG_TAG, "Scheduling heartbeat synchronization");

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // From Android 12 (S) a PendingIntent must declare its mutability, so FLAG_MUTABLE is
        // added only there.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT;

        // This PendingIntent targets a different class and action from the agent sync one, so the
        // two alarms do not replace each other.
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(
                        context,
                        0,
                        new Intent(context, HeartbeatSyncReceiver.class).setAction(ACTION_SYNC_HEARTBEAT),
                        flags);

        // The first heartbeat fires one minute short of a period, 240,000 ms from now, then every
        // 300,000 ms; rescheduling replaces the existing alarm.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (HEARTBEAT_SYNC_REPEATING_TIME - 60000), HEARTBEAT_SYNC_REPEATING_TIME, pendingIntent);
    }

    /**
     * Sends the actual heartbeat to the server
     *
     * @param context The current application context
     * @param clientId The Client ID for the query
     */
    private void syncHeartbeat(Context context, String clientId) {
        LogFactory.writeMessage(context, LOG_TAG, "Sending heartbeat to server for client ID: " + clientId);

        // Nothing is retried or stored; success and failure are both only logged, and the next
        // alarm sends a fresh heartbeat.
        API.syncHeartbeat(context, clientId, new API.SyncHeartbeatCallback() {
            @Override
            public void onSuccess(HeartbeatResponse heartbeatResponse) {
                LogFactory.writeMessage(context, LOG_TAG, "Heartbeat sync response: " + heartbeatResponse);
            }

            @Override
            public void onFailure(Throwable t) {
                LogFactory.writeMessage(context, LOG_TAG, "*** Error: " + t.getMessage());
            }
        });
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LogFactory.writeMessage(context, LOG_TAG, "Received a broadcast:", intent );

        if (intent.getAction() != null && intent.getAction().equals(ACTION_SYNC_HEARTBEAT)) {
            LogFactory.writeMessage(context, LOG_TAG, "Syncing Heartbeat" );
            // Without a client ID the heartbeat is skipped and the alarm keeps firing, so sending
            // starts on its own once registration stores an ID.
            if (Preferences.isClientIDSet(context))
                syncHeartbeat(context, Preferences.getClientID(context));
            else
                LogFactory.writeMessage(context, LOG_TAG, "*** Error: client ID not set." );
        }
    }
}
