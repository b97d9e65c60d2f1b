package com.welvito.androidfilter.util.proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import app.dns.OriginalEnvelope;
import app.dns.RemappedDestination;
import com.welvito.androidfilter.util.IPPortPair;

import org.junit.Test;
import org.minidns.dnsmessage.DnsMessage;
import org.minidns.dnsmessage.Question;
import org.minidns.edns.Edns;
import org.minidns.edns.EdnsOption;
import org.minidns.record.A;
import org.minidns.record.Record;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class FilterUdpHandleTest {
    /**
     * Its bytes 00 to ff in order make the reordering seen in option 65001 easy to read.
     */
    private static final UUID CLIENT = UUID.fromString("00112233-4455-6677-8899-aabbccddeeff");

    @Test
    public void forwardedQueryCarriesClientAndUserIdAndItsAnswerReachesTheDevice() throws Exception {
        // Port 0 lets the system pick a free port, read back with getLocalPort for the handle's
        // upstream.
        try (DatagramSocket upstream = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0))) {
            upstream.setSoTimeout(5000);
            // 0x1_0000_0005L is wider than 32 bits, yet option 65002 must carry only 00 00 00 05,
            // its low four bytes.
            FilterUdpHandle handle = new FilterUdpHandle(CLIENT, 0x1_0000_0005L,
                    Set.of(new IPPortPair("127.0.0.1", upstream.getLocalPort(), false)), null);
            DnsMessage.Builder builder = new Question("www.example.com", Record.TYPE.A).asMessageBuilder().setId(7);
            builder.getEdnsBuilder().setUdpPayloadSize(1232); // the device's own OPT record
            // Re-parsed from bytes so the handle gets the query as it would arrive from the
            // device.
            DnsMessage query = new DnsMessage(builder.build().toArray());
            AtomicReference<byte[]> written = new AtomicReference<>();
            // Forwarded on another thread because the handle waits for the reply this thread
            // sends.
            CompletableFuture<Void> forwarding = CompletableFuture.runAsync(() -> forward(handle, query, written));

            DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
            upstream.receive(packet);
            DnsMessage sent = new DnsMessage(Arrays.copyOf(packet.getData(), packet.getLength()));
            assertEquals("www.example.com", sent.getQuestion().name.toString());
            // The device's OPT and the handle's options end up in a single OPT record.
            assertEquals(1, sent.additionalSection.stream().filter(r -> r.type == Record.TYPE.OPT).count());
            Map<Integer, byte[]> options = options(sent.getEdns());
            // The expected bytes are the UUID in little-endian GUID layout: the first three fields
            // reversed, the last eight bytes kept.
            assertEquals(Set.of(65001, 65002), options.keySet());
            // bytes 0-3 reversed, 4-5 and 6-7 swapped, 8-15 as they are
            assertArrayEquals(bytes(0x33, 0x22, 0x11, 0x00, 0x55, 0x44, 0x77, 0x66,
                    0x88, 0x99, 0xaa, 0xbb, 0xcc, 0xdd, 0xee, 0xff), options.get(65001));
            assertArrayEquals(bytes(0, 0, 0, 5), options.get(65002));

            byte[] reply = sent.getResponseBuilder(DnsMessage.RESPONSE_CODE.NO_ERROR)
                    .addAnswer(new Record<>(sent.getQuestion().name, Record.TYPE.A, Record.CLASS.IN, 60, new A(93, 184, 216, 34), false))
                    .build().toArray();
            upstream.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            forwarding.get(5, TimeUnit.SECONDS);
            DnsMessage answer = new DnsMessage(written.get());
            // The device gets its own id 7 back, so whatever id the handle uses upstream is mapped
            // back.
            assertEquals(7, answer.id);
            assertEquals("93.184.216.34", answer.answerSection.get(0).payloadData.toString());
        }
    }

    @Test
    public void unresolvableUpstreamIsSkipped() throws Exception {
        Set<IPPortPair> servers = new LinkedHashSet<>(List.of(new IPPortPair("nowhere.invalid", 53, false),
                new IPPortPair("127.0.0.1", 5353, false)));
        RemappedDestination destination = new FilterUdpHandle(CLIENT, null, servers, null)
                .remapDestination(InetAddress.getByName("10.0.0.1"), 53);
        assertEquals(5353, destination.getPort());
    }

    @Test
    public void svcbQuestionIsDropped() throws Exception {
        try (DatagramSocket upstream = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0))) {
            // Half a second: receive throwing SocketTimeoutException is how the test shows nothing
            // was sent upstream.
            upstream.setSoTimeout(500);
            FilterUdpHandle handle = new FilterUdpHandle(CLIENT, null,
                    Set.of(new IPPortPair("127.0.0.1", upstream.getLocalPort(), false)), null);
            // id 0x1234, RD, one question: www.example.com, type 64 (SVCB), class IN
            byte[] svcb = bytes(0x12, 0x34, 0x01, 0x00, 0, 1, 0, 0, 0, 0, 0, 0,
                    3, 'w', 'w', 'w', 7, 'e', 'x', 'a', 'm', 'p', 'l', 'e', 3, 'c', 'o', 'm', 0, 0, 64, 0, 1);
            AtomicReference<byte[]> written = new AtomicReference<>();
            // Called on this thread, since the test expects it to return with no upstream reply
            // and nothing written to the device.
            forward(handle, new DnsMessage(svcb), written);
            assertThrows(SocketTimeoutException.class, () -> upstream.receive(new DatagramPacket(new byte[512], 512)));
            assertNull(written.get());
        }
    }

    private static void forward(FilterUdpHandle handle, DnsMessage query, AtomicReference<byte[]> written) {
        try {
            InetAddress device = InetAddress.getByName("10.0.0.2"), tunnelDns = InetAddress.getByName("10.0.0.1");
            // The destination returned here is the one forwardDnsQuestion must be given, together
            // with the same envelope addresses.
            RemappedDestination destination = handle.remapDestination(tunnelDns, 53);
            handle.forwardDnsQuestion(written::set, query, new OriginalEnvelope(device, 40000, tunnelDns, 53, 4), destination);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Decodes each EDNS option by writing it out and cutting its 4-byte header; a repeated code
     * keeps only the last data.
     */
    private static Map<Integer, byte[]> options(Edns edns) throws Exception {
        Map<Integer, byte[]> options = new HashMap<>();
        for (EdnsOption option : edns.variablePart) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            option.writeToDos(new DataOutputStream(out)); // code (2 bytes), length (2 bytes), data
            options.put(option.optionCode, Arrays.copyOfRange(out.toByteArray(), 4, out.size()));
        }
        return options;
    }

    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        // The cast keeps the low eight bits, so 0xff becomes byte -1.
        for (int i = 0; i < values.length; i++) bytes[i] = (byte) values[i];
        return bytes;
    }
}
