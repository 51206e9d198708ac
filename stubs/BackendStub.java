/*
 * Stand-in for the app's backend at cdn.service.example, which can't be had here (see README).
 * A small HTTPS server, JDK only, run as its own program on this machine's loopback, port 443:
 *   POST /api/app-presence          keeps each device's last heartbeat (device_id, app_version, time)
 *   GET  /api/app-presence          the heartbeats kept, as {"heartbeats":[...]}
 *   POST /api/pending-notifications queues the JSON value sent as one notification (the sender's side)
 *   GET  /api/pending-notifications {"notifications":[...]} with those queued, then clears the queue
 * Usage: java stubs/BackendStub.java <keystore.p12> <password>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendStub {

    private static final Map<String, String> heartbeats = new LinkedHashMap<>();
    private static final List<String> pending = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/app-presence", BackendStub::presence);
        server.createContext("/api/pending-notifications", BackendStub::pendingNotifications);
        server.start();
        System.out.println("backend stand-in listening on https://cdn.service.example (127.0.0.1:443)");
    }

    private static synchronized void presence(HttpExchange ex) throws IOException {
        if ("POST".equals(ex.getRequestMethod())) {
            String body = body(ex);
            String deviceId = field(body, "device_id");
            String appVersion = field(body, "app_version");
            if (deviceId == null || appVersion == null) {
                send(ex, 400, "{\"error\":\"device_id and app_version are required\"}");
                return;
            }
            String heartbeat = "{\"device_id\":" + quote(deviceId) + ",\"app_version\":" + quote(appVersion)
                    + ",\"time\":" + System.currentTimeMillis() + "}";
            heartbeats.put(deviceId, heartbeat);
            System.out.println("heartbeat " + heartbeat);
            send(ex, 204, null);
        } else if ("GET".equals(ex.getRequestMethod())) {
            send(ex, 200, "{\"heartbeats\":[" + String.join(",", heartbeats.values()) + "]}");
        } else {
            send(ex, 405, null);
        }
    }

    private static synchronized void pendingNotifications(HttpExchange ex) throws IOException {
        if ("POST".equals(ex.getRequestMethod())) {
            String notification = body(ex).trim();
            if (notification.isEmpty()) {
                send(ex, 400, "{\"error\":\"empty notification\"}");
                return;
            }
            pending.add(notification);
            System.out.println("queued notification " + notification);
            send(ex, 201, null);
        } else if ("GET".equals(ex.getRequestMethod())) {
            String answer = "{\"notifications\":[" + String.join(",", pending) + "]}";
            pending.clear();
            System.out.println("delivered " + answer);
            send(ex, 200, answer);
        } else {
            send(ex, 405, null);
        }
    }

    /** The string value of a top-level field of a flat JSON object, unescaped, or null. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) return null;
        return m.group(1).replaceAll("\\\\(.)", "$1");
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] bytes = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
        if (json != null) ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, json == null ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
