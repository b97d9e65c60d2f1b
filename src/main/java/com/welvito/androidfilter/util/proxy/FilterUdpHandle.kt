package com.welvito.androidfilter.util.proxy

import Y.L_2
import Y.T_2
import Y.b_2

import z1.q_2
import z1.u_2

import com.welvito.androidfilter.util.IPPortPair

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import java.net.DatagramPacket
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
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
class FilterUdpHandle(
    val clientUUID: UUID,
    userId: Long?,
    upstreamDNSServers: Set<IPPortPair>,
    val serversToHandle: Set<String>?,
) :
    b_2() {
    /**
     * Filled by the resolve job and read by remapDestination only after that job has completed.
     */
    private val upstreamServers = mutableMapOf<InetAddress, Int>()

    /** Used to resolve all addresses in the beginning (when the proxy gets initialized). **/
    private val inetResolveJob = GlobalScope.launch {
        // An unresolvable host throws and ends this loop, so the servers after it are never added.
        upstreamDNSServers.forEach { dnsServer ->
            val address = InetAddress.getByName(dnsServer.ip)
            upstreamServers[address] = dnsServer.port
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

    override fun shouldHandleRequest(dnsMessage: u1.a_2): Boolean {
        return true
    }

    private fun selectAddressOrNull(destination: T_2): InetAddress? {
        val addresses = destination.b().o(true) ?: return null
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
        deviceWriteToken: b0.b_2,
        dnsMessage: u1.a_2,
        originalEnvelope: L_2,
        realDestination: T_2,
    ) {
        // Without an address the query is dropped and nothing is sent back.
        val address = selectAddressOrNull(realDestination) ?: return

        // Queries of type SVCB are not forwarded
        if (dnsMessage.k.firstOrNull()?.b?.b() == DnsRecordTypes.SVCB.value) {
            return
        }

        // This mutates the caller's message and must come before serialization.
        dnsMessage.n.add(getEDNSRecord())
        val packetBytes = dnsMessage.j()
        sendPacketToUpstreamDNSServer(
            deviceWriteToken,
            DatagramPacket(
                packetBytes, packetBytes.size, address, realDestination.d(),
            ),
            originalEnvelope,
        )
    }

    /**
     * The EDNS data to use for sending to the target
     */
    internal fun getEDNSData(): List<x1.b_2> {
        val list = mutableListOf<x1.b_2>()
        list.add(
            x1.b_2.d(EDNSFields.ClientID.optionCode, uuidBytes)
        )
        // The UserID option is left out when no user id was given.
        userIdBytes?.let { list.add(x1.b_2.d(EDNSFields.UserID.optionCode, it)) }

        return list
    }

    /**
     * The EDNS record to use for sending to the target
     */
    internal fun getEDNSRecord(): u_2<q_2> {
        val ednsRecord = u_2(
            v1.a_2.k,
            u_2.c_2.OPT,
            4096,
            1L,
            q_2(getEDNSData()),
        )

        return x1.a_2(ednsRecord).a()
    }

    override fun informFailedRequest(request: b0.f_2, e: Throwable?) {
    }

    override fun modifyUpstreamResponse(dnsMessage: u1.a_2): u1.a_2 {
        return dnsMessage
    }

    override fun shouldModifyUpstreamResponse(dnsMessage: u1.a_2): Boolean {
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
    ): T_2 {
        // Do not try to get there again if the job hasn't finished yet
        while (!inetResolveJob.isCompleted) {
            // This blocks the calling thread until resolution has finished or failed.
            Thread.sleep(2)
        }

        // A random upstream is picked per query; random() throws if no server was resolved.
        val address = upstreamServers.entries.random()
        return T_2(address.key, address.value)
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
