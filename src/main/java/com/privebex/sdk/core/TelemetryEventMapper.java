/*
 * Listens to public SDK events and turns a fixed set of them into built-in telemetry calls. Each
 * payload is parsed, the event name picks a branch, and the branch sends a small Json.Obj of
 * properties to telemetry.trackBuiltIn; failed logins can also be sent to trackTransportError.
 * setInitContext and setReadyContext store context in fields that are stamped into bootstrap
 * events, so they must run before those events for their values to appear. bootstrapStarted
 * suppresses duplicate start reports until Ready or Blocked clears it. Events not named here are
 * ignored, and any parse or tracking exception is swallowed.
 */
package com.privebex.sdk.core;

import com.privebex.sdk.PriveBexSdkListener;
import com.privebex.sdk.telemetry.TelemetryManager;

import org.json.JSONObject;

/** Maps public lifecycle events onto built-in telemetry events. */
public final class TelemetryEventMapper implements PriveBexSdkListener {
    private final TelemetryManager telemetry;
    /**
     * Empty until setInitContext runs.
     */
    private String modeName = "";
    private boolean uiEnabled;
    /** Guards sdk_bootstrap_started against repeated stage=config_validating. */
    private boolean bootstrapStarted;
    /**
     * Stored as the text "true" or "false" and sent as text; it is empty before setReadyContext.
     */
    private String billingAvailable = "";
    private String cloudState = "";

    public TelemetryEventMapper(TelemetryManager telemetry) {
        this.telemetry = telemetry;
    }

    public void setInitContext(String integrationMode, boolean uiAccountButtonEnabled) {
        modeName = integrationMode == null ? "" : integrationMode;
        uiEnabled = uiAccountButtonEnabled;
    }

    public void setReadyContext(boolean billingReady, String currentCloudState) {
        billingAvailable = String.valueOf(billingReady);
        cloudState = currentCloudState == null ? "" : currentCloudState;
    }

