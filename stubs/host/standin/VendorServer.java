// Stand-in for the vendor's servers: the agent API (api.agent-service.example) and the filtering DNS resolvers.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.minidns.dnsmessage.DnsMessage;
import org.minidns.dnsmessage.DnsMessage.RESPONSE_CODE;
import org.minidns.dnsmessage.Question;
import org.minidns.edns.Edns;
import org.minidns.edns.EdnsOption;
import org.minidns.record.A;
import org.minidns.record.AAAA;
import org.minidns.record.Data;
import org.minidns.record.Record;
import org.minidns.record.TXT;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers the app's agent API over HTTPS on 127.0.0.1:443 and its DNS queries on 127.0.0.1-3 (UDP and TCP on 53
 * and 5353, TLS on 853) from the data file {@link #dataFile}. Registered agents live in memory only.
 */
public class VendorServer {
    /** The data file; re-read whenever its last-modified time changes. Set from "vendor.data" on start if null. */
    public static volatile Path dataFile;

    private static final String[] ADDRESSES = {"127.0.0.1", "127.0.0.2", "127.0.0.3"};
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final int CLIENT_ID_OPTION = 65001; // 65002 carries the user id, which is not checked here

    private static final Map<String, Agent> agents = new ConcurrentHashMap<>();
    private static final Map<String, Integer> userIds = new HashMap<>();
    private static int nextUserId = 1;
    private static boolean started;

    private static Sites sites;
    private static Path sitesPath;
    private static long sitesModified;

    static class Sites {
        List<Site> sites;
        Map<String, String> records;
    }

    static class Site {
        String key;
        int siteId;
        boolean gdpr;
        List<String> localDomains;
        List<String> localResolvers;
        List<String> blocked;
        String autoRegister;
    }

    static class Agent {
        int siteId;
        String hostname, userName, userLogin, userUuid;
        int userId;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        Thread.currentThread().join();
    }

    public static synchronized void start() {
        if (started) return;
        try {
            if (dataFile == null) dataFile = Path.of(System.getProperty("vendor.data"));
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(Path.of(System.getProperty("vendor.keystore")))) {
                keys.load(in, PASSWORD);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, PASSWORD);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);

            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", VendorServer::api);
            // the server's dispatcher thread takes the daemon flag of the thread that starts it
            Thread starter = daemon(https::start);
            starter.join();

            for (String address : ADDRESSES) {
                InetAddress ip = InetAddress.getByName(address);
                for (int port : new int[] {53, 5353}) {
                    DatagramSocket udp = new DatagramSocket(new InetSocketAddress(ip, port));
                    daemon(() -> udp(udp));
                    ServerSocket tcp = new ServerSocket(port, 50, ip);
                    daemon(() -> tcp(tcp));
                }
                ServerSocket tls = ssl.getServerSocketFactory().createServerSocket(853, 50, ip);
                daemon(() -> tcp(tls));
            }
        } catch (Exception e) {
            throw new IllegalStateException("vendor stand-in did not start", e);
        }
        started = true;
    }

    // ---- agent API ----

    private static void api(HttpExchange ex) throws IOException {
        try (ex) {
            String[] path = ex.getRequestURI().getPath().split("/"); // "", "v1", "user_agents", id, action
            String method = ex.getRequestMethod();
            if (path.length < 4 || !path[1].equals("v1") || !path[2].equals("user_agents")) {
                send(ex, 404, error("Not found"));
                return;
            }
            if (path.length == 4 && path[3].equals("register") && method.equals("POST")) {
                register(ex, body(ex));
                return;
            }
            String action = path.length == 5 ? method + " " + path[4] : "";
            if (!List.of("POST sync", "GET heartbeat", "POST uninstall").contains(action)) {
                send(ex, 404, error("Not found"));
                return;
            }
            Agent agent = agents.get(path[3]);
            Site site = agent == null ? null : site(data(), agent.siteId);
            if (site == null) {
                send(ex, 404, error("Unknown agent"));
            } else if (action.equals("POST sync")) {
                JsonObject userAgent = body(ex).getAsJsonObject("user_agent");
                agent.hostname = string(userAgent, "hostname");
                agent.userName = string(userAgent, "current_user_name");
                agent.userLogin = string(userAgent, "current_user_login");
                agent.userUuid = string(userAgent, "current_user_uuid");
                agent.userId = userId(site.siteId, agent.userLogin == null ? "" : agent.userLogin);
                JsonObject answer = siteAnswer(site);
                answer.addProperty("user_id", agent.userId);
                send(ex, 200, answer);
            } else if (action.equals("GET heartbeat")) {
                JsonObject answer = new JsonObject();
                answer.addProperty("success", true);
                send(ex, 200, answer);
            } else {
                agents.remove(path[3]);
                send(ex, 200, null);
            }
        }
    }

    private static void register(HttpExchange ex, JsonObject body) throws IOException {
        String key = string(body, "secret_key");
        Site site = null;
        if (key != null) {
            for (Site s : data().sites) if (s.key.equals(key)) site = s;
            if (site == null) {
                send(ex, 401, error("Invalid site key"));
                return;
            }
        } else {
            boolean expired = false;
            for (Site s : data().sites) {
                if (site == null && s.autoRegister.equals("allowed")) site = s;
                if (s.autoRegister.equals("expired")) expired = true;
            }
            if (site == null) {
                send(ex, 400, error(expired ? "Auto-registration has expired for this site"
                        : "Auto-registration not authorized"));
                return;
            }
        }
        Agent agent = new Agent();
        agent.siteId = site.siteId;
        agent.hostname = string(body.getAsJsonObject("user_agent"), "hostname");
        String id = UUID.randomUUID().toString();
        agents.put(id, agent);
        JsonObject answer = siteAnswer(site);
        answer.addProperty("id", id);
        send(ex, 200, answer);
    }

    private static int userId(int siteId, String login) {
        synchronized (userIds) {
            return userIds.computeIfAbsent(siteId + "/" + login, k -> nextUserId++);
        }
    }

    private static JsonObject siteAnswer(Site site) {
        Gson gson = new Gson();
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        answer.addProperty("site_id", site.siteId);
        answer.addProperty("gdpr", site.gdpr);
        answer.add("local_domains", gson.toJsonTree(site.localDomains));
        answer.add("local_resolvers", gson.toJsonTree(site.localResolvers));
        return answer;
    }

    private static JsonObject error(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", true);
        answer.addProperty("message", message);
        return answer;
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    private static String string(JsonObject object, String name) {
        JsonElement value = object == null ? null : object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static void send(HttpExchange ex, int code, JsonObject answer) throws IOException {
        if (answer == null) {
            ex.sendResponseHeaders(code, -1); // no body: Content-Length 0
            return;
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    // ---- data file ----

    private static synchronized Sites data() throws IOException {
        Path path = dataFile;
        long modified = Files.getLastModifiedTime(path).toMillis();
        if (sites == null || !path.equals(sitesPath) || modified != sitesModified) {
            sites = new Gson().fromJson(Files.readString(path), Sites.class);
            sitesPath = path;
            sitesModified = modified;
        }
        return sites;
    }

    private static Site site(Sites data, int siteId) {
        for (Site s : data.sites) if (s.siteId == siteId) return s;
        return null;
    }

    // ---- DNS ----

    private static void udp(DatagramSocket socket) {
        byte[] buffer = new byte[65535];
        while (true) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                byte[] reply = answer(Arrays.copyOf(packet.getData(), packet.getLength()));
                socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (Exception e) {
                System.err.println("vendor stand-in, UDP: " + e);
            }
        }
    }

    /** Plain TCP or TLS: length-prefixed queries, each answered, on a connection kept open until the client closes it. */
    private static void tcp(ServerSocket server) {
        while (true) {
            try {
                Socket socket = server.accept();
                daemon(() -> {
                    try (socket) {
                        DataInputStream in = new DataInputStream(socket.getInputStream());
                        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                        while (true) {
                            byte[] query = new byte[in.readUnsignedShort()];
                            in.readFully(query);
                            byte[] reply = answer(query);
                            out.writeShort(reply.length);
                            out.write(reply);
                            out.flush();
                        }
                    } catch (EOFException e) {
                        // the client closed the connection
                    } catch (Exception e) {
                        System.err.println("vendor stand-in, TCP: " + e);
                    }
                });
            } catch (IOException e) {
                System.err.println("vendor stand-in, accept: " + e);
            }
        }
    }

    private static byte[] answer(byte[] bytes) throws IOException {
        DnsMessage query = new DnsMessage(bytes);
        Question question = query.getQuestion();
        String name = plain(question.name.toString());
        Sites data = data();
        String clientId = clientId(query);
        Agent agent = clientId == null ? null : agents.get(clientId);
        Site site = agent == null ? null : site(data, agent.siteId);
        DnsMessage.Builder reply = query.getResponseBuilder(RESPONSE_CODE.NO_ERROR);

        if (site == null) { // untagged: only a site's local domains, as its local resolver
            boolean local = false;
            for (Site s : data.sites) local |= under(name, s.localDomains);
            if (!local) return query.getResponseBuilder(RESPONSE_CODE.REFUSED).build().toArray();
            return lookup(query, question, name, data).build().toArray();
        }
        if (under(name, site.blocked)) {
            if (question.type == Record.TYPE.A) reply.addAnswer(record(question, new A(0, 0, 0, 0)));
            if (question.type == Record.TYPE.AAAA) reply.addAnswer(record(question, new AAAA(new byte[16])));
        } else if (question.type == Record.TYPE.TXT && name.equals("debug.provider.example")) {
            reply.addAnswer(record(question, txt("client_id=" + clientId)));
        } else if (question.type == Record.TYPE.TXT && name.equals("configurationsync.example")) {
            reply.addAnswer(record(question, txt("query=configurationsync.example")));
            reply.addAnswer(record(question, txt("updated_at=" + Files.getLastModifiedTime(dataFile).toMillis() / 1000)));
        } else {
            reply = lookup(query, question, name, data);
        }
        return reply.build().toArray();
    }

    private static DnsMessage.Builder lookup(DnsMessage query, Question question, String name, Sites data)
            throws IOException {
        for (Map.Entry<String, String> entry : data.records.entrySet()) {
            if (!plain(entry.getKey()).equals(name)) continue;
            InetAddress address = InetAddress.getByName(entry.getValue());
            Data found = address instanceof Inet4Address ? new A((Inet4Address) address) : new AAAA((Inet6Address) address);
            DnsMessage.Builder reply = query.getResponseBuilder(RESPONSE_CODE.NO_ERROR);
            if (found.getType() == question.type) reply.addAnswer(record(question, found));
            return reply;
        }
        return query.getResponseBuilder(RESPONSE_CODE.NX_DOMAIN);
    }

    /** The client id of option 65001: the UUID's bytes with 0-3 reversed and 4-5, 6-7 swapped. */
    private static String clientId(DnsMessage query) throws IOException {
        Edns edns = query.getEdns();
        if (edns == null) return null;
        for (EdnsOption option : edns.variablePart) {
            if (option.optionCode != CLIENT_ID_OPTION || option.optionLength != 16) continue;
            // EdnsOption keeps its data protected; writeToDos writes code (2 bytes), length (2 bytes), data
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            option.writeToDos(new DataOutputStream(out));
            byte[] b = Arrays.copyOfRange(out.toByteArray(), 4, 20);
            swap(b, 0, 3);
            swap(b, 1, 2);
            swap(b, 4, 5);
            swap(b, 6, 7);
            ByteBuffer uuid = ByteBuffer.wrap(b);
            return new UUID(uuid.getLong(), uuid.getLong()).toString();
        }
        return null;
    }

    private static void swap(byte[] b, int i, int j) {
        byte t = b[i];
        b[i] = b[j];
        b[j] = t;
    }

    private static Record<Data> record(Question question, Data data) {
        // Every record gets a fixed 60-second TTL, including those taken from the data file, which
        // holds none of its own.
        return new Record<>(question.name, data.getType(), Record.CLASS.IN, 60, data, false);
    }

    private static TXT txt(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        byte[] data = new byte[bytes.length + 1]; // one character-string: length byte, then the text
        data[0] = (byte) bytes.length;
        System.arraycopy(bytes, 0, data, 1, bytes.length);
        return new TXT(data);
    }

    private static boolean under(String name, List<String> domains) {
        for (String domain : domains) {
            String d = plain(domain);
            if (name.equals(d) || name.endsWith("." + d)) return true;
        }
        return false;
    }

    private static String plain(String name) {
        name = name.toLowerCase(Locale.ROOT);
        return name.endsWith(".") ? name.substring(0, name.length() - 1) : name;
    }

    private static Thread daemon(Runnable run) {
        Thread thread = new Thread(run, "vendor-standin");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
