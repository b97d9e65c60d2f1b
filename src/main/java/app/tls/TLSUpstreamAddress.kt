/*
 * Models a DNS-over-TLS upstream as host plus port, with IPs from an AddressResolver picked at
 * construction. RemappedDestination can rebuild it from JSON through a reader the companion
 * registers.
 */
package app.tls

import app.dns.AddressResolver
import app.dns.RemappedDestination
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import java.util.Locale

open class TLSUpstreamAddress(
		override val host: String,
		addressCreator: AddressResolver,
		port: Int
) : RemappedDestination(addressCreator, port) {

	override val isSecure = true

	/**
	 * A non-empty address collection gives a fixed resolver; null or empty falls back to
	 * fromHostName with ASYNC_EAGER in coroutineScope.
	 */
	@Suppress("DeferredResultUnused")
	constructor(host: String, port: Int = 853, addresses: Collection<String>? = null, coroutineScope: CoroutineScope = GlobalScope) : this(
	        host,
			if (addresses.isNullOrEmpty()) {
				AddressResolver.fromHostName(
						host,
						AddressResolver.ResolveType.ASYNC_EAGER,
						coroutineScope
				)
			} else {
				AddressResolver.fromHostAddresses(addresses, host)
			},
			port
	)

	/**
	 * Only exact class, host and port count, not the resolver, so instances with different IP sets
	 * compare equal.
	 */
	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (javaClass != other?.javaClass) return false
		other as TLSUpstreamAddress
		if (host != other.host) return false
		return port == other.port
	}

	override fun hashCode(): Int {
		return host.hashCode() * 31 + port
	}

	private object TlsUpstreamAddressReader : (JsonReader) -> TLSUpstreamAddress? {
		override fun invoke(reader: JsonReader): TLSUpstreamAddress? {
			var address: TLSUpstreamAddress? = null
			// A non-object yields null without consuming the token. Keys match case-insensitively,
			// unknown keys are skipped, a missing port becomes 853 and a blank host throws.
			if (reader.peek() == JsonToken.BEGIN_OBJECT) {
				reader.beginObject()
				var host: String? = null
				var port: Int? = null
				while (reader.peek() != JsonToken.END_OBJECT) {
					val name = reader.nextName().lowercase(Locale.ROOT)
					if (name == "port") {
						port = reader.nextInt()
					} else if (name == "host") {
						host = reader.nextString()
					} else {
						reader.skipValue()
					}
				}
				reader.endObject()
				if (host.isNullOrBlank()) {
					throw IllegalStateException("Missing host for address in " + reader.path)
				} else {
					address = TLSUpstreamAddress(host, port ?: 853)
				}
			}
			return address
		}
	}

	companion object {
		/**
		 * Runs only when the class is first initialized, so the reader is unregistered before
		 * then.
		 */
		init {
			RemappedDestination.registerReader("TLSUpstreamAddress", TlsUpstreamAddressReader)
		}
	}
}
