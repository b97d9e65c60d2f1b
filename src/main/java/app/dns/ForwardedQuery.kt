package app.dns

import dns.PacketProxy
import org.minidns.dnsmessage.DnsMessage
import tunnel.DeviceWriteToken
import tunnel.DnsRequest
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

/**
 * A DNS handle: decides whether it takes a device query, where the query goes and how it is sent. The default
 * sends the query unchanged over UDP and writes the upstream's answer back to the device.
 */
abstract class ForwardedQuery {
	var ipv4Enabled = true
	var ipv6Enabled = true

	/** True when [shouldHandleRequest] must be asked before this handle takes a query. */
	open val handlesSpecificRequests: Boolean
		get() = false

	var dnsPacketProxy: PacketProxy? = null
		private set

	open fun injectPacketProxy(packetProxy: PacketProxy) {
		dnsPacketProxy = packetProxy
	}

	abstract fun shouldHandleRequest(dnsMessage: DnsMessage): Boolean

	abstract fun shouldHandleDestination(destinationAddress: InetAddress, port: Int): Boolean

	abstract fun remapDestination(destinationAddress: InetAddress, port: Int): RemappedDestination

	open fun forwardDnsQuestion(deviceWriteToken: DeviceWriteToken, dnsMessage: DnsMessage, originalEnvelope: OriginalEnvelope, realDestination: RemappedDestination) {
		val address = realDestination.resolver.resolveOrGetResultOrNull()?.firstOrNull() ?: return
		val bytes = dnsMessage.toArray()
		sendPacketToUpstreamDNSServer(deviceWriteToken, DatagramPacket(bytes, bytes.size, address, realDestination.port), originalEnvelope)
	}

	open fun informFailedRequest(request: DnsRequest, e: Throwable?) {}

	open fun shouldModifyUpstreamResponse(dnsMessage: DnsMessage) = false

	open fun modifyUpstreamResponse(dnsMessage: DnsMessage) = dnsMessage

	open fun cleanup() {}

	/**
	 * Sends the packet from a socket that bypasses the tunnel, waits for the answer and hands it on. A failure is
	 * reported to [informFailedRequest] and to the library's events; the device then gets no answer.
	 */
	open fun sendPacketToUpstreamDNSServer(deviceWriteToken: DeviceWriteToken, outgoingPacket: DatagramPacket, originalEnvelope: OriginalEnvelope?) {
		try {
			val answer = DatagramSocket().use { socket ->
				dnsPacketProxy?.tunnelHandle?.protect(socket)
				socket.soTimeout = UPSTREAM_TIMEOUT_MS
				socket.send(outgoingPacket)
				val reply = DatagramPacket(ByteArray(4096), 4096)
				socket.receive(reply)
				reply.data.copyOf(reply.length)
			}
			deliverUpstreamAnswer(deviceWriteToken, answer)
		} catch (e: Exception) {
			failedRequest(DnsRequest(outgoingPacket, originalEnvelope), e)
		}
	}

	protected fun failedRequest(request: DnsRequest, e: Exception) {
		informFailedRequest(request, e)
		dnsPacketProxy?.events?.failedRequest(request, e)
	}

	/** Parses an upstream answer, lets the handle change it, reports it and writes it back to the device. */
	protected fun deliverUpstreamAnswer(deviceWriteToken: DeviceWriteToken, answer: ByteArray) {
		var message = DnsMessage(answer)
		if (shouldModifyUpstreamResponse(message)) message = modifyUpstreamResponse(message)
		dnsPacketProxy?.queryListener?.onQueryResponse(message, QueryLogger.ResponseSource.UPSTREAM)
		deviceWriteToken.write(message.toArray())
	}

	companion object {
		const val UPSTREAM_TIMEOUT_MS = 5000
	}
}
