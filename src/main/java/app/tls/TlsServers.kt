package app.tls

/**
 * The catalogue of DNS-over-TLS servers; its companion carries [loadKnownTLSServers].
 */
class TlsServers {
	companion object
}
