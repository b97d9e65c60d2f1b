package com.welvito.androidfilter.util.proxy

import app.dns.ForwardedQuery
import app.dns.OriginalEnvelope
import app.dns.RemappedDestination
import tunnel.DeviceWriteToken
import tunnel.DnsRequest

import org.minidns.dnsmessage.DnsMessage
import org.minidns.dnsname.DnsName
import org.minidns.edns.Edns
import org.minidns.edns.EdnsOption
import org.minidns.record.OPT
import org.minidns.record.Record

import com.welvito.androidfilter.util.IPPortPair

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import java.net.DatagramPacket
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.UnknownHostException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.UUID

/**
 * @property clientUUID The UUID of the client
 * @property userId The user id to use. This allows having more than one end user behind the same UUID
 * @property upstreamDNSServers Upstream DNS servers to use for requests
 * @property serversToHandle If the UDP proxy should proxy DNS requests to only a specific list of servers, specify them here. Pass "null"
 * to proxy all of them.
 */
open class FilterUdpHandle(
    val clientUUID: UUID,
    userId: Long?,
    upstreamDNSServers: Set<IPPortPair>,
    val serversToHandle: Set<String>?,
) :
    ForwardedQuery() {
    /**
     * Filled by the resolve job and read by remapDestination only after that job has completed.
     */
    private val upstreamServers = mutableMapOf<InetAddress, Int>()

    /** Used to resolve all addresses in the beginning (when the proxy gets initialized). **/
    private val inetResolveJob = GlobalScope.launch {
        // An unresolvable host is skipped, so the servers after it are still added.
        upstreamDNSServers.forEach { dnsServer ->
            try {
                val address = InetAddress.getByName(dnsServer.ip)
                upstreamServers[address] = dnsServer.port
            } catch (e: UnknownHostException) {
            }
        }
    }

    override val handlesSpecificRequests: Boolean
        get() = false

    /**
     * The user id of the remote host. Null if none is in use
     */
    private val userIdBytes: ByteArray? = if (userId != null) {
        val bytes = ByteBuffer.wrap(ByteArray(8)).order(ByteOrder.BIG_ENDIAN).putLong(userId).array()
        // Keeps only the low 32 bits: userId 0x1_0000_0005 becomes 00 00 00 05.
        bytes.copyOfRange(4, 8)
    } else {
        null
    }

    /**
     * The UUID of the remote host. Needs to get mapped into a big endian byte array for UUIDs
     */
    private val uuidBytes: ByteArray =
        ByteArray(16).also { array ->
            // Map a UUID into a big endian directed 16 byte array
            ByteBuffer.wrap(array).order(ByteOrder.BIG_ENDIAN)
                .putLong(clientUUID.mostSignificantBits)
                .putLong(clientUUID.leastSignificantBits).run {
                    // Read the written bytes back into a temporary array
                    val tempArray = IntArray(array.size)
                    // The puts leave the position at 16, so reading starts again from 0.
                    position(0)
                    var index = 0
                    while (remaining() != 0) {
                        // The sign extension here is undone by toByte below, so byte values
                        // survive the round trip.
                        tempArray[index] = get().toInt()
                        index++
                    }

                    // Swap @clientId byte order
                    tempArray[0] = tempArray.elementAt(3).also { tempArray[3] = tempArray[0] }
                    // Reverses bytes 0-3 and swaps 4-5 and 6-7; bytes 8-15 keep their order.
                    tempArray[1] = tempArray.elementAt(2).also { tempArray[2] = tempArray[1] }
                    tempArray[4] = tempArray.elementAt(5).also { tempArray[5] = tempArray[4] }
                    tempArray[6] = tempArray.elementAt(7).also { tempArray[7] = tempArray[6] }

                    for (counter in array.indices) {
                        array[counter] = tempArray[counter].toByte()
                    }
                }
        }

    override fun shouldHandleRequest(dnsMessage: DnsMessage): Boolean {
        return true
    }

    private fun selectAddressOrNull(destination: RemappedDestination): InetAddress? {
        val addresses = destination.resolver.resolveOrGetResultOrNull(true) ?: return null
        // With both versions enabled any address matches; otherwise the first address is used as a
        // fallback whatever its version.
        val address = addresses.firstOrNull {
            it is Inet4Address && ipv4Enabled
                    || it is Inet6Address && ipv6Enabled
                    || (ipv4Enabled && ipv6Enabled)
        } ?: addresses.firstOrNull()
        // This only happens for an empty list; a null list has already returned null.
        if (address == null) {
            throw IllegalStateException("The given UpstreamAddress doesn't have an address for the requested IP version (IPv4: $ipv4Enabled, IPv6: $ipv6Enabled)")
        }
        return address
    }

    override fun forwardDnsQuestion(
        deviceWriteToken: DeviceWriteToken,
        dnsMessage: DnsMessage,
        originalEnvelope: OriginalEnvelope,
        realDestination: RemappedDestination,
    ) {
        // Without an address the query is dropped and nothing is sent back.
        val address = selectAddressOrNull(realDestination) ?: return

        // Queries of type SVCB are not forwarded. MiniDNS knows no SVCB type and parses it as the type it gives 64.
        if (dnsMessage.questions.firstOrNull()?.type == Record.TYPE.getType(DnsRecordTypes.SVCB.value)) {
            return
        }

        // This mutates the caller's message and must come before serialization. An OPT record of the
        // device's own is replaced, as a message may carry only one.
        dnsMessage.additionalSection.removeAll { it.type == Record.TYPE.OPT }
        dnsMessage.additionalSection.add(getEDNSRecord())
        val packetBytes = dnsMessage.toArray()
        sendPacketToUpstreamDNSServer(
            deviceWriteToken,
            DatagramPacket(
                packetBytes, packetBytes.size, address, realDestination.port,
            ),
            originalEnvelope,
        )
    }

    /**
     * The EDNS data to use for sending to the target
     */
    internal fun getEDNSData(): List<EdnsOption> {
        val list = mutableListOf<EdnsOption>()
        list.add(
            EdnsOption.parse(EDNSFields.ClientID.optionCode, uuidBytes)
        )
        // The UserID option is left out when no user id was given.
        userIdBytes?.let { list.add(EdnsOption.parse(EDNSFields.UserID.optionCode, it)) }

        return list
    }

    /**
     * The EDNS record to use for sending to the target
     */
    internal fun getEDNSRecord(): Record<OPT> {
        val ednsRecord = Record(
            DnsName.ROOT,
            Record.TYPE.OPT,
            4096,
            1L,
            OPT(getEDNSData()),
        )

        return Edns(ednsRecord).asRecord()
    }

    override fun informFailedRequest(request: DnsRequest, e: Throwable?) {
    }

    override fun modifyUpstreamResponse(dnsMessage: DnsMessage): DnsMessage {
        return dnsMessage
    }

    override fun shouldModifyUpstreamResponse(dnsMessage: DnsMessage): Boolean {
        return false
    }

    /**
     * Override all ports of the UDP DNS servers with the given
     * port (e. g. 5053)
     */
    internal fun overridePort(port: Int) {
        upstreamServers.forEach {
            // Only keys already present are changed, so servers resolved after this call keep
            // their configured port.
            upstreamServers[it.key] = port
        }
    }

    override fun remapDestination(
        destinationAddress: InetAddress,
        destinationPort: Int,
    ): RemappedDestination {
        // Do not try to get there again if the job hasn't finished yet
        while (!inetResolveJob.isCompleted) {
            // This blocks the calling thread until resolution has finished or failed.
            Thread.sleep(2)
        }

        // A random upstream is picked per query; random() throws if no server was resolved.
        val address = upstreamServers.entries.random()
        return RemappedDestination(address.key, address.value)
    }

    override fun shouldHandleDestination(destinationAddress: InetAddress, destinationPort: Int): Boolean {
        serversToHandle?.let { servers ->
            if (!servers.any { it.lowercase(Locale.ROOT) == destinationAddress.hostAddress?.lowercase(Locale.ROOT) }) {
                // The hostAddress text is compared ignoring case, so IPv6 entries must use Java's
                // uncompressed form, such as 0:0:0:0:0:0:0:1.
                return false
            }
        }
        return true
    }
}
