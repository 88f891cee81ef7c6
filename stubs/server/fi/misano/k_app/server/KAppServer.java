/*
 * Stand-in for the K-app server, which can't be had here: an HTTPS server on this machine's
 * 127.0.0.1:443 for the tests and the start, with the app's three endpoints. The build makes its
 * key for server.example in the keystore that the tests' JVM trusts (javax.net.ssl.trustStore),
 * and the hosts file given to that JVM points server.example here. What it answers is set by
 * whoever starts it.
 */
package fi.misano.k_app.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KAppServer {

    /** The interval in seconds that location_update answers; null answers none. */
    public volatile Integer interval = 60;
    /** The id of the error report that location_update asks for; 0 asks for none. */
    public volatile long reportRequested;
    /** Tokens of devices that are idle (304) or deactivated (410). */
    public final Set<String> idle = ConcurrentHashMap.newKeySet();
    public final Set<String> deactivated = ConcurrentHashMap.newKeySet();
    /** The points that each token sent, and the logs that came under each report id. */
    public final Map<String, List<JSONObject>> points = new ConcurrentHashMap<>();
    public final Map<Long, String> reports = new ConcurrentHashMap<>();

    /** The tokens that it issued. */
    public final Set<String> tokens = ConcurrentHashMap.newKeySet();

    private final Set<String> numbers;
    private HttpsServer server;

    /** A server that activates the given activation numbers. */
    public KAppServer(String... numbers) {
        this.numbers = Set.of(numbers);
    }

    public KAppServer start() throws Exception {
        String keyStoreFile = System.getProperty("javax.net.ssl.trustStore");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, new SecureRandom());

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/kapi/dev/authenticate", exchange -> answer(exchange, this::authenticate));
        server.createContext("/kapi/dev/location_update", exchange -> answer(exchange, this::locationUpdate));
        server.createContext("/kapi/dev/error_report", exchange -> answer(exchange, this::errorReport));
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** Issues a fresh token, as activation does. */
    public String issueToken() {
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        return token;
    }

    private Object authenticate(HttpExchange exchange) throws IOException, JSONException {
        String number = new JSONObject(body(exchange)).optString("token");
        if (!numbers.contains(number)) {
            return 401;
        }
        return new JSONObject().put("id_token", issueToken());
    }

    private Object locationUpdate(HttpExchange exchange) throws IOException, JSONException {
        String token = token(exchange);
        if (token == null) {
            return 401;
        }
        if (deactivated.contains(token)) {
            return 410;
        }
        JSONArray data = new JSONObject(body(exchange)).getJSONArray("data");
        List<JSONObject> sent = points.computeIfAbsent(token, t -> new ArrayList<>());
        for (int i = 0; i < data.length(); i++) {
            sent.add(data.getJSONObject(i));
        }
        if (idle.contains(token)) {
            return 304;
        }
        return new JSONObject().put("interval", interval).put("reportRequested", reportRequested);
    }

    private Object errorReport(HttpExchange exchange) throws IOException, JSONException {
        if (token(exchange) == null) {
            return 401;
        }
        JSONObject report = new JSONObject(body(exchange));
        long id = report.getLong("reportRequested");
        reports.put(id, report.getString("log"));
        if (id == reportRequested) {
            reportRequested = 0;
        }
        return 200;
    }

    /** The issued token in the request's "Bearer" Authorization header, or null. */
    private String token(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        String token = authorization.substring("Bearer ".length());
        return tokens.contains(token) ? token : null;
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private interface Handler {
        Object handle(HttpExchange exchange) throws IOException, JSONException;
    }

    /** Sends a status code alone, or 200 with a JSON body; a body that can't be read gets 400. */
    private static void answer(HttpExchange exchange, Handler handler) throws IOException {
        Object reply;
        try {
            reply = handler.handle(exchange);
        } catch (JSONException e) {
            reply = 400;
        }
        if (reply instanceof JSONObject) {
            byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("content-type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
        } else {
            exchange.sendResponseHeaders((Integer) reply, -1);
        }
        exchange.close();
    }
}
