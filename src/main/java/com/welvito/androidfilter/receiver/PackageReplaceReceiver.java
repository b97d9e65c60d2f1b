/*
 * On an app-update broadcast, refreshes agent info and, if a client ID is stored, asks
 * BackgroundVPNRequestActivity to bring the VPN back up. It uses the same two default upstreams as
 * elsewhere: a system property or a built-in address, on port 53. Other actions are only logged.
 */
package com.welvito.androidfilter.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welvito.androidfilter.activity.BackgroundVPNRequestActivity;
import com.welvito.androidfilter.api.API;
import com.welvito.androidfilter.util.IPPortPair;
import com.welvito.androidfilter.util.LogFactory;
import com.welvito.androidfilter.util.preferences.Preferences;

public class PackageReplaceReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = "[GeneralReceiver]";

    public PackageReplaceReceiver() {
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        LogFactory.writeMessage(context, LOG_TAG, "Received a broadcast:", intent);
        if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
            LogFactory.writeMessage(context, LOG_TAG, "Package was updated, trying to run VPN", intent);
            API.updateAgentInfo(context);
            // Without a client ID no VPN is requested, as VPNService also refuses a
            // settings-triggered start without one.
            if (Preferences.isClientIDSet(context)) {
                LogFactory.writeMessage(context, LOG_TAG, "Client ID is set, trying to start VPN.");
                BackgroundVPNRequestActivity.requestVPNAccess(context, new IPPortPair(System.getProperty("androidfilter.dns1", "203.0.113.36"), 53, false),
                        new IPPortPair(System.getProperty("androidfilter.dns2", "203.0.113.37"), 53, false),
                        Preferences.getClientID(context));
            } else {
                LogFactory.writeMessage(context, LOG_TAG, "The ClientID is not set. The VPN will not be started.");
            }
        }
    }
}
