/*
 * Builds and sends every request to the server. It assembles URLs from directBaseUrl and fixed
 * paths, adds RequestSigner headers, attaches the in-memory session token on protected calls, and
 * converts each HttpResult through ApiResponse.fromHttp. getSigned, postRequest and
 * usableSessionJwt share one session rule: a missing token or one whose exp claim has passed is
 * rejected locally with UNAUTHORIZED, and an expired token is cleared. The token is set only by
 * updateSessionJwt and removed by clearSession or on expiry. The legal bundle and login calls work
 * without it.
 */
package com.privebex.sdk.net;

import android.util.Base64;

import com.privebex.sdk.config.DirectSdkConfig;
import com.privebex.sdk.core.Json;
import com.privebex.sdk.core.SdkLogger;
import com.privebex.sdk.core.TransactionKeys;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * GameCenter client.
 * <ul>
 *   <li>{@link #loadLegalBundle} — the public endpoint, unsigned and without Authorization</li>
 *   <li>{@link #loginWithGoogle} — establishes the session (signed, no Authorization)</li>
 *   <li>{@link #verifyPurchase} / {@link #submitPurchase} / {@link #queryOrder} —
 *       signed + Authorization</li>
 *   <li>{@link #loadGameData} / {@link #saveGameData} — signed + Authorization,
 *       key/value cloud-data API</li>
 * </ul>
 * Signing: md5 of app id, timestamp and app secret (RequestSigner); method, path and body are
 * not part of the signature.
 *
 * <p>The session jwt is held in memory only.</p>
 */
public final class GameCenterClient {
    private static final String EP_LEGAL_BUNDLE = "/api/v1/legal/bundle";
    private static final String EP_AUTH_GOOGLE = "/api/v1/auth/google";
    private static final String EP_RECHARGE_VERIFY = "/api/v1/recharge/verify";
    private static final String EP_RECHARGE_SUBMIT = "/api/v1/recharge/submit";
    private static final String EP_RECHARGE_RECOVER = "/api/v1/recharge/recover";
    private static final String EP_RECHARGE_QUERY = "/api/v1/recharge/query";
    private static final String EP_RECHARGE_CREATE = "/api/v1/recharge/create";
    private static final String EP_STORE_CATALOG = "/api/v1/store/catalog";
    private static final String EP_REDEEM = "/api/v1/redeem";
    private static final String EP_GAMEDATA_LOAD = "/api/v1/gamedata/load";
    private static final String EP_GAMEDATA_SAVE = "/api/v1/gamedata/save";

    private final DirectSdkConfig config;
    private final HttpTransportPort transport;
    /**
     * Used only by requestStoreCatalog; the two-argument constructor passes the same transport for
     * both.
     */
    private final HttpTransportPort catalogTransport;
    /**
     * volatile so that a token written by updateSessionJwt or clearSession is seen by request
     * threads. Each method copies it into a local once, so a concurrent clear cannot change it
     * mid-check.
     */
    private volatile String sessionJwt;

    public GameCenterClient(DirectSdkConfig config, HttpTransportPort transport) {
        this(config, transport, transport);
    }

    public GameCenterClient(DirectSdkConfig config, HttpTransportPort transport,
                            HttpTransportPort catalogTransport) {
        this.config = config;
        this.transport = transport;
        this.catalogTransport = catalogTransport;
    }

    /** Signed GET: domain signature plus, optionally, the session jwt. */
    private ApiResponse getSigned(String url, boolean needSession) {
        Map<String, String> headers = new LinkedHashMap<>();
        if (needSession) {
            String jwt = sessionJwt;
            // The session is checked before signing, so a missing token costs no signing and no
            // network call.
            if (jwt == null || jwt.isEmpty() || isJwtExpired(jwt)) {
                // Only an expired token is cleared; an empty string is left in place.
                if (jwt != null && isJwtExpired(jwt)) sessionJwt = null;
                return ApiResponse.localFailure("UNAUTHORIZED", "no session jwt");
            }
            headers.put("Authorization", "Bearer " + jwt);
        }
        // url must begin with directBaseUrl. The signed path is everything after the base,
        // including the query, e.g. "/api/v1/recharge/query?order_no=A1".
        String path = url.substring(config.directBaseUrl.length());
        // A GET is signed with an empty body string.
        RequestSigner.SignedRequest signed = RequestSigner.sign(config.directAppId, config.directAppSecret,
                "GET", path, "", System.currentTimeMillis() / 1000L);
        headers.put("X-App-Id", signed.appId);
        headers.put("X-Timestamp", String.valueOf(signed.timestampSeconds));
        headers.put("X-Sign", signed.signature);
        return ApiResponse.fromHttp(transport.get(url, headers));
    }

    /** Local decode-only expiry check. No signature verification here; the server
     *  still verifies the token. */
    private static boolean isJwtExpired(String jwt) {
        try {
            // The payload is the second dot-separated segment.
            String[] parts = jwt.split("\\.");
            // A token with fewer than two segments counts as not expired, leaving the decision to
            // the server.
            if (parts.length < 2) return false;
            byte[] payload = Base64.decode(parts[1],
                    Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            JSONObject claims = new JSONObject(new String(payload, StandardCharsets.UTF_8));
            long exp = claims.optLong("exp", 0L);
            // exp is in seconds, and a missing or zero exp never expires. Because the check is >=,
            // exp 1000 at a current time of 1000 already counts as expired.
            return exp > 0 && (System.currentTimeMillis() / 1000L) >= exp;
        } catch (Exception e) {
            return false; // undecodable → don't block the request, server will judge
        }
    }

    private ApiResponse postRequest(String path, JSONObject body,
                                    boolean signed, boolean needSession) {
        // Unlike getSigned, the path here has no query and goes to the signer as given.
        String url = config.directBaseUrl + path;
        // The body is serialized once, so the signed payload and the bytes sent are the same
        // string.
        String payload = body.toString();
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Content-Type", "application/json");
        // Signing happens before the session check here, the reverse of getSigned; both orders
        // return the same local failure.
        if (signed) {
            RequestSigner.SignedRequest signedRequest = RequestSigner.sign(config.directAppId, config.directAppSecret, "POST",
                    path, payload, System.currentTimeMillis() / 1000L);
            headers.put("X-App-Id", signedRequest.appId);
            headers.put("X-Timestamp", String.valueOf(signedRequest.timestampSeconds));
            headers.put("X-Sign", signedRequest.signature);
        }
        if (needSession) {
            String jwt = sessionJwt;
            if (jwt == null || jwt.isEmpty() || isJwtExpired(jwt)) {
                SdkLogger.w("protected endpoint without session jwt: " + path);
                if (jwt != null && isJwtExpired(jwt)) sessionJwt = null;
                return ApiResponse.localFailure("UNAUTHORIZED", "no session jwt");
            }
            headers.put("Authorization", "Bearer " + jwt);
        }
        // Only recharge endpoints get the start and result log lines; the short random observeId
        // ties the two lines together.
        boolean paymentObserve = path.startsWith("/api/v1/recharge/");
        String observeId = UUID.randomUUID().toString().substring(0, 8);
        long recBegin = System.nanoTime();
        // The raw purchase token is never logged, only TransactionKeys.tokenHash of it. The hash
        // is computed for every request, even when nothing is logged.
        String tokenHash = TransactionKeys.tokenHash(body.optString("purchase_token", ""));
        if (paymentObserve) {
            SdkLogger.i("payment_http start request=" + observeId
                    + " endpoint=" + path
                    + " mode=" + config.paymentBackendMode.name()
                    + " tokenHash=" + tokenHash
                    + " hasOrderNo=" + !body.optString("order_no", "").isEmpty());
        }
        HttpResult http = transport.postJson(url, headers, payload);
        // The logged fields read response.data, which is never null, so absent keys simply log as
        // false.
        ApiResponse response = ApiResponse.fromHttp(http);
        if (paymentObserve) {
            SdkLogger.i("payment_http result request=" + observeId
                    + " endpoint=" + path
                    + " tokenHash=" + tokenHash
                    + " elapsedMs=" + ((System.nanoTime() - recBegin) / 1_000_000L)
                    + " http=" + response.httpStatus
                    + " code=" + response.code
                    + " ok=" + response.ok
                    + " error=" + response.errorCode
                    + " retryable=" + response.retryable()
                    + " verified=" + response.data.optBoolean("verified", false)
                    + " paid=" + "paid".equalsIgnoreCase(response.data.optString("status", ""))
                    + " pending=" + "pending".equalsIgnoreCase(response.data.optString("status", ""))
                    + " hasStatus=" + response.data.has("status")
                    + " hasVerified=" + response.data.has("verified")
                    + " hasOrderNo=" + !response.data.optString("order_no", "").isEmpty()
                    + " hasProductId=" + !response.data.optString("product_id", "").isEmpty()
                    + " hasReward=" + response.data.has("reward")
                    + " rewardObject=" + (response.data.optJSONObject("reward") != null));
        }
        return response;
    }

    public void clearSession() {
        // Until updateSessionJwt sets a new token, every protected call fails locally with
        // UNAUTHORIZED.
        sessionJwt = null;
    }

    public ApiResponse createOrder(String productId, String productKind) {
        JSONObject body = Json.object().put("product_id", productId).put("product_kind", productKind);
        return postRequest(EP_RECHARGE_CREATE, body, true, true);
    }

    /**
     * Compares exactly against the current token, so a null candidate returns false even when no
     * session is held.
     */
    public boolean hasSessionJwt(String candidateJwt) {
        return candidateJwt != null && candidateJwt.equals(sessionJwt);
    }

    public ApiResponse loadGameData(String key) {
        // The key is URL-encoded, and a null key becomes an empty value.
        return getSigned(config.directBaseUrl + EP_GAMEDATA_LOAD + "?key=" + urlEncode(key), true);
    }

    // ---------- Public (no signing, no session) ----------

    /** {@code GET {directBaseUrl}/api/v1/legal/bundle?app_id=&locale=}. Unsigned, no Authorization. */
    public ApiResponse loadLegalBundle(String appId, String locale) {
        String url = config.directBaseUrl + EP_LEGAL_BUNDLE
                + "?app_id=" + urlEncode(appId) + "&locale=" + urlEncode(locale);
        SdkLogger.v("GET " + EP_LEGAL_BUNDLE + " (public)");
        // Sent with an empty header map: no signature, no Authorization, and no session needed.
        return ApiResponse.fromHttp(transport.get(url, new LinkedHashMap<String, String>()));
    }

    // ---------- Session establishment ----------

    /** {@code POST {directBaseUrl}/api/v1/auth/google}. Signed, no Authorization. */
    public ApiResponse loginWithGoogle(String idToken, String nonce, String displayName,
                                       boolean acceptedTerms, String locale) {
        // Null nonce and displayName become "", while idToken and locale are put as given. The
        // call is signed but passes needSession false, since it is what creates a session.
        JSONObject body = Json.object()
                .put("id_token", idToken)
                .put("nonce", nonce == null ? "" : nonce)
                .put("display_name", displayName == null ? "" : displayName)
                .put("accepted_terms", acceptedTerms)
                .put("locale", locale);
        return postRequest(EP_AUTH_GOOGLE, body, true, false);
    }

    public ApiResponse queryOrder(String orderNo) {
        return getSigned(config.directBaseUrl + EP_RECHARGE_QUERY + "?order_no=" + urlEncode(orderNo), true);
    }

    public ApiResponse recoverPurchase(String productId, String purchaseToken, String orderId) {
        Json.Obj body = Json.object();
        body.put("product_id", productId == null ? "" : productId);
        // A null or empty token or order id is left out of the body entirely.
        if (purchaseToken != null && !purchaseToken.isEmpty()) body.put("purchase_token", purchaseToken);
        if (orderId != null && !orderId.isEmpty()) body.put("order_id", orderId);
        return postRequest(EP_RECHARGE_RECOVER, body, true, true);
    }

    public ApiResponse redeemCode(String code) {
        JSONObject body = Json.object().put("code", code);
        return postRequest(EP_REDEEM, body, true, true);
    }

    public ApiResponse requestStoreCatalog() {
        // usableSessionJwt clears an expired token as a side effect, the same as the other request
        // paths.
        String jwt = usableSessionJwt();
        if (jwt == null) {
            SdkLogger.w("protected endpoint without session jwt: " + EP_STORE_CATALOG);
            return ApiResponse.localFailure("UNAUTHORIZED", "no session jwt");
        }
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Authorization", "Bearer " + jwt);
        // Sent unsigned through catalogTransport, carrying only the Authorization header.
        return ApiResponse.fromHttp(catalogTransport.get(config.directBaseUrl + EP_STORE_CATALOG, headers));
    }

    public ApiResponse saveGameData(String key, String value) {
        JSONObject body = Json.object().put("key", key).put("value", value);
        return postRequest(EP_GAMEDATA_SAVE, body, true, true);
    }

    // ---------- Business (signed + session) ----------

    public ApiResponse submitPurchase(String orderNo, String productId, String purchaseToken, String orderId) {
        // order_no null becomes "". An empty orderId is turned into null before putOpt, so it is
        // treated the same as a missing one.
        JSONObject body = Json.object()
                .put("order_no", orderNo == null ? "" : orderNo)
                .put("product_id", productId)
                .put("purchase_token", purchaseToken)
                .putOpt("order_id", orderId == null || orderId.isEmpty() ? null : orderId);
        return postRequest(EP_RECHARGE_SUBMIT, body, true, true);
    }

    /**
     * The value is stored without any check; an expired token set here is rejected and cleared on
     * the next protected call.
     */
    public void updateSessionJwt(String jwt) { this.sessionJwt = jwt; }

    /** Returns the session jwt unless it is missing or expired; an expired one is cleared. */
    public String usableSessionJwt() {
        String jwt = sessionJwt;
        // An empty token yields null without being cleared.
        if (jwt == null || jwt.isEmpty()) return null;
        if (isJwtExpired(jwt)) {
            sessionJwt = null;
            return null;
        }
        return jwt;
    }

    public ApiResponse verifyPurchase(String productId, String purchaseToken, String orderId) {
        JSONObject body = Json.object()
                .put("product_id", productId)
                .put("purchase_token", purchaseToken)
                .putOpt("order_id", orderId == null || orderId.isEmpty() ? null : orderId);
        return postRequest(EP_RECHARGE_VERIFY, body, true, true);
    }

    private static String urlEncode(String s) {
        try {
            // A null input encodes as an empty string.
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
