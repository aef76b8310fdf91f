/*
 * Keeps one overlay root and the latest bootstrap snapshot in static fields, and implements the
 * SDK UI delegate. Each delegate callback first records its payload, then posts the rendering work
 * onto the root view. The host calls install to read the UI configuration and register the
 * delegate, and calls attach and detach as Activities come and go. attach moves the single root
 * into the current Activity's decor view and replays the cached snapshot. When no root can be
 * reached, callbacks only update the cache, and the next attach restores it; uninstall drops the
 * root and clears every cached value and flag.
 */
package com.privebex.sdk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.privebex.sdk.PriveBexSdkListener;
import com.privebex.sdk.PriveBexSdkUiDelegate;
import com.privebex.sdk.core.SdkLogger;
import com.privebex.sdk.core.UiModuleBridge;

import java.util.Locale;

import org.json.JSONObject;

/** 内置默认 UI 委托；只消费 SDK 回调和单向事件。 */
public final class PriveBexSdkUi implements PriveBexSdkUiDelegate {
    /**
     * The single root is shared by all Activities and moved between decor views rather than
     * rebuilt. It is set back to null whenever mounting or attaching fails.
     */
    private static volatile PriveBexSdkUiRoot uiRoot;
    /**
     * Set by dismissBootstrapUi and cleared by the next progress update. While it is set, attach
     * restores nothing.
     */
    private static volatile boolean bootstrapUiDismissed;
    private static volatile boolean interactionBlocked;
    /**
     * The last Activity passed to attach. detach only acts for this Activity or for null.
     */
    private static volatile Activity attachedActivity;
    /**
     * Stops the connectivity listener from being registered again on every mount. It is reset when
     * registration throws, so a later mount retries.
     */
    private static volatile boolean connectivityPushRegistered;
    // 这里仅在进程内缓存最近一次面板快照，供重新 attach 时恢复。
    private static volatile String lastBootstrapProgress = "";
    private static volatile String lastTermsJson = "";
    private static volatile String lastLoginJson = "";
    private static volatile String lastBootstrapError = "";
    private static volatile String blockedMessageKey = "";
    // 用户本轮是否已同意当前协议。
    private static volatile boolean termsAcceptedInUi;
    /**
     * "auto" keeps the Activity's own locale; any other tag is applied only when the root is first
     * built.
     */
    private static volatile String configuredLocale = "auto";
    /**
     * Remembered so the strings override can be loaded again once an Activity is attached, because
     * applyUiConfiguration may run with no context.
     */
    private static volatile String pendingStringsOverrideAsset = "";

    public static final int defaultCode = 0;

    /**
     * Pulls the current status from the SDK, or "{}" when it is unavailable, and forwards it to
     * the error panel.
     */
    public static void onConnectivityPush() {
        onConnectivityPush(latestConnectivityStatus());
    }

    private PriveBexSdkUi() {}

    /**
     * The payload reaches the panel on the UI thread; nothing happens if no root can be mounted.
     */
    private static void onConnectivityPush(final String payloadJson) {
        postToRoot(new UiAction() {
            @Override public void run(PriveBexSdkUiRoot root) { root.bootstrapErrorPanel().onConnectivityChanged(payloadJson); }
        });
    }

    /**
     * Any failure while reading or applying the configuration is swallowed, so the values set
     * before the failing step stay in place. An empty locale string falls back to "auto".
     */
    private static void applyUiConfiguration() {
        try {
            JSONObject config = PriveBexSdkUiRoot.safePayload(UiModuleBridge.sdkGetUiConfiguration());
            String themeAsset = config.optString("themeAsset", "");
            if (!themeAsset.isEmpty()) Theme.setAssetPath(themeAsset);
            pendingStringsOverrideAsset = config.optString("stringsOverrideAsset", "");
            Context context = getContextForConfig();
            // Without an attached Activity the override is only remembered, and attach loads it
            // later.
            if (context != null) StringsOverride.load(context, pendingStringsOverrideAsset);
            String locale = config.optString("locale", "auto");
            configuredLocale = (locale != null && !locale.isEmpty()) ? locale : "auto";
        } catch (Throwable ignored) {
        }
    }

