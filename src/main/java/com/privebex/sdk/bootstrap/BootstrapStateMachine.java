/*
 * Runs SDK startup as a chain of stages: a UI and config check, a legal bundle fetch, a terms
 * gate, silent or interactive Google sign-in, a server login, then billing, cloud sync and order
 * recovery handed to the Host before READY. Each async step arms a timeout tied to an integer flow
 * token, and the step's callback and its timeout race to claim that token, so only one of them
 * advances the flow and callbacks from older steps or rounds are dropped. Every stage change goes
 * through setStage, which stores the stage, arms or disarms a startup watchdog, notifies the host
 * and emits a progress event. Failures before login end in BLOCKED_PRE_LOGIN, and server login
 * failures end in FAILED.
 */
package com.privebex.sdk.bootstrap;

import android.os.SystemClock;

import androidx.annotation.Nullable;

import com.privebex.sdk.PriveBexSdkUiDelegate;
import com.privebex.sdk.auth.GoogleIdClient;
import com.privebex.sdk.auth.SessionInfo;
import com.privebex.sdk.auth.SessionStore;
import com.privebex.sdk.common.BusinessGateway;
import com.privebex.sdk.common.BusinessResult;
import com.privebex.sdk.config.CommonSdkConfig;
import com.privebex.sdk.core.EventDispatcher;
import com.privebex.sdk.core.Json;
import com.privebex.sdk.core.MainThreadExecutor;
import com.privebex.sdk.core.SdkLogger;
import com.privebex.sdk.core.SdkPreferences;
import com.privebex.sdk.core.UiModuleBridge;
import com.privebex.sdk.legal.LegalBundle;
import com.privebex.sdk.legal.LegalRepository;
import com.privebex.sdk.legal.TermsGate;

import java.util.concurrent.atomic.AtomicReference;

public final class BootstrapStateMachine {
    /**
     * LEGAL and AUTH values are only floors that effectiveTimeout raises to the configured HTTP
     * timeout plus the margin. The silent, interactive, billing, cloud and recovery timeouts are
     * fixed.
     */
    private static final long LEGAL_MIN_TIMEOUT_MS = 20_000L;
    private static final long AUTH_MIN_TIMEOUT_MS = 30_000L;
    private static final long SILENT_TIMEOUT_MS = 10_000L;
    private static final long INTERACTIVE_TIMEOUT_MS = 15_000L;
    private static final long BILLING_TIMEOUT_MS = 10_000L;
    private static final long CLOUD_TIMEOUT_MS = 20_000L;
    private static final long RECOVERY_TIMEOUT_MS = 10_000L;
    private static final long HTTP_STEP_MARGIN_MS = 5_000L;
    /**
     * Floor for the watchdog. For example, with a configured timeout of 15000 ms the auth timeout
     * stays 30000, plus 20000 gives 50000, so the watchdog uses 60000.
     */
    private static final long STARTUP_WATCHDOG_MS = 60_000L;

    public interface LocaleResolver { String resolve(); }
    public interface UiDelegateProvider { @Nullable PriveBexSdkUiDelegate get(); }
    public interface CloudSyncCallback { void onResult(boolean ok, String errorCode); }
    public interface BillingInitCallback { void onResult(boolean ok, String errorCode); }
    public interface RecoveryCallback { void onResult(boolean ok, String errorCode); }
    /**
     * Post-login work is delegated here in a fixed order: billing, then cloud sync, then startup
     * recovery, then onReady. Each callback is honoured only if it claims its step's token before
     * the step's timeout fires.
     */
    public interface Host {
        void onStageChanged(BootstrapStage stage);
        void onCloudInitialSync(CloudSyncCallback callback);
        void onStartupRecovery(RecoveryCallback callback);
        void onBillingInitialize(BillingInitCallback callback);
        void onReady();
    }

    /**
     * Held in an AtomicReference so that currentStage and isReady can read it without taking the
     * object lock.
     */
    private final AtomicReference<BootstrapStage> stage = new AtomicReference<>(BootstrapStage.IDLE);
    private final CommonSdkConfig config;
    private final EventDispatcher dispatcher;
    private final SdkPreferences prefs;
    private final SessionStore sessionStore;
    private final LegalRepository legalRepository;
    private final GoogleIdClient googleClient;
    private final UiDelegateProvider uiDelegateProvider;
    private final LocaleResolver localeResolver;
    private final BusinessGateway gateway;
    private final Host host;
    private final StartupWatchdog watchdog;

