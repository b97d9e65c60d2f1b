/*
 * Turns a connectivity broadcast into a connected flag and a network type, and passes them to
 * ConnectivityChangeDetector, but only while the detector is still running.
 */
package com.welvito.androidfilter.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Forwards connectivity change broadcasts to the detector.
 */
class ConnectivityChangeReceiver extends BroadcastReceiver {
    final ConnectivityChangeDetector detector;

    ConnectivityChangeReceiver(ConnectivityChangeDetector detector) {
        this.detector = detector;
    }
    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (detector.running) {
            // Connectivity is assumed unless the no-connectivity extra is present. A missing
            // network type becomes -1, which the detector maps to OTHER when connected.
            final boolean isConnected = !intent.hasExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY);
            final int networkType = intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, -1);
            detector.handleConnectivityChange(isConnected, networkType);
        }
    }
}
