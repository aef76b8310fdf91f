/*
 * Runs direct-mode business calls through GameCenterClient and turns each ApiResponse into a
 * BusinessResult for the caller's callback. Most operations do their request inside a task handed
 * to MainThreadExecutor.io and call the callback from that task. The client's session JWT is
 * loaded from DirectSessionStore when the gateway is built, and it is loaded again when a catalog
 * request gets HTTP 401. The store can then hold a different token from the one the client last
 * used. config.paymentBackendMode decides how a purchase is verified and whether a "paid" status
 * counts as verified.
 */
package com.privebex.sdk.direct;

import com.privebex.sdk.common.BusinessGateway;
import com.privebex.sdk.common.BusinessResult;
import com.privebex.sdk.common.ConnectivityProbeTargets;
import com.privebex.sdk.common.PurchaseRequest;
import com.privebex.sdk.config.DirectSdkConfig;
import com.privebex.sdk.config.PaymentBackendMode;
import com.privebex.sdk.core.Json;
import com.privebex.sdk.core.MainThreadExecutor;
import com.privebex.sdk.net.ApiResponse;
import com.privebex.sdk.net.GameCenterClient;
import com.privebex.sdk.net.HttpTransport;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Direct-mode business gateway: Google login, store catalog, orders and purchase
 * verification over {@link GameCenterClient}.
 */
public final class DirectBusinessGateway implements BusinessGateway {

    private final DirectSdkConfig config;
    private final GameCenterClient client;
    private final DirectSessionStore sessionStore;

    public DirectBusinessGateway(DirectSdkConfig config, DirectSessionStore sessionStore) {
        this.config = config;
        // The client gets two transports: one uses the configured timeout cast from long to int,
        // the other a fixed 2500 ms timeout.
        this.client = new GameCenterClient(
                config,
                new HttpTransport((int) config.timeoutMillis()),
                new HttpTransport(2500)
        );
        this.sessionStore = sessionStore;
        // Restore the persisted direct-mode JWT into the client.
        String restoredJwt = sessionStore.getDirectJwt();
        // getDirectJwt returns null for a missing or empty token, so only a non-empty stored JWT
        // is applied to the client.
        if (restoredJwt != null) {
            client.updateSessionJwt(restoredJwt);
        }
    }

    /** Applies a newly stored direct-mode JWT to the client; returns true when it was applied. */
    private boolean refreshSessionJwtIfChanged() {
        if (sessionStore == null) {
            return false;
        }
        String persistedJwt = sessionStore.getDirectJwt();
        // A token is applied only when it is non-empty and differs from the client's current one.
        // The return value tells the caller a retry could succeed. Example: the store holds "B"
        // while the client uses "A", so the client switches to "B" and true is returned.
        if (persistedJwt != null && !persistedJwt.isEmpty() && !client.hasSessionJwt(persistedJwt)) {
            client.updateSessionJwt(persistedJwt);
            return true;
        }
        return false;
    }

    /** Exposes the underlying client. */
    public GameCenterClient client() {
        return client;
    }

    @Override
    public ConnectivityProbeTargets connectivityProbeTargets() {
        return new ConnectivityProbeTargets(config.directAppId, config.directBaseUrl);
    }

    /**
     * Network work is moved onto the IO executor, so the public methods return at once and their
     * callbacks fire later from the task.
     */
    private static void runOnIoThread(Runnable task) {
        MainThreadExecutor.io(task);
    }

    /**
     * Shared mapping for plain endpoints: success carries the raw response data, and failure keeps
     * the error code, message, retryable flag and HTTP status.
     */
    private static void deliverApiResult(final ApiResponse response, final Callback callback) {
        if (response.ok) {
            callback.onResult(BusinessResult.success(response.data));
        } else {
            callback.onResult(BusinessResult.failureWithStatus(
                    response.errorCode,
                    response.message,
                    response.retryable(),
                    response.httpStatus
            ));
        }
    }

    /**
     * Catalog failures get fixed codes, and the server's own error code is kept only as the
     * UNAUTHORIZED check.
     */
    static BusinessResult toStoreCatalogResult(ApiResponse response) {
        if (response.ok) {
            return BusinessResult.success(response.data);
        }
        int status = response.httpStatus;
        String errorCode;
        // Branch order matters: status 401 or code UNAUTHORIZED wins first. Status 403 gives
        // STORE_HTTP_403 and 500 gives STORE_HTTP_ERROR. A status of 0 or below means no HTTP
        // status and gives NETWORK_ERROR.
        if (status == 401 || "UNAUTHORIZED".equals(response.errorCode)) {
            errorCode = "UNAUTHORIZED";
        } else if (status == 403) {
            errorCode = "STORE_HTTP_403";
        } else if (status == 404) {
            errorCode = "STORE_HTTP_404";
        } else if (status > 0) {
            errorCode = "STORE_HTTP_ERROR";
        } else {
            errorCode = "NETWORK_ERROR";
        }
        return BusinessResult.failureWithStatus(
                errorCode, response.message, response.retryable(), status);
    }