    @Override public void onEvent(String eventName, String payloadJson) {
        try {
            // A null payload is parsed as empty text, fails, and the catch drops the event.
            JSONObject payload = new JSONObject(payloadJson == null ? "" : payloadJson);
            if ("BootstrapProgress".equals(eventName)) {
                // Only the first config_validating stage counts until bootstrap is ready or blocked.
                if (!bootstrapStarted && "config_validating".equals(payload.optString("stage"))) {
                    bootstrapStarted = true;
                    telemetry.trackBuiltIn("sdk_bootstrap_started",
                            Json.object().put("integration_mode", modeName)
                                    .put("ui_enabled", uiEnabled));
                }
            } else if ("BootstrapReady".equals(eventName)) {
                // Clearing the guard lets a later bootstrap report its start again;
                // BootstrapBlocked does the same.
                bootstrapStarted = false;
                // cloudState is never null, so putOpt always adds cloud_state, as an empty string
                // before setReadyContext.
                telemetry.trackBuiltIn("sdk_bootstrap_ready",
                        Json.object().put("billing_available", billingAvailable)
                                .putOpt("cloud_state", cloudState));
            } else if ("BootstrapBlocked".equals(eventName)) {
                bootstrapStarted = false;
                telemetry.trackBuiltIn("sdk_bootstrap_blocked",
                        Json.object().put("error_code", payload.optString("errorCode", "")));
            } else if ("TermsRequired".equals(eventName)) {
                // A payload without userActionRequired counts as shown, because the default is
                // true.
                if (payload.optBoolean("userActionRequired", true)) {
                    telemetry.trackBuiltIn("sdk_terms_gate_shown",
                            Json.object().put("requires_checkbox",
                                    payload.optBoolean("requiresCheckbox", true)));
                }
            } else if ("TermsAccepted".equals(eventName)) {
                // A missing requiresCheckbox is reported as true and a missing waitDurationMs as
                // 0.
                telemetry.trackBuiltIn("sdk_terms_accepted",
                        Json.object().put("requires_checkbox",
                                        payload.optBoolean("requiresCheckbox", true))
                                .put("wait_duration_ms", payload.optLong("waitDurationMs", 0L)));
            } else if ("LoginDiagnostic".equals(eventName)) {
                // Missing fields fall back to empty text or 0, so every property is always sent.
                telemetry.trackBuiltIn("sdk_login_transport",
                        Json.object().put("operation", payload.optString("operation", ""))
                                .put("duration_ms", payload.optLong("durationMs", 0L))
                                .put("http_status", payload.optInt("httpStatus", 0))
                                .put("error_code", payload.optString("errorCode", "")));
            } else if ("LoginStateChanged".equals(eventName)) {
                // States not listed below produce no telemetry.
                String state = payload.optString("state", "");
                if ("silent_signing_in".equals(state)) {
                    telemetry.trackBuiltIn("sdk_login_started",
                            Json.object().put("mode", "silent"));
                } else if ("interactive_signing_in".equals(state)) {
                    telemetry.trackBuiltIn("sdk_login_started",
                            Json.object().put("mode", "interactive"));
                } else if ("signed_in".equals(state)) {
                    telemetry.trackBuiltIn("sdk_login_result",
                            Json.object().put("result", "success"));
                } else if ("canceled".equals(state)) {
                    telemetry.trackBuiltIn("sdk_login_result",
                            Json.object().put("result", "canceled"));
                } else if ("failed".equals(state)) {
                    // The failure code travels in the payload's "message" field and is mapped to
                    // the public vocabulary here.
                    String publicErrorCode = mapErrorCode(payload.optString("message", ""));
                    telemetry.trackBuiltIn("sdk_login_result",
                            Json.object().put("result", "failed")
                                    .put("error_code", publicErrorCode));
                    // Transport failures are also recorded as auth/google transport errors.
                    if (isTransportFailure(payload.optString("message", ""))) {
                        telemetry.trackTransportError("auth/google", publicErrorCode, -1);
                    }
                } else if ("interactive_required".equals(state)) {
                    telemetry.trackBuiltIn("sdk_login_interactive_required",
                            Json.object().put("reason",
                                    mapErrorCode(payload.optString("message", ""))));
                }
            }
        } catch (Exception ignored) {
            // Thin projection failures must never affect lifecycle events or host listeners.
        }
    }

    /**
     * Codes on this list pass through mapErrorCode unchanged.
     */
    private static boolean isAuthError(String code) {
        return "AUTH_FAILED".equals(code) || "AUTH_NETWORK".equals(code)
                || "AUTH_SERVER".equals(code)
                || "AUTH_TOKEN_EXPIRED".equals(code)
                || "GOOGLE_INTERACTIVE_FAILED".equals(code)
                || "GOOGLE_INTERACTIVE_TIMEOUT".equals(code)
                || "GOOGLE_SILENT_TIMEOUT".equals(code)
                || "GOOGLE_CREDENTIAL_UNAVAILABLE".equals(code)
                || "NETWORK_ERROR".equals(code) || "SERVER_REJECTED".equals(code)
                || "TERMS_NOT_ACCEPTED".equals(code);
    }

    private static boolean isTransportFailure(String code) {
        // The equals calls are made on the literals and so are safe with null; null and empty text
        // both return false.
        return !"NO_CREDENTIAL".equals(code) && !"CANCELED".equals(code) && !"FAILED".equals(code)
                && code != null && !code.isEmpty();
    }

    /** Maps a login failure message onto the public auth error vocabulary. */
    private static String mapErrorCode(String code) {
        // Examples: null gives AUTH_FAILED, "user_canceled" gives USER_CANCELED,
        // "GOOGLE_SILENT_TIMEOUT" passes through, and "timeout" falls to AUTH_FAILED.
        if (code == null || code.isEmpty()) return "AUTH_FAILED";
        if ("CANCELED".equals(code) || "user_canceled".equals(code)) return "USER_CANCELED";
        if ("NO_CREDENTIAL".equals(code)) return "GOOGLE_CREDENTIAL_UNAVAILABLE";
        if ("FAILED".equals(code)) return "AUTH_FAILED";
        if (isAuthError(code)) return code;
        return "AUTH_FAILED";
    }
}
