package app.dns

import java.net.InetAddress

/**
 * Where a device's query came from and went to inside the tunnel.
 */
class OriginalEnvelope(
	val sourceAddress: InetAddress,
	val sourcePort: Int,
	val destinationAddress: InetAddress,
	val destinationPort: Int,
	val ipVersion: Int
)
