package com.welvito.androidfilter.util

import java.io.Serializable

/**
 * An upstream DNS server: its address, port and address family.
 */
data class IPPortPair(val ip: String, val port: Int, val isIpv6: Boolean) : Serializable
