/*
 * Watches the device's active network and its private DNS state, and reports changes to a
 * ChangeListener. The constructor registers a NetworkCallback, then records the current network.
 * When a network becomes available or is lost, and when ConnectivityChangeReceiver forwards a
 * broadcast, the result funnels into handleConnectivityChange. That method maps it to a
 * NetworkType and calls networkChanged only when the type differs from the last one recorded. Link
 * property changes separately report private DNS being switched on or off. destroy stops reporting
 * and unregisters.
 */
package com.welvito.androidfilter.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;

import com.welvito.androidfilter.util.Util;

class ConnectivityChangeDetector {

    private Context context;
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;
    private BroadcastReceiver connectivityChange;
    private ChangeListener changeListener;
    private NetworkType currentNetwork;
    /**
     * Last private DNS state seen. It is seeded at construction, so only later toggles are
     * reported.
     */
    private boolean previousPrivateDNSState;
    /**
     * Package-visible so ConnectivityChangeReceiver can drop broadcasts after destroy, which
     * clears it before unregistering.
     */
    boolean running = true;
    ConnectivityChangeDetector(Context c, ChangeListener l) {
        context = c;
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        previousPrivateDNSState = Util.isPrivateDNSActive(c);
        changeListener = l;
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        NetworkRequest request = builder.build();
        networkCallback = new ConnectivityManager.NetworkCallback() {
            // Reads the device's active network rather than the network passed in, so a callback
            // for any network reports the overall state.
            private void handleChange() {
                if (running) {
                    final NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                    handleConnectivityChange(info);
                }
            }
            @Override
            public void onAvailable(Network network) {
                handleChange();
            }

            @Override
            public void onLost(Network network) {
                handleChange();
            }

            @Override
            public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                super.onLinkPropertiesChanged(network, linkProperties);
                // isPrivateDnsActive exists only from Android 9, so on older versions toggles are
                // never reported. The listener receives the new state.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && previousPrivateDNSState != linkProperties.isPrivateDnsActive()) {
                    previousPrivateDNSState = linkProperties.isPrivateDnsActive();
                    l.privateDNSToggled(previousPrivateDNSState);
                }
            }

        };
        connectivityManager.registerNetworkCallback(request, networkCallback);
        // Seeds currentNetwork. Because it was still null, this first call records the type
        // without notifying anyone.
        final NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        handleConnectivityChange(info);
    }

    private void handleConnectivityChange(NetworkInfo info) {
        if (info != null) {
            handleConnectivityChange(info.isConnected(), info.getType());
        } else {
            // No active network counts as NONE.
            handleConnectivityChange(NetworkType.NONE);
        }
    }

    private void handleConnectivityChange(NetworkType newNetwork) {
        // VPN transitions are neither reported nor recorded, so a VPN coming up, including this
        // app's own, causes no callback. The next non-VPN type is compared with the one before the
        // VPN.
        if (newNetwork == NetworkType.VPN) {
            return;
        }
        // Example: with WIFI recorded, an incoming MOBILE calls networkChanged(WIFI, MOBILE); a
        // repeated MOBILE calls nothing.
        if (currentNetwork != null && changeListener != null && currentNetwork != newNetwork) {
            changeListener.networkChanged(currentNetwork, newNetwork);
        }
        currentNetwork = newNetwork;
    }

    public void destroy() {
        running = false;
        // Unregisters whichever of the callback or the receiver is held, preferring the callback.
        if (networkCallback != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        } else if (connectivityChange != null) {
            context.unregisterReceiver(connectivityChange);
        }
        connectivityManager = null;
        networkCallback = null;
        context = null;
        changeListener = null;
    }

    public interface ChangeListener {
        void networkChanged(NetworkType oldNetwork, NetworkType newNetwork);
        void privateDNSToggled(boolean privateDNSToggled);
    }

    /**
     * Example: connected with TYPE_MOBILE_DUN gives MOBILE, and connected with an unknown type
     * such as -1 gives OTHER. Not connected gives NONE whatever the type.
     */
    final void handleConnectivityChange(boolean isConnected, int type) {
        NetworkType newNetwork;
        if (!isConnected) {
            newNetwork = NetworkType.NONE;
        } else if (type == ConnectivityManager.TYPE_WIFI) {
            newNetwork = NetworkType.WIFI;
        } else if (type == ConnectivityManager.TYPE_MOBILE || type == ConnectivityManager.TYPE_MOBILE_DUN) {
            newNetwork = NetworkType.MOBILE;
        } else if (type == ConnectivityManager.TYPE_VPN) {
            newNetwork = NetworkType.VPN;
        } else {
            newNetwork = NetworkType.OTHER;
        }
        handleConnectivityChange(newNetwork);
    }

    enum NetworkType {
        WIFI, MOBILE, VPN, OTHER, NONE,
    }
}
