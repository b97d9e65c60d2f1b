/*
 * Wraps one UDP, one TCP and one TLS filter handle and, on first use, picks a single one by
 * probing a fixed name server with a TXT query. It accepts the first transport whose reply carries
 * a TXT record equal to this client's id. Every forwarding and decision call is delegated to that
 * chosen handle, so the first such call runs the network probe on the caller's thread. Cleanup and
 * proxy injection go to all three handles. If probing finds nothing or throws, the UDP handle is
 * used.
 */
package com.welvito.androidfilter.util.proxy

import app.dns.ForwardedQuery
import app.dns.OriginalEnvelope
import dns.PacketProxy
import app.dns.RemappedDestination
import app.tls.TLSUpstreamAddress
import tunnel.DeviceWriteToken
import tunnel.DnsRequest
import com.welvito.androidfilter.service.PreferredProtocol
import com.welvito.androidfilter.util.IPPortPair
import com.welvito.androidfilter.util.LogFactory
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.channels.SocketChannel
import java.util.UUID
import javax.net.ssl.SSLSocketFactory
import org.minidns.dnsmessage.DnsMessage
import org.minidns.dnsmessage.Question
import org.minidns.record.Record
import org.minidns.record.TXT

/**
 * The UDP and TCP handles share upstreamDNSServers, while the TLS handle gets
 * tlsUpstreamDNSServers; all three use the same client id, user id and server set.
 */