    /**
     * Last legal bundle loaded. It is kept across rounds because resetState leaves it alone, and
     * loginInteractive, the consent checks and onTermsRejectedByServer all read it.
     */
    private volatile LegalBundle pendingBundle;
    private volatile String authenticatedDisplayName = "";
    private volatile boolean authenticatedNewUser;
    private volatile boolean billingAvailable;
    private volatile String billingErrorCode = "";
    private volatile boolean cloudSyncOk;
    private volatile String cloudSyncErrorCode = "";
    private volatile boolean recoveryRegistered;
    private volatile String recoveryErrorCode = "";
    /**
     * These three fields record the last blocked event so replayBlockedIfNeeded can emit it again.
     * Only emitBlocked writes them.
     */
    private volatile String lastBlockedErrorCode = "";
    private volatile boolean lastBlockedRetryable = true;
    private volatile String lastBlockedMessage = "";
    /**
     * Set once READY is reached and cleared by resetState. While set, a login failure returns to
     * WAITING_INTERACTIVE_LOGIN instead of FAILED, and bootstrap() may restart from that stage.
     */
    private volatile boolean bootstrapCompleted;
    /**
     * Set when an interactive attempt times out. It makes loginInteractive a no-op until the next
     * bootstrap() resets it.
     */
    private volatile boolean interactiveAbandoned;
    private volatile boolean uiMountFailed;
    /**
     * resetState never clears this, so the built-in UI auto-install is tried at most once per
     * instance.
     */
    private boolean uiAutoInstallAttempted;

    /**
     * Incremented on every arm, claim, timeout firing and reset. A callback holding an older value
     * fails claimFlowToken and does nothing.
     */
    private int flowToken;
    private long roundStartedAt;
    private long legalRequestStartedAt;
    private long authRequestStartedAt;
    private long termsWaitStartedAt;
    /**
     * At most one step timeout is pending; arming a new one or claiming a token removes the old
     * one from the main-thread queue.
     */
    private Runnable activeTimeout;

    public BootstrapStateMachine(CommonSdkConfig config, EventDispatcher dispatcher, SdkPreferences prefs,
                                 SessionStore sessionStore, LegalRepository legalRepository, GoogleIdClient googleClient,
                                 UiDelegateProvider uiDelegateProvider, LocaleResolver localeResolver,
                                 BusinessGateway gateway, Host host) {
        this.config = config;
        this.dispatcher = dispatcher;
        this.prefs = prefs;
        this.sessionStore = sessionStore;
        this.legalRepository = legalRepository;
        this.googleClient = googleClient;
        this.uiDelegateProvider = uiDelegateProvider;
        this.localeResolver = localeResolver;
        this.gateway = gateway;
        this.host = host;
        // The watchdog timeout is computed once, here, from the config present at construction.
        this.watchdog = new StartupWatchdog(new MainThreadScheduler(), watchdogTimeout(), this::onWatchdogFired);
        // Registers as the UI module's health listener. A later onUiAvailable clears the
        // mount-failure flag, while an unavailable report can block a running round. shutdown
        // unregisters it.
        UiModuleBridge.setUiHealthSink(new UiModuleBridge.UiHealthSink() {
            @Override public void onUiAvailable() { uiMountFailed = false; }
            @Override public void onUiUnavailable(String errorCode, String message) {
                BootstrapStateMachine.this.onUiUnavailable(errorCode, message);
            }
        });
    }

    /**
     * Starts a new round only from IDLE, FAILED, BLOCKED_PRE_LOGIN, or WAITING_INTERACTIVE_LOGIN
     * after a completed bootstrap. In any other stage it returns false and leaves the running
     * round untouched.
     */
    public synchronized boolean bootstrap() {
        BootstrapStage current = stage.get();
        if (current != BootstrapStage.IDLE
                && current != BootstrapStage.FAILED
                && current != BootstrapStage.BLOCKED_PRE_LOGIN
                && !(bootstrapCompleted && current == BootstrapStage.WAITING_INTERACTIVE_LOGIN)) {
            SdkLogger.w("bootstrap ignored in stage " + current);
            replayBlockedIfNeeded(current);
            return false;
        }
        // Resetting first bumps the token, so callbacks still outstanding from the previous round
        // are ignored.
        resetState();
        validateConfigAndFetchLegal();
        return true;
    }

    public BootstrapStage currentStage() {
        return stage.get();
    }

    public boolean isReady() {
        return stage.get() == BootstrapStage.READY;
    }

    /**
     * Returns false when no bundle is loaded or the bundle is empty. Otherwise it compares the
     * bundle's policy set id with the stored consent through TermsGate.
     */
    public synchronized boolean hasAcceptedCurrentTerms() {
        LegalBundle bundle = pendingBundle;
        if (bundle == null || bundle.isEmpty()) return false;
        String acceptedPolicy = prefs.getString("consent_policy_set", "");
        return TermsGate.isConsented(bundle.policySetId, acceptedPolicy);
    }

