// Stand-in for the packet-proxy library (not served; see README): reads the VPN tunnel, hands each DNS query to
// the packet proxy and writes the answers back into the tunnel.
package vpn

import android.net.VpnService
import android.os.ParcelFileDescriptor
import app.dns.OriginalEnvelope
import concurrency.ProxyScope
import dns.PacketProxy
import kotlinx.coroutines.launch
import org.minidns.dnsmessage.DnsMessage
import tunnel.DeviceWriteToken
import tunnel.DnsRequest
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.channels.ClosedByInterruptException
import java.util.logging.Level
import kotlin.concurrent.thread

abstract class LibraryLogger {
	abstract fun logMessage(message: () -> String, level: Level)

	abstract fun logMessage(message: String, level: Level)
}

interface LibraryEvents {
	fun logException(ex: Exception, stackTrace: Boolean, level: Level)

	fun failedRequest(question: DnsRequest, ex: Throwable?)
}

object TunnelUtils {
	fun close(tunnel: ParcelFileDescriptor) {
		try {
			tunnel.close()
		} catch (e: IOException) {
		}
	}

	/** An IPv4 or IPv6 packet carrying one UDP datagram, with correct checksums. */
	fun udpPacket(source: InetAddress, destination: InetAddress, sourcePort: Int, destinationPort: Int, payload: ByteArray): ByteArray {
		val ipv4 = source is Inet4Address
		val headerLength = if (ipv4) 20 else 40
		val udpLength = 8 + payload.size
		val packet = ByteBuffer.allocate(headerLength + udpLength)
		if (ipv4) {
			packet.put(0x45).put(0).putShort((headerLength + udpLength).toShort()).putInt(0).put(64).put(17).putShort(0)
		} else {
			packet.putInt(0x60000000).putShort(udpLength.toShort()).put(17).put(64)
		}
		packet.put(source.address).put(destination.address)
		if (ipv4) packet.putShort(10, checksum(packet.array(), 0, 20, 0).toShort())
		packet.putShort(sourcePort.toShort()).putShort(destinationPort.toShort()).putShort(udpLength.toShort()).putShort(0).put(payload)
		val pseudoHeader = sumOfWords(source.address, 0, source.address.size) + sumOfWords(destination.address, 0, destination.address.size) + 17 + udpLength
		val udpChecksum = checksum(packet.array(), headerLength, udpLength, pseudoHeader)
		packet.putShort(headerLength + 6, (if (udpChecksum == 0) 0xFFFF else udpChecksum).toShort())
		return packet.array()
	}

	private fun sumOfWords(data: ByteArray, offset: Int, length: Int): Long {
		var sum = 0L
		for (i in 0 until length step 2) {
			sum += ((data[offset + i].toInt() and 0xFF) shl 8) + if (i + 1 < length) data[offset + i + 1].toInt() and 0xFF else 0
		}
		return sum
	}

	private fun checksum(data: ByteArray, offset: Int, length: Int, initial: Long): Int {
		var sum = initial + sumOfWords(data, offset, length)
		while (sum shr 16 != 0L) sum = (sum and 0xFFFF) + (sum shr 16)
		return sum.inv().toInt() and 0xFFFF
	}
}

/**
 * Reads one IP packet per read from the tunnel. IPv4 and IPv6 UDP packets to port 53 go to the packet proxy as DNS
 * queries, each on [ProxyScope]; everything else is ignored.
 */
class VpnProxy(private val packetProxy: PacketProxy, vpnService: VpnService, private val logger: LibraryLogger, private val events: LibraryEvents) {
	@Volatile
	private var reader: Thread? = null

	init {
		packetProxy.tunnelHandle = vpnService
		packetProxy.events = events
	}

	fun start(tunnel: ParcelFileDescriptor) {
		val input = FileInputStream(tunnel.fileDescriptor).channel
		val output = FileOutputStream(tunnel.fileDescriptor)
		reader = thread(name = "VpnProxy", isDaemon = true) {
			val buffer = ByteBuffer.allocate(32767)
			try {
				while (!Thread.currentThread().isInterrupted) {
					buffer.clear()
					if (input.read(buffer) < 0) break
					val packet = buffer.array().copyOf(buffer.position())
					ProxyScope.launch { handlePacket(packet, output) }
				}
			} catch (e: ClosedByInterruptException) {
			} catch (e: IOException) {
				events.logException(e, false, Level.WARNING)
			}
			logger.logMessage("Tunnel reader stopped", Level.INFO)
		}
	}

	fun stop() {
		reader?.interrupt()
		reader = null
		packetProxy.cleanup()
	}

	private fun handlePacket(packet: ByteArray, output: FileOutputStream) {
		val version = (packet[0].toInt() and 0xFF) shr 4
		val headerLength = when (version) {
			4 -> (packet[0].toInt() and 0x0F) * 4
			6 -> 40
			else -> return
		}
		val protocol = packet[if (version == 4) 9 else 6].toInt()
		if (protocol != 17 || packet.size < headerLength + 8) return
		val addressLength = if (version == 4) 4 else 16
		val addressOffset = if (version == 4) 12 else 8
		val source = InetAddress.getByAddress(packet.copyOfRange(addressOffset, addressOffset + addressLength))
		val destination = InetAddress.getByAddress(packet.copyOfRange(addressOffset + addressLength, addressOffset + 2 * addressLength))
		val udp = ByteBuffer.wrap(packet, headerLength, 8)
		val sourcePort = udp.short.toInt() and 0xFFFF
		val destinationPort = udp.short.toInt() and 0xFFFF
		val udpLength = udp.short.toInt() and 0xFFFF
		if (destinationPort != 53) return
		val message = try {
			DnsMessage(packet.copyOfRange(headerLength + 8, minOf(packet.size, headerLength + udpLength)))
		} catch (e: Exception) {
			events.logException(e, false, Level.FINE)
			return
		}
		logger.logMessage({ "DNS query from $source:$sourcePort to $destination" }, Level.FINE)
		val token = DeviceWriteToken { answer ->
			synchronized(output) { output.write(TunnelUtils.udpPacket(destination, source, destinationPort, sourcePort, answer)) }
		}
		packetProxy.handleDeviceQuery(token, message, OriginalEnvelope(source, sourcePort, destination, destinationPort, version))
	}
}
