package com.welvito.androidfilter.util.proxy

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

import java.util.logging.Level

/**
 * Allows comparing a Level.class instance
 */
operator fun Level.compareTo(otherLevel: Level): Int {
    // Orders by numeric severity, so WARNING (900) compares above INFO (800).
    return intValue().compareTo(otherLevel.intValue())
}

fun ConnectivityManager.isVpnNetwork(network: Network): Boolean {
    // When no capabilities are available for the network, this returns false.
    return getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
}