    /**
     * Acts only while waiting for acceptance with a non-empty bundle, and repeated calls after
     * consent do nothing. It records consent but leaves the stage as is; loginInteractive, which
     * accepts WAITING_TERMS_ACCEPTANCE, is the call that moves on.
     */
    public synchronized void acceptLegalDocuments() {
        LegalBundle bundle = pendingBundle;
        if (stage.get() != BootstrapStage.WAITING_TERMS_ACCEPTANCE
                || bundle == null || bundle.isEmpty()) {
            return;
        }
        String acceptedPolicy = prefs.getString("consent_policy_set", "");
        if (TermsGate.isConsented(bundle.policySetId, acceptedPolicy)) return;
        prefs.putString("consent_policy_set", bundle.policySetId);
        // Consent time is wall-clock epoch millis, while waitDurationMs uses the elapsed-realtime
        // clock started when the wait began.
        prefs.putLong("consent_time", System.currentTimeMillis());
        dispatcher.emit("TermsAccepted", Json.object()
                .put("policySetId", bundle.policySetId)
                .put("requiresCheckbox", config.requireAgreementCheckbox || bundle.requireCheckbox)
                .put("waitDurationMs", elapsedSince(termsWaitStartedAt)));
    }

    /**
     * Allowed from WAITING_INTERACTIVE_LOGIN, WAITING_TERMS_ACCEPTANCE or READY. From READY it
     * runs a re-login that reuses the post-login chain.
     */
    public synchronized void loginInteractive() {
        if (interactiveAbandoned) {
            SdkLogger.w("interactive login ignored after abandoned attempt");
            return;
        }
        BootstrapStage current = stage.get();
        if (current != BootstrapStage.WAITING_INTERACTIVE_LOGIN
                && current != BootstrapStage.WAITING_TERMS_ACCEPTANCE
                && current != BootstrapStage.READY) {
            return;
        }
        LegalBundle bundle = pendingBundle;
        // A missing or empty bundle skips the consent check entirely. An unconsented bundle sends
        // the flow back to the terms wait instead of signing in.
        if (bundle != null && !bundle.isEmpty()) {
            String acceptedPolicy = prefs.getString("consent_policy_set", "");
            if (!TermsGate.isConsented(bundle.policySetId, acceptedPolicy)) {
                setStage(BootstrapStage.WAITING_TERMS_ACCEPTANCE);
                emitTermsRequired(bundle);
                emitLoginState("terms_required", "");
                return;
            }
        }
        setStage(BootstrapStage.AUTHENTICATING);
        emitLoginState("interactive_signing_in", "");
        // On timeout the attempt is marked abandoned and the Google flow is aborted, so the result
        // of that attempt cannot resume the flow.
        int token = armFlowTimeout(INTERACTIVE_TIMEOUT_MS, () -> {
            interactiveAbandoned = true;
            googleClient.abortInteractiveFlow();
            blockBeforeLogin("GOOGLE_INTERACTIVE_TIMEOUT", true);
        });
        // A non-empty id token goes to server login. CANCELED returns to the login prompt without
        // blocking. Any other outcome blocks as retryable.
        googleClient.signInInteractively((idToken, nonce, outcome) -> {
            if (!claimFlowToken(token)) return;
            if (idToken != null && !idToken.isEmpty()) {
                authenticateWithGoogleToken(idToken, nonce);
                return;
            }
            if ("CANCELED".equals(outcome)) {
                setStage(BootstrapStage.WAITING_INTERACTIVE_LOGIN);
                emitLoginState("canceled", "user_canceled");
                return;
            }
            blockBeforeLogin("GOOGLE_INTERACTIVE_FAILED", true);
        });
    }

    /**
     * Clears stored consent so the user must accept again. With no bundle loaded it restarts from
     * config validation; otherwise it re-enters the terms wait with a fresh wait start time.
     */
    public void onTermsRejectedByServer() {
        prefs.remove("consent_policy_set");
        LegalBundle bundle = pendingBundle;
        if (bundle == null) {
            validateConfigAndFetchLegal();
            return;
        }
        termsWaitStartedAt = SystemClock.elapsedRealtime();
        setStage(BootstrapStage.WAITING_TERMS_ACCEPTANCE);
        emitTermsRequired(bundle);
    }

    /**
     * Only emits an event; a null reason is reported as user_exit, and the stage is not changed.
     */
    public void requestExit(String reason) {
        dispatcher.emit("BootstrapExitRequested", Json.object()
                .put("reason", reason == null ? "user_exit" : reason));
    }

    /**
     * Stops the watchdog and any pending step timeout and detaches the UI health listener.
     */
    public synchronized void shutdown() {
        watchdog.disarm();
        cancelActiveTimeout();
        UiModuleBridge.setUiHealthSink(null);
    }

