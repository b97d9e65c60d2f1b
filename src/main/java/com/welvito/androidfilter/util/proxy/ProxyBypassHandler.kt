/*
 * Claims a query by its question name alone and accepts any destination. It then sends the
 * unchanged message through the inherited UDP path to the first server on port 53.
 */
package com.welvito.androidfilter.util.proxy

import app.dns.ForwardedQuery
import app.dns.RemappedDestination
import org.minidns.dnsmessage.DnsMessage
import java.net.InetAddress
import java.util.Locale

/**
 * Sends the questions for the given domains, or names under them, unchanged to the first given server on port 53.
 */
class ProxyBypassHandler(domains: List<String>, private val servers: List<InetAddress>) : ForwardedQuery() {
    constructor(domains: List<String>, server: InetAddress) : this(domains, listOf(server))

    /**
     * Each domain is normalised once. For example, " Example.COM. " becomes "example.com", and
     * entries that end up blank are dropped.
     */
    private val domains = domains.map { it.trim().trimEnd('.').lowercase(Locale.ROOT) }.filter { it.isNotEmpty() }

    override val handlesSpecificRequests: Boolean
        get() = true

    override fun shouldHandleRequest(dnsMessage: DnsMessage): Boolean {
        val name = dnsMessage.question?.name?.toString()?.trimEnd('.')?.lowercase(Locale.ROOT) ?: return false
        return domains.any { name == it || name.endsWith(".$it") }
    }

    override fun shouldHandleDestination(destinationAddress: InetAddress, port: Int) = true

    /**
     * With an empty server list, first() throws NoSuchElementException.
     */
    override fun remapDestination(destinationAddress: InetAddress, port: Int) = RemappedDestination(servers.first(), 53)
}
