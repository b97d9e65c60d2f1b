package com.welvito.androidfilter.util.proxy

import app.tls.TLSUpstreamAddress
import com.welvito.androidfilter.util.IPPortPair
import java.net.Socket
import java.util.UUID
import javax.net.ssl.SSLSocketFactory

/**
 * [FilterUdpHandle]'s rules over DNS over TLS (port 853 unless the address or [overridePort] says otherwise).
 */
class FilterTlsHandle(
    clientUUID: UUID,
    userId: Long?,
    upstreamDNSServers: Set<TLSUpstreamAddress>,
    serversToHandle: Set<String>?,
) : FilterTcpHandle(clientUUID, userId, upstreamDNSServers.map { IPPortPair(it.host, it.port, false) }.toSet(), serversToHandle) {

    override fun createSocket(): Socket = SSLSocketFactory.getDefault().createSocket()
}