    /**
     * Clears only per-round results. The pending bundle, last blocked info, UI mount flag and
     * display name survive into the next round.
     */
    private synchronized void resetState() {
        cancelActiveTimeout();
        watchdog.disarm();
        flowToken++;
        interactiveAbandoned = false;
        bootstrapCompleted = false;
        billingAvailable = false;
        billingErrorCode = "";
        cloudSyncOk = false;
        cloudSyncErrorCode = "";
        recoveryRegistered = false;
        recoveryErrorCode = "";
        googleClient.cancelPending();
    }

    /**
     * The round start time taken here is what the watchdog diagnostic measures from.
     */
    private void validateConfigAndFetchLegal() {
        roundStartedAt = SystemClock.elapsedRealtime();
        setStage(BootstrapStage.CONFIG_VALIDATING);
        // A UI failure reported earlier blocks the round at once, before any network work.
        if (uiMountFailed) {
            blockBeforeLogin("UI_CREATE_FAILED", true);
            return;
        }
        // Tries to install the built-in UI only when no delegate exists, UI is enabled and no
        // attempt has been made before.
        if (uiDelegateProvider.get() == null && config.uiEnabled && !uiAutoInstallAttempted) {
            uiAutoInstallAttempted = true;
            if (UiModuleBridge.installBuiltInUi()) {
                SdkLogger.i("built-in ui auto-installed during config validation");
            }
        }
        // Checked again after the install attempt, so a successful install lets the round
        // continue.
        if (uiDelegateProvider.get() == null) {
            SdkLogger.e("no SDK UI delegate is available; install built-in UI or register a host delegate", null);
            blockBeforeLogin("UI_CREATE_FAILED", true);
            return;
        }
        setStage(BootstrapStage.LEGAL_FETCHING);
        legalRequestStartedAt = SystemClock.elapsedRealtime();
        // For example, a configured timeout of 10000 ms gives max(20000, 15000) = 20000 ms for the
        // legal fetch.
        int token = armFlowTimeout(effectiveTimeout(LEGAL_MIN_TIMEOUT_MS), () ->
                blockBeforeLogin("LEGAL_LOAD_FAILED", true));
        // Emits a diagnostic for every answered request, including failures. A null bundle blocks
        // with the retryable flag the repository supplied.
        legalRepository.load(localeResolver.resolve(), (bundle, errorCode, retryable, httpStatus) -> {
            if (!claimFlowToken(token)) return;
            emitDiagnostic("legal_bundle", elapsedSince(legalRequestStartedAt), httpStatus, errorCode);
            if (bundle == null) {
                blockBeforeLogin("LEGAL_LOAD_FAILED", retryable);
                return;
            }
            evaluateTerms(bundle);
        });
    }

    /**
     * Maps the TermsGate decision to the next stage. Every branch stores the bundle, including the
     * invalid-content case.
     */
    private void evaluateTerms(LegalBundle bundle) {
        setStage(BootstrapStage.TERMS_GATE);
        String acceptedPolicy = prefs.getString("consent_policy_set", "");
        TermsGate.Decision decision = TermsGate.evaluate(bundle, acceptedPolicy,
                config.requireAgreementCheckbox, config.allowLoginWhenNoLegalDocument);
        // TermsRequired is emitted while the stage is still TERMS_GATE, so its userActionRequired
        // field is false here.
        if (decision == TermsGate.Decision.PROCEED) {
            pendingBundle = bundle;
            emitTermsRequired(bundle);
            if (hasLocalSession()) {
                startSilentSignIn();
            } else {
                enterInteractiveLogin("no_local_session");
            }
            return;
        }
        // Stores consent on the user's behalf before sign-in continues, just as
        // acceptLegalDocuments would.
        if (decision == TermsGate.Decision.IMPLICIT_CONSENT) {
            pendingBundle = bundle;
            emitTermsRequired(bundle);
            prefs.putString("consent_policy_set", bundle.policySetId);
            prefs.putLong("consent_time", System.currentTimeMillis());
            if (hasLocalSession()) {
                startSilentSignIn();
            } else {
                enterInteractiveLogin("no_local_session");
            }
            return;
        }
        // The stage is set before the event, so userActionRequired is true. The flow then waits
        // for a call to loginInteractive.
        if (decision == TermsGate.Decision.WAITING_ACCEPTANCE) {
            pendingBundle = bundle;
            termsWaitStartedAt = SystemClock.elapsedRealtime();
            setStage(BootstrapStage.WAITING_TERMS_ACCEPTANCE);
            emitTermsRequired(bundle);
            return;
        }
        // Any other decision is a non-retryable block.
        pendingBundle = bundle;
        blockBeforeLogin("LEGAL_CONTENT_INVALID", false);
    }

