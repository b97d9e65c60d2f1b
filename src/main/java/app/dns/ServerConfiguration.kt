package app.dns

/**
 * A known DNS server: its name, what is known of it, the addresses it is reached at and what it filters.
 */
class ServerConfiguration<T : RemappedDestination>(
	val name: String,
	val info: ServerInfo,
	val entries: List<ServerEntry<T>>,
	val features: List<ServerFeature>
)

class ServerEntry<T : RemappedDestination>(
	val address: T,
	val connectionFactories: List<ConnectionFactory>,
	val preferredConnectionFactory: ConnectionFactory,
	val isCustom: Boolean = false
)

/** Marks a way of connecting to a server. */
interface ConnectionFactory

enum class Likelihood {
	YES, LIKELY_YES, UNKNOWN, LIKELY_NO, NO
}

class ServerInfo(
	val encrypts: Likelihood,
	val answersReliably: Likelihood,
	val logsQueries: Likelihood,
	val validatesDnssec: Likelihood,
	val sendsClientSubnet: Boolean = true,
	val privacyPolicyUrl: String? = null
)

sealed class ServerFeature

object AdBlocking : ServerFeature()
object AdultContentFiltering : ServerFeature()
object DnssecValidation : ServerFeature()
object MalwareFiltering : ServerFeature()
object MixedContentFiltering : ServerFeature()
object NoLogging : ServerFeature()
object PhishingFiltering : ServerFeature()
object ProxyFiltering : ServerFeature()
object QnameMinimization : ServerFeature()
object SafeSearchEnforcement : ServerFeature()
object TelemetryBlocking : ServerFeature()
object TrackerBlocking : ServerFeature()
object Uncensored : ServerFeature()
object YoutubeRestriction : ServerFeature()
