/*
 * Builds a local VPN tunnel that sends the device's DNS traffic through a filtering proxy, and
 * runs that proxy until it is stopped. ProxyLauncher sets up a VpnService.Builder with DNS
 * servers, routes, interface addresses and excluded packages. It then picks a forwarding handle
 * for the chosen protocol and wraps it, together with bypass handlers, in a FilterProxy. A
 * VpnProxy serves that proxy on the established tunnel. startProxy fills the nullable fields and
 * stop clears them again, while the companion's shared set of query loggers receives the events
 * relayed by queryListener.
 */
package com.welvito.androidfilter.util.proxy

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.RestrictionsManager
import android.content.pm.PackageManager
import android.hardware.display.DisplayManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.system.OsConstants

import dns.DropPacketsHandler
import dns.DhcpBypassHandler
import app.dns.ForwardedQuery
import app.dns.QueryLogger
import app.dns.RemappedDestination
import app.tls.TLSUpstreamAddress

import tunnel.DnsRequest
import vpn.LibraryEvents
import vpn.LibraryLogger
import vpn.TunnelUtils
import vpn.VpnProxy

import concurrency.ProxyScope

import org.minidns.dnsmessage.DnsMessage

import com.welvito.androidfilter.R
import com.welvito.androidfilter.activity.MainActivity
import com.welvito.androidfilter.service.PreferredProtocol
import com.welvito.androidfilter.service.VPNService
import com.welvito.androidfilter.util.IPPortPair
import com.welvito.androidfilter.util.LogFactory
import com.welvito.androidfilter.util.PublicDNSServers
import com.welvito.androidfilter.util.Util
import com.welvito.androidfilter.util.preferences.Preferences

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.util.UUID
import java.util.logging.Level

/**
 * Allows comparing a Level.class instance
 */
operator fun Level.compareTo(otherLevel: Level): Int {
    // Orders levels by their integer value, so INFO (800) compared with WARNING (900) gives a
    // negative result and `level >= logLevel` works on Level objects.
    return intValue().compareTo(otherLevel.intValue())
}

fun ConnectivityManager.isVpnNetwork(network: Network): Boolean {
    // When the network has no capabilities (null), the comparison with true yields false rather
    // than an exception.
    return getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
}

/**
 * context is both the VpnService whose Builder is used and the Context for system services,
 * preferences and the client id; upstreamServers feed the tunnel's DNS servers and routes.
 */
class ProxyLauncher(val context: VPNService, val upstreamServers: List<IPPortPair>, val protocol: PreferredProtocol) {

    companion object {
        /**
         * Kept in the companion, so loggers added here are shared by every launcher instance and
         * reach queryListener's relays.
         */
        private val queryListeners: MutableSet<QueryLogger> = mutableSetOf()
        const val logTag = "[ProxyLauncher]"
        val interfaceAddressPrefixes = setOf("192.168.0/24", "172.18.234/12", "10.18.234/8")
        fun addQueryLogger(logger: QueryLogger) { queryListeners.add(logger) }
        fun removeQueryLogger(logger: QueryLogger) { queryListeners.remove(logger) }
        const val logQueriesInDebug = true
    }

    /**
     * Lazy, so the system service is only fetched when a restriction is first read.
     */
    private val restrictionsManager by lazy { context.getSystemService(Context.RESTRICTIONS_SERVICE) as RestrictionsManager }
    /**
     * Defaults to true when the key is absent, but to false when there is no restrictions bundle
     * at all.
     */
    private fun allowWhatsappCalls() = restrictionsManager.applicationRestrictions?.getBoolean("allowWhatsappCalls", true) ?: false
    /**
     * False unless the managed restriction is present and set to true.
     */
    private fun blockPrivateDNS() = restrictionsManager.applicationRestrictions?.getBoolean("blockPrivateDNS", false) ?: false

