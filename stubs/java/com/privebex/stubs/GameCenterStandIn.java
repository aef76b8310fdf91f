// Stand-in for the PriveBex game-center server and the telemetry server (HTTPS on 127.0.0.1).
package com.privebex.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the PriveBex game-center server and the telemetry server: an HTTPS server on
 * 127.0.0.1 (port chosen at start, key from the keystore in system property stand-in.keystore).
 * It keeps accounts, orders, game data, redeem codes and telemetry batches in memory and answers
 * from what it is sent, in the envelope {"code":0,"message":"...","data":{...}}.
 */
public final class GameCenterStandIn {
    public static final String DEFAULT_APP_ID = "stand-in-app";
    public static final String DEFAULT_APP_SECRET = "stand-in-secret";
    public static final String DEFAULT_EVENT_KEY = "stand-in-event-key";
    private static final long SESSION_TTL_SECONDS = 3600L;
    private static final int TELEMETRY_BATCH_LIMIT = 50;

    /** One recharge order as the server keeps it. */
    public static final class Order {
        public final String orderNo;
        public final String userId;
        public final String productId;
        public final String productKind;
        public final long createdAt;
        public String status = "created"; // created, then paid
        public String purchaseToken;
        public String orderId;
        public String rewardJson;
        public long paidAt;

        Order(String orderNo, String userId, String productId, String productKind) {
            this.orderNo = orderNo;
            this.userId = userId;
            this.productId = productId;
            this.productKind = productKind;
            this.createdAt = Instant.now().getEpochSecond();
        }
    }

    private static final class Account {
        final String sub;
        final String userId;
        String email = "";
        String displayName = "";
        String acceptedPolicySet = "";

        Account(String sub, String userId) {
            this.sub = sub;
            this.userId = userId;
        }
    }

    /** A refusal: HTTP status, envelope code and message (the error name). */
    private static final class Rejected extends RuntimeException {
        final int http;
        final int code;

        Rejected(int http, int code, String message) {
            super(message);
            this.http = http;
            this.code = code;
        }
    }

    private final String appId;
    private final String appSecret;
    private final String eventKey;
    private final byte[] jwtKey = new byte[32];
    private final Map<String, String[]> products = new LinkedHashMap<>(); // id -> {kind, reward}
    private final Map<String, Account> accountsBySub = new HashMap<>();
    private final Map<String, Account> accountsById = new HashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Map<String, Order> ordersByToken = new HashMap<>();
    private final Map<String, String> redeemCodes = new HashMap<>();
    private final Set<String> redemptions = new HashSet<>(); // userId|code
    private final Map<String, String[]> gameData = new HashMap<>(); // userId\nkey -> {value, updatedAt}
    private final List<String> telemetryBatches = new ArrayList<>();
    private String policyVersion = "1";
    private boolean requireCheckbox = true;
    private String policyUpdatedAt = Instant.now().toString();
    private int userSeq;
    private int orderSeq;
    private int redeemSeq;
    private HttpsServer server;
    private ExecutorService executor;
    private int port;

    public GameCenterStandIn() {
        this(DEFAULT_APP_ID, DEFAULT_APP_SECRET, DEFAULT_EVENT_KEY);
    }

    public GameCenterStandIn(String appId, String appSecret, String telemetryEventKey) {
        this.appId = appId;
        this.appSecret = appSecret;
        this.eventKey = telemetryEventKey;
        new SecureRandom().nextBytes(jwtKey);
    }

    // ---------- lifecycle and test hooks ----------

    public GameCenterStandIn start() throws IOException {
        return start(0);
    }

