/*
 * Checks the built-in catalogue of DNS-over-TLS servers and the TLSUpstreamAddress type. One test
 * gives loadKnownTLSServers a callback that records each server by id. It then polls the shared
 * populated flag and checks the ids, two names and the pinned addresses of server 0. The other
 * test builds an address with pinned IPs, reads one back from JSON through the RemappedDestination
 * reader registry, and compares the two.
 */
package app.tls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.dns.RemappedDestination;
import app.dns.ServerConfiguration;
import com.google.gson.stream.JsonReader;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.GlobalScope;

import org.junit.Test;

import java.io.StringReader;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/** Host names outside stubs/vendor/hosts do not resolve here, so resolving one by lookup would fail. */
public class TlsServersTest {
    @Test
    public void catalogueAddsItsServersUnderTheirIdsThenSetsTheFlag() throws Exception {
        Map<Integer, ServerConfiguration<TLSUpstreamAddress>> servers = new ConcurrentHashMap<>();
        AtomicBoolean populated = new AtomicBoolean();
        AtomicBoolean addedAfterFlag = new AtomicBoolean();
        // The callback notes whether any server arrives after the flag is already true; the test
        // asserts none did, so the flag must be set only after the last server is added.
        KnownTLSServersKt.loadKnownTLSServers(TlsServers.Companion, (id, server) -> {
            if (populated.get()) addedAfterFlag.set(true);
            servers.put(id, server);
            return Unit.INSTANCE;
        }, populated);
        // Loading may finish on another thread, so the flag is polled in 5 ms steps for up to 2000
        // rounds, about ten seconds.
        for (int i = 0; i < 2000 && !populated.get(); i++) Thread.sleep(5);

        assertTrue(populated.get());
        assertFalse(addedAfterFlag.get());
        // The ids have gaps (8, 12, 15 and others are absent), so the exact key set is compared
        // rather than a count.
        assertEquals(Set.of(0, 1, 2, 3, 4, 5, 6, 7, 9, 10, 11, 13, 14, 17, 20, 21, 24, 25, 26), servers.keySet());
        assertEquals("Cloudflare DNS", servers.get(0).getName());
        assertEquals("Blahdns Finland", servers.get(26).getName());
        TLSUpstreamAddress cloudflare = servers.get(0).getEntries().get(0).getAddress();
        // IPv6 addresses come back in Java's uncompressed text form, with every zero group written
        // out.
        assertEquals(List.of("1.1.1.1", "1.0.0.1", "2606:4700:4700:0:0:0:0:1111", "2606:4700:4700:0:0:0:0:1001"),
                hostAddresses(cloudflare));
    }

    @Test
    public void addressPinsJsonReaderAndEquality() throws Exception {
        TLSUpstreamAddress pinned = new TLSUpstreamAddress("a.example", 853, List.of("2001:db8::7", "192.0.2.7"), GlobalScope.INSTANCE);
        // The pins were given IPv6 first but come back IPv4 first, so the result order is not the
        // input order.
        assertEquals(List.of("192.0.2.7", "2001:db8:0:0:0:0:0:7"), hostAddresses(pinned));
        // The pinned entries keep the configured host name without any lookup.
        assertEquals("a.example", pinned.getResolver().resolveOrGetResult(false, false)[1].getHostName());

        // Readers are keyed by type name; each parses one JSON object into a RemappedDestination.
        Function1<JsonReader, RemappedDestination> reader = RemappedDestination.Companion.getReaders().get("TLSUpstreamAddress");
        RemappedDestination read = reader.invoke(new JsonReader(new StringReader("{\"Host\":\"a.example\"}")));
        // The JSON gives only Host, so 853 is the port the reader fills in.
        assertEquals(853, read.getPort());
        assertEquals("a.example", read.getHost());
        // The read value was given no pins yet equals the pinned one, so pins take no part in
        // equality, while the port does.
        assertEquals(pinned, read);
        assertEquals(pinned.hashCode(), read.hashCode());
        assertNotEquals(pinned, new TLSUpstreamAddress("a.example", 443, List.of("192.0.2.7"), GlobalScope.INSTANCE));
        // Without Host the reader throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> reader.invoke(new JsonReader(new StringReader("{\"port\":853}"))));
    }

    private static List<String> hostAddresses(TLSUpstreamAddress address) {
        // Each resolved InetAddress is turned into its text form, keeping the resolver's order.
        return Arrays.stream(address.getResolver().resolveOrGetResult(false, false)).map(InetAddress::getHostAddress).toList();
    }
}