    private boolean hasLocalSession() {
        try {
            // The session check takes epoch seconds. A null store or an exception is treated as
            // having no session.
            return sessionStore != null && sessionStore.isSignedIn(System.currentTimeMillis() / 1000L);
        } catch (Exception ignored) {
            SdkLogger.w("local session check failed; interactive login required");
            return false;
        }
    }

    private void startSilentSignIn() {
        // The timeout is armed before the stage change, so the watchdog and the step timer both
        // run during silent sign-in.
        int token = armFlowTimeout(SILENT_TIMEOUT_MS, () -> {
            googleClient.cancelPending();
            blockBeforeLogin("GOOGLE_SILENT_TIMEOUT", true);
        });
        setStage(BootstrapStage.SILENT_SIGNING_IN);
        emitLoginState("silent_signing_in", "");
        // Silent sign-in never blocks on a negative outcome. NO_CREDENTIAL and CANCELED pass their
        // name as the reason, and any other outcome falls back to the login prompt with reason
        // FAILED.
        googleClient.signInSilently((idToken, nonce, outcome) -> {
            if (!claimFlowToken(token)) return;
            if (idToken != null && !idToken.isEmpty()) {
                authenticateWithGoogleToken(idToken, nonce);
                return;
            }
            if ("NO_CREDENTIAL".equals(outcome)) {
                enterInteractiveLogin(outcome);
                return;
            }
            if ("CANCELED".equals(outcome)) {
                enterInteractiveLogin(outcome);
                return;
            }
            enterInteractiveLogin("FAILED");
        });
    }

    private void authenticateWithGoogleToken(String idToken, String nonce) {
        // Interactive login already set AUTHENTICATING, so the stage is only changed when arriving
        // from silent sign-in.
        if (stage.get() != BootstrapStage.AUTHENTICATING) setStage(BootstrapStage.AUTHENTICATING);
        int token = armFlowTimeout(effectiveTimeout(AUTH_MIN_TIMEOUT_MS), () ->
                blockBeforeLogin("AUTH_NETWORK", true));
        localeResolver.resolve();
        authRequestStartedAt = SystemClock.elapsedRealtime();
        LegalBundle bundle = pendingBundle;
        // Tells the server whether the current bundle is consented. An empty or missing bundle
        // sends false.
        boolean accepted = bundle != null && !bundle.isEmpty()
                && TermsGate.isConsented(bundle.policySetId, prefs.getString("consent_policy_set", ""));
        // The gateway result is posted to the main thread before its token is claimed, so result
        // handling runs on that thread.
        gateway.loginWithGoogle(idToken, nonce, "", accepted, result -> MainThreadExecutor.post(() -> {
            if (!claimFlowToken(token)) return;
            handleGoogleAuthResult(result);
        }));
    }

    private void handleGoogleAuthResult(BusinessResult result) {
        // A null result is logged with status 0 and RESPONSE_INVALID.
        emitDiagnostic("auth_google", elapsedSince(authRequestStartedAt),
                result == null ? 0 : result.httpStatus,
                result == null ? "RESPONSE_INVALID" : result.errorCode);
        // The session is saved before billing starts, so the user id read in completeBootstrap
        // comes from this login.
        if (isAuthSuccessful(result)) {
            SessionInfo session = new SessionInfo(
                    result.getUserId(), nullToEmpty(result.getDisplayName()), result.getExpiresAt(),
                    result.isNewUser(), result.getSessionToken(), result.getSessionState(),
                    result.getGameCenterUserId());
            sessionStore.saveAuthenticated(session);
            startBilling(nullToEmpty(result.getDisplayName()), result.isNewUser());
            return;
        }
        if (isTermsRejected(result)) {
            onTermsRejectedByServer();
            return;
        }
        // Login failures other than terms rejection are non-retryable.
        failBootstrap(authErrorCode(result), false);
    }

    private void startBilling(String displayName, boolean isNewUser) {
        // Name and new-user flag are kept for the BootstrapReady event.
        this.authenticatedDisplayName = displayName == null ? "" : displayName;
        this.authenticatedNewUser = isNewUser;
        emitLoginState("signed_in", "");
        setStage(BootstrapStage.BILLING_INITIALIZING);
        // A billing timeout does not fail startup; it continues to cloud sync with
        // BILLING_UNAVAILABLE. The watchdog is disarmed in these post-login stages, so each one
        // relies on its own timeout.
        int token = armFlowTimeout(BILLING_TIMEOUT_MS, () -> {
            SdkLogger.w("billing initialization timed out");
            startCloudSync(false, "BILLING_UNAVAILABLE");
        });
        host.onBillingInitialize((ok, errorCode) -> {
            if (!claimFlowToken(token)) return;
            startCloudSync(ok, errorCode);
        });
    }

