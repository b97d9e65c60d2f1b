/*
 * Singleton ConnectionFactory used by every built-in TLS entry, holding a TLS-tagged logger.
 */
package app.tls

import app.dns.ConnectionFactory
import app.shared.Logger

object TlsConnectionFactory : ConnectionFactory {
	private val logger = Logger("TLS")
}
