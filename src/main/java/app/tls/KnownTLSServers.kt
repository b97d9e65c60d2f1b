/*
 * Builds a fixed catalogue of DNS-over-TLS server configurations and hands each one, with a
 * numeric id, to the caller's addServer callback from a coroutine, then raises the shared flag.
 * Each configuration pairs a display name, a ServerInfo built from Likelihood ratings, one or more
 * ServerEntry records and a list of feature markers. Each ServerEntry has a TLSUpstreamAddress
 * served only by TlsConnectionFactory. Where the configurations end up is decided by the caller,
 * and the flag is the only signal that the sequence has finished.
 */
package app.tls

import app.dns.AdBlocking
import app.dns.AdultContentFiltering
import app.dns.DnssecValidation
import app.dns.Likelihood
import app.dns.MalwareFiltering
import app.dns.MixedContentFiltering
import app.dns.NoLogging
import app.dns.PhishingFiltering
import app.dns.ProxyFiltering
import app.dns.QnameMinimization
import app.dns.SafeSearchEnforcement
import app.dns.ServerConfiguration
import app.dns.ServerEntry
import app.dns.ServerInfo
import app.dns.TelemetryBlocking
import app.dns.TrackerBlocking
import app.dns.Uncensored
import app.dns.YoutubeRestriction
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Registers the built-in DNS-over-TLS servers in the background and sets [knownServersPopulated] once all of them were added.
 */