    /**
     * Billing outcome is stored only in fields; no branch here stops the chain.
     */
    private void startCloudSync(boolean billingOk, String billingError) {
        this.billingAvailable = billingOk;
        this.billingErrorCode = nullToEmpty(billingError);
        setStage(BootstrapStage.CLOUD_SYNCING);
        // A cloud sync timeout continues to recovery with CLOUD_UNAVAILABLE.
        int token = armFlowTimeout(CLOUD_TIMEOUT_MS, () ->
                startStartupRecovery(false, "CLOUD_UNAVAILABLE"));
        host.onCloudInitialSync((ok, errorCode) -> {
            if (!claimFlowToken(token)) return;
            startStartupRecovery(ok, errorCode);
        });
    }

    private void startStartupRecovery(boolean syncOk, String syncError) {
        this.cloudSyncOk = syncOk;
        this.cloudSyncErrorCode = nullToEmpty(syncError);
        setStage(BootstrapStage.ORDER_RECOVERING);
        // A recovery timeout records ORDER_RECOVERY_TIMEOUT and still completes. Billing, sync and
        // recovery failures therefore always end in READY.
        int token = armFlowTimeout(RECOVERY_TIMEOUT_MS, () -> {
            recoveryRegistered = false;
            recoveryErrorCode = "ORDER_RECOVERY_TIMEOUT";
            completeBootstrap();
        });
        host.onStartupRecovery((ok, recoveryError) -> {
            if (!claimFlowToken(token)) return;
            recoveryRegistered = ok;
            recoveryErrorCode = nullToEmpty(recoveryError);
            completeBootstrap();
        });
    }

    private void completeBootstrap() {
        bootstrapCompleted = true;
        setStage(BootstrapStage.READY);
        // A null user id in the store is reported as an empty string.
        String userId = sessionStore.getUserId() == null ? "" : sessionStore.getUserId();
        dispatcher.emit("BootstrapReady", Json.object()
                .put("userId", userId)
                .put("displayName", authenticatedDisplayName)
                .put("isNewUser", authenticatedNewUser));
        host.onReady();
    }

    private void enterInteractiveLogin(String reason) {
        setStage(BootstrapStage.WAITING_INTERACTIVE_LOGIN);
        emitLoginState("interactive_required", nullToEmpty(reason));
    }

    /**
     * After a completed bootstrap, a failure, such as during a re-login from READY, returns to the
     * login prompt without a blocked event, and startupFailure is false.
     */
    private void failBootstrap(String errorCode, boolean retryable) {
        if (bootstrapCompleted) {
            setStage(BootstrapStage.WAITING_INTERACTIVE_LOGIN);
            emitLoginState("failed", nullToEmpty(errorCode));
            return;
        }
        setStage(BootstrapStage.FAILED);
        emitLoginState("failed", nullToEmpty(errorCode));
        // An expired token clears the stored session so the next round does not attempt silent
        // sign-in with it.
        if ("AUTH_TOKEN_EXPIRED".equals(errorCode)) sessionStore.clear();
        // An empty or null code is reported as AUTH_FAILED.
        emitBlocked(errorCode == null || errorCode.isEmpty() ? "AUTH_FAILED" : errorCode,
                retryable, "login could not be completed");
    }

    /**
     * Cancels any pending timeout itself because the watchdog and UI paths reach here without
     * claiming a token.
     */
    private void blockBeforeLogin(String errorCode, boolean retryable) {
        cancelActiveTimeout();
        // An empty or null code becomes NETWORK_ERROR. Moving to BLOCKED_PRE_LOGIN also disarms
        // the watchdog.
        String safeCode = errorCode == null || errorCode.isEmpty() ? "NETWORK_ERROR" : errorCode;
        SdkLogger.w("bootstrap blocked pre login: " + safeCode);
        setStage(BootstrapStage.BLOCKED_PRE_LOGIN);
        emitBlocked(safeCode, retryable, "bootstrap blocked pre login");
    }

    private void emitBlocked(String errorCode, boolean retryable, String message) {
        String safeCode = errorCode == null || errorCode.isEmpty() ? "NETWORK_ERROR" : errorCode;
        lastBlockedErrorCode = safeCode;
        lastBlockedRetryable = retryable;
        lastBlockedMessage = message == null ? "" : message;
        // The error code is mapped to localization keys for the blocked screen's title and tip.
        StartupErrorCopy.Copy copy = StartupErrorCopy.of(safeCode);
        dispatcher.emit("BootstrapBlocked", Json.object()
                .put("ok", false)
                .put("errorCode", safeCode)
                .put("message", lastBlockedMessage)
                .put("retryable", retryable)
                .put("errorTitleKey", copy.titleKey)
                .put("errorTipKey", copy.tipKey));
    }

    private void emitDiagnostic(String operation, long durationMs, int httpStatus, String errorCode) {
        dispatcher.emit("LoginDiagnostic", Json.object()
                .put("operation", operation)
                .put("durationMs", durationMs)
                .put("httpStatus", httpStatus)
                .put("errorCode", nullToEmpty(errorCode)));
    }

