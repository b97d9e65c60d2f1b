/*
 * Polls a DNS TXT answer on a repeating alarm and, when it reports a newer update time, refreshes
 * agent info and restarts the VPN. scheduleSync sets a wake-up alarm that broadcasts
 * ACTION_SYNC_LOCAL_DOMAINS to this receiver. onReceive then works on a new thread, and only while
 * VPNService.instance is set. It queries the two upstream servers through DnsService with the
 * service's client ID and reads the TXT answers. If their updated_at value is larger than the
 * process-wide lastUpdateAt, it calls API.updateAgentInfo, whose callback restarts the running
 * service.
 */
package com.welvito.androidfilter.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.welvito.androidfilter.api.API;
import com.welvito.androidfilter.api.model.useragent.SyncResponse;
import com.welvito.androidfilter.service.DnsService;
import com.welvito.androidfilter.service.VPNService;
import com.welvito.androidfilter.util.IPPortPair;
import com.welvito.androidfilter.util.LogFactory;
import com.welvito.androidfilter.util.preferences.Preferences;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.minidns.dnsmessage.DnsMessage;
import org.minidns.record.Data;
import org.minidns.record.Record;
import org.minidns.record.TXT;

public class LocalDomainsSyncReceiver extends BroadcastReceiver {

    /**
     * 30 × 60 × 1000 = 1,800,000 ms, i.e. 30 minutes. It is used both as the delay before the
     * first alarm and as the repeat interval.
     */
    public static final long LOCAL_DOMAINS_SYNC_REPEATING_TIME = 30 * 60 * 1000L;
    public static final String ACTION_SYNC_LOCAL_DOMAINS = "com.welvito.androidfilter.SYNC_LOCAL_DOMAINS_INFO";
    /**
     * Request code of the alarm's PendingIntent. With the same component and action, a later
     * schedule matches the earlier PendingIntent instead of creating a second one.
     */
    public static final int REQUEST_CODE_SYNC_LOCAL_DOMAINS = 224;
    /**
     * Highest updated_at seen so far, shared by every receiver instance in the process. It starts
     * at 0, so the first positive value triggers a sync, and it is lost whenever the process
     * restarts.
     */
    private static long lastUpdateAt;
    private static final String LOG_TAG = "[LocalDomainsSyncReceiver]";

    public LocalDomainsSyncReceiver() {
    }

    /**
     * Each upstream address comes from a system property and falls back to a built-in address;
     * both use port 53.
     */
    private Set<IPPortPair> buildUpstreamServers() {
        Set<IPPortPair> upstreams = new HashSet<>();
        upstreams.add(new IPPortPair(System.getProperty("androidfilter.dns1", "203.0.113.36"), 53, false));
        upstreams.add(new IPPortPair(System.getProperty("androidfilter.dns2", "203.0.113.37"), 53, false));
        return upstreams;
    }

    /**
     * A response counts only when a TXT record reads exactly query=configurationsync.example.
     * Without it no sync happens, whatever updated_at says.
     */
    private boolean validResponse(final DnsMessage message) {
        final String query = getAnswerRecordValue(message.answerSection, "query");
        return query.equals("configurationsync.example");
    }

    /**
     * Looks through the TXT answers only, skipping records without payload. It takes the first
     * text that starts with recordSearch plus '=' and returns the part between the first and any
     * second '='. Example: 'updated_at=1700' searched for 'updated_at' gives '1700'. No match
     * gives an empty string.
     */
    private String getAnswerRecordValue(final List<Record<? extends Data>> answers, final String recordSearch) {
        for (Record<? extends Data> answer : answers) {
            if (answer.payloadData != null && answer.type == Record.TYPE.TXT) {
                final String result = ((TXT) answer.payloadData).getText();
                if (result.startsWith(recordSearch + "=")) {
                    return result.split("=")[1];
                }
            }
        }
        return "";
    }