    static BusinessResult toPurchaseVerifyResult(ApiResponse response, boolean verifierAuthoritative) {
        if (!response.ok) {
            return BusinessResult.failureWithStatus(
                    response.errorCode, response.message, response.retryable(), response.httpStatus);
        }
        JSONObject data = response.data;
        // Only in authoritative mode: a successful response without a "verified" key but with
        // status "paid" in any letter case gets verified=true. If "verified" is already present,
        // the server's value is kept.
        if (verifierAuthoritative && !data.has("verified") && "paid".equalsIgnoreCase(data.optString("status", ""))) {
            // The flag is added to an object re-parsed from the serialized data, not put straight
            // into response.data.
            data = Json.parse(data.toString());
            try {
                data.put("verified", true);
            } catch (JSONException e) {
                // JSONException is checked, and with a literal key and a boolean value it is not
                // expected, so it is rethrown unchecked.
                throw new IllegalStateException(e);
            }
        }
        return BusinessResult.success(data);
    }

    @Override
    public void loginWithGoogle(String idToken, String nonce, String displayName, boolean acceptedTerms, Callback callback) {
        runOnIoThread(new Runnable() {
            @Override
            public void run() {
                ApiResponse response = client.loginWithGoogle(idToken, nonce, displayName, acceptedTerms, "");
                if (response.ok) {
                    JSONObject data = response.data;
                    // "token" is preferred, then "jwt", then empty. An empty JWT leaves the
                    // client's session as it was but is still returned as sessionToken.
                    String jwt = data.optString("token", data.optString("jwt", ""));
                    if (!jwt.isEmpty()) {
                        client.updateSessionJwt(jwt);
                    }
                    long expiresAt = data.optLong("expires_at", 0L);
                    // Expiry is in epoch seconds. A positive expires_at is used as it is;
                    // otherwise a positive expires_in is added to the current time. Example: now
                    // 1,000,000 s and expires_in 3600 gives 1,003,600. If neither is given, it
                    // stays 0.
                    if (expiresAt <= 0) {
                        long expiresIn = data.optLong("expires_in", 0L);
                        if (expiresIn > 0) {
                            expiresAt = System.currentTimeMillis() / 1000L + expiresIn;
                        }
                    }
                    // The server's snake_case fields become camelCase keys. sessionState and
                    // gameCenterUserId are always empty in this mode.
                    Json.Obj payload = Json.object()
                            .put("userId", data.optString("user_id", ""))
                            .put("displayName", data.optString("display_name", ""))
                            .put("expiresAt", expiresAt)
                            .put("isNewUser", data.optBoolean("is_new_user", false))
                            .put("sessionToken", jwt)
                            .put("sessionState", "")
                            .put("gameCenterUserId", "");
                    callback.onResult(BusinessResult.success(payload));
                } else {
                    // An UNAUTHORIZED login failure clears the client's session before the failure
                    // is reported.
                    if (response.errorCode.equals("UNAUTHORIZED")) {
                        client.clearSession();
                    }
                    callback.onResult(BusinessResult.failureWithStatus(
                            response.errorCode,
                            response.message,
                            response.retryable(),
                            response.httpStatus
                    ));
                }
            }
        });
    }

    @Override
    public void refreshSession(String refreshToken, Callback callback) {
        // Not supported here. The failure is delivered at once on the caller's thread, not through
        // the IO executor, and is marked not retryable.
        callback.onResult(BusinessResult.failure(
                "NOT_SUPPORTED",
                "direct mode does not support session refresh",
                false
        ));
    }

    @Override
    public void requestStoreCatalog(final Callback callback) {
        runOnIoThread(new Runnable() {
            @Override
            public void run() {
                ApiResponse response = client.requestStoreCatalog();
                // There is at most one retry, and only when the store holds a different non-empty
                // JWT, so the same token is never resent. The second response is mapped whatever
                // its outcome.
                if (response.httpStatus == 401 && refreshSessionJwtIfChanged()) {
                    response = client.requestStoreCatalog();
                }
                callback.onResult(toStoreCatalogResult(response));
            }
        });
    }

