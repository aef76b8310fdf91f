/*
 * Receives SDK events as a name plus a JSON payload and turns each one into calls on a UI delegate
 * that a provider supplies fresh for every event. The payload is parsed once, then a switch on the
 * event name picks the delegate methods to call, sometimes building a new JSON string from payload
 * fields. Unknown names are ignored, and a null delegate drops the event. A failure in parsing or
 * in a delegate call is caught and logged instead of propagating.
 */
package com.privebex.sdk.ui;

import androidx.annotation.Nullable;

import com.privebex.sdk.PriveBexSdkListener;
import com.privebex.sdk.PriveBexSdkUiDelegate;
import com.privebex.sdk.bootstrap.StartupErrorCopy;
import com.privebex.sdk.core.Json;
import com.privebex.sdk.core.SdkLogger;

import org.json.JSONObject;

/** SDK 事件调度入口。 */
public final class UiCoordinator implements PriveBexSdkListener {

    /**
     * Supplies the current delegate; it may return null, which makes onEvent skip the event.
     */
    public interface DelegateProvider {
        @Nullable
        PriveBexSdkUiDelegate get();
    }

    private final DelegateProvider provider;

    public UiCoordinator(DelegateProvider provider) {
        this.provider = provider;
    }

    @Override
    public void onEvent(String eventName, String payloadJson) {
        // Looked up per event rather than cached, so a delegate swapped or cleared between events
        // takes effect on the next one.
        PriveBexSdkUiDelegate delegate = provider.get();
        if (delegate == null) {
            return;
        }
        try {
            // Parsed before the switch, so a payload that is not a JSON object fails every event,
            // even those that forward the raw string, and lands in the catch. A null eventName
            // also throws in the switch and is caught there.
            JSONObject payload = new JSONObject(payloadJson);
            switch (eventName) {
                case "BootstrapProgress":
                    delegate.showBootstrapProgress(payloadJson);
                    return;
                case "TermsRequired":
                    // The terms documents default to an empty JSON object string when the field is
                    // missing.
                    delegate.showTerms(payload.optString("documentsJson", "{}"));
                    // The login gate is shown unless the payload explicitly sets
                    // userActionRequired to false; a missing field counts as true.
                    if (payload.optBoolean(
                        "userActionRequired", true
                    )) {
                        String policySetId = payload.optString(
                            "policySetId",
                            ""
                        );
                        // For example, policySetId "p1" with requiresCheckbox absent yields state
                        // terms_required, presentation login_gate, canAccept true,
                        // requiresCheckbox true and policySetId p1.
                        delegate.showLogin(Json.object()
                            .put(
                                "state",
                                "terms_required"
                            )
                            .put(
                                "presentation",
                                "login_gate"
                            )
                            .put(
                                "canAccept",
                                true
                            )
                            .put(
                                "requiresCheckbox",
                                payload.optBoolean(
                                    "requiresCheckbox",
                                    true
                                )
                            )
                            .put(
                                "policySetId",
                                policySetId
                            )
                            .toString());
                    }
                    return;
                case "LoginStateChanged":
                    String loginState = payload.optString("state", "");
                    String reason = payload.optString("message", "");
                    // Only three login states produce UI calls; any other state, or failed with
                    // startupFailure true, falls through to return with nothing shown.
                    if ("interactive_required".equals(
                        loginState
                    )) {
                        delegate.showLogin(Json.object()
                            .put(
                                "reason",
                                reason
                            )
                            .put(
                                "state",
                                loginState
                            )
                            .toString());
                    } else if (
                            "failed".equals(
                                loginState
                            )
                                && !payload.optBoolean(
                                    "startupFailure",
                                    false
                                )
                    ) {
                        // A failed login that is not a startup failure is shown as a bootstrap
                        // error, with the message used as the error code.
                        delegate.showBootstrapError(
                            blockedPayload(reason)
                        );
                    } else if (
                            "canceled".equals(
                                loginState
                            )
                    ) {
                        // An empty message becomes user_canceled, so the login payload always
                        // carries a non-empty reason.
                        String finalReason =
                            reason.isEmpty()
                                ? "user_canceled"
                                : reason;
                        delegate.showLogin(Json.object()
                            .put(
                                "state",
                                "canceled"
                            )
                            .put(
                                "reason",
                                finalReason
                            )
                            .toString());
                        // The tip key is user_canceled even when the payload gave a different
                        // reason.
                        delegate.showTip(
                            "user_canceled"
                        );
                    }
                    return;
                case "PaymentUiStateChanged":
                    // Blocking follows the visible flag directly; a missing flag unblocks with an
                    // empty message key.
                    delegate.setInteractionBlocked(
                        payload.optBoolean("visible", false),
                        payload.optString("messageKey", "")
                    );
                    return;
                case "RedeemStateChanged":
                    String redeemState = payload.optString("state", "");
                    // Only VALIDATING and REQUESTING block input; any other state, including an
                    // empty or unknown one, clears the block with an empty key.
                    boolean processing =
                        "VALIDATING".equals(redeemState)
                            || "REQUESTING".equals(redeemState);
                    delegate.setInteractionBlocked(
                        processing,
                        processing
                            ? "redeem_processing"
                            : ""
                    );
                    return;
                case "RedeemResult":
                    // Only failures reach the user; a missing ok flag counts as failure, and a
                    // missing errorCode sends an empty tip key.
                    if (!payload.optBoolean(
                        "ok",
                        false
                    )) {
                        delegate.showTip(
                            payload.optString(
                                "errorCode",
                                ""
                            )
                        );
                    }
                    return;
                case "BootstrapBlocked":
                    // The raw payload is forwarded unchanged, unlike the failed-login case, which
                    // rebuilds its payload through blockedPayload.
                    delegate.showBootstrapError(payloadJson);
                    return;
                case "BootstrapReady":
                    delegate.dismissBootstrapUi();
                    return;
                default:
                    return;
            }
        } catch (Exception error) {
            // Only the event name is logged; the exception itself and the payload are not.
            SdkLogger.w(
                "ui delegate dispatch failed for "
                    + eventName
            );
        }
    }

    /**
     * Wraps a login failure message as a bootstrap error payload with ok false, retryable true,
     * and title and tip keys looked up from StartupErrorCopy for the same code. A null code is
     * written as an empty errorCode but is still passed to StartupErrorCopy.of as null.
     */
    private static String blockedPayload(String code) {
        StartupErrorCopy.Copy copy = StartupErrorCopy.of(code);
        return Json.object()
            .put("ok", false)
            .put("errorCode", code == null ? "" : code)
            .put("retryable", true)
            .put("errorTitleKey", copy.titleKey)
            .put("errorTipKey", copy.tipKey)
            .toString();
    }
}