    /**
     * The errorCode argument is sent as message. startupFailure is true only for the failed state
     * before any bootstrap has completed.
     */
    private void emitLoginState(String state, String errorCode) {
        dispatcher.emit("LoginStateChanged", Json.object()
                .put("state", state)
                .put("message", errorCode)
                .put("startupFailure", "failed".equals(state) && !bootstrapCompleted));
    }

    /**
     * userActionRequired reflects the stage at emit time, so callers set the stage first when they
     * want it true. A checkbox is required if either the config or the bundle asks for one.
     */
    private void emitTermsRequired(LegalBundle bundle) {
        String documentsJson = bundle.toPayloadJson();
        dispatcher.emit("TermsRequired", Json.object()
                .put("documentsJson", documentsJson)
                .put("canAccept", true)
                .put("requiresCheckbox", config.requireAgreementCheckbox || bundle.requireCheckbox)
                .put("userActionRequired", stage.get() == BootstrapStage.WAITING_TERMS_ACCEPTANCE)
                .put("policySetId", bundle.policySetId));
    }

    private void setStage(BootstrapStage next) {
        // The stage is stored before the watchdog update, the host notification and the event, so
        // all three see the new value through currentStage.
        stage.set(next);
        updateWatchdog(next);
        host.onStageChanged(next);
        dispatcher.emit("BootstrapProgress", Json.object()
                .put("stage", next.statusKey)
                .put("progress", next.progress)
                .put("statusKey", next.statusKey));
    }

    /**
     * Ignored in idle and terminal stages, because the flow has already stopped there.
     */
    private void onWatchdogFired() {
        BootstrapStage current = stage.get();
        if (current == BootstrapStage.READY || current == BootstrapStage.FAILED
                || current == BootstrapStage.BLOCKED_PRE_LOGIN || current == BootstrapStage.IDLE) {
            return;
        }
        SdkLogger.w("startup watchdog fired in stage " + current);
        emitDiagnostic("startup_watchdog", elapsedSince(roundStartedAt), 0, "STARTUP_TIMEOUT");
        googleClient.cancelPending();
        // The interactive flow is aborted only in AUTHENTICATING; other stages just cancel pending
        // Google requests.
        if (current == BootstrapStage.AUTHENTICATING) googleClient.abortInteractiveFlow();
        blockBeforeLogin("STARTUP_TIMEOUT", true);
    }

    /**
     * Only the five working pre-login stages keep the watchdog armed. The two waiting stages
     * disarm it, so waiting on the user has no startup limit, and post-login stages rely on their
     * own step timeouts.
     */
    private void updateWatchdog(BootstrapStage next) {
        switch (next) {
            case CONFIG_VALIDATING:
            case LEGAL_FETCHING:
            case TERMS_GATE:
            case SILENT_SIGNING_IN:
            case AUTHENTICATING:
                watchdog.arm();
                break;
            default:
                watchdog.disarm();
                break;
        }
    }

    private void onUiUnavailable(String errorCode, String message) {
        // The flag stays set until the UI reports it is available again, and the next
        // validateConfigAndFetchLegal blocks on it.
        uiMountFailed = true;
        SdkLogger.e("built-in ui unavailable: " + nullToEmpty(message), null);
        BootstrapStage current = stage.get();
        if (current == BootstrapStage.IDLE || current == BootstrapStage.READY
                || current == BootstrapStage.FAILED || current == BootstrapStage.BLOCKED_PRE_LOGIN) {
            return;
        }
        // While waiting on the user, the code is always UI_CREATE_FAILED. In other active stages
        // the reported code is used, with UI_CREATE_FAILED as the fallback.
        if (current == BootstrapStage.WAITING_TERMS_ACCEPTANCE
                || current == BootstrapStage.WAITING_INTERACTIVE_LOGIN) {
            blockBeforeLogin("UI_CREATE_FAILED", true);
            return;
        }
        blockBeforeLogin(errorCode == null || errorCode.isEmpty() ? "UI_CREATE_FAILED" : errorCode, true);
    }

    private void replayBlockedIfNeeded(BootstrapStage current) {
        if (current != BootstrapStage.FAILED && current != BootstrapStage.BLOCKED_PRE_LOGIN) return;
        // With no recorded code, the replay uses STARTUP_TIMEOUT.
        String safeCode = lastBlockedErrorCode == null || lastBlockedErrorCode.isEmpty()
                ? "STARTUP_TIMEOUT" : lastBlockedErrorCode;
        emitBlocked(safeCode, lastBlockedRetryable, lastBlockedMessage);
    }

