// Stand-in for the app's backend server: the JSON API behind url_user_base and url_subscription_base
// (POST /user/<method>, POST /subscription/google_play), the TUN download (GET /tun/<model>) and one
// TCP listener per country standing in for the VPN nodes. State is kept in memory for one run.
package com.zenvotra.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves an in-memory account backend over HTTPS on the loopback address. The constructor reads
 * the country nodes and the allowed TUN models from classpath resources, and start, which must
 * come after it, loads the PKCS12 key store, registers the three path contexts and opens one
 * accepting socket per node. Each JSON call is answered inside a lock on the server, so accounts,
 * settings and counters change one request at a time. Blocked counters grow only when settings,
 * get_node or blocked_stat fold in the whole seconds elapsed since the first get_node.
 */
public class Server {

    /** The five protection features, as the settings and blocked_stat JSON name them. */
    static final String[] FEATURES = {"firewall", "blockAnalytics", "trackingProtection", "bandwidthSaver", "adblock"};
    /** Items each feature blocks per second of node session. */
    static final int[] PER_SECOND = {1, 1, 2, 5, 3};
    static final String PRODUCT = "1m_subscription";

    static class Account {
        String email, passwd, name, lastName, udid, token, reminderCode;
        boolean paid;
        long trialEnd;      // 0: the free turbo trial was never granted
        long sessionSince;  // 0: no node session yet
        final Map<String, Boolean> settings = new HashMap<>();
        final Map<String, Integer> stat = new HashMap<>();
        final Set<Integer> closedEvents = new HashSet<>();
    }

    private final Map<String, Account> byEmail = new HashMap<>();
    private final Map<String, Account> byToken = new HashMap<>();
    private final Map<String, String[]> nodes = new LinkedHashMap<>();   // country -> {port, name}
    private final Set<String> tunModels = new HashSet<>();
    private final SecureRandom random = new SecureRandom();
    private final int port;
    private final File dir;
    private final File keyStore;

    public Server(int port, File dir, File keyStore) throws IOException {
        this.port = port;
        this.dir = dir;
        this.keyStore = keyStore;
        for (String line : lines("nodes.txt")) {
            String[] f = line.split(" ", 3);
            nodes.put(f[0], new String[]{f[1], f[2]});
        }
        tunModels.addAll(lines("tun-models.txt"));
    }

    /** Opens the node listeners, then the HTTPS API. */
    public void start() throws Exception {
        dir.mkdirs();
        char[] password = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.setExecutor(Executors.newCachedThreadPool(r -> daemon(r, "server-request")));
        https.createContext("/user/", ex -> api(ex, ex.getRequestURI().getPath().substring("/user/".length())));
        https.createContext("/subscription/", ex -> api(ex, "subscription/" + ex.getRequestURI().getPath().substring("/subscription/".length())));
        https.createContext("/tun/", this::tun);
        for (String[] node : nodes.values()) {
            ServerSocket socket = new ServerSocket(Integer.parseInt(node[0]), 50, InetAddress.getLoopbackAddress());
            daemon(() -> holdConnections(socket), "node-" + node[1]).start();
        }
        https.start();
    }

