package app.dns

import com.google.gson.stream.JsonReader
import java.net.InetAddress

/**
 * The upstream server a query is sent to.
 */
open class RemappedDestination(val resolver: AddressResolver, val port: Int) {
	open val host: String?
		get() = resolver.name

	open val isSecure = false

	/** One fixed address. */
	constructor(address: InetAddress, port: Int) : this(AddressResolver(arrayOf(address), null, address.hostAddress), port)

	companion object {
		/** JSON readers of the destination types, by type name. */
		val readers = mutableMapOf<String, (JsonReader) -> RemappedDestination?>()

		fun registerReader(type: String, reader: (JsonReader) -> RemappedDestination?) {
			readers[type] = reader
		}
	}
}