    /**
     * These four are set by startProxy and reset to null by stop; isRunning can only be changed
     * from inside the class.
     */
    private var tunnel: ParcelFileDescriptor? = null
    private var vpnProxy: VpnProxy? = null
    private var dnsProxy: FilterProxy? = null
    private var filterHandle: ForwardedQuery? = null
    var isRunning = false; private set

    private fun createBuilder(): VpnService.Builder {
        val builder = context.Builder()
        builder.setSession(context.getString(R.string.app_name))
        // Each upstream server is both a DNS server of the tunnel and a host route into it: /128
        // for IPv6, /32 otherwise.
        upstreamServers.forEach { builder.addDnsServer(it.ip); builder.addRoute(it.ip, if (it.isIpv6) 128 else 32) }

        // All exclusions share one try, so a NameNotFoundException from one package skips the
        // exclusions listed after it.
        try {
            builder.addDisallowedApplication("com.android.vending")

            // Excludes this app's own package, so its traffic does not pass through its own
            // tunnel.
            builder.addDisallowedApplication(context.packageName)

            // whatsapp for call feature
            if (allowWhatsappCalls()) {
                builder.addDisallowedApplication("com.whatsapp")
            }

        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        builder.setMtu(1500)
        // From Android S on, a PendingIntent must declare its mutability, so FLAG_MUTABLE is added
        // there; older versions use FLAG_CANCEL_CURRENT.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_CANCEL_CURRENT


        // Open the app from the system VPN settings
        builder.setConfigureIntent(
            PendingIntent.getActivity(
                context,
                1,
                Intent(context, MainActivity::class.java),
                flags
            )
        )

        // Both families are allowed so neither IPv4 nor IPv6 traffic is blocked merely for lacking
        // a tunnel address of that family.
        builder.allowFamily(OsConstants.AF_INET6)
        builder.allowFamily(OsConstants.AF_INET)

        PublicDNSServers.configureRoutesForVPN(builder)

        val dhcpDnsServers = getDhcpDnsServers()
        val deviceHasIpv6Connectivity = hasDeviceIpv6Address()
        // An IPv4 address is added unless the device has IPv6 only: no IPv6 at all, or IPv4
        // present, both enter this branch.
        if (!deviceHasIpv6Connectivity || hasDeviceIpv4Address()) {
            // Use the first prefix the system accepts, else fall back to 192.168.0.10/24
            var addressAdded = false
            for (addressPrefix in interfaceAddressPrefixes) {
                val (base, prefix) = addressPrefix.split("/")
                val prefixLength = prefix.toInt()
                try {
                    // addAddress throws IllegalArgumentException for an address the system
                    // rejects, which moves on to the next prefix.
                    builder.addAddress("$base.134", prefixLength)
                } catch (e: IllegalArgumentException) {
                    continue
                }
                addressAdded = true
                break
            }
            if (!addressAdded) {
                // Reached only when every prefix in interfaceAddressPrefixes was rejected.
                builder.addAddress("192.168.0.10", 24)
            }
            // Add DHCP DNS Servers to not break WiFi over Ethernet adapters
            dhcpDnsServers.forEach {
                // Only IPv4 DHCP servers get a route in this branch; IPv6 ones are handled below.
                if (it is Inet4Address) {
                    builder.addRoute(it, 32)
                }
            }
        }

        if (deviceHasIpv6Connectivity) {
            // Retry with another random address if the system rejects one, giving up after 5 attempts
            var numberAttempt = 0
            while (true) {
                try {
                    // Util.randomLocalIPv6Address is called again on each pass, so each retry can
                    // offer a different address.
                    builder.addAddress(Util.randomLocalIPv6Address(), 48)
                } catch (e: IllegalArgumentException) {
                    if (numberAttempt >= 5) throw e
                    if (++numberAttempt < 5) continue
                }
                break
            }
            // Add DHCP DNS Servers to not break WiFi over Ethernet adapters
            dhcpDnsServers.forEach {
                if (it is Inet6Address) {
                    builder.addRoute(it, 128)
                }
            }
        }

        if (Util.isPrivateDNSActive(context) && blockPrivateDNS()) {
            LogFactory.writeMessage(logTag,
                "Private DNS is active. Intercepting all DNS traffic to block internet access.")
            builder.addRoute("0.0.0.0", 0)
        }
        return builder
    }

    private fun createProxyBypassHandlers(): List<ForwardedQuery> {
        val localDomainsString = restrictionsManager.applicationRestrictions?.getString("localDomains")
        // Dots at either end are trimmed, so ".corp.local." becomes "corp.local"; with no
        // restriction the list is empty.
        val localDomains = localDomainsString?.split(",")?.map { it.trim('.') } ?: emptyList()
        val handlers = mutableListOf<ForwardedQuery>()
        var dnsServer: InetAddress? = null
        // Scan each network for their dns suffix in order to route local suffixes to local dns servers
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Only connected, non-VPN networks that have both search domains and DNS servers yield a
        // handler; dnsServer ends as the first server of the last such network.
        for (network in cm.allNetworks) {
            var networkInfo: NetworkInfo? = null;
            try {
                networkInfo = cm.getNetworkInfo(network)
            } catch (e: NullPointerException) {}
            if (networkInfo == null) continue
            if (!networkInfo.isConnected) continue
            if (cm.isVpnNetwork(network)) continue
            val linkProperties = cm.getLinkProperties(network) ?: continue
            if (linkProperties.domains.isNullOrBlank()) continue
            if (linkProperties.dnsServers.isEmpty()) continue
            dnsServer = linkProperties.dnsServers[0]
            // Each handler gets the network's own comma-separated domains plus the restriction
            // domains, all sent to the network's first DNS server.
            handlers.add(ProxyBypassHandler(linkProperties.domains!!.split(",") + localDomains, linkProperties.dnsServers[0]))
        }
        getDhcpDnsServers().let { dhcpDnsServers ->
            if (dhcpDnsServers.isNotEmpty()) {
                // The lambda returns the first DHCP server of the list taken when the handlers
                // were built.
                handlers.add(DhcpBypassHandler({ dhcpDnsServers.first() }))
            }
        }

        val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        // Added on every start, after the bypass handlers, in DROP_PACKETS mode with an empty
        // callback.
        handlers.add(DropPacketsHandler(cm, displayManager, DropPacketsHandler.Mode.DROP_PACKETS, { }, scope = ProxyScope))

        val localDomainsList = Preferences.getLocalDomains(context).toList()
        if (localDomainsList.isNotEmpty()) {
            val localResolvers = Preferences.getLocalResolvers(context)
            // A set, so a resolver that appears in several sources is kept once.
            val localResolversList = mutableSetOf<String>()

            if (localResolvers.isNotEmpty()) {
                localResolversList.addAll(localResolvers)
            }

            dnsServer?.let {
                localResolversList.add(it.hostAddress)
            }

            // The system properties can replace either fixed fallback resolver; both are always
            // added after the configured and network ones.
            localResolversList.add(System.getProperty("androidfilter.dns1", "203.0.113.36"))
            localResolversList.add(System.getProperty("androidfilter.dns2", "203.0.113.37"))

            LogFactory.writeMessage(context, logTag, "Sending domains $localDomainsList to $localResolversList")
            // InetAddress.getByName turns each entry into an address; an entry it cannot resolve
            // throws UnknownHostException out of startProxy.
            handlers.add(ProxyBypassHandler(localDomainsList, localResolversList.map { InetAddress.getByName(it) }))
        }

        return handlers
    }

    /**
     * Returns the DNS servers of the first connected non-VPN network in allNetworks order, or an
     * empty list if none has link properties.
     */
    private fun getDhcpDnsServers(): List<InetAddress> {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        for (network in cm.allNetworks) {
            var networkInfo: NetworkInfo? = null;
            try {
                networkInfo = cm.getNetworkInfo(network)
            } catch (e: NullPointerException) {}
            if (networkInfo == null) continue
            val capabilities = cm.getNetworkCapabilities(network) ?: continue
            if (networkInfo.isConnected && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {
                val linkProperties = cm.getLinkProperties(network) ?: continue
                return linkProperties.dnsServers
            }
        }
        return emptyList()
    }

    /**
     * True as soon as a connected non-VPN network has a non-loopback IPv6 link address; with no
     * network fully checked, for example none connected, it also returns true.
     */
    private fun hasDeviceIpv6Address(): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        var hasCheckedNetworks = false
        for (network in cm.allNetworks) {
            var networkInfo: NetworkInfo? = null;
            try {
                networkInfo = cm.getNetworkInfo(network)
            } catch (e: NullPointerException) {}
            if (networkInfo == null) continue
            val capabilities = cm.getNetworkCapabilities(network) ?: continue
            if (!networkInfo.isConnected || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) continue
            val linkProperties = cm.getLinkProperties(network) ?: continue
            val addresses = linkProperties.linkAddresses
            if (addresses.any { it.address is Inet6Address && !it.address.isLoopbackAddress }) {
                return true
            }
            hasCheckedNetworks = true
        }
        // If no network could be checked, assume IPv6 exists to be safe.
        return !hasCheckedNetworks
    }

    /**
     * TLS is preferred only when the restriction says so; it is passed to the adaptive handle.
     */
    private fun preferTLS() =
        restrictionsManager.applicationRestrictions?.getBoolean("useTls", false) ?: false

    /**
     * Same scan as hasDeviceIpv6Address but for IPv4 addresses; it is public, unlike its IPv6
     * counterpart.
     */
    fun hasDeviceIpv4Address(): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        var hasCheckedNetworks = false
        for (network in cm.allNetworks) {
            var networkInfo: NetworkInfo? = null;
            try {
                networkInfo = cm.getNetworkInfo(network)
            } catch (e: NullPointerException) {}
            if (networkInfo == null) continue
            val capabilities = cm.getNetworkCapabilities(network) ?: continue
            if (!networkInfo.isConnected || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) continue
            val linkProperties = cm.getLinkProperties(network) ?: continue
            val addresses = linkProperties.linkAddresses
            if (addresses.any { it.address is Inet4Address && !it.address.isLoopbackAddress }) {
                return true
            }
            hasCheckedNetworks = true
        }
        // If no network could be checked, assume IPv4 exists to be safe.
        return !hasCheckedNetworks
    }