fun TlsServers.Companion.loadKnownTLSServers(
	addServer: (Int, ServerConfiguration<TLSUpstreamAddress>) -> Unit,
	knownServersPopulated: AtomicBoolean
) {
	// launch returns at once, so loadKnownTLSServers comes back before any server has been added.
	// With no dispatcher given, GlobalScope runs the block on Dispatchers.Default, so addServer is
	// invoked off the calling thread. An exception from addServer ends the block early.
	GlobalScope.launch {
		// Short aliases for the five Likelihood values, passed positionally to every ServerInfo
		// below; maybe stands for UNKNOWN and certainNo for NO.
		val certain = Likelihood.YES
		val likelyYes = Likelihood.LIKELY_YES
		val maybe = Likelihood.UNKNOWN
		val likelyNo = Likelihood.LIKELY_NO
		val certainNo = Likelihood.NO

		// Ids reach addServer exactly as written. They are unique here but not contiguous (8, 12,
		// 15, 16, 18, 19, 22 and 23 never appear), so a new entry needs an unused number. With
		// explicit IPs, TLSUpstreamAddress takes the fromHostAddresses branch and starts no
		// host-name lookup. The empty trailing list means no feature markers.
		addServer(0, ServerConfiguration(
				"Cloudflare DNS",
				ServerInfo(certain, certain, likelyYes, certain, privacyPolicyUrl = "https://developers.cloudflare.com/1.1.1.1/privacy/public-dns-resolver/"),
				listOf(
						ServerEntry(address = TLSUpstreamAddress("1dot1dot1dot1.cloudflare-dns.com", 853, setOf("1.1.1.1", "1.0.0.1", "2606:4700:4700::1111", "2606:4700:4700::1001")), connectionFactories = listOf(TlsConnectionFactory), preferredConnectionFactory = TlsConnectionFactory, isCustom = false)
				),
				listOf()
		))

		addServer(1, ServerConfiguration(
				"Quad9 DNS",
				ServerInfo(certain, certain, likelyNo, certain, privacyPolicyUrl = "https://www.quad9.net/policy/"),
				listOf(
						ServerEntry(address = TLSUpstreamAddress("dns.quad9.net", 853, setOf("9.9.9.9", "149.112.112.112", "2620:fe::9", "2620:fe::fe")), connectionFactories = listOf(TlsConnectionFactory), preferredConnectionFactory = TlsConnectionFactory, isCustom = false)
				),
				listOf(MalwareFiltering, DnssecValidation)
		))

		// Ids 2 to 4 share one ServerInfo and differ only in host, address set and filtering
		// markers; id 3 has the longest marker list in the file.
		addServer(2, ServerConfiguration(
				"CleanBrowsing Security Filter",
				ServerInfo(certain, certain, certainNo, certain, privacyPolicyUrl = "https://cleanbrowsing.org/privacy"),
				listOf(
						ServerEntry(address = TLSUpstreamAddress("security-filter-dns.cleanbrowsing.org", 853, setOf("185.228.168.9", "185.228.169.9", "2a0d:2a00:1::2", "2a0d:2a00:2::2")), connectionFactories = listOf(TlsConnectionFactory), preferredConnectionFactory = TlsConnectionFactory, isCustom = false)
				),
				listOf(MalwareFiltering, PhishingFiltering)
		))

		addServer(3, ServerConfiguration(
				"CleanBrowsing Family Filter",
				ServerInfo(certain, certain, certainNo, certain, privacyPolicyUrl = "https://cleanbrowsing.org/privacy"),
				listOf(
						ServerEntry(address = TLSUpstreamAddress("family-filter-dns.cleanbrowsing.org", 853, setOf("185.228.168.168", "185.228.169.168", "2a0d:2a00:1::", "2a0d:2a00:2::")), connectionFactories = listOf(TlsConnectionFactory), preferredConnectionFactory = TlsConnectionFactory, isCustom = false)
				),
				listOf(MalwareFiltering, PhishingFiltering, AdultContentFiltering, SafeSearchEnforcement, ProxyFiltering, MixedContentFiltering, YoutubeRestriction)
		))

		addServer(4, ServerConfiguration(
				"CleanBrowsing Adult Filter",
				ServerInfo(certain, certain, certainNo, certain, privacyPolicyUrl = "https://cleanbrowsing.org/privacy"),
				listOf(
						ServerEntry(address = TLSUpstreamAddress("adult-filter-dns.cleanbrowsing.org", 853, setOf("185.228.168.10", "185.228.169.11", "2a0d:2a00:1::1", "2a0d:2a00:2::1")), connectionFactories = listOf(TlsConnectionFactory), preferredConnectionFactory = TlsConnectionFactory, isCustom = false)
				),
				listOf(MalwareFiltering, PhishingFiltering, AdultContentFiltering, SafeSearchEnforcement, ProxyFiltering)
		))

		// Here ServerInfo gets a fifth positional argument false and the policy URL positionally
		// rather than by name, so the order must match ServerInfo's parameter list.
		addServer(5, ServerConfiguration(
				"Google Dns",
				ServerInfo(certain, certain, likelyYes, certain, false, "https://developers.google.com/speed/public-dns/privacy"),
				listOf(
						ServerEntry(address = TLSUpstreamAddress("dns.google", 853, setOf("8.8.8.8", "8.8.4.4", "2001:4860:4860::8844", "2001:4860:4860::8888")), connectionFactories = listOf(TlsConnectionFactory), preferredConnectionFactory = TlsConnectionFactory, isCustom = false)
				),
				listOf()
		))

		// From here on most entries give no IP set. Each such TLSUpstreamAddress call starts
		// AddressResolver.fromHostName with ASYNC_EAGER on GlobalScope while the list is built.
		// isCustom is omitted, leaving ServerEntry's default. This configuration has two
		// ServerEntry records with different hosts.
		addServer(6, ServerConfiguration(
				"Keweon",
				ServerInfo(certain, certain, certainNo, likelyNo),
				listOf(
						ServerEntry(address = TLSUpstreamAddress("dns.keweon.center", 853), connectionFactories = listOf(TlsConnectionFactory), preferredConnectionFactory = TlsConnectionFactory),
						ServerEntry(address = TLSUpstreamAddress("dot.asecdns.com", 853), connectionFactories = listOf(TlsConnectionFactory), preferredConnectionFactory = TlsConnectionFactory)
				),
				listOf(MalwareFiltering, PhishingFiltering, AdBlocking, TrackerBlocking, TelemetryBlocking, QnameMinimization)
		))

		addServer(7, ServerConfiguration(
				"Digitalcourage e.V.",
				ServerInfo(certain, certain, likelyNo, likelyNo),
				listOf(
						ServerEntry(address = TLSUpstreamAddress("dns2.digitalcourage.de", 853), connectionFactories = listOf(TlsConnectionFactory), preferredConnectionFactory = TlsConnectionFactory),
				),
				listOf(Uncensored)
		))

		// Id 9 follows 7 directly; it is one of the later entries with an IP set (one IPv4, one
		// IPv6), so it skips the host-name lookup.
		addServer(9, ServerConfiguration(
				"UncensoredDNS Unicast",
				ServerInfo(certain, certain, likelyNo, certain),
				listOf(
					ServerEntry(address = TLSUpstreamAddress("unicast.uncensoreddns.org", 853, setOf("89.233.43.71", "2a01:3a0:53:53::")), connectionFactories = listOf(TlsConnectionFactory), preferredConnectionFactory = TlsConnectionFactory),
				),
				listOf(Uncensored)
		))

		// Ids 10, 11 and 21 use port 443, passed explicitly because the constructor default is
		// 853; id 26 of the same family uses 853.
		addServer(10, ServerConfiguration(
				"Blahdns Japan",
				ServerInfo(certain, certain, likelyNo, maybe),
				listOf(
						ServerEntry(address = TLSUpstreamAddress("dot-jp.blahdns.com", 443), connectionFactories = listOf(TlsConnectionFactory), preferredConnectionFactory = TlsConnectionFactory),
				),
				listOf(AdBlocking, TelemetryBlocking, TrackerBlocking, NoLogging)
		))

		addServer(11, ServerConfiguration(
				"Blahdns Germany",
				ServerInfo(certain, certain, likelyNo, maybe),
				listOf(
						ServerEntry(address = TLSUpstreamAddress("dot-de.blahdns.com", 443), connectionFactories = listOf(TlsConnectionFactory), preferredConnectionFactory = TlsConnectionFactory),
				),
				listOf(AdBlocking, TelemetryBlocking, TrackerBlocking, NoLogging)
		))

		// Ids 13 and 14 rate the last two ServerInfo values as maybe and differ only in host and
		// the added AdultContentFiltering marker.
		addServer(13, ServerConfiguration(
				"AdGuard DNS",
				ServerInfo(certain, certain, maybe, maybe),
				listOf(
						ServerEntry(address = TLSUpstreamAddress("dns.adguard.com", 853), connectionFactories = listOf(TlsConnectionFactory), preferredConnectionFactory = TlsConnectionFactory),
				),
				listOf(MalwareFiltering, AdBlocking, TrackerBlocking, DnssecValidation, TelemetryBlocking)
		))

		addServer(14, ServerConfiguration(
				"AdGuard DNS Family",
				ServerInfo(certain, certain, maybe, maybe),
				listOf(
						ServerEntry(address = TLSUpstreamAddress("dns-family.adguard.com", 853), connectionFactories = listOf(TlsConnectionFactory), preferredConnectionFactory = TlsConnectionFactory),
				),
				listOf(MalwareFiltering, AdBlocking, TrackerBlocking, DnssecValidation, TelemetryBlocking, AdultContentFiltering)
		))

		// The host is a literal IP and the address set repeats it, so the resolver is built from
		// that one address without a lookup.
		addServer(17, ServerConfiguration(
				"TWNIC Quad101",
				ServerInfo(certain, certain, likelyNo, maybe),
				listOf(
						ServerEntry(address = TLSUpstreamAddress("101.101.101.101", 853, setOf("101.101.101.101")), connectionFactories = listOf(TlsConnectionFactory), preferredConnectionFactory = TlsConnectionFactory),
				),
				listOf()
		))

		addServer(20, ServerConfiguration(
				"DNS.SB",
				ServerInfo(certain, certain, likelyNo, certain, privacyPolicyUrl = "https://dns.sb/privacy/"),
				listOf(
						ServerEntry(address = TLSUpstreamAddress("dns.sb", 853), connectionFactories = listOf(TlsConnectionFactory), preferredConnectionFactory = TlsConnectionFactory),
				),
				listOf(DnssecValidation, QnameMinimization)
		))

		addServer(21, ServerConfiguration(
				"Foundation for Applied Privacy",
				ServerInfo(certain, certain, likelyNo, certain, privacyPolicyUrl = "https://appliedprivacy.net/privacy-policy/"),
				listOf(
						ServerEntry(address = TLSUpstreamAddress("dot1.appliedprivacy.net", 443), connectionFactories = listOf(TlsConnectionFactory), preferredConnectionFactory = TlsConnectionFactory),
				),
				listOf(QnameMinimization)
		))

		// Ids 24 and 25 each list two ServerEntry records on port 853, and both carry the
		// Uncensored marker.
		addServer(24, ServerConfiguration(
				"NixNet Uncensored",
				ServerInfo(certain, certain, likelyNo, certain),
				listOf(
						ServerEntry(address = TLSUpstreamAddress("uncensored.any.dns.nixnet.xyz", 853), connectionFactories = listOf(TlsConnectionFactory), preferredConnectionFactory = TlsConnectionFactory),
						ServerEntry(address = TLSUpstreamAddress("uncensored.lux1.dns.nixnet.xyz", 853), connectionFactories = listOf(TlsConnectionFactory), preferredConnectionFactory = TlsConnectionFactory),
				),
				listOf(QnameMinimization, Uncensored)
		))

		addServer(25, ServerConfiguration(
				"NixNet Adblock",
				ServerInfo(certain, certain, likelyNo, certain),
				listOf(
						ServerEntry(address = TLSUpstreamAddress("adblock.any.dns.nixnet.xyz", 853), connectionFactories = listOf(TlsConnectionFactory), preferredConnectionFactory = TlsConnectionFactory),
						ServerEntry(address = TLSUpstreamAddress("adblock.lux1.dns.nixnet.xyz", 853), connectionFactories = listOf(TlsConnectionFactory), preferredConnectionFactory = TlsConnectionFactory),
				),
				listOf(MalwareFiltering, AdBlocking, TrackerBlocking, QnameMinimization, TelemetryBlocking, Uncensored)
		))

		addServer(26, ServerConfiguration(
				"Blahdns Finland",
				ServerInfo(certain, certain, likelyNo, maybe),
				listOf(
						ServerEntry(address = TLSUpstreamAddress("dot-fi.blahdns.com", 853), connectionFactories = listOf(TlsConnectionFactory), preferredConnectionFactory = TlsConnectionFactory),
				),
				listOf(AdBlocking, TelemetryBlocking, TrackerBlocking, NoLogging, QnameMinimization, Uncensored)
		))

		// Reached only after every addServer call above has returned without throwing. A reader
		// that sees true can rely on every listed id having been passed in. If an earlier call
		// throws, the flag stays false.
		knownServersPopulated.set(true)
	}
}
