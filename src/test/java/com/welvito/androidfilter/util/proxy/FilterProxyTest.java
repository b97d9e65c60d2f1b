/*
 * Sends device DNS queries through FilterProxy as the tunnel reader would and checks the answers,
 * with VendorServer started once for the class and one agent registered for the client UUID. Each
 * test builds a handle (UDP, TCP, TLS or the adaptive TransparentProxyAwareFilterHandle), wraps it
 * in a FilterProxy and calls ask, which packs an A query with id 42 and decodes the bytes
 * FilterProxy writes back. The bypass test binds its own UDP socket as a local resolver to see
 * what the bypassed query carries. The adaptive test swaps VendorServer.dataFile to leave probes
 * unanswered and restores it afterwards.
 */
package com.welvito.androidfilter.util.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import app.dns.ForwardedQuery;
import app.dns.OriginalEnvelope;
import app.tls.TLSUpstreamAddress;
import com.google.gson.JsonParser;
import com.welvito.androidfilter.util.IPPortPair;

import kotlinx.coroutines.GlobalScope;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.minidns.dnsmessage.DnsMessage;
import org.minidns.dnsmessage.Question;
import org.minidns.record.A;
import org.minidns.record.Record;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import standin.AppRunner;
import standin.VendorServer;

/** Device queries through FilterProxy to the vendor stand-in's resolvers, which answer only a registered client id. */
@RunWith(AppRunner.class)
public class FilterProxyTest {
    private static final Set<IPPortPair> UPSTREAM = Set.of(new IPPortPair("127.0.0.1", 53, false));
    private static final Set<TLSUpstreamAddress> TLS_UPSTREAM =
            Set.of(new TLSUpstreamAddress("dns1.resolver.example", 853, null, GlobalScope.INSTANCE));
    /**
     * Set in registerAgent and used by every test, so all of them share one registered agent.
     */
    private static UUID client;

    @BeforeClass
    public static void registerAgent() throws Exception {
        VendorServer.start();
        HttpRequest register = HttpRequest.newBuilder(URI.create("https://api.agent-service.example/v1/user_agents/register"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"user_agent\":{},\"secret_key\":\"SITEKEY1201CORPEXAMPLE01\"}"))
                .build();
        String body = HttpClient.newHttpClient().send(register, HttpResponse.BodyHandlers.ofString()).body();
        client = UUID.fromString(JsonParser.parseString(body).getAsJsonObject().get("id").getAsString());
    }

    @Test
    public void queryReachesUdpTcpAndTlsUpstreamsTaggedWithTheClientId() throws Exception {
        // The same query must get the same address over all three transports; the class name
        // labels which one failed.
        for (ForwardedQuery handle : List.of(new FilterUdpHandle(client, 7L, UPSTREAM, null),
                new FilterTcpHandle(client, 7L, UPSTREAM, null), new FilterTlsHandle(client, 7L, TLS_UPSTREAM, null))) {
            DnsMessage answer = ask(new FilterProxy(handle, List.of(), null, null), "www.example.com");
            assertEquals(handle.getClass().getSimpleName(), "93.184.216.34", answer.answerSection.get(0).payloadData.toString());
        }
    }

    @Test
    public void localDomainQueryGoesUntaggedToItsLocalResolver() throws Exception {
        try (DatagramSocket localResolver = new DatagramSocket(new InetSocketAddress("127.0.0.9", 53))) {
            localResolver.setSoTimeout(5000);
            FilterProxy proxy = new FilterProxy(new FilterUdpHandle(client, 7L, UPSTREAM, null),
                    List.of(new ProxyBypassHandler(List.of("corp.example"), InetAddress.getByName("127.0.0.9"))), null, null);
            // Asked on another thread because the proxy waits for the local resolver, which this
            // thread has to answer.
            CompletableFuture<DnsMessage> answer = CompletableFuture.supplyAsync(() -> ask(proxy, "intranet.corp.example"));

            DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
            localResolver.receive(packet);
            DnsMessage query = new DnsMessage(Arrays.copyOf(packet.getData(), packet.getLength()));
            assertEquals("intranet.corp.example", query.getQuestion().name.toString());
            // No EDNS record on the bypassed query, so none of the client tagging reaches the
            // local resolver.
            assertNull(query.getEdns());
            byte[] reply = query.getResponseBuilder(DnsMessage.RESPONSE_CODE.NO_ERROR)
                    .addAnswer(new Record<>(query.getQuestion().name, Record.TYPE.A, Record.CLASS.IN, 60, new A(10, 20, 30, 40), false))
                    .build().toArray();
            localResolver.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            assertEquals("10.20.30.40", answer.get(10, TimeUnit.SECONDS).answerSection.get(0).payloadData.toString());
            // other names still go to the filter upstream, tagged
            assertEquals("93.184.216.34", ask(proxy, "www.example.com").answerSection.get(0).payloadData.toString());
        }
    }

