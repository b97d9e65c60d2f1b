/*
 * Schedules and handles a daily alarm that pushes this agent's information to the server.
 * scheduleAgentSync registers a repeating broadcast aimed at this receiver, and onReceive answers
 * only that action by calling API.updateAgentInfo.
 */
package com.welvito.androidfilter.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.welvito.androidfilter.api.API;
import com.welvito.androidfilter.util.LogFactory;

/**
 * Responsible for registering and receiving agent update alarms
 */
public class AgentSyncReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "[AgentSyncReceiver]";

    public static final String ACTION_SYNC_AGENT = "com.welvito.androidfilter.SYNC_AGENT_INFO";
    public static final int REQUEST_CODE_SYNC_AGENT = 223;
    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms, one day.
     */
    public static final long AGENT_SYNC_REPEATING_TIME = 1000 * 60 * 60 * 24;

    /**
     * Schedule the regular agent update
     * @param context the context used to schedule the alarm
     */
    public static void scheduleAgentSync(Context context) {
        LogFactory.writeMessage(context, LOG_TAG, "Scheduling Agent info synchronization");

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // From Android 12 (S) a PendingIntent must declare its mutability; FLAG_UPDATE_CURRENT
        // reuses the existing PendingIntent for this request code.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT;

        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(
                        context,
                        REQUEST_CODE_SYNC_AGENT,
                        new Intent(context, AgentSyncReceiver.class).setAction(ACTION_SYNC_AGENT),
                        flags);

        // The first alarm fires a minute short of one period (86,340,000 ms from now) and then
        // daily; because the PendingIntent matches, calling this again replaces the earlier alarm
        // instead of adding one.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (AGENT_SYNC_REPEATING_TIME - 60000), AGENT_SYNC_REPEATING_TIME, pendingIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LogFactory.writeMessage(context, LOG_TAG, "Received a broadcast:", intent );

        if (intent.getAction() != null && intent.getAction().equals(ACTION_SYNC_AGENT)) {
            LogFactory.writeMessage(context, LOG_TAG, "Syncing Agent Information" );

            API.updateAgentInfo(context);
        }
    }
}
