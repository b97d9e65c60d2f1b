package com.welvito.androidfilter.service

import com.welvito.androidfilter.util.IPPortPair
import com.welvito.androidfilter.util.proxy.FilterUdpHandle
import org.minidns.dnsmessage.Question
import org.minidns.record.Record
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.util.UUID

/**
 * Asks the filtering resolvers for the configuration-sync TXT record, tagged like the filtered queries.
 */
class DnsService {
    /**
     * Sends the question over UDP to each upstream in turn, the next one after a timeout (milliseconds, 3000
     * when null), and returns the first answer's bytes.
     */
    fun query(clientUUID: UUID, userId: Long?, upstreams: Set<IPPortPair>, timeout: Int?): ByteArray {
        val ednsRecord = FilterUdpHandle(clientUUID, userId, emptySet(), null).getEDNSRecord()
        val query = Question("configurationsync.example", Record.TYPE.TXT).asMessageBuilder()
            .setRecursionDesired(true).addAdditionalResourceRecord(ednsRecord).build().toArray()
        var failure: IOException = IOException("No upstream DNS server given")
        for (upstream in upstreams) {
            try {
                DatagramSocket().use { socket ->
                    socket.soTimeout = timeout ?: 3000
                    socket.send(DatagramPacket(query, query.size, InetAddress.getByName(upstream.ip), upstream.port))
                    val answer = DatagramPacket(ByteArray(4096), 4096)
                    socket.receive(answer)
                    return answer.data.copyOf(answer.length)
                }
            } catch (e: SocketTimeoutException) {
                failure = e
            }
        }
        throw failure
    }
}
