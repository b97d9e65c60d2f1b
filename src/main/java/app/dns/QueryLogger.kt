package app.dns

import org.minidns.dnsmessage.DnsMessage

/**
 * Listens to the queries the proxy sees and the answers it gets.
 */
interface QueryLogger {
	fun onDeviceQuery(questionMessage: DnsMessage, ipVersion: Int)

	fun onQueryForwarded(questionMessage: DnsMessage, destination: RemappedDestination, usedHandle: ForwardedQuery)

	fun onQueryResponse(responseMessage: DnsMessage, source: ResponseSource)

	fun cleanup()

	enum class ResponseSource {
		UPSTREAM
	}
}
