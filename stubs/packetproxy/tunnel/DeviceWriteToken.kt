// Stand-in for the packet-proxy library (not served; see README): what a handle writes a device's answer to,
// and the request a failure report names.
package tunnel

import app.dns.OriginalEnvelope
import java.net.DatagramPacket

/** Writes one DNS answer back to the device that asked. */
fun interface DeviceWriteToken {
	fun write(answer: ByteArray)
}

class DnsRequest(val packet: DatagramPacket, val originalEnvelope: OriginalEnvelope?)
