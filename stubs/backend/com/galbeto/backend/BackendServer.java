// Stand-in for the app's OAPI backend (test side, runs on the JVM beside Robolectric, never in the app):
// an HTTPS server on localhost, on each port its settings name, answering POST /oapi/method/<method>
// from its own state and /backend-settings.json (stubs/resources).
package com.galbeto.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The OAPI backend stand-in. Requests are multipart forms signed with the `sm-secret-sign` header;
 * answers are `{"result": ...}` or `{"error": {"code": n, "message": "..."}}`. Tokens and refresh
 * secrets are issued and checked here; {@link #issueSession()} stands for the web page's login.
 * The plain getters and fail/offline switches are for tests and the start harness.
 */
public class BackendServer {
    public static final int CODE_UNKNOWN_METHOD = 3;
    public static final int CODE_INVALID_TOKEN = 4;
    public static final int CODE_INVALID_REQUEST = 8;

    private static final String PATH_PREFIX = "/oapi/method/";
    private static boolean sJdkTlsReady;

    /** A token and refresh secret issued together. */
    public static final class Session {
        public final String token;
        public final long refreshSecret;

        Session(String token, long refreshSecret) {
            this.token = token;
            this.refreshSecret = refreshSecret;
        }
    }

    /** One accepted `statistic.push`: v1 as its three comma-split lists, v3 as its `fields` array. */
    public static final class StatBatch {
        public final int version;
        public final List<String> fields;
        public final List<String> values;
        public final List<String> timestamps;
        public final JsonArray events;

        StatBatch(int version, List<String> fields, List<String> values, List<String> timestamps, JsonArray events) {
            this.version = version;
            this.fields = fields;
            this.values = values;
            this.timestamps = timestamps;
            this.events = events;
        }
    }

    private final String mSignKey;
    private final JsonObject mConfig;
    private final JsonObject mUnits;
    private final SSLContext mSslContext;
    private final SecureRandom mRandom = new SecureRandom();
    private final List<Integer> mPorts = new ArrayList<>();
    private final List<HttpsServer> mServers = new ArrayList<>();

    private final Set<String> mTokens = new HashSet<>();
    private final Set<Long> mSecrets = new HashSet<>();
    private final List<BackendRequest> mRequests = new ArrayList<>();
    private final List<StatBatch> mStatBatches = new ArrayList<>();
    private final List<String> mPushTokens = new ArrayList<>();
    private final List<Map<String, String>> mSessions = new ArrayList<>();
    private final Map<String, java.util.ArrayDeque<Integer>> mFailNext = new HashMap<>();
    private final Map<String, java.util.ArrayDeque<Map.Entry<Integer, String>>> mAnswerNext = new HashMap<>();
    private volatile boolean mOffline;
    private boolean mTokenRefreshNext;
    private long mLastTrackId = 1000;
    private volatile Consumer<BackendRequest> mListener;

    /**
     * Listens on the settings' ports: the regular OAPI host's, then one per international backend.
     *
     * @param keystorePath     PKCS12 file holding the server key (SAN dns:localhost)
     * @param keystorePassword its store and key password
     */
    public BackendServer(String keystorePath, String keystorePassword) throws Exception {
        JsonObject settings = loadSettings();
        mSignKey = settings.get("signKey").getAsString();
        mConfig = settings.getAsJsonObject("config");
        mUnits = settings.getAsJsonObject("units");
        settings.getAsJsonArray("ports").forEach(port -> mPorts.add(port.getAsInt()));

        // The JDK's own providers, whatever a test framework put first in the provider list.
        KeyStore keyStore = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = new FileInputStream(keystorePath)) {
            keyStore.load(in, keystorePassword.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keyStore, keystorePassword.toCharArray());
        mSslContext = SSLContext.getInstance("TLS", "SunJSSE");
        mSslContext.init(kmf.getKeyManagers(), null, null);
    }

    private static JsonObject loadSettings() {
        InputStream in = BackendServer.class.getResourceAsStream("/backend-settings.json");
        if (in == null) {
            throw new IllegalStateException("/backend-settings.json is not on the class path");
        }
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Binds each port on the loopback address, all with the one state and handler. */
    public synchronized void start() throws IOException {
        initJdkTls(mSslContext);
        for (int port : mPorts) {
            HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(mSslContext));
            server.createContext("/", this::handle);
            server.start();
            mServers.add(server);
        }
    }

    /**
     * The JDK's TLS sets up its algorithm tables once per JVM from the providers then present; with
     * Robolectric's Conscrypt first that fails (ECFieldF2m). So only the JDK's own (named-module)
     * providers are present while the first engine is made; the others are put back in place.
     * Key exchange looks its algorithms up at each handshake, and Conscrypt's XDH (x25519) fails
     * inside the JDK's TLS, so the JDK's TLS is held to the NIST curves unless a -D said otherwise.
     */
    private static synchronized void initJdkTls(SSLContext context) {
        if (sJdkTlsReady) {
            return;
        }
        if (System.getProperty("jdk.tls.namedGroups") == null) {
            System.setProperty("jdk.tls.namedGroups", "secp256r1,secp384r1,secp521r1");
        }
        Provider[] providers = Security.getProviders();
        for (Provider provider : providers) {
            if (!provider.getClass().getModule().isNamed()) {
                Security.removeProvider(provider.getName());
            }
        }
        try {
            context.createSSLEngine();
            sJdkTlsReady = true;
        } finally {
            for (int i = 0; i < providers.length; i++) {
                if (!providers[i].getClass().getModule().isNamed()) {
                    Security.insertProviderAt(providers[i], i + 1);
                }
            }
        }
    }

    public synchronized void stop() {
        for (HttpsServer server : mServers) {
            server.stop(0);
        }
        mServers.clear();
    }

    // ---- requests ----

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            if (!"POST".equals(exchange.getRequestMethod()) || !path.startsWith(PATH_PREFIX)) {
                send(exchange, 404, "text/plain", "not found");
                return;
            }
            BackendRequest request = BackendRequest.parse(exchange.getLocalAddress().getPort(), path.substring(PATH_PREFIX.length()),
                    exchange.getRequestHeaders().getFirst("Content-Type"), exchange.getRequestBody().readAllBytes());
            synchronized (this) {
                mRequests.add(request);
            }
            Consumer<BackendRequest> listener = mListener;
            if (listener != null) {
                listener.accept(request);
            }
            if (mOffline) {
                // Thrown from the handler, the server drops the connection without an answer.
                throw new IOException("backend stand-in is offline");
            }
            Map.Entry<Integer, String> raw;
            synchronized (this) {
                raw = mAnswerNext.containsKey(request.method) ? mAnswerNext.get(request.method).poll() : null;
            }
            if (raw != null) {
                send(exchange, raw.getKey(), "application/json; charset=utf-8", raw.getValue());
                return;
            }
            JsonObject answer = answer(request, exchange.getRequestHeaders().getFirst("sm-secret-sign"));
            send(exchange, 200, "application/json; charset=utf-8", new Gson().toJson(answer));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized JsonObject answer(BackendRequest request, String signature) {
        if (signature == null || !signature.equals(sign(request))) {
            return error(CODE_INVALID_REQUEST, "invalid signature");
        }
        Integer forced = mFailNext.containsKey(request.method) ? mFailNext.get(request.method).poll() : null;
        if (forced != null) {
            return error(forced, "forced failure");
        }
        JsonObject result = new JsonObject();
        switch (request.method) {
            case "meeting.getConfig":
                result = mConfig.deepCopy();
                JsonObject system = new JsonObject();
                system.addProperty("ts", System.currentTimeMillis() / 1000);
                result.add("system", system);
                return ok(result);
            case "meeting.getUnitsForPlacement":
                JsonArray units = new JsonArray();
                String placement = request.field("placement_group");
                JsonElement attributesList = placement == null ? null : mUnits.get(placement);
                if (attributesList != null) {
                    for (JsonElement attributes : attributesList.getAsJsonArray()) {
                        JsonObject unit = new JsonObject();
                        unit.add("attributes", attributes.deepCopy());
                        units.add(unit);
                    }
                }
                return ok(units);
            case "statistic.install":
                if ("2".equals(request.field("v"))) {
                    result.addProperty("status", true);
                    result.addProperty("track_id", String.valueOf(++mLastTrackId));
                } else if (request.field("adv_id") != null) {
                    result.addProperty("adv_id", request.field("adv_id"));
                }
                return ok(result);
            case "statistic.push":
                try {
                    if ("3".equals(request.field("v"))) {
                        JsonArray events = JsonParser.parseString(request.field("fields")).getAsJsonArray();
                        mStatBatches.add(new StatBatch(3, null, null, null, events));
                    } else {
                        mStatBatches.add(new StatBatch(1, split(request.field("fields")),
                                split(request.field("values")), split(request.field("timestamps")), null));
                    }
                } catch (RuntimeException e) {
                    return error(CODE_INVALID_REQUEST, "bad statistic fields");
                }
                result.addProperty("status", true);
                return ok(result);
            case "user.sessionStarted":
                mSessions.add(new TreeMap<>(request.fields));
                result.addProperty("status", true);
                return ok(result);
            case "auth.authorize":
                Long secret = parseLong(request.field("refresh_secret"));
                if ("4".equals(request.field("type")) && secret != null && mSecrets.remove(secret)) {
                    Session session = issueSession();
                    result.addProperty("status", "OK");
                    result.addProperty("token", session.token);
                    result.addProperty("refresh_secret", session.refreshSecret);
                } else {
                    result.addProperty("status", "ERROR");
                }
                return ok(result);
            case "user.setPushToken":
                if (!mTokens.contains(request.field("access_token"))) {
                    return error(CODE_INVALID_TOKEN, "invalid token");
                }
                mPushTokens.add(request.field("token"));
                result.addProperty("status", true);
                return ok(result);
            case "meeting.log":
                result.addProperty("status", true);
                return ok(result);
            default:
                return error(CODE_UNKNOWN_METHOD, "unknown method");
        }
    }

    /** Recomputes the app's signature: HMAC-SHA256 of {"params": {every non-file field}, "uri": method}. */
    private String sign(BackendRequest request) {
        TreeMap<String, Object> signed = new TreeMap<>();
        signed.put("uri", request.method);
        signed.put("params", new TreeMap<>(request.fields));
        String json = new Gson().newBuilder().disableHtmlEscaping().create().toJson(signed);
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(mSignKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(json.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private JsonObject ok(JsonElement result) {
        JsonObject answer = new JsonObject();
        answer.add("result", result);
        if (mTokenRefreshNext) {
            answer.addProperty("token_refresh", true);
            mTokenRefreshNext = false;
        }
        return answer;
    }

    private static JsonObject error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject answer = new JsonObject();
        answer.add("error", error);
        return answer;
    }

    private static List<String> split(String list) {
        return Arrays.asList(list.split(",", -1));
    }

    private static Long parseLong(String value) {
        try {
            return value == null ? null : Long.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ---- test and start controls ----

    /** A new access token and refresh secret, as the web page's login would give (the secret fits a JS number). */
    public synchronized Session issueSession() {
        byte[] bytes = new byte[16];
        mRandom.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        long secret;
        do {
            secret = mRandom.nextLong() >>> 11;
        } while (secret == 0 || mSecrets.contains(secret));
        mTokens.add(token.toString());
        mSecrets.add(secret);
        return new Session(token.toString(), secret);
    }

    /** Called on the server's thread with every request as it arrives (null removes it). */
    public void setRequestListener(Consumer<BackendRequest> listener) {
        mListener = listener;
    }

    /** The requests of the method received, in order (also those then failed or refused). */
    public synchronized List<BackendRequest> getRequests(String method) {
        List<BackendRequest> list = new ArrayList<>();
        for (BackendRequest request : mRequests) {
            if (request.method.equals(method)) {
                list.add(request);
            }
        }
        return list;
    }

    public synchronized List<StatBatch> getStatBatches() {
        return new ArrayList<>(mStatBatches);
    }

    /** Sum of the values pushed (v1) for a counter field, e.g. "42". */
    public synchronized int sumCounter(String field) {
        int sum = 0;
        for (StatBatch batch : mStatBatches) {
            for (int i = 0; batch.version == 1 && i < batch.fields.size(); i++) {
                if (batch.fields.get(i).equals(field)) {
                    sum += Integer.parseInt(batch.values.get(i));
                }
            }
        }
        return sum;
    }

    /** Every v3 event pushed, in order. */
    public synchronized List<JsonObject> getEventsV3() {
        List<JsonObject> events = new ArrayList<>();
        for (StatBatch batch : mStatBatches) {
            if (batch.version == 3) {
                batch.events.forEach(e -> events.add(e.getAsJsonObject()));
            }
        }
        return events;
    }

    public synchronized List<String> getPushTokens() {
        return new ArrayList<>(mPushTokens);
    }

    /** The form fields of each user.sessionStarted. */
    public synchronized List<Map<String, String>> getSessions() {
        return new ArrayList<>(mSessions);
    }

    /** The next call of the method gets {"error": {"code": errorCode, ...}}; calls queue up. */
    public synchronized void failNext(String method, int errorCode) {
        mFailNext.computeIfAbsent(method, m -> new java.util.ArrayDeque<>()).add(errorCode);
    }

    /** The next call of the method gets this HTTP status and body as they are, unsigned and unchecked; calls queue up. */
    public synchronized void answerNext(String method, int status, String body) {
        mAnswerNext.computeIfAbsent(method, m -> new java.util.ArrayDeque<>()).add(Map.entry(status, body));
    }

    /**
     * While offline every request is logged and its connection dropped unanswered (a network
     * failure for the client; OkHttp may silently send it once more).
     */
    public void setOffline(boolean offline) {
        mOffline = offline;
    }

    /** The next successful answer carries the top-level "token_refresh": true. */
    public synchronized void refreshPushTokenNext() {
        mTokenRefreshNext = true;
    }

    /** Sets a top-level field of the meeting.getConfig answer (e.g. "enableNativePageSignup", "backendEvents"). */
    public synchronized void setConfig(String key, JsonElement value) {
        mConfig.add(key, value);
    }

    /** Replaces the units of a placement: an array of attribute objects (provider_id, block_id...). */
    public synchronized void setUnits(String placement, JsonArray attributesList) {
        mUnits.add(placement, attributesList);
    }
}
