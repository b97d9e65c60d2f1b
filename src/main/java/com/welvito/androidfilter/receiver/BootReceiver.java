/*
 * Reacts to boot and media-mounted broadcasts by pushing agent info, scheduling the agent,
 * local-domain and heartbeat alarms, and then either starting the VPN for a stored client ID or,
 * when managed restrictions ask for it, registering in the background. Background registration
 * reads the site key from restrictions, falls back to a keyless request once when the server
 * rejects the key, and on success stores the same values the registration screen stores and
 * schedules the sync alarms.
 */
package com.welvito.androidfilter.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;

import com.welvito.androidfilter.activity.BackgroundVPNRequestActivity;
import com.welvito.androidfilter.api.API;
import com.welvito.androidfilter.api.model.useragent.RegisterResponse;
import com.welvito.androidfilter.util.HostnameProvider;
import com.welvito.androidfilter.util.IPPortPair;
import com.welvito.androidfilter.util.LogFactory;
import com.welvito.androidfilter.util.preferences.Preferences;

/**
 * Listens for boot events so we can see if we should restart the VPN if necessary
 */
public class BootReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "[BootReceiver]";

    /**
     * A server rejection with a key retries once with a null key; that retry has no key, so a
     * second rejection ends the chain. A failure to send the request is only logged.
     */
    private void beginRegister(Context context, String hostname, String siteKey) {
        LogFactory.writeMessage(context, LOG_TAG, "Trying to register with host '" + hostname + "' and key: " + siteKey);

        API.requestClientID(context, siteKey, new API.RegisterCallback() {
            @Override public void registerFailed(String message) {
                LogFactory.writeMessage(context, LOG_TAG, "ClientID request failed (" + message + ")" );
                if (siteKey != null)
                    beginRegister(context, hostname, null);
            }

            @Override public void registerRequestFailed(Throwable error) {
                LogFactory.writeMessage(context, LOG_TAG, "ClientID request failed sending (" + error.getMessage() + ")" );
            }

            @Override public void registerResponse(RegisterResponse response) {
                if (siteKey != null)
                    Preferences.setSiteKey(context, siteKey);

                processRegisterResponse(context, response, hostname);
                AgentSyncReceiver.scheduleAgentSync(context);
                LocalDomainsSyncReceiver.scheduleSync(context);
            }
        });
    }

    /**
     * Same rule as the registration screen: only a key that trims to exactly 24 characters is
     * returned, otherwise null.
     */
    private String getMDMKey(Context context) {
        RestrictionsManager restrictionsManager = (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);

        if (restrictionsManager == null)
            return null;

        Bundle settings = restrictionsManager.getApplicationRestrictions();

        if (settings != null && settings.containsKey("siteKey")) {
            String siteKey = settings.getString("siteKey");

            if (siteKey != null && siteKey.trim().length() == 24)
                return siteKey.trim();
        }

        return null;
    }

    private void processRegisterResponse(Context context, RegisterResponse response, String host) {
        LogFactory.writeMessage(context, LOG_TAG, "ClientID request successful: " + response );

        Preferences.setClientID(context, response.getId());
        Preferences.setSiteID(context, response.getSiteID());
        Preferences.setGdprFlag(context, response.getGdpr());
        Preferences.setHostname(context, host);

        API.updateAgentInfo(context);
    }

    /**
     * Registration at boot happens only when restrictions hold registerAtBoot = true; a missing
     * service, bundle or key means false.
     */
    private boolean shouldRegister(Context context) {
        RestrictionsManager restrictionsManager = (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);

        if (restrictionsManager == null)
            return false;

        Bundle settings = restrictionsManager.getApplicationRestrictions();

        return settings != null && settings.getBoolean("registerAtBoot", false);
    }

    private void tryRegister(Context context) {
        // A receiver has no screen to ask from, so the identifier is taken without requesting
        // permissions.
        beginRegister(context, HostnameProvider.getDeviceUniqueIdentifierWithoutAskingPermissions(context), getMDMKey(context));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LogFactory.writeMessage(context, LOG_TAG, "OTHER Received a broadcast:", intent );
        if (intent.getAction() != null) {
            if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) || intent.getAction().equals("android.intent.action.LOCKED_BOOT_COMPLETED") ||
                    intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
                LogFactory.writeMessage(context, LOG_TAG, "Received boot broadcast");

                // These run for every matching broadcast, registered or not; AlarmManager alarms
                // do not survive a reboot, so the repeating syncs are set again here.
                API.updateAgentInfo(context);
                AgentSyncReceiver.scheduleAgentSync(context);
                LocalDomainsSyncReceiver.scheduleSync(context);
                HeartbeatSyncReceiver.scheduleHeartbeatSync(context);

                if (Preferences.isClientIDSet(context)) {
                    LogFactory.writeMessage(context, LOG_TAG, "Client ID is set, trying to start VPN." );
                    // The DNS addresses can be overridden through system properties, otherwise the
                    // built-in defaults are used, both on port 53.
                    BackgroundVPNRequestActivity.requestVPNAccess(
                            context,
                            new IPPortPair(System.getProperty("androidfilter.dns1", "203.0.113.36"), 53, false),
                            new IPPortPair(System.getProperty("androidfilter.dns2", "203.0.113.37"), 53, false),
                            Preferences.getClientID(context));
                } else {
                    // Registration completes asynchronously and its success path does not start
                    // the VPN, so this message is logged even when a registration is under way.
                    if (shouldRegister(context))
                        tryRegister(context);


                    LogFactory.writeMessage(context, LOG_TAG, "The ClientID is not set. The VPN will not be started." );
                }
            }
        }
    }
}