    /**
     * A true result also stores the new time, so a given updated_at answers true once and false on
     * every later poll. Example: with lastUpdateAt 0, 'updated_at=1700' gives true and stores
     * 1700; the same answer next time gives false. A missing value counts as 0 and never triggers.
     * A non-numeric value throws NumberFormatException, which onReceive logs.
     */
    private boolean syncRequire(final DnsMessage message) {
        if (validResponse(message)) {
            long updatedAt;
            final String updatedAtStr = getAnswerRecordValue(message.answerSection, "updated_at");
            if (updatedAtStr.isEmpty()) {
                updatedAt = 0;
            } else {
                updatedAt = Long.parseLong(updatedAtStr);
            }
            if (updatedAt > lastUpdateAt) {
                lastUpdateAt = updatedAt;
                return true;
            }
        }
        return false;
    }

    /**
     * Calling this again replaces the pending alarm rather than adding one, because setRepeating
     * replaces any alarm with an equal PendingIntent. RTC_WAKEUP wakes the device for each firing.
     */
    public static void scheduleSync(final Context context) {
        LogFactory.writeMessage(context, LOG_TAG, "Scheduling local domains synchronization");

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        int flags;
        // From Android 12 every PendingIntent must state its mutability, so FLAG_MUTABLE is added
        // only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
        } else {
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        PendingIntent pi = PendingIntent.getBroadcast(context, REQUEST_CODE_SYNC_LOCAL_DOMAINS,
                new Intent(context, LocalDomainsSyncReceiver.class)
                        .setAction(LocalDomainsSyncReceiver.ACTION_SYNC_LOCAL_DOMAINS),
                flags);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + LocalDomainsSyncReceiver.LOCAL_DOMAINS_SYNC_REPEATING_TIME,
                LocalDomainsSyncReceiver.LOCAL_DOMAINS_SYNC_REPEATING_TIME,
                pi);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The DNS query and the API call run on a new thread, not the broadcast thread. Any
        // exception is caught and only logged, including a client ID that is not a UUID or an
        // unparsable response.
        new Thread(() -> {
            try {
                        LogFactory.writeMessage(context, LOG_TAG, "Received a broadcast:", intent);
                        if (intent.getAction() != null && intent.getAction().equals(ACTION_SYNC_LOCAL_DOMAINS)) {
                            LogFactory.writeMessage(context, LOG_TAG, "Received sync local domains broadcast");
                            LogFactory.writeMessage(context, LOG_TAG, VPNService.instance == null ? "Skip local domains synchronization because VPN service not running" :
                                    "Start local domains synchronization");
                            // Without a running service there is no client ID to query with, so
                            // nothing is polled.
                            if (VPNService.instance != null) {
                                final Long userId = Preferences.getUserId(context);
                                final Set<IPPortPair> upstreams = buildUpstreamServers();
                                // The client ID string must parse as a UUID. Otherwise fromString
                                // throws and the run ends in the catch below.
                                final byte[] syncResult = new DnsService().query(UUID.fromString(VPNService.instance.clientId), userId, upstreams, null);
                                final DnsMessage dnsMessage = new DnsMessage(syncResult);
                                LogFactory.writeMessage(context, LOG_TAG, "Received DNS query result" + dnsMessage);
                                if (syncRequire(dnsMessage)) {
                                    LogFactory.writeMessage(context, LOG_TAG, "Require local domains synchronization");
                                    // The restart runs in the callback given to updateAgentInfo.
                                    // It checks instance again because the service may have
                                    // stopped in the meantime.
                                    API.updateAgentInfo(context, (SyncResponse syncResponse) -> {
                                        if (VPNService.instance != null)
                                            VPNService.instance.restartService();
                                    });
                                    LogFactory.writeMessage(context, LOG_TAG, "Local domains synchronization completed");
                                }
                            }
                        }
                    } catch (Exception e) {
                        LogFactory.writeMessage(context, LOG_TAG, "Local domains synchronization failed - " + e);
                    }
        }).start();
    }
}