    /**
     * Order matters: the tunnel is established first, then the handle and FilterProxy are built,
     * IP versions set, and the VpnProxy started on the tunnel; tunnel!! needs establish to have
     * returned a descriptor.
     */
    fun startProxy() {
        val userId = Preferences.getUserId(context)
        LogFactory.writeMessage(context, logTag, "Starting proxy with userID $userId")
        this.tunnel = createBuilder().establish()
        // TLS uses the two fixed TLS addresses instead of upstreamServers; ADAPTIVE gets both sets
        // plus the preferTLS restriction.
        this.filterHandle = when (this.protocol) {
            PreferredProtocol.UDP -> FilterUdpHandle(
                UUID.fromString(context.clientId),
                userId,
                upstreamServers.toSet(),
                null
            )
            PreferredProtocol.TCP -> FilterTcpHandle(
                UUID.fromString(context.clientId),
                userId,
                upstreamServers.toSet(),
                null
            )
            PreferredProtocol.TLS -> FilterTlsHandle(
                UUID.fromString(context.clientId),
                userId,
                setOf(
                    TLSUpstreamAddress("dns1.resolver.example"),
                    TLSUpstreamAddress("dns2.resolver.example")
                ),
                null
            )
            PreferredProtocol.ADAPTIVE -> TransparentProxyAwareFilterHandle(
                UUID.fromString(context.clientId), userId,
                setOf(TLSUpstreamAddress("dns1.resolver.example"), TLSUpstreamAddress("dns2.resolver.example")),
                upstreamServers.toSet(),
                null,
                preferTLS()
            )
        }
        // queryListener is declared further down but is set when the launcher is constructed, so
        // it is ready before startProxy runs.
        this.dnsProxy = FilterProxy(this.filterHandle!!, createProxyBypassHandlers(), null, queryListener)

        val deviceHasIpv6Connectivity = hasDeviceIpv6Address()

        // Worked cases: IPv6 only disables IPv4; no IPv6 disables IPv6; both present disables
        // neither.
        val disableIpv4 = deviceHasIpv6Connectivity && !hasDeviceIpv4Address()
        val disableIpv6 = !deviceHasIpv6Connectivity

        // These flags steer each handle's address choice, as in
        // FilterUdpHandle.selectAddressOrNull picking an IPv4 or IPv6 upstream address.
        dnsProxy?.dnsHandles?.forEach {
            // Disable IPv4 if the device only has IPv6 connectivity
            it.ipv4Enabled = !disableIpv4
            // Do not try to filter IPv6 domains if there is no IPv6 connectivity
            it.ipv6Enabled = !disableIpv6
        }

        val library = VpnProxy(
            dnsProxy!!,
            vpnService = context,
            logger = object : LibraryLogger() {
                // Messages below INFO, such as FINE (500), are dropped by the compareTo operator
                // above.
                val logLevel: Level = Level.INFO

                // The message lambda runs only once the level passes, so suppressed messages are
                // never built.
                override fun logMessage(message: () -> String, level: Level) {
                    if (level >= this.logLevel) {
                        LogFactory.writeMessage(
                            context,
                            "VPN-LIBRARY, $level",
                            message()
                        )
                    }
                }

                override fun logMessage(message: String, level: Level) {
                    if (level >= this.logLevel) {
                        LogFactory.writeMessage(
                            context,
                            "VPN-LIBRARY, $level",
                            message
                        )
                    }
                }
            },
            events = object : LibraryEvents {
                override fun logException(
                    ex: Exception,
                    stackTrace: Boolean,
                    level: Level
                ) {
                    // With stackTrace set the exception is written as a stack trace; otherwise its
                    // trace is turned into plain message text.
                    if (stackTrace) {
                        LogFactory.writeStackTrace(
                            context,
                            "VPN-LIBRARY, $level",
                            ex
                        )
                    } else {
                        LogFactory.writeMessage(
                            context,
                            "VPN-LIBRARY, $level",
                            LogFactory.stacktraceToString(ex)
                        )
                    }
                }

                override fun failedRequest(
                    question: DnsRequest,
                    ex: Throwable?
                ) {
                    // A failed request with no throwable is not logged.
                    ex?.let {
                        LogFactory.writeMessage(
                            context,
                            "VPN-LIBRARY",
                            "A request failed: ${LogFactory.stacktraceToString(it)}"
                        )
                    }
                }
            }
        )
        vpnProxy = library
        library.start(tunnel!!)
        this.isRunning = true
    }

    fun stop() {
        // isRunning is cleared first, and the proxy is stopped before the tunnel it reads from is
        // closed; if nothing was started, the null checks skip every step.
        this.isRunning = false
        this.vpnProxy?.stop()
        this.tunnel?.let { TunnelUtils.close(it) }
        this.vpnProxy = null
        this.filterHandle = null
        this.dnsProxy = null
        this.tunnel = null
    }

    /**
     * Relays each event to every logger in the companion's set; cleanup does nothing here.
     */
    private val queryListener = object : QueryLogger {
        override fun onDeviceQuery(
            questionMessage: DnsMessage,
            ipVersion: Int
        ) {
            queryListeners.forEach { it.onDeviceQuery(questionMessage, ipVersion) }
        }

        override fun cleanup() {}

        override fun onQueryForwarded(
            questionMessage: DnsMessage,
            destination: RemappedDestination,
            usedHandle: ForwardedQuery
        ) {
            queryListeners.forEach { it.onQueryForwarded(questionMessage, destination, usedHandle) }
        }

        override fun onQueryResponse(
            responseMessage: DnsMessage,
            source: QueryLogger.ResponseSource
        ) {
            queryListeners.forEach { it.onQueryResponse(responseMessage, source) }
        }

    }
}