    @Override
    public void verifyPurchase(final PurchaseRequest request, final Callback callback) {
        runOnIoThread(new Runnable() {
            @Override
            public void run() {
                ApiResponse response;
                // CREATE_THEN_SUBMIT verifies by submitting against request.orderNo. Any other
                // mode calls the verify endpoint without an order number.
                if (config.paymentBackendMode == PaymentBackendMode.CREATE_THEN_SUBMIT) {
                    response = client.submitPurchase(
                            request.orderNo,
                            request.productId,
                            request.purchaseToken,
                            request.orderId
                    );
                } else {
                    response = client.verifyPurchase(
                            request.productId,
                            request.purchaseToken,
                            request.orderId
                    );
                }
                // The verified flag is added only in VERIFY_PURCHASE mode. Submit results in
                // CREATE_THEN_SUBMIT mode pass through unchanged.
                callback.onResult(toPurchaseVerifyResult(
                        response,
                        config.paymentBackendMode == PaymentBackendMode.VERIFY_PURCHASE
                ));
            }
        });
    }

    @Override
    public void createOrder(final String productId, final String productKind, final Callback callback) {
        runOnIoThread(new Runnable() {
            @Override
            public void run() {
                ApiResponse response = client.createOrder(productId, productKind);
                if (response.ok) {
                    // The order number is exposed under both camelCase and snake_case keys, and
                    // both are empty if the server sent none.
                    Json.Obj normalized = Json.object()
                            .put("orderNo", response.data.optString("order_no", ""))
                            .put("order_no", response.data.optString("order_no", ""));
                    callback.onResult(BusinessResult.success(normalized));
                } else {
                    callback.onResult(BusinessResult.failureWithStatus(
                            response.errorCode,
                            response.message,
                            response.retryable(),
                            response.httpStatus
                    ));
                }
            }
        });
    }

    @Override
    public void submitPurchase(final String orderNo, final String productId,
                               final String purchaseToken, final String orderId,
                               final Callback callback) {
        runOnIoThread(new Runnable() {
            @Override
            public void run() {
                ApiResponse response = client.submitPurchase(orderNo, productId, purchaseToken, orderId);
                deliverApiResult(response, callback);
            }
        });
    }

    @Override
    public void queryOrder(final String orderNo, final Callback callback) {
        runOnIoThread(new Runnable() {
            @Override
            public void run() {
                ApiResponse response = client.queryOrder(orderNo);
                if (response.ok) {
                    callback.onResult(BusinessResult.success(response.data));
                    return;
                }
                // A query failure carries the response's code field as failure data, instead of
                // the HTTP status that other failures pass.
                Json.Obj data = Json.object().put("code", response.code);
                callback.onResult(BusinessResult.failureData(
                        response.errorCode,
                        response.message,
                        response.retryable(),
                        data
                ));
            }
        });
    }

    @Override
    public void recoverPurchase(final PurchaseRequest request, final Callback callback) {
        runOnIoThread(new Runnable() {
            @Override
            public void run() {
                ApiResponse response = client.recoverPurchase(
                        request.productId,
                        request.purchaseToken,
                        request.orderId
                );
                deliverApiResult(response, callback);
            }
        });
    }

    @Override
    public void redeemCode(final String code, final Callback callback) {
        runOnIoThread(new Runnable() {
            @Override
            public void run() {
                ApiResponse response = client.redeemCode(code);
                if (response.ok) {
                    JSONObject data = response.data;
                    String redeemId = data.optString("redeem_id", "");
                    // Example fallback: user "u42" and code " ABC " give "u42|ABC". With no stored
                    // user id, the result is just "ABC".
                    if (redeemId.isEmpty()) {
                        // Fall back to "<userId>|<trimmed code>" when the server sends no redeem id.
                        String userId = sessionStore == null ? "" : sessionStore.getUserId();
                        String trimmedCode = code == null ? "" : code.trim();
                        redeemId = (!userId.isEmpty() ? userId + "|" : "") + trimmedCode;
                    }
                    Json.Obj normalized = Json.object()
                            .put("reward", data.opt("reward") == null
                                    ? data.optString("reward_json", "{}")
                                    : data.opt("reward"))
                            .put("redeem_id", redeemId);
                    callback.onResult(BusinessResult.success(normalized));
                } else {
                    // Redeem failures are reported without an HTTP status.
                    callback.onResult(BusinessResult.failure(
                            response.errorCode, response.message, response.retryable()));
                }
            }
        });
    }

    @Override
    public void loadLegalDocuments(final String locale, final Callback callback) {
        runOnIoThread(new Runnable() {
            @Override
            public void run() {
                // The legal bundle is requested for the configured app id and the given locale.
                ApiResponse response = client.loadLegalBundle(config.directAppId, locale);
                deliverApiResult(response, callback);
            }
        });
    }

    @Override
    public boolean supportsCreateThenSubmit() {
        // This matches the routing in verifyPurchase: create-then-submit is reported only in that
        // payment mode.
        return config.paymentBackendMode == PaymentBackendMode.CREATE_THEN_SUBMIT;
    }

    @Override
    public boolean supportsOrderQuery() {
        return true;
    }

    @Override
    public boolean supportsRecoveryPipeline() {
        return true;
    }
}