    /** Listens on the given port of 127.0.0.1 (0: any free one). */
    public synchronized GameCenterStandIn start(int wantedPort) throws IOException {
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "game-center-stand-in");
            t.setDaemon(true);
            return t;
        });
        bind(wantedPort);
        return this;
    }

    public synchronized String baseUrl() {
        return "https://127.0.0.1:" + port;
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
        if (executor != null) executor.shutdownNow();
    }

    /** Down: the port is closed (connections are refused). Up again: listens on the same port. */
    public synchronized void setDown(boolean down) throws IOException {
        if (down && server != null) {
            server.stop(0);
            server = null;
        } else if (!down && server == null) {
            bind(port);
        }
    }

    public synchronized GameCenterStandIn seedProduct(String productId, String productKind, String rewardJson) {
        StandInJson.parseObject(rewardJson);
        products.put(productId, new String[] {productKind, rewardJson});
        return this;
    }

    public synchronized GameCenterStandIn seedRedeemCode(String code, String rewardJson) {
        StandInJson.parseObject(rewardJson);
        redeemCodes.put(code, rewardJson);
        return this;
    }

    /** Publishes a new policy set; accounts must accept it again at their next login. */
    public synchronized GameCenterStandIn publishPolicy(String version, boolean checkboxRequired) {
        policyVersion = version;
        requireCheckbox = checkboxRequired;
        policyUpdatedAt = Instant.now().toString();
        return this;
    }

    public synchronized List<Order> orders() {
        return new ArrayList<>(orders.values());
    }

    public synchronized String gameData(String userId, String key) {
        String[] entry = gameData.get(userId + "\n" + key);
        return entry == null ? null : entry[0];
    }

    /** Raw JSON bodies of the accepted telemetry batches, oldest first. */
    public synchronized List<String> telemetryBatches() {
        return new ArrayList<>(telemetryBatches);
    }

    public synchronized String userIdForSub(String sub) {
        Account a = accountsBySub.get(sub);
        return a == null ? null : a.userId;
    }

    private void bind(int wantedPort) throws IOException {
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            char[] pass = "changeit".toCharArray();
            try (InputStream in = new FileInputStream(System.getProperty("stand-in.keystore"))) {
                ks.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer s = HttpsServer.create(
                    new InetSocketAddress(InetAddress.getByName("127.0.0.1"), wantedPort), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.createContext("/", this::handle);
            s.setExecutor(executor);
            s.start();
            server = s;
            port = s.getAddress().getPort();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("stand-in TLS setup failed", e);
        }
    }

    // ---------- HTTP ----------

    private void handle(HttpExchange ex) throws IOException {
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Object data;
            try {
                synchronized (this) {
                    data = route(ex, body);
                }
            } catch (Rejected r) {
                send(ex, r.http, r.code, r.getMessage(), new LinkedHashMap<>());
                return;
            }
            send(ex, 200, 0, "ok", data);
        } catch (RuntimeException e) {
            send(ex, 500, 500, "INTERNAL_ERROR", new LinkedHashMap<>());
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int http, int code, String message, Object data) throws IOException {
        byte[] bytes = StandInJson.write(obj("code", code, "message", message, "data", data))
                .getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(http, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private Object route(HttpExchange ex, String body) {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        switch (ex.getRequestMethod() + " " + path) {
            case "GET /api/v1/legal/bundle":
                return legalBundle(q);
            case "POST /api/v1/auth/google":
                checkSigned(ex);
                return loginGoogle(json(body));
            case "GET /api/v1/store/catalog":
                session(ex, 401); // the catalog call is not signed and is refused by HTTP status
                return catalog();
            case "POST /api/v1/recharge/create":
                checkSigned(ex);
                return create(session(ex, 200), json(body));
            case "POST /api/v1/recharge/verify":
                checkSigned(ex);
                return verify(session(ex, 200), json(body));
            case "POST /api/v1/recharge/submit":
                checkSigned(ex);
                return submit(session(ex, 200), json(body));
            case "POST /api/v1/recharge/recover":
                checkSigned(ex);
                return recover(session(ex, 200), json(body));
            case "GET /api/v1/recharge/query":
                checkSigned(ex);
                return queryOrder(session(ex, 200), q.getOrDefault("order_no", ""));
            case "POST /api/v1/redeem":
                checkSigned(ex);
                return redeem(session(ex, 200), json(body));
            case "GET /api/v1/gamedata/load":
                checkSigned(ex);
                return loadGameData(session(ex, 200), q.getOrDefault("key", ""));
            case "POST /api/v1/gamedata/save":
                checkSigned(ex);
                return saveGameData(session(ex, 200), json(body));
            case "POST /api/v1/telemetry/batch":
                return telemetryBatch(ex, body);
            default:
                throw new Rejected(404, 404, "NOT_FOUND");
        }
    }

    /** X-Sign must be md5(appId + X-Timestamp + appSecret) for the configured app. */
    private void checkSigned(HttpExchange ex) {
        Headers h = ex.getRequestHeaders();
        String ts = h.getFirst("X-Timestamp");
        if (!appId.equals(h.getFirst("X-App-Id")) || ts == null
                || !md5Hex(appId + ts + appSecret).equals(h.getFirst("X-Sign"))) {
            throw new Rejected(200, 403, "INVALID_SIGNATURE");
        }
    }

    /** Checks "Authorization: Bearer jwt" (HS256, unexpired, known user); refuses with the given HTTP status. */
    private Account session(HttpExchange ex, int refusalHttp) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String[] parts = auth == null || !auth.startsWith("Bearer ") ? new String[0] : auth.substring(7).split("\\.");
        Account a = null;
        if (parts.length == 3 && hmac(parts[0] + "." + parts[1]).equals(parts[2])) {
            Map<String, Object> claims = StandInJson.parseObject(b64Decode(parts[1]));
            Object exp = claims.get("exp");
            if (exp instanceof Number && Instant.now().getEpochSecond() < ((Number) exp).longValue()) {
                a = accountsById.get(str(claims, "sub"));
            }
        }
        if (a == null) throw new Rejected(refusalHttp, 401, "UNAUTHORIZED");
        return a;
    }

    // ---------- endpoints ----------

    private Object legalBundle(Map<String, String> q) {
        if (!appId.equals(q.get("app_id"))) throw new Rejected(200, 404, "APP_NOT_FOUND");
        boolean zh = q.getOrDefault("locale", "").toLowerCase().startsWith("zh");
        String locale = zh ? "zh-CN" : "en";
        List<Object> docs = new ArrayList<>();
        docs.add(obj("id", "terms", "type", "terms_of_service", "version", policyVersion, "locale", locale,
                "title", zh ? "服务条款" : "Terms of Service", "updated_at", policyUpdatedAt,
                "raw_text", (zh ? "服务条款，版本 " : "Terms of Service, version ") + policyVersion + "."));
        docs.add(obj("id", "privacy", "type", "privacy_policy", "version", policyVersion, "locale", locale,
                "title", zh ? "隐私政策" : "Privacy Policy", "updated_at", policyUpdatedAt,
                "raw_text", (zh ? "隐私政策，版本 " : "Privacy Policy, version ") + policyVersion + "."));
        return obj("policy_set_id", policySetId(), "require_checkbox", requireCheckbox,
                "locale", locale, "documents", docs);
    }

    private String policySetId() {
        return "policy-set-" + policyVersion;
    }

    private Object loginGoogle(Map<String, Object> body) {
        Map<String, Object> claims;
        try {
            String[] parts = str(body, "id_token").split("\\.");
            claims = StandInJson.parseObject(b64Decode(parts.length < 2 ? "" : parts[1]));
        } catch (RuntimeException e) {
            throw new Rejected(200, 401, "INVALID_ID_TOKEN");
        }
        String sub = str(claims, "sub");
        if (sub.isEmpty() || !str(claims, "nonce").equals(str(body, "nonce"))) {
            throw new Rejected(200, 401, "INVALID_ID_TOKEN");
        }
        Account a = accountsBySub.get(sub);
        boolean accepted = Boolean.TRUE.equals(body.get("accepted_terms"));
        // Consent is needed for the current policy set, in this request or at an earlier login.
        if (!accepted && (a == null || !policySetId().equals(a.acceptedPolicySet))) {
            throw new Rejected(200, 403, "TERMS_NOT_ACCEPTED");
        }
        boolean isNew = a == null;
        if (isNew) {
            a = new Account(sub, "user-" + (++userSeq));
            accountsBySub.put(sub, a);
            accountsById.put(a.userId, a);
        }
        if (accepted) a.acceptedPolicySet = policySetId();
        a.email = str(claims, "email");
        String name = str(claims, "name").isEmpty() ? str(body, "display_name") : str(claims, "name");
        a.displayName = name.isEmpty() ? a.email : name;
        long now = Instant.now().getEpochSecond();
        String head = b64(StandInJson.write(obj("alg", "HS256", "typ", "JWT")));
        String payload = b64(StandInJson.write(obj("sub", a.userId, "iat", now, "exp", now + SESSION_TTL_SECONDS)));
        String jwt = head + "." + payload + "." + hmac(head + "." + payload);
        return obj("token", jwt, "user_id", a.userId, "display_name", a.displayName, "email", a.email,
                "is_new_user", isNew, "expires_at", now + SESSION_TTL_SECONDS, "expires_in", SESSION_TTL_SECONDS);
    }

    private Object catalog() {
        List<Object> list = new ArrayList<>();
        for (Map.Entry<String, String[]> p : products.entrySet()) {
            list.add(obj("product_id", p.getKey(), "product_kind", p.getValue()[0],
                    "reward", StandInJson.parse(p.getValue()[1])));
        }
        return obj("products", list);
    }

    private String[] product(String productId) {
        String[] p = products.get(productId);
        if (p == null) throw new Rejected(200, 404, "PRODUCT_NOT_FOUND");
        return p;
    }

    private Order newOrder(Account a, String productId) {
        Order o = new Order("GC" + (100000 + ++orderSeq), a.userId, productId, product(productId)[0]);
        orders.put(o.orderNo, o);
        return o;
    }

    private Object create(Account a, Map<String, Object> body) {
        String productId = str(body, "product_id");
        if (!product(productId)[0].equals(str(body, "product_kind"))) {
            throw new Rejected(200, 400, "PRODUCT_KIND_MISMATCH");
        }
        return orderJson(newOrder(a, productId));
    }

    /** The order a purchase token was already taken by (null when unused); a token is taken once. */
    private Order orderOfToken(Account a, String productId, String token) {
        if (token.isEmpty()) throw new Rejected(200, 400, "PURCHASE_TOKEN_MISSING");
        Order o = ordersByToken.get(token);
        if (o != null && (!o.userId.equals(a.userId) || !o.productId.equals(productId))) {
            throw new Rejected(200, 409, "PURCHASE_TOKEN_USED");
        }
        return o;
    }

    private void pay(Order o, String token, String orderId) {
        o.status = "paid";
        o.purchaseToken = token;
        o.orderId = orderId;
        o.rewardJson = product(o.productId)[1];
        o.paidAt = Instant.now().getEpochSecond();
        ordersByToken.put(token, o);
    }

    /** Verify mode: a new token makes a paid order; the same token again answers that order. */
    private Object verify(Account a, Map<String, Object> body) {
        String productId = str(body, "product_id");
        String token = str(body, "purchase_token");
        product(productId);
        Order o = orderOfToken(a, productId, token);
        if (o == null) {
            o = newOrder(a, productId);
            pay(o, token, str(body, "order_id"));
        }
        return orderJson(o);
    }

    private Object submit(Account a, Map<String, Object> body) {
        Order o = orders.get(str(body, "order_no"));
        if (o == null || !o.userId.equals(a.userId)) throw new Rejected(200, 404, "ORDER_NOT_FOUND");
        if (!o.productId.equals(str(body, "product_id"))) throw new Rejected(200, 400, "PRODUCT_MISMATCH");
        String token = str(body, "purchase_token");
        Order taken = orderOfToken(a, o.productId, token);
        if (taken != null && taken != o) throw new Rejected(200, 409, "PURCHASE_TOKEN_USED");
        if (taken == null && "paid".equals(o.status)) throw new Rejected(200, 409, "ORDER_ALREADY_PAID");
        if (taken == null) pay(o, token, str(body, "order_id"));
        return orderJson(o);
    }

    /** With a token: as verify. Without: the caller's order with that store order id. */
    private Object recover(Account a, Map<String, Object> body) {
        if (!str(body, "purchase_token").isEmpty()) return verify(a, body);
        String orderId = str(body, "order_id");
        for (Order o : orders.values()) {
            if (!orderId.isEmpty() && o.userId.equals(a.userId) && orderId.equals(o.orderId)) return orderJson(o);
        }
        throw new Rejected(200, 404, "ORDER_NOT_FOUND");
    }

    private Object queryOrder(Account a, String orderNo) {
        if (orderNo.isEmpty()) throw new Rejected(200, 400, "ORDER_NO_MISSING");
        Order o = orders.get(orderNo);
        if (o == null || !o.userId.equals(a.userId)) throw new Rejected(200, 404, "ORDER_NOT_FOUND");
        return orderJson(o);
    }

    private static Object orderJson(Order o) {
        boolean paid = "paid".equals(o.status);
        Map<String, Object> m = obj("order_no", o.orderNo, "product_id", o.productId,
                "product_kind", o.productKind, "status", o.status, "verified", paid, "created_at", o.createdAt);
        if (o.orderId != null && !o.orderId.isEmpty()) m.put("order_id", o.orderId);
        if (o.purchaseToken != null) m.put("purchase_token", o.purchaseToken);
        if (paid) {
            m.put("paid_at", o.paidAt);
            m.put("reward", StandInJson.parse(o.rewardJson));
        }
        return m;
    }

    private Object redeem(Account a, Map<String, Object> body) {
        String code = str(body, "code").trim();
        String reward = redeemCodes.get(code);
        if (reward == null) throw new Rejected(200, 404, "REDEEM_CODE_INVALID");
        if (!redemptions.add(a.userId + "|" + code)) throw new Rejected(200, 409, "REDEEM_CODE_USED");
        return obj("redeem_id", "redeem-" + (++redeemSeq), "code", code, "reward", StandInJson.parse(reward));
    }

    private Object loadGameData(Account a, String key) {
        if (key.isEmpty()) throw new Rejected(200, 400, "KEY_MISSING");
        String[] entry = gameData.get(a.userId + "\n" + key);
        if (entry == null) throw new Rejected(200, 404, "DATA_NOT_FOUND");
        return obj("key", key, "value", entry[0], "updated_at", entry[1]);
    }

    private Object saveGameData(Account a, Map<String, Object> body) {
        String key = str(body, "key");
        if (key.isEmpty() || !(body.get("value") instanceof String)) throw new Rejected(200, 400, "BAD_REQUEST");
        String updatedAt = Instant.now().toString();
        gameData.put(a.userId + "\n" + key, new String[] {(String) body.get("value"), updatedAt});
        return obj("key", key, "updated_at", updatedAt);
    }

    private Object telemetryBatch(HttpExchange ex, String body) {
        if (!eventKey.equals(ex.getRequestHeaders().getFirst("x-event-key"))) {
            throw new Rejected(401, 401, "INVALID_EVENT_KEY");
        }
        Object parsed;
        try {
            parsed = StandInJson.parse(body);
        } catch (RuntimeException e) {
            throw new Rejected(400, 400, "BAD_REQUEST");
        }
        Object events = parsed instanceof Map ? ((Map<?, ?>) parsed).get("events") : parsed;
        int count = events instanceof List ? ((List<?>) events).size() : 0;
        if (count > TELEMETRY_BATCH_LIMIT) throw new Rejected(413, 413, "BATCH_TOO_LARGE");
        telemetryBatches.add(body);
        return obj("accepted", count);
    }

    // ---------- helpers ----------

    private static Map<String, Object> json(String body) {
        try {
            return StandInJson.parseObject(body);
        } catch (RuntimeException e) {
            throw new Rejected(200, 400, "BAD_REQUEST");
        }
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static String str(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v == null ? "" : String.valueOf(v);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static String b64(String s) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String b64Decode(String s) {
        return new String(Base64.getUrlDecoder().decode(s), StandardCharsets.UTF_8);
    }

    private String hmac(String signingInput) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(jwtKey, "HmacSHA256"));
            return Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(mac.doFinal(signingInput.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String md5Hex(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                b.append(String.format("%02x", x & 0xff));
            }
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