    /** A node accepts every connection and holds it open until the client closes it. */
    private static void holdConnections(ServerSocket socket) {
        while (true) {
            try {
                Socket client = socket.accept();
                daemon(() -> {
                    try (Socket c = client; InputStream in = c.getInputStream()) {
                        while (in.read() != -1) ;
                    } catch (IOException ignored) {
                    }
                }, "node-connection").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void api(HttpExchange ex, String method) throws IOException {
        JsonObject out;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject in = JsonParser.parseString(body).getAsJsonObject();
            synchronized (this) {
                out = answer(method, in, ex.getRemoteAddress().getAddress().getHostAddress());
            }
        } catch (RuntimeException e) {
            out = code(1);
        }
        // Non-ASCII letters go out as JSON unicode escapes, so the reply is plain ASCII.
        StringBuilder json = new StringBuilder();
        for (char c : (out == null ? code(404) : out).toString().toCharArray()) {
            json.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        }
        send(ex, out == null ? 404 : 200, json.toString().getBytes(StandardCharsets.US_ASCII), "application/json");
    }

    private JsonObject answer(String method, JsonObject in, String callerIp) throws IOException {
        long now = System.currentTimeMillis();
        Account a = byToken.get(str(in, "token"));
        String email = str(in, "email") == null ? null : str(in, "email").trim().toLowerCase(Locale.ROOT);
        Account known = email == null ? null : byEmail.get(email);
        JsonObject out = code(0);
        switch (method) {
            case "check":
                if (known == null) return out;
                out = code(3);
                out.addProperty("name", known.name);
                return out;
            case "signup":
                if (email == null || empty(str(in, "passwd")) || empty(str(in, "name"))) return code(2);
                if (known != null) return code(3);
                a = new Account();
                a.email = email;
                a.passwd = str(in, "passwd");
                a.name = str(in, "name");
                a.lastName = str(in, "lastName");
                a.udid = str(in, "udid") != null ? str(in, "udid") : UUID.randomUUID().toString();
                a.token = UUID.randomUUID().toString();
                for (String f : FEATURES) {
                    a.settings.put(f, false);
                    a.stat.put(f, 0);
                }
                byEmail.put(email, a);
                byToken.put(a.token, a);
                return auth(a);
            case "signin":
                if (known == null) return code(1);
                if (!known.passwd.equals(str(in, "passwd"))) return code(2);
                return auth(known);
            case "reminder":
                if (known == null) return code(1);
                if (!in.has("code")) {
                    known.reminderCode = String.format("%04d", random.nextInt(10000));
                    append("mail.log", "To: " + known.email + "  Subject: password reminder  Code: " + known.reminderCode + "\n");
                    return out;
                }
                if (known.reminderCode == null || !known.reminderCode.equals(str(in, "code"))) return code(3);
                if (!empty(str(in, "passwd"))) {
                    known.passwd = str(in, "passwd");
                    known.reminderCode = null;
                }
                return out;
            case "subscription/google_play":
                a = byToken.get(str(in, "developerPayload"));
                if (a == null) return code(1);
                if (!PRODUCT.equals(str(in, "productId")) || empty(str(in, "purchaseToken"))) return code(2);
                a.paid = true;
                return out;
        }
        if (a == null) return code(1);
        switch (method) {
            case "info":
                out.addProperty("name", a.name);
                out.addProperty("email", a.email);
                out.addProperty("premium", a.paid ? 1 : 0);
                out.addProperty("bwGroup", a.paid ? "turbo" : now < a.trialEnd ? "trial" : "free");
                out.addProperty("ip", callerIp);
                return out;
            case "settings":
                fold(a, now);
                JsonObject sent = in.has("settings") ? in.getAsJsonObject("settings") : new JsonObject();
                JsonObject kept = new JsonObject();
                for (String f : FEATURES) {
                    if (sent.has(f)) a.settings.put(f, sent.get(f).getAsBoolean());
                    kept.addProperty(f, a.settings.get(f));
                }
                out.add("settings", kept);
                return out;
            case "passwd":
                if (empty(str(in, "passwd"))) return code(2);
                a.passwd = str(in, "passwd");
                return out;
            case "app_feedback":
                append("feedback.log", "From: " + a.email + "\nSubject: " + str(in, "subject") + "\n\n" + str(in, "text") + "\n----\n");
                return out;
            case "get_node":
                String[] node = nodes.get(str(in, "location"));
                if (node == null) return code(2);
                fold(a, now);
                a.sessionSince = now;
                out.addProperty("ip", "localhost " + node[0]);
                out.addProperty("node", node[1]);
                return out;
            case "blocked_stat":
                fold(a, now);
                JsonObject stat = new JsonObject();
                for (String f : FEATURES) stat.addProperty(f, a.stat.get(f));
                out.add("stat", stat);
                return out;
            case "get_turbo":
                if (a.paid || a.trialEnd != 0) return code(2);
                a.trialEnd = now + 1000 * Long.getLong("server.trialSeconds", 86400);
                return out;
            case "notification":
                if (in.has("event")) {
                    String action = str(in, "action");
                    if ("close".equals(action)) a.closedEvents.add(in.get("event").getAsInt());
                    else if (!"view".equals(action)) return code(2);
                    return out;
                }
                int event = a.paid ? 0 : a.trialEnd == 0 ? 3 : now < a.trialEnd ? 4 : 5;
                out.addProperty("event", a.closedEvents.contains(event) ? 0 : event);
                return out;
            case "get_tun":
                if (!tunModels.contains(str(in, "phoneModel"))) return code(4);
                out.addProperty("link", "https://localhost:" + port + "/tun/"
                        + URLEncoder.encode(str(in, "phoneModel"), StandardCharsets.UTF_8).replace("+", "%20"));
                return out;
        }
        return null;
    }

    /** Adds to each switched-on feature's counter what it blocked since the last fold. */
    private static void fold(Account a, long now) {
        if (a.sessionSince == 0) return;
        long seconds = (now - a.sessionSince) / 1000;
        for (int i = 0; i < FEATURES.length; i++) {
            if (a.settings.get(FEATURES[i])) a.stat.merge(FEATURES[i], (int) (seconds * PER_SECOND[i]), Integer::sum);
        }
        a.sessionSince += seconds * 1000;
    }

    private void tun(HttpExchange ex) throws IOException {
        String model = ex.getRequestURI().getPath().substring("/tun/".length());
        if (!"GET".equals(ex.getRequestMethod()) || !tunModels.contains(model)) {
            send(ex, 404, new byte[0], "text/plain");
            return;
        }
        try (InputStream in = Server.class.getResourceAsStream("TUN")) {
            send(ex, 200, in.readAllBytes(), "application/octet-stream");
        }
    }

    private static JsonObject auth(Account a) {
        JsonObject out = code(0);
        out.addProperty("token", a.token);
        out.addProperty("udid", a.udid);
        return out;
    }

    private static JsonObject code(int code) {
        JsonObject out = new JsonObject();
        out.addProperty("code", code);
        return out;
    }

    private static String str(JsonObject in, String key) {
        JsonElement e = in.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private void append(String file, String text) throws IOException {
        try (Writer w = new FileWriter(new File(dir, file), StandardCharsets.UTF_8, true)) {
            w.write(text);
        }
    }

    private static void send(HttpExchange ex, int status, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static List<String> lines(String resource) throws IOException {
        List<String> lines = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(Server.class.getResourceAsStream(resource), StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                if (!line.isEmpty() && !line.startsWith("#")) lines.add(line.trim());
            }
        }
        return lines;
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }
}
