/*
 * Sends a redeem code to the business gateway and turns the response into one RedeemResult event,
 * with RedeemStateChanged events around the request. A busy flag allows one request at a time. It
 * is set before the gateway call and cleared in finishRedeem, which every outcome reaches.
 * Successful responses are normalised into a projection JSON carrying a derived transaction key,
 * either from a grant or from a direct reward. The last success is persisted in preferences for
 * later reads.
 */
package com.privebex.sdk.redeem;

import com.privebex.sdk.common.BusinessGateway;
import com.privebex.sdk.common.BusinessResult;
import com.privebex.sdk.config.CommonSdkConfig;
import com.privebex.sdk.core.EventDispatcher;
import com.privebex.sdk.core.Json;
import com.privebex.sdk.core.MainThreadExecutor;
import com.privebex.sdk.core.SdkPreferences;
import com.privebex.sdk.core.TransactionKeys;
import com.privebex.sdk.telemetry.TelemetryManager;

import org.json.JSONObject;

/** 兑换码门面：发起 gateway 请求并派发兑换结果 */
public final class RedeemManager {

    public static final String STATE_IDLE = "IDLE";
    public static final String STATE_VALIDATING = "VALIDATING";
    public static final String STATE_REQUESTING = "REQUESTING";

    private final CommonSdkConfig config;
    private final EventDispatcher dispatcher;
    private final BusinessGateway gateway;
    private final SdkPreferences prefs;
    private final TelemetryManager telemetry;

    /**
     * Set from request start until finishRedeem, so a second call during a request gets
     * REDEEM_BUSY.
     */
    private volatile boolean busy;

    public RedeemManager(CommonSdkConfig config, EventDispatcher dispatcher, BusinessGateway gateway,
                         SdkPreferences prefs, TelemetryManager telemetry) {
        this.config = config;
        this.dispatcher = dispatcher;
        this.gateway = gateway;
        this.prefs = prefs;
        this.telemetry = telemetry;
    }

    public boolean isBusy() { return busy; }

    /**
     * Returns the persisted value of the last success, or empty if no redeem has succeeded. For
     * grants this is the projection JSON, otherwise the reward JSON.
     */
    public String getLastSuccessResult() {
        return prefs.getString("last_redeem_result", "");
    }

    public void redeemCode(String code) {
        if (busy) {
            dispatcher.emit("RedeemResult", Json.object()
                    .put("ok", false).put("errorCode", "REDEEM_BUSY")
                    .put("message", "redeem in progress"));
            return;
        }
        // Whitespace-only codes count as empty.
        if (code == null || code.trim().isEmpty()) { emitInputError("EMPTY_INPUT", "empty code"); return; }
        // The length limit applies to the untrimmed code, so padding spaces count toward 128.
        if (code.length() > 128) { emitInputError("REDEEM_INVALID_CODE", "code too long"); return; }
        busy = true;
        emitState(STATE_VALIDATING);
        // Both states are emitted back to back, since no validation runs between them.
        emitState(STATE_REQUESTING);
        // The gateway callback is moved to the main thread before the result is handled.
        gateway.redeemCode(code.trim(), new BusinessGateway.Callback() {
            @Override public void onResult(final BusinessResult result) {
                MainThreadExecutor.post(new Runnable() {
                    @Override public void run() { handleRedeemResult(result); }
                });
            }
        });
    }

