/*
 * Wraps the outcome of a gateway call as an immutable value: a success flag, an error code and
 * message, a retryable hint, an HTTP status and a JSON payload. The factories fix which
 * combinations can be built. The getters read named keys from the payload, most trying a camelCase
 * key and then its snake_case form, and return an empty string, zero, false or null when nothing
 * matches. stableRedeemKey derives a repeatable key from the grant ID or the reward text.
 */
package com.privebex.sdk.common;

import com.privebex.sdk.core.Json;
import com.privebex.sdk.core.TransactionKeys;

import org.json.JSONObject;

public final class BusinessResult {
    public final boolean ok;
    public final String errorCode;
    public final String message;
    public final boolean retryable;
    public final JSONObject data;
    public final int httpStatus;

    /**
     * Nulls are normalized here, so callers never need to null-check errorCode, message or data; a
     * missing payload becomes an empty JSON object.
     */
    private BusinessResult(boolean ok, String errorCode, String message,
                           boolean retryable, JSONObject data, int httpStatus) {
        this.ok = ok;
        this.errorCode = errorCode == null ? "" : errorCode;
        this.message = message == null ? "" : message;
        this.retryable = retryable;
        this.data = data == null ? Json.object() : data;
        this.httpStatus = httpStatus;
    }

    public static BusinessResult success(JSONObject data) {
        // Success always carries status 200 and an empty error code, while failure and failureData
        // carry status 0; only failureWithStatus sets another status on a failure.
        return new BusinessResult(true, "", "", false, data, 200);
    }

    public static BusinessResult failure(String errorCode, String message, boolean retryable) {
        return new BusinessResult(false, errorCode, message, retryable, Json.object(), 0);
    }

    public static BusinessResult failureData(String errorCode, String message, boolean retryable,
                                             JSONObject data) {
        return new BusinessResult(false, errorCode, message, retryable,
                data == null ? Json.object() : data, 0);
    }

    public static BusinessResult failureWithStatus(
            String errorCode, String message, boolean retryable, int httpStatus) {
        return new BusinessResult(false, errorCode, message, retryable, Json.object(), httpStatus);
    }

    public boolean hasGrant() {
        return !getGrantId().isEmpty();
    }

    public String getGrantId() {
        return data.optString("grantId", "");
    }

    public String getGrantStatus() {
        return data.optString("grantStatus", "");
    }

    public String getOrderId() {
        // If orderId is absent or empty, this falls back to order_id. Otherwise the camelCase key
        // wins.
        String value = data.optString("orderId", data.optString("order_id", ""));
        return value.isEmpty() ? data.optString("order_id", "") : value;
    }

    /**
     * Unlike getOrderId, an orderNo key that is present but empty returns the empty string here
     * rather than falling back to order_no.
     */
    public String getOrderNo() {
        return data.optString("orderNo", data.optString("order_no", ""));
    }

    /**
     * Checks three sources in order: a rewardJson key wins even when its value is empty, then a
     * reward object serialized to text, then a reward_json string; a reward value that is not an
     * object falls through to reward_json.
     */
    public String getRewardJson() {
        if (data.has("rewardJson")) {
            return data.optString("rewardJson", "");
        }
        JSONObject reward = data.optJSONObject("reward");
        return reward == null ? data.optString("reward_json", "") : reward.toString();
    }

    /**
     * Returns null when the session key is absent or not a JSON object; getProjection behaves the
     * same way for projection.
     */
    public JSONObject getSessionObject() {
        return data.optJSONObject("session");
    }

    public String getSessionToken() {
        return data.optString("sessionToken", "");
    }

    public String getSessionState() {
        return data.optString("sessionState", "");
    }

    public String getDisplayName() {
        return data.optString("displayName", data.optString("display_name", ""));
    }

    public String getUserId() {
        return data.optString("userId", data.optString("user_id", ""));
    }

    public String getTransactionKey() {
        return data.optString("transactionKey", data.optString("transaction_key", ""));
    }

    public boolean isNewUser() {
        return data.optBoolean("isNewUser", data.optBoolean("is_new_user", false));
    }

    public JSONObject getProjection() {
        return data.optJSONObject("projection");
    }

    public long getExpiresAt() {
        return data.optLong("expiresAt", data.optLong("expires_at", 0));
    }

    public String getGameCenterUserId() {
        return data.optString("gameCenterUserId", "");
    }

    /**
     * Yields "redeem:" plus the first 24 characters of the SHA-256 hex of the grant ID, or of the
     * reward JSON when there is no grant, giving a 31-character key that is the same every time
     * for the same input.
     */
    public String stableRedeemKey() {
        boolean withGrant = hasGrant();
        String source = withGrant ? getGrantId() : getRewardJson();
        return "redeem:" + TransactionKeys.sha256Hex(source == null ? "" : source).substring(0, 24);
    }
}