    /**
     * Synchronized with detach, install and uninstall, so only one caller mounts or replaces the
     * shared root at a time.
     */
    public static synchronized void attach(Activity activity) {
        if (activity == null) return;
        attachedActivity = activity;
        HostExit.CurrentActivityHolder.set(activity);
        try {
            if (pendingStringsOverrideAsset != null && !pendingStringsOverrideAsset.isEmpty()) {
                StringsOverride.load(activity, pendingStringsOverrideAsset);
            }
            PriveBexSdkUiRoot root = ensureRoot(activity);
            if (root == null) return;
            // Replays the cached snapshot. A null state, which follows a dismissal, makes the root
            // hide every layer.
            root.restoreState(restoredState());
        } catch (Throwable ex) {
            // A failed attach discards the root so the next attach builds a fresh one, and the SDK
            // is told the built-in UI is unavailable.
            uiRoot = null;
            SdkLogger.e("built-in ui attach failed: " + ex.getClass().getSimpleName(), ex);
            UiModuleBridge.reportUiUnavailable("UI_CREATE_FAILED", ex.getClass().getSimpleName());
        }
    }

    private static PriveBexSdkUiDelegate current() {
        return new PriveBexSdkUi();
    }

    static boolean currentTermsAccepted() {
        return termsAcceptedInUi;
    }

    static String currentTermsJson() {
        return lastTermsJson;
    }

    public static synchronized void detach(Activity activity) {
        // A late detach from an Activity that has since been replaced is ignored, so it cannot
        // unmount the root from the newer one; passing null always detaches.
        if (activity != null && attachedActivity != activity) return;
        if (uiRoot != null) {
            ViewGroup parent = (ViewGroup) uiRoot.getParent();
            if (parent != null) parent.removeView(uiRoot);
        }
        // Only the view is removed here; the root object and the cached snapshot survive for the
        // next attach.
        HostExit.CurrentActivityHolder.clear(attachedActivity);
        attachedActivity = null;
    }