    private void handleRedeemResult(BusinessResult result) {
        if (!result.ok) {
            telemetry.trackBuiltIn("sdk_redeem_result", Json.object().put("result", "failed").put("error_code", result.errorCode));
            // Transport failures also record a transport error with -1 as the status value.
            telemetry.trackTransportError("redeem", result.errorCode, -1);
            finishRedeem(result.errorCode, result.message, null, null);
            return;
        }
        // A response flagged ok with this code still ends as a failure event and records no
        // telemetry.
        if ("TERMS_NOT_ACCEPTED".equals(result.errorCode)) {
            finishRedeem("TERMS_NOT_ACCEPTED", "", null, null);
            return;
        }
        if (result.hasGrant()) {
            String status = result.getGrantStatus();
            if (!"GRANTED".equals(status)) {
                // PENDING maps to SERVER_REJECTED. Any other non-GRANTED status, including empty,
                // maps to RESPONSE_INVALID.
                String code = "PENDING".equals(status) ? "SERVER_REJECTED" : "RESPONSE_INVALID";
                finishRedeem(code, "grant status " + (status.isEmpty() ? "missing" : status), null, null);
                telemetry.trackBuiltIn("sdk_redeem_result", Json.object().put("result", "failed").put("error_code", code));
                return;
            }
            String grantId = result.getGrantId();
            if (grantId.isEmpty()) {
                finishRedeem("RESPONSE_INVALID", "grantId missing", null, null);
                telemetry.trackBuiltIn("sdk_redeem_result", Json.object().put("result", "failed").put("error_code", "RESPONSE_INVALID"));
                return;
            }
            JSONObject projection = result.getProjection();
            // The key is "redeem:" plus the first 24 hex characters of the SHA-256 of the grant
            // id, so the same grant always yields the same key.
            String transactionKey = "redeem:" + TransactionKeys.sha256Hex(grantId).substring(0, 24);
            String proj = Json.object()
                    .put("transactionKey", transactionKey).put("source", "redeem")
                    .put("authorityMode", "GAME_SERVER_PROXY").put("grantId", grantId)
                    .putOpt("projection", projection).put("errorCode", "").put("message", "")
                    .put("createdAt", System.currentTimeMillis()).toString();
            // For grants the projection itself is stored as the last success result.
            finishRedeem("", "", proj, proj);
        } else {
            String rewardJson = result.getRewardJson();
            String redeemId = result.getTransactionKey();
            // Falls back to redeem_id in the raw response data when no transaction key is given.
            if (redeemId.isEmpty()) redeemId = result.data.optString("redeem_id", "");
            if (redeemId.isEmpty()) {
                finishRedeem("RESPONSE_INVALID", "redeem_id missing", null, null);
                telemetry.trackBuiltIn("sdk_redeem_result", Json.object().put("result", "failed").put("error_code", "RESPONSE_INVALID"));
                return;
            }
            String transactionKey = "redeem:" + TransactionKeys.sha256Hex(redeemId).substring(0, 24);
            String proj = Json.object()
                    .put("transactionKey", transactionKey).put("source", "redeem")
                    .put("authorityMode", "DIRECT_GAMECENTER").put("rewardJson", rewardJson == null ? "{}" : rewardJson)
                    .put("errorCode", "").put("message", "")
                    .put("createdAt", System.currentTimeMillis()).toString();
            // A missing reward is stored and reported as "{}".
            finishRedeem("", "", proj, rewardJson != null ? rewardJson : "{}");
        }
        // Reached only by the two successful branches. Every failure returns earlier.
        telemetry.trackBuiltIn("sdk_redeem_result", Json.object().put("result", "success"));
    }

    private void finishRedeem(String errorCode, String message, String projectionJson, String rewardJson) {
        // Busy clears before any event is emitted, so a listener may start another redeem from the
        // result event.
        busy = false;
        emitState(STATE_IDLE);
        if (projectionJson != null) {
            prefs.putString("last_redeem_result", rewardJson);
            // The success event is the projection with ok set to true.
            dispatcher.emit("RedeemResult", Json.parseObj(projectionJson).put("ok", true));
        } else {
            // An empty error code becomes SERVER_REJECTED, and a null message becomes empty.
            String code = errorCode == null || errorCode.isEmpty() ? "SERVER_REJECTED" : errorCode;
            dispatcher.emit("RedeemResult", Json.object()
                    .put("ok", false).put("errorCode", code)
                    .put("message", message == null ? "" : message));
        }
    }

    private void emitState(String state) { dispatcher.emit("RedeemStateChanged", Json.object().put("state", state)); }
    private void emitInputError(String errorCode, String msg) {
        dispatcher.emit("RedeemResult", Json.object().put("ok", false).put("errorCode", errorCode).put("message", msg));
    }
}