    @Test
    public void adaptiveHandlePicksTheFirstProtocolWhoseProbeEchoesTheClientId() throws Exception {
        // TLS is probed first when preferred; the stand-in echoes a registered client id on every protocol
        TransparentProxyAwareFilterHandle adaptive = new TransparentProxyAwareFilterHandle(client, 7L, TLS_UPSTREAM, UPSTREAM, null, true);
        // choice reads getActiveHandle on another thread because choosing may wait on probes.
        assertSame(adaptive.getTlsHandle(), choice(adaptive)); // the stand-in keeps the connection open
        DnsMessage answer = ask(new FilterProxy(adaptive, List.of(), null, null), "www.example.com");
        assertSame(adaptive.getTlsHandle(), adaptive.getActiveHandle());
        assertEquals("93.184.216.34", answer.answerSection.get(0).payloadData.toString());

        // an unregistered client id is refused on every probe: UDP
        adaptive = new TransparentProxyAwareFilterHandle(UUID.randomUUID(), 7L, TLS_UPSTREAM, UPSTREAM, null, true);
        // The proxy still writes an answer for the refused query, passing REFUSED on to the
        // device.
        answer = ask(new FilterProxy(adaptive, List.of(), null, null), "www.example.com");
        assertSame(adaptive.getUdpHandle(), adaptive.getActiveHandle());
        assertEquals(DnsMessage.RESPONSE_CODE.REFUSED, answer.responseCode);

        // no answer to the probe: UDP after its timeout
        Path data = VendorServer.dataFile;
        VendorServer.dataFile = Path.of("/nonexistent/sites.json"); // the stand-in drops every query
        try {
            adaptive = new TransparentProxyAwareFilterHandle(client, 7L, TLS_UPSTREAM, UPSTREAM, null, false);
            assertSame(adaptive.getUdpHandle(), choice(adaptive));
        } finally {
            // Restored in finally because the class's other tests share VendorServer.
            VendorServer.dataFile = data;
        }
    }

    /**
     * Throws TimeoutException if no handle is chosen within 15 seconds, failing the test rather
     * than hanging it.
     */
    private static ForwardedQuery choice(TransparentProxyAwareFilterHandle adaptive) throws Exception {
        return CompletableFuture.supplyAsync(adaptive::getActiveHandle).get(15, TimeUnit.SECONDS);
    }

    /** Hands a query to the proxy as the tunnel reader does and returns the answer written back to the device. */
    private static DnsMessage ask(FilterProxy proxy, String name) {
        try {
            AtomicReference<byte[]> written = new AtomicReference<>();
            // Id 42, recursion desired and no OPT record: a plain device query.
            DnsMessage query = new DnsMessage(new Question(name, Record.TYPE.A).asMessageBuilder()
                    .setId(42).setRecursionDesired(true).build().toArray());
            InetAddress device = InetAddress.getByName("10.0.0.2"), tunnelDns = InetAddress.getByName("10.0.0.1");
            proxy.handleDeviceQuery(written::set, query, new OriginalEnvelope(device, 40000, tunnelDns, 53, 4));
            assertNotNull(name + " got no answer", written.get());
            return new DnsMessage(written.get());
        } catch (Exception e) {
            // Wrapped unchecked so ask can run inside supplyAsync.
            throw new IllegalStateException(e);
        }
    }
}
