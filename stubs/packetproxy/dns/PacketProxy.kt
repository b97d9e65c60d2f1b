// Stand-in for the packet-proxy library (not served; see README): the proxy base class and its two built-in
// handles.
package dns

import android.hardware.display.DisplayManager
import android.net.ConnectivityManager
import android.net.VpnService
import app.dns.ForwardedQuery
import app.dns.OriginalEnvelope
import app.dns.QueryLogger
import app.dns.RemappedDestination
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.minidns.dnsmessage.DnsMessage
import tunnel.DeviceWriteToken
import vpn.LibraryEvents
import java.net.InetAddress

/** Takes the device's DNS queries from the tunnel reader. */
abstract class PacketProxy(val queryListener: QueryLogger?) {
	/** The VPN service, whose protect() keeps a handle's own sockets out of the tunnel. */
	var tunnelHandle: VpnService? = null
	var events: LibraryEvents? = null

	abstract fun handleDeviceQuery(deviceWriteToken: DeviceWriteToken, dnsMessage: DnsMessage, originalEnvelope: OriginalEnvelope)

	open fun cleanup() {}
}

/** Takes the queries that arrive while no network but the VPN is connected; DROP_PACKETS answers none. */
class DropPacketsHandler(
	private val connectivityManager: ConnectivityManager,
	displayManager: DisplayManager,
	private val mode: Mode,
	private val onDroppingChanged: (Boolean) -> Unit,
	scope: CoroutineScope
) : ForwardedQuery() {
	enum class Mode { DROP_PACKETS }

	@Volatile
	private var dropping = isOffline()

	private val watcher = scope.launch {
		while (isActive) {
			delay(1000)
			val offline = isOffline()
			if (offline != dropping) {
				dropping = offline
				onDroppingChanged(offline)
			}
		}
	}

	@Suppress("DEPRECATION")
	private fun isOffline() = connectivityManager.allNetworks.none {
		connectivityManager.getNetworkInfo(it)?.let { info -> info.isConnected && info.type != ConnectivityManager.TYPE_VPN } == true
	}

	override val handlesSpecificRequests: Boolean
		get() = true

	override fun shouldHandleRequest(dnsMessage: DnsMessage) = dropping

	override fun shouldHandleDestination(destinationAddress: InetAddress, port: Int) = true

	override fun remapDestination(destinationAddress: InetAddress, port: Int) = RemappedDestination(destinationAddress, port)

	override fun forwardDnsQuestion(deviceWriteToken: DeviceWriteToken, dnsMessage: DnsMessage, originalEnvelope: OriginalEnvelope, realDestination: RemappedDestination) {
		if (mode != Mode.DROP_PACKETS) super.forwardDnsQuestion(deviceWriteToken, dnsMessage, originalEnvelope, realDestination)
	}

	override fun cleanup() {
		watcher.cancel()
	}
}

/** Sends what only the local network can answer (single-label names, reverse lookups of private IPv4 addresses) to its DHCP DNS server. */
class DhcpBypassHandler(private val serverProvider: () -> InetAddress) : ForwardedQuery() {
	override val handlesSpecificRequests: Boolean
		get() = true

	override fun shouldHandleRequest(dnsMessage: DnsMessage): Boolean {
		val name = dnsMessage.question?.name?.toString()?.trimEnd('.')?.lowercase() ?: return false
		if (name.isNotEmpty() && !name.contains('.')) return true
		val octets = name.removeSuffix(".in-addr.arpa").split('.')
		return name.endsWith(".in-addr.arpa") && octets.size == 4 && octets.all { it.toIntOrNull() in 0..255 } &&
				InetAddress.getByName(octets.reversed().joinToString(".")).isSiteLocalAddress
	}

	override fun shouldHandleDestination(destinationAddress: InetAddress, port: Int) = true

	override fun remapDestination(destinationAddress: InetAddress, port: Int) = RemappedDestination(serverProvider(), 53)
}
