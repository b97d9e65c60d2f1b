/*
 * Replaces only the transport of FilterUdpHandle's sending. A socket from createSocket is
 * protected from the tunnel, connects to the packet's address and port, writes one length-prefixed
 * message and reads one back. The answer then takes the shared deliverUpstreamAnswer path, and any
 * exception goes to failedRequest. Subclasses change only createSocket.
 */
package com.welvito.androidfilter.util.proxy

import app.dns.OriginalEnvelope
import com.welvito.androidfilter.util.IPPortPair
import tunnel.DeviceWriteToken
import tunnel.DnsRequest
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.DatagramPacket
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID

/**
 * [FilterUdpHandle]'s rules over DNS over TCP: each query goes on a connection of its own, behind a two-byte length.
 */
open class FilterTcpHandle(
    clientUUID: UUID,
    userId: Long?,
    upstreamDNSServers: Set<IPPortPair>,
    serversToHandle: Set<String>?,
) : FilterUdpHandle(clientUUID, userId, upstreamDNSServers, serversToHandle) {

    /**
     * Returned unconnected. The caller protects it and sets its timeout before connecting.
     */
    protected open fun createSocket(): Socket = Socket()

    override fun sendPacketToUpstreamDNSServer(deviceWriteToken: DeviceWriteToken, outgoingPacket: DatagramPacket, originalEnvelope: OriginalEnvelope?) {
        try {
            val answer = createSocket().use { socket ->
                dnsPacketProxy?.tunnelHandle?.protect(socket)
                // soTimeout bounds each read, while the connect call below has its own timeout for
                // establishing the connection.
                socket.soTimeout = UPSTREAM_TIMEOUT_MS
                socket.connect(InetSocketAddress(outgoingPacket.address, outgoingPacket.port), UPSTREAM_TIMEOUT_MS)
                DataOutputStream(socket.getOutputStream()).run {
                    // writeShort keeps only the low 16 bits of the length, so this framing fits
                    // messages of up to 65535 bytes.
                    writeShort(outgoingPacket.length)
                    write(outgoingPacket.data, outgoingPacket.offset, outgoingPacket.length)
                    flush()
                }
                // readUnsignedShort gives a length from 0 to 65535. readFully blocks until that
                // many bytes arrive, or throws EOFException if the stream ends first.
                DataInputStream(socket.getInputStream()).run { ByteArray(readUnsignedShort()).also { readFully(it) } }
            }
            deliverUpstreamAnswer(deviceWriteToken, answer)
        } catch (e: Exception) {
            failedRequest(DnsRequest(outgoingPacket, originalEnvelope), e)
        }
    }
}