class TransparentProxyAwareFilterHandle(val clientUUID: UUID, userId: Long?, tlsUpstreamDNSServers: Set<TLSUpstreamAddress>, upstreamDNSServers: Set<IPPortPair>, serversToHandle: Set<String>?, val preferTLS: Boolean) :
	ForwardedQuery() {
	val udpHandle = FilterUdpHandle(clientUUID, userId, upstreamDNSServers, serversToHandle)
	val tcpHandle = FilterTcpHandle(clientUUID, userId, upstreamDNSServers, serversToHandle)
	val tlsHandle = FilterTlsHandle(clientUUID, userId, tlsUpstreamDNSServers, serversToHandle)
	private val logTag = "[TransparentProxyAwareFilterHandle]"

	/**
	 * Kotlin's default lazy mode is synchronized, so the probe runs once and concurrent first
	 * callers wait for it to finish.
	 */
	val activeHandle:ForwardedQuery by lazy {
		val handle = chooseDnsHandle()
		LogFactory.writeMessage(logTag, "Selected handle: $handle")
		handle
	}

	private fun chooseDnsHandle(): ForwardedQuery {
		LogFactory.writeMessage(logTag, "Choosing supported DNS type. Preferring TLS: $preferTLS")
		try {
			// Returns true only when the answer section is non-empty, every record in it is TXT,
			// and one record's text equals "client_id=<clientUUID>" ignoring case. For example,
			// one A record plus one matching TXT gives false, and a parse error gives false.
			fun validateAnswer(response:ByteArray): Boolean {
				var foundCorrectClientID = false

				try {
					val responseMsg = DnsMessage(response)

					if (responseMsg.answerSection.isNotEmpty()) {
						if (!responseMsg.answerSection.all { it.type == Record.TYPE.TXT })
							return false

						for (record in responseMsg.answerSection)
							if (record.payload != null) {
								val txtData = record.payload as TXT

								if (txtData.text.equals("client_id=$clientUUID", ignoreCase = true)) {
									foundCorrectClientID = true
									break
								}
							}
					}
				} catch (e: Exception) {

				}

				return foundCorrectClientID
			}

			// The probe carries udpHandle's EDNS record; the fixed id is never compared with the
			// reply's id.
			val dnsRequest = Question("debug.provider.example", Record.TYPE.TXT).asMessageBuilder().setRecursionDesired(true).setId(19999).addAdditionalResourceRecord(udpHandle.getEDNSRecord()).build().toArray()
			// With preferTLS the order is TLS 853, UDP 53, UDP 5353, TCP 53, TCP 5353; without it,
			// TLS 853 comes last.
			val addresses = mutableListOf(PreferredProtocol.UDP to 53, PreferredProtocol.UDP to 5353, PreferredProtocol.TCP to 53, PreferredProtocol.TCP to 5353)

			if (preferTLS)
				addresses.add(0, PreferredProtocol.TLS to 853)
			else
				addresses.add(PreferredProtocol.TLS to 853)

			// A lookup failure here jumps to the outer catch, so no probe runs and udpHandle is
			// returned.
			val dns = InetAddress.getByName("ns1.provider.example")

			for (protocol in addresses) {
				var responseBuffer: ByteArray

				if (protocol.first == PreferredProtocol.UDP) {
					DatagramSocket().use { udpSocket ->
						udpHandle.dnsPacketProxy?.tunnelHandle?.protect(udpSocket)
						val packet = DatagramPacket(dnsRequest, dnsRequest.size, dns, protocol.second)
						udpSocket.send(packet)
						// A reply longer than 4096 bytes is cut off, and validateAnswer parses the
						// whole buffer, including unused zero bytes.
						responseBuffer = ByteArray(4096)
						val outP = DatagramPacket(responseBuffer, responseBuffer.size)
						// A lost probe or answer ends the probe here instead of blocking every query.
						udpSocket.soTimeout = UPSTREAM_TIMEOUT_MS
						udpSocket.receive(outP)
					}

					if (!validateAnswer(responseBuffer))
						continue

					// Later queries go to the port that answered the probe.
					udpHandle.overridePort(protocol.second)
					return udpHandle
				}

				if ((protocol.first == PreferredProtocol.TCP) || (protocol.first == PreferredProtocol.TLS)) {
					val tcpSocket = if (protocol.first == PreferredProtocol.TCP)
						SocketChannel.open().socket()
					else
						SSLSocketFactory.getDefault().createSocket()

					tcpSocket.use {
						// The safe calls skip protection when no packet proxy has been injected,
						// so injectPacketProxy must come before the first activeHandle access for
						// the probe sockets to be protected.
						udpHandle.dnsPacketProxy?.tunnelHandle?.protect(tcpSocket)
						tcpSocket.connect(InetSocketAddress(dns, protocol.second))

						val os = DataOutputStream(tcpSocket.getOutputStream())
						// Two-byte length prefix in front of the message
						os.write(byteArrayOf(dnsRequest.size.shr(8).and(0xFF).toByte(), dnsRequest.size.and(0xFF).toByte()))
						os.write(dnsRequest)
						os.flush()

						// Reads the answer that the two-byte length prefix announces, so a server
						// that keeps the connection open does not hold the probe.
						responseBuffer = DataInputStream(tcpSocket.getInputStream()).run { ByteArray(readUnsignedShort()).also { readFully(it) } }
					}

					if (!validateAnswer(responseBuffer))
						continue

					return if (protocol.first == PreferredProtocol.TCP) {
						tcpHandle.overridePort(protocol.second)
						tcpHandle
					} else {
						tlsHandle.overridePort(protocol.second)
						tlsHandle
					}
				}
			}
		} catch (e: Exception) {

		}

	// Reached when no probe validates or any step throws, for example a UDP receive timeout, which
	// ends all remaining probes. The port is then left as udpHandle had it.
	return udpHandle
}

	/**
	 * Returns null only when the resolver gives no result. With both IP versions enabled it takes
	 * the first address. Otherwise it takes the first address of an enabled version, then falls
	 * back to the first address of any version, and throws on an empty list.
	 */
	private fun selectAddressOrNull(destination: RemappedDestination): InetAddress? {
		val resolvedAddresses = destination.resolver.resolveOrGetResult(true)
			?: // Return null when there's no result.
			return null

		var foundAddress: InetAddress? = null

		// First check if the address is IPv4 or IPv6 exclusive or both.
		for (addr in resolvedAddresses)
			if (ipv4Enabled && ipv6Enabled || ipv4Enabled && addr is Inet4Address || ipv6Enabled && addr is Inet6Address) {
				// Use the first matched address
				foundAddress = addr
				break
			}

		if (foundAddress == null) {
			// Since foundAddress is null, this means that there's no IPv6 address for an IPv6 only
			// server or vice versa.
			foundAddress = resolvedAddresses.firstOrNull()
				?: throw IllegalStateException("The given UpstreamAddress doesn't have an address for the requested IP version (IPv4: $ipv4Enabled, IPv6: $ipv6Enabled)")
		}

		return foundAddress
	}

	/**
	 * All three handles are cleaned up, whichever one was selected.
	 */
	override fun cleanup() {
		udpHandle.cleanup()
		tcpHandle.cleanup()
		tlsHandle.cleanup()
	}

	/**
	 * Like the other delegating members, this reads activeHandle, so the first call of any of them
	 * triggers the probe.
	 */
	override fun forwardDnsQuestion(deviceWriteToken: DeviceWriteToken, dnsMessage: DnsMessage, originalEnvelope: OriginalEnvelope, realDestination: RemappedDestination) {
		activeHandle.forwardDnsQuestion(deviceWriteToken, dnsMessage, originalEnvelope, realDestination)
	}

	override val handlesSpecificRequests: Boolean
		get() = activeHandle.handlesSpecificRequests

	override fun informFailedRequest(request: DnsRequest, e: Throwable?) {

	}

	/**
	 * Every handle gets the proxy, so the one selected later has it and udpHandle can protect the
	 * probe sockets.
	 */
	override fun injectPacketProxy(packetProxy: PacketProxy) {
		udpHandle.injectPacketProxy(packetProxy)
		tcpHandle.injectPacketProxy(packetProxy)
		tlsHandle.injectPacketProxy(packetProxy)
	}

	override fun modifyUpstreamResponse(dnsMessage: DnsMessage): DnsMessage {
		return activeHandle.modifyUpstreamResponse(dnsMessage)
	}

	override fun remapDestination(destinationAddress: InetAddress, port: Int): RemappedDestination {
		return activeHandle.remapDestination(destinationAddress, port)
	}

	override fun sendPacketToUpstreamDNSServer(deviceWriteToken: DeviceWriteToken, outgoingPacket: DatagramPacket, originalEnvelope: OriginalEnvelope?) {
		activeHandle.sendPacketToUpstreamDNSServer(deviceWriteToken, outgoingPacket, originalEnvelope)
	}

	override fun shouldHandleDestination(destinationAddress: InetAddress, port: Int): Boolean {
		return activeHandle.shouldHandleDestination(destinationAddress, port)
	}

	override fun shouldHandleRequest(dnsMessage: DnsMessage): Boolean {
		return activeHandle.shouldHandleRequest(dnsMessage)
	}

	override fun shouldModifyUpstreamResponse(dnsMessage: DnsMessage): Boolean {
		return activeHandle.shouldModifyUpstreamResponse(dnsMessage)
	}
}
