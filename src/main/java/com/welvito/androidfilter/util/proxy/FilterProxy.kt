/*
 * Routes each device query. The listener hears of it first, then the handles are tried in list
 * order, and the chosen handle remaps the destination and forwards the question. The constructor
 * injects this proxy into every handle, including the fallback, so they can reach its tunnel,
 * events and listener. cleanup visits the same handles.
 */
package com.welvito.androidfilter.util.proxy

import app.dns.ForwardedQuery
import app.dns.OriginalEnvelope
import app.dns.QueryLogger
import dns.PacketProxy
import org.minidns.dnsmessage.DnsMessage
import tunnel.DeviceWriteToken

/**
 * Hands each device query to the first handle that takes it: the bypass handlers first, then the filter handle,
 * then the fallback handle, if any.
 */
class FilterProxy(
    filterHandle: ForwardedQuery,
    bypassHandlers: List<ForwardedQuery>,
    private val fallbackHandle: ForwardedQuery?,
    queryListener: QueryLogger?,
) : PacketProxy(queryListener) {
    /**
     * Bypass handlers precede the filter handle, so a matching bypass handler wins over filtering.
     */
    val dnsHandles: List<ForwardedQuery> = bypassHandlers + filterHandle

    init {
        (dnsHandles + listOfNotNull(fallbackHandle)).forEach { it.injectPacketProxy(this) }
    }

    override fun handleDeviceQuery(deviceWriteToken: DeviceWriteToken, dnsMessage: DnsMessage, originalEnvelope: OriginalEnvelope) {
        queryListener?.onDeviceQuery(dnsMessage, originalEnvelope.ipVersion)
        val destination = originalEnvelope.destinationAddress
        val port = originalEnvelope.destinationPort
        // A handle qualifies by its destination and, only when handlesSpecificRequests is true,
        // also by the question.
        val handle = dnsHandles.firstOrNull {
            it.shouldHandleDestination(destination, port) && (!it.handlesSpecificRequests || it.shouldHandleRequest(dnsMessage))
        } ?: fallbackHandle ?: return
        val realDestination = handle.remapDestination(destination, port)
        queryListener?.onQueryForwarded(dnsMessage, realDestination, handle)
        handle.forwardDnsQuestion(deviceWriteToken, dnsMessage, originalEnvelope, realDestination)
    }

    override fun cleanup() {
        (dnsHandles + listOfNotNull(fallbackHandle)).forEach { it.cleanup() }
    }
}