    // Each flow step gets a fresh token; whichever of the timeout or the callback consumes it first wins.
    private synchronized int armFlowTimeout(long timeoutMs, Runnable onTimeout) {
        // Cancelling first keeps at most one step timeout queued.
        cancelActiveTimeout();
        int token = ++flowToken;
        activeTimeout = new Runnable() {
            @Override public void run() {
                // For example, arm returns 7. If the callback claims 7 first, flowToken becomes 8
                // and this runnable is removed. If this runs first, it moves flowToken to 8, so
                // the callback carrying 7 is dropped.
                if (!isCurrentToken(token)) return;
                activeTimeout = null;
                flowToken++;
                onTimeout.run();
            }
        };
        MainThreadExecutor.postDelayed(activeTimeout, timeoutMs);
        return token;
    }

    /**
     * Succeeds once per token. A successful claim cancels the timeout and bumps the counter so the
     * timeout can no longer win.
     */
    private synchronized boolean claimFlowToken(int token) {
        if (!isCurrentToken(token)) return false;
        cancelActiveTimeout();
        flowToken++;
        return true;
    }

    private synchronized boolean isCurrentToken(int token) {
        return token == flowToken;
    }

    private synchronized void cancelActiveTimeout() {
        // Removes the runnable from the main-thread queue. Clearing the field afterward keeps a
        // later cancel from repeating the removal.
        if (activeTimeout != null) MainThreadExecutor.removeCallbacks(activeTimeout);
        activeTimeout = null;
    }

    private long effectiveTimeout(long minimumMs) {
        // The configured timeout plus the margin, but never below the step's floor. For example,
        // 40000 ms configured gives max(30000, 45000) = 45000.
        return Math.max(minimumMs, config.timeoutMillis() + HTTP_STEP_MARGIN_MS);
    }

    private long watchdogTimeout() {
        // For example, 40000 ms configured gives 45000 + 20000 = 65000, which exceeds 60000, so
        // the watchdog waits 65000 ms.
        return Math.max(STARTUP_WATCHDOG_MS, effectiveTimeout(AUTH_MIN_TIMEOUT_MS) + 20_000L);
    }

    private static long elapsedSince(long startedAt) {
        // A start time that was never set (zero) reports 0, and a negative difference is clamped
        // to 0.
        return startedAt <= 0L ? 0L : Math.max(0L, SystemClock.elapsedRealtime() - startedAt);
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Success requires ok, a non-empty user id and session token, a positive expiry, and a session
     * state that is empty or READY, compared without regard to case.
     */
    private static boolean isAuthSuccessful(BusinessResult result) {
        if (result == null || !result.ok || result.getUserId().isEmpty() || result.getSessionToken().isEmpty()
                || result.getExpiresAt() <= 0L) return false;
        String state = result.getSessionState();
        return state.isEmpty() || "READY".equalsIgnoreCase(state);
    }

    /**
     * Terms rejection can be signalled in any of these forms: the error code, the message compared
     * without regard to case, a terms_rejected flag in data, or a code or error field in data.
     */
    private static boolean isTermsRejected(BusinessResult result) {
        if (result == null) return false;
        if ("TERMS_NOT_ACCEPTED".equals(result.errorCode)
                || "TERMS_NOT_ACCEPTED".equalsIgnoreCase(result.message)) return true;
        if (result.data == null) return false;
        if (result.data.optBoolean("terms_rejected", false)) return true;
        String code = result.data.optString("code", "");
        String error = result.data.optString("error", "");
        return "TERMS_NOT_ACCEPTED".equals(code) || "TERMS_NOT_ACCEPTED".equals(error);
    }

    private static String authErrorCode(BusinessResult result) {
        if (result == null) return "AUTH_SERVER";
        // A 401 status or UNAUTHORIZED maps to AUTH_TOKEN_EXPIRED, which makes failBootstrap clear
        // the stored session.
        if (result.httpStatus == 401 || "UNAUTHORIZED".equals(result.errorCode)) return "AUTH_TOKEN_EXPIRED";
        if (result.httpStatus == 0 && "NETWORK_ERROR".equals(result.errorCode)) return "AUTH_NETWORK";
        if ("NETWORK_ERROR".equals(result.errorCode)) return "AUTH_NETWORK";
        // Anything other than the expired-token and network cases is reported as a server error.
        return "AUTH_SERVER";
    }

    /**
     * Adapts the watchdog's scheduler to the main-thread executor, so the watchdog fires on the
     * same thread as the step timeouts.
     */
    private static final class MainThreadScheduler implements StartupWatchdog.Scheduler {
        @Override public void schedule(Runnable action, long delayMs) {
            MainThreadExecutor.postDelayed(action, delayMs);
        }
        @Override public void cancel(Runnable action) {
            MainThreadExecutor.removeCallbacks(action);
        }
    }
}