    /**
     * Returns the root mounted in the given Activity's decor view, creating the root on first use,
     * or null when mounting fails. With a null Activity it only returns a root that is already
     * mounted somewhere.
     */
    private static PriveBexSdkUiRoot ensureRoot(Activity activity) {
        if (activity == null) return (uiRoot != null && uiRoot.getParent() != null) ? uiRoot : null;
        // Mounted in this Activity already; a root still in an earlier Activity's window moves below.
        if (uiRoot != null && uiRoot.getParent() == activity.getWindow().getDecorView()) {
            UiModuleBridge.reportUiAvailable();
            return uiRoot;
        }
        try {
            // The root is built with the locale-adjusted context, so its locale and theme stay
            // fixed until the root is recreated.
            if (uiRoot == null) uiRoot = new PriveBexSdkUiRoot(withConfiguredLocale(activity));
            ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
            // Example: the root sits in Activity A's decor and attach(B) runs. Its parent is A's
            // decor, so the root is removed there and added to B's decor at full size.
            if (uiRoot.getParent() != decor) {
                ViewGroup parent = (ViewGroup) uiRoot.getParent();
                if (parent != null) parent.removeView(uiRoot);
                decor.addView(uiRoot, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            UiModuleBridge.reportUiAvailable();
            // Availability is reported on every successful mount, while the connectivity listener
            // is registered at most once because of its flag.
            registerConnectivityPush();
            return uiRoot;
        } catch (Throwable ex) {
            uiRoot = null;
            SdkLogger.e("built-in ui mount failed: " + ex.getClass().getSimpleName(), ex);
            UiModuleBridge.reportUiUnavailable("UI_CREATE_FAILED", ex.getClass().getSimpleName());
            return null;
        }
    }

    @Nullable
    private static Context getContextForConfig() {
        return attachedActivity;
    }

    /**
     * Configuration is applied before the delegate is registered. A root built earlier (attach
     * before install) is rebuilt on the main thread so the theme, strings and locale take effect.
     */
    public static synchronized void install() {
        applyUiConfiguration();
        final Activity activity = attachedActivity;
        // Without an attached Activity, the stale root is dropped and the next attach builds one
        // with the new configuration. With an Activity, the rebuild runs on the UI thread:
        // detach(null) unmounts the root, the root is cleared, and the same Activity is attached
        // again so the snapshot is replayed.
        if (activity == null) uiRoot = null;
        else if (uiRoot != null) activity.runOnUiThread(() -> { Activity toReattach = attachedActivity; detach(null); uiRoot = null; attach(toReattach); });
        // runOnUiThread runs at once when already on the main thread, so uiRoot here may already
        // be the rebuilt root. A delegate is registered on both branches.
        if (uiRoot != null) {
            UiModuleBridge.sdkSetUiDelegate(current());
        } else {
            // UI 尚未创建时也登记 delegate。
            UiModuleBridge.sdkSetUiDelegate(new PriveBexSdkUi());
        }
    }

    /** 当前是否要求展示协议勾选：配置或协议载荷任一要求即为是。 */
    static boolean isCheckboxRequired() {
        // Defaults to true, so a missing or unreadable configuration still requires the checkbox.
        boolean requireCheckbox = true;
        try {
            JSONObject config = PriveBexSdkUiRoot.safePayload(UiModuleBridge.sdkGetUiConfiguration());
            requireCheckbox = config.optBoolean("requireAgreementCheckbox", true);
        } catch (Throwable ignored) {
        }
        boolean fromTerms = false;
        try {
            // An empty or malformed cached terms payload throws and leaves this false. Example:
            // config sets false and the terms carry {"requireCheckbox":true}, so the result is
            // true.
            fromTerms = new org.json.JSONObject(lastTermsJson).optBoolean("requireCheckbox", false);
        } catch (Exception ignored) {
        }
        return requireCheckbox || fromTerms;
    }

    /**
     * Returns the SDK's status JSON, or "{}" when it is null, empty or the call throws.
     */
    static String latestConnectivityStatus() {
        try {
            String payloadJson = UiModuleBridge.sdkGetConnectivityStatus();
            if (payloadJson != null && !payloadJson.isEmpty()) {
                return payloadJson;
            }
        } catch (Throwable ignored) {}
        return "{}";
    }

    /**
     * Cleared again when the terms are reloaded at the config_validating or legal_fetching stage,
     * and by uninstall.
     */
    static void markTermsAccepted() {
        termsAcceptedInUi = true;
    }

    /**
     * Looks up the root, mounting it if needed, then queues the action with View.post so it runs
     * on the UI thread after the caller returns. With no root the action is dropped, which is why
     * callers update the static snapshot first for attach to replay.
     */
    private static void postToRoot(final UiAction action) {
        final PriveBexSdkUiRoot target = root();
        if (target == null) return;
        target.post(new Runnable() {
            @Override public void run() { action.run(target); }
        });
    }

    private static void registerConnectivityPush() {
        if (connectivityPushRegistered) {
            return;
        }
        connectivityPushRegistered = true;
        try {
            // The listener ignores the event code and forwards only the payload.
            UiModuleBridge.setConnectivityUiListener(new PriveBexSdkListener() {
                @Override public void onEvent(String code, String payloadJson) {
                    PriveBexSdkUi.onConnectivityPush(payloadJson);
                }
            });
        } catch (Throwable ex) {
            connectivityPushRegistered = false;
            SdkLogger.w("connectivity status subscription failed: " + ex.getClass().getSimpleName());
        }
    }

    @Nullable
    private static RestoredState restoredState() {
        if (bootstrapUiDismissed) {
            return null;
        }
        RestoredState state = new RestoredState();
        state.progressJson = lastBootstrapProgress;
        state.termsJson = lastTermsJson;
        state.loginJson = lastLoginJson;
        state.errorJson = lastBootstrapError;
        state.interactionBlocked = interactionBlocked;
        state.blockedMessageKey = blockedMessageKey;
        return state;
    }

    /**
     * Mounts the root into the attached Activity when a callback arrives before the root exists.
     * Returns null if there is neither a root nor an attached Activity.
     */
    private static PriveBexSdkUiRoot root() {
        PriveBexSdkUiRoot root = uiRoot;
        if (root == null && attachedActivity != null) {
            ensureRoot(attachedActivity);
            root = uiRoot;
        }
        return root;
    }

    public static void showStartupError(Activity activity, String payloadJson) {
        // A null or empty payload becomes "{}" before it is shown.
        final String payload = payloadJson == null || payloadJson.isEmpty() ? "{}" : payloadJson;
        Runnable action = new Runnable() {
            @Override public void run() {
                // Installs and attaches before showing the error, so the panel can appear even if
                // the host never called install.
                install();
                if (activity != null) {
                    attach(activity);
                }
                new PriveBexSdkUi().showBootstrapError(payload);
            }
        };
        // Runs inline when there is no Activity to post to or the caller is already on the main
        // thread; otherwise it hops to that Activity's UI thread.
        if (activity == null || Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            activity.runOnUiThread(action);
        }
    }

    public static synchronized void uninstall() {
        // detach(null) unmounts the root no matter which Activity is attached.
        detach(null);
        uiRoot = null;
        connectivityPushRegistered = false;
        lastBootstrapProgress = "";
        lastTermsJson = "";
        lastLoginJson = "";
        lastBootstrapError = "";
        bootstrapUiDismissed = false;
        interactionBlocked = false;
        blockedMessageKey = "";
        termsAcceptedInUi = false;
    }

    /**
     * 为真实 Activity 注入 locale 配置。
     * 使用 createConfigurationContext 生成带有目标 locale 的新 Context。
     */
    private static Context withConfiguredLocale(Context context) {
        String localeTag = configuredLocale;
        if (context == null || localeTag == null || localeTag.isEmpty()
                || "auto".equalsIgnoreCase(localeTag)) {
            return context;
        }
        try {
            // Example: "zh-CN" or "zh_CN" splits into Locale("zh", "CN"), and "en" gives
            // Locale("en"). Any failure returns the original context.
            String[] parts = localeTag.split("[-_]");
            Locale locale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
            // Copies the current resource configuration, so only the locale differs in the derived
            // context.
            Configuration config = new Configuration(context.getResources().getConfiguration());
            config.setLocale(locale);
            return context.createConfigurationContext(config);
        } catch (Throwable ignored) {
            return context;
        }
    }

    @Override
    public void dismissBootstrapUi() {
        // The dismissed flag plus the cleared cache mean a later attach restores nothing; the UI
        // action hides every panel and lifts the interaction block.
        bootstrapUiDismissed = true;
        lastBootstrapProgress = "";
        lastTermsJson = "";
        lastLoginJson = "";
        lastBootstrapError = "";
        postToRoot(new UiAction() {
            @Override public void run(PriveBexSdkUiRoot root) {
                root.loadingOverlay().dismiss();
                root.loginOverlay().hide();
                root.termsDialogLayer().hide();
                root.bootstrapErrorPanel().hide();
                root.interactionBlocker().setBlocked(false, "");
                root.updateAuroraVisibility();
            }
        });
    }

    @Override
    public void setInteractionBlocked(final boolean blocked, final String messageKey) {
        interactionBlocked = blocked;
        // The message key is kept only while blocked, so a restore after unblocking passes an
        // empty key.
        blockedMessageKey = blocked ? messageKey : "";
        postToRoot(new UiAction() {
            @Override public void run(PriveBexSdkUiRoot root) {
                root.interactionBlocker().setBlocked(blocked, messageKey);
            }
        });
    }

    @Override
    public void showBootstrapError(final String payloadJson) {
        // Clearing the login cache stops a later waiting_interactive_login stage from reopening a
        // stale login panel.
        lastBootstrapError = payloadJson == null ? "" : payloadJson;
        lastLoginJson = "";
        postToRoot(new UiAction() {
            @Override public void run(PriveBexSdkUiRoot root) {
                root.loadingOverlay().hide();
                root.loginOverlay().hide();
                root.termsDialogLayer().hide();
                root.loginOverlay().setBusy(false);
                root.bootstrapErrorPanel().show(payloadJson);
                root.updateAuroraVisibility();
            }
        });
    }

    @Override
    public void showBootstrapProgress(final String payloadJson) {
        // A progress update reopens the bootstrap UI after a dismissal and drops any cached error.
        bootstrapUiDismissed = false;
        lastBootstrapProgress = payloadJson == null ? "" : payloadJson;
        lastBootstrapError = "";
        String stage = PriveBexSdkUiRoot.safePayload(payloadJson).optString("stage", "");
        // Example: stage "legal_fetching" discards the cached terms, the acceptance and the login.
        // Stage "authenticating" discards only the cached login, and "waiting_interactive_login"
        // keeps all three.
        if ("config_validating".equals(stage) || "legal_fetching".equals(stage)) {
            lastTermsJson = "";
            termsAcceptedInUi = false;
            lastLoginJson = "";
        }
        if (!"waiting_interactive_login".equals(stage)) {
            lastLoginJson = "";
        }
        postToRoot(new UiAction() {
            @Override public void run(PriveBexSdkUiRoot root) {
                root.loadingOverlay().showProgress(payloadJson);
                root.bootstrapErrorPanel().hide();
                root.updateAuroraVisibility();
                String currentStage = PriveBexSdkUiRoot.safePayload(payloadJson).optString("stage", "");
                // 等待交互登录时恢复最近一次登录面板。
                if ("waiting_interactive_login".equals(currentStage)) {
                    root.loadingOverlay().hide();
                    root.bootstrapErrorPanel().hide();
                    // lastLoginJson is read when the action runs, not when it was queued, so the
                    // newest login payload cached before then is shown.
                    if (!lastLoginJson.isEmpty()) {
                        root.loginOverlay().show(lastLoginJson);
                    }
                }
                // Example: during "interactive_signing_in", busy is true, so the login and terms
                // panels are hidden and the login overlay is marked busy. For the other listed
                // stages the panels are hidden and busy is false.
                boolean busy = "silent_signing_in".equals(currentStage)
                        || "authenticating".equals(currentStage)
                        || "interactive_signing_in".equals(currentStage);
                // 登录进行中及其它启动阶段隐藏登录与协议面板。
                if (busy
                        || "config_validating".equals(currentStage)
                        || "legal_fetching".equals(currentStage)
                        || "terms_gate".equals(currentStage)
                        || "billing_initializing".equals(currentStage)
                        || "cloud_syncing".equals(currentStage)
                        || "order_recovering".equals(currentStage)) {
                    root.loginOverlay().hide();
                    root.termsDialogLayer().hide();
                }
                root.loginOverlay().setBusy(busy);
            }
        });
    }

    @Override
    public void showLogin(final String payloadJson) {
        // Cached so the waiting_interactive_login stage and attach can show it again.
        lastLoginJson = payloadJson == null ? "" : payloadJson;
        postToRoot(new UiAction() {
            @Override public void run(PriveBexSdkUiRoot root) {
                root.loadingOverlay().hide();
                root.termsDialogLayer().hide();
                root.bootstrapErrorPanel().hide();
                root.loginOverlay().show(payloadJson);
                root.loginOverlay().setBusy(false);
                root.updateAuroraVisibility();
            }
        });
    }

    @Override
    public void showTerms(String termsJson) {
        lastTermsJson = termsJson == null ? "" : termsJson;
        // Acceptance is read from the SDK each time terms arrive, replacing any acceptance
        // recorded earlier in the UI.
        termsAcceptedInUi = UiModuleBridge.sdkHasAcceptedCurrentTerms();
        // 仅缓存协议载荷，协议面板在此保持隐藏。
        postToRoot(new UiAction() {
            @Override public void run(PriveBexSdkUiRoot root) {
                root.termsDialogLayer().hide();
                root.updateAuroraVisibility();
            }
        });
    }

    @Override
    public void showTip(final String message) {
        postToRoot(new UiAction() {
            @Override public void run(PriveBexSdkUiRoot root) {
                root.floatingTipLayer().showTip(message);
            }
        });
    }

    /**
     * Work to run against a resolved root on the UI thread through postToRoot.
     */
    private interface UiAction {
        void run(PriveBexSdkUiRoot root);
    }

    /**
     * Snapshot of the cached panel payloads and the blocker state, handed to
     * PriveBexSdkUiRoot.restoreState.
     */
    static final class RestoredState {
        String progressJson;
        String termsJson;
        String loginJson;
        String errorJson;
        boolean interactionBlocked;
        String blockedMessageKey;
    }
}
