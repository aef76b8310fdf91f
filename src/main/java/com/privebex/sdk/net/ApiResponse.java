/*
 * Turns one HttpResult into a flat outcome: ok, status, body code, message, data and a stable
 * errorCode. The checks run in a fixed order: network failure, 5xx, any other non-200, unparsable
 * body, non-zero body code, then success. Only network failures and 5xx count as retryable.
 * localFailure builds the same shape for checks made before any request is sent.
 */
package com.privebex.sdk.net;

import com.privebex.sdk.core.Json;

import org.json.JSONObject;

/**
 * Normalizes the GameCenter wire envelope into a stable result. Success is HTTP 200
 * AND body {@code code == 0}; everything else carries a stable {@link #errorCode}.
 */
public final class ApiResponse {
    public final boolean ok;            // HTTP 200 && body code == 0
    public final int httpStatus;        // -1 when the request never completed (network)
    public final int code;              // body code; -1 if unparsable / network
    public final String message;
    public final JSONObject data;       // body data, never null
    public final boolean networkFailure;
    public final boolean serverError;   // HTTP status >= 500
    public final String errorCode;      // stable SDK error code; "" on success

    ApiResponse(boolean ok, int httpStatus, int code, String message, JSONObject data,
                boolean networkFailure, boolean serverError, String errorCode) {
        this.ok = ok;
        this.httpStatus = httpStatus;
        this.code = code;
        this.message = message == null ? "" : message;
        this.data = data == null ? Json.object() : data;
        this.networkFailure = networkFailure;
        this.serverError = serverError;
        this.errorCode = errorCode;
    }

    public static ApiResponse fromHttp(HttpResult http) {
        // Network failure is checked first, because its status of -1 would otherwise fall into the
        // non-200 branch.
        if (http.isNetworkFailure()) {
            return new ApiResponse(false, -1, -1, http.networkError, null,
                    true, false, "NETWORK_ERROR");
        }
        // This branch comes before the generic non-200 check so that only 5xx sets serverError. A
        // 404 gets the same NETWORK_ERROR code but is not retryable.
        if (http.status >= 500) {
            return new ApiResponse(false, http.status, -1, "server error", null,
                    false, true, "NETWORK_ERROR");
        }
        if (http.status != 200) {
            return new ApiResponse(false, http.status, -1, "http " + http.status, null,
                    false, false, "NETWORK_ERROR");
        }
        JSONObject body;
        try {
            // A null body is parsed as "", which throws and so lands in the unparsable branch.
            body = new JSONObject(http.body == null ? "" : http.body);
        } catch (Exception e) {
            return new ApiResponse(false, 200, -1, "unparseable response", null,
                    false, false, "NETWORK_ERROR");
        }
        // A missing code reads as -1, so a 200 body without "code" is treated as SERVER_REJECTED.
        int bodyCode = body.optInt("code", -1);
        String message = body.optString("message", "");
        JSONObject data = body.optJSONObject("data");
        // Rejected responses keep their message and data, so callers can still read the server's
        // reason.
        if (bodyCode != 0) {
            return new ApiResponse(false, 200, bodyCode, message, data,
                    false, false, "SERVER_REJECTED");
        }
        return new ApiResponse(true, 200, 0, message, data, false, false, "");
    }

    /** Local (pre-flight) failure, e.g. no session when one is required. */
    public static ApiResponse localFailure(String errorCode, String message) {
        // Uses status -1 with networkFailure false, so retryable() is false; UNAUTHORIZED from the
        // session checks is built here.
        return new ApiResponse(false, -1, -1, message, null, false, false, errorCode);
    }

    /** Whether the caller should treat this as retryable. */
    public boolean retryable() { return networkFailure || serverError; }
}
