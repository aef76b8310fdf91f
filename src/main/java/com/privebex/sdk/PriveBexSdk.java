/*
 * Gives the host one static API over a single PriveBexSdkCore, which init builds from a JSON
 * config together with a session store, a business gateway and a cloud save route. Listeners, the
 * UI delegate and consumable products registered before init are kept in static fields and passed
 * to the core once it exists. shutdown drops the core and clears those fields, so a later init
 * starts from nothing. init, addListener, signOut and shutdown share one lock. Lifecycle callbacks
 * also record the current host Activity, which restartApplication uses.
 */
package com.privebex.sdk;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.Nullable;

import com.privebex.sdk.cloud.DirectCloudSaveRoute;
import com.privebex.sdk.config.CommonSdkConfig;
import com.privebex.sdk.config.DirectConfigParser;
import com.privebex.sdk.config.DirectSdkConfig;
import com.privebex.sdk.core.PriveBexSdkCore;
import com.privebex.sdk.core.Json;
import com.privebex.sdk.core.MainThreadExecutor;
import com.privebex.sdk.core.SdkLogger;
import com.privebex.sdk.core.SdkPreferences;
import com.privebex.sdk.core.UiModuleBridge;
import com.privebex.sdk.direct.DirectBusinessGateway;
import com.privebex.sdk.direct.DirectSessionStore;
import com.privebex.sdk.restart.AppRestartBridge;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static entry point over a single PriveBexSdkCore. Before init, listeners, the UI delegate and
 * consumable products are buffered and handed to the core when init succeeds. Most other calls do
 * nothing, or return a fallback value, while no core exists.
 */
public final class PriveBexSdk {
    /**
     * Each list passed to registerConsumableProducts is appended here, before and after init, with
     * no duplicate check. init hands the whole list to the new core, and shutdown empties it.
     */
    private static final CopyOnWriteArrayList<RuntimeProduct> pendingRuntimeProducts = new CopyOnWriteArrayList<>();
    public static final int DEFAULT_FLAGS = 0;

    /**
     * Adds no members to LocaleSource; setLocaleProvider wraps it in SdkLocaleProvider before the
     * core sees it.
     */
    public interface LocaleProvider extends LocaleSource {
    }

    /** Answers the locale tag the host wants, such as "en-US". */
    public interface LocaleSource {
        String currentLocale();
    }

    /**
     * Serializes building and tearing down the core against queuing listeners, so a listener never
     * lands in the queue after init has already drained it.
     */
    private static final Object LOCK = new Object();
    private static final CopyOnWriteArrayList<PriveBexSdkListener> pendingListeners = new CopyOnWriteArrayList<>();
    private static volatile PriveBexSdkCore core;
    /**
     * Error code of the most recent failed init, which retryBootstrap shows again when no core
     * exists. It starts as CONFIG_INVALID, so a retry before any init shows that code.
     */
    private static volatile String lastInitErrorCode = "CONFIG_INVALID";
    private static volatile Context lastInitContext;
    private static volatile String lastInitConfigJson;
    /**
     * Holds a delegate only while no core exists, because setUiDelegate sends it to the core once
     * there is one. showBootstrapError reads only this field.
     */
    private static volatile PriveBexSdkUiDelegate pendingUiDelegate;
    /**
     * Last attached or resumed Activity. It is cleared only when that same instance detaches or is
     * destroyed, so it can be null when restartApplication runs.
     */
    private static volatile Activity hostActivity;

    public static void init(final Context context, final String configJson) {
        synchronized (LOCK) {
            lastInitContext = context == null ? null : context.getApplicationContext();
            lastInitConfigJson = configJson;
            // A repeated call after a successful init builds nothing and only emits another
            // successful OnInitResult through the existing core.
            if (core != null) {
                core.dispatcher().emit("OnInitResult", Json.object()
                        .put("ok", true)
                        .put("errorCode", ""));
                return;
            }
            try {
                DirectSdkConfig config = DirectConfigParser.parse(configJson);
                SdkPreferences preferences = new SdkPreferences(context.getApplicationContext());
                DirectSessionStore sessionStore = new DirectSessionStore(preferences);
                DirectBusinessGateway businessGateway = new DirectBusinessGateway(config, sessionStore);
                // The supplier checks for a direct JWT each time the route asks, so the result
                // follows sign-in and sign-out after init.
                DirectCloudSaveRoute cloudRoute = new DirectCloudSaveRoute(
                        config,
                        businessGateway.client(),
                        () -> sessionStore.getDirectJwt() != null);
                // The mode string matches the authorityMode that PurchaseResult writes into direct
                // payloads.
                PriveBexSdkCore next = PriveBexSdkCore.create(
                        context,
                        config,
                        businessGateway,
                        cloudRoute,
                        sessionStore,
                        pendingUiDelegate,
                        null,
                        "DIRECT_GAMECENTER");
                if (pendingUiDelegate != null) {
                    next.setUiDelegate(pendingUiDelegate);
                }
                // The core is published before products and listeners are attached. addListener
                // waits on LOCK, so a listener added meanwhile is queued first and attached in the
                // loop below.
                core = next;
                next.registerConsumableProducts(pendingRuntimeProducts);
                UiModuleBridge.ensureConnectivityUiListener();
                // The queue is not cleared after this loop. removeListener therefore removes from
                // both the queue and the core.
                for (PriveBexSdkListener listener : pendingListeners) {
                    next.addListener(listener);
                }
                // Emitted after the queued listeners are attached, so they receive the result.
                core.dispatcher().emit("OnInitResult", Json.object()
                        .put("ok", true)
                        .put("errorCode", ""));
            } catch (RuntimeException e) {
                // Any failure that is not an SdkInitException is reported as CONFIG_INVALID.
                String code = e instanceof SdkInitException
                        ? ((SdkInitException) e).getErrorCode()
                        : "CONFIG_INVALID";
                lastInitErrorCode = code;
                // core stays null, so queued listeners, products and the delegate remain in place
                // for a later init attempt.
                for (PriveBexSdkListener listener : pendingListeners) {
                    notifyInitFailure(listener, code, e.getMessage());
                }
                showBootstrapError(code);
                // The caller always gets an SdkInitException. A wrapped failure keeps only the
                // exception class name in its message.
                throw e instanceof SdkInitException
                        ? (SdkInitException) e
                        : new SdkInitException("CONFIG_INVALID", "init failed: " + e.getClass().getSimpleName());
            }
        }
    }

    /**
     * Posts to the main thread. A null code or message becomes an empty string, and exceptions
     * thrown by the listener are swallowed.
     */
    private static void notifyInitFailure(final PriveBexSdkListener listener, final String errorCode, final String message) {
        MainThreadExecutor.post(new Runnable() {
            @Override
            public void run() {
                try {
                    listener.onEvent("OnInitResult", Json.object()
                            .put("ok", false)
                            .put("errorCode", errorCode == null ? "" : errorCode)
                            .put("message", message != null ? message : "")
                            .toString());
                } catch (RuntimeException ignored) {}
            }
        });
    }

    /**
     * Uses only the pending delegate, so after a successful init, when delegates go to the core,
     * this does nothing. A null or empty code is shown as CONFIG_INVALID, and delegate failures
     * are logged by class name only.
     */
    private static void showBootstrapError(String errorCode) {
        PriveBexSdkUiDelegate delegate = pendingUiDelegate;
        if (delegate == null) {
            return;
        }
        try {
            delegate.showBootstrapError(Json.object()
                    .put("errorCode", errorCode == null || errorCode.isEmpty()
                            ? "CONFIG_INVALID" : errorCode)
                    .toString());
        } catch (RuntimeException e) {
            SdkLogger.w("ui startup error dispatch failed: " + e.getClass().getSimpleName());
        }
    }

    public static void setUiDelegate(PriveBexSdkUiDelegate delegate) {
        PriveBexSdkCore current = core;
        if (current != null) {
            current.setUiDelegate(delegate);
            return;
        }
        pendingUiDelegate = delegate;
    }

    /**
     * Returns "{}" before init. A null theme or strings asset becomes "", and a null locale
     * becomes "auto".
     */
    public static String getUiConfiguration() {
        PriveBexSdkCore current = core;
        if (current == null) {
            return "{}";
        }
        CommonSdkConfig config = current.config();
        return Json.object()
                .put("themeAsset", config.uiThemeAsset == null ? "" : config.uiThemeAsset)
                .put("stringsOverrideAsset", config.uiStringsOverrideAsset == null ? "" : config.uiStringsOverrideAsset)
                .put("locale", config.locale == null ? "auto" : config.locale)
                .put("requireAgreementCheckbox", config.requireAgreementCheckbox)
                .toString();
    }

    /**
     * hostActivity and the UI bridge are updated even before init; the core's activity tracker is
     * updated only when a core exists.
     */
    public static void attachActivity(Activity activity) {
        hostActivity = activity;
        UiModuleBridge.onActivityAttached(activity);
        PriveBexSdkCore current = core;
        if (current != null) {
            current.activityTracker().attach(activity);
        }
    }

    /**
     * Clears hostActivity only for the same instance, so detaching an old Activity after a new one
     * has attached keeps the new one.
     */
    public static void detachActivity(Activity activity) {
        if (hostActivity == activity) {
            hostActivity = null;
        }
        UiModuleBridge.onActivityDetached(activity);
        PriveBexSdkCore current = core;
        if (current != null) {
            current.activityTracker().detach(activity);
        }
    }

    /**
     * Updates hostActivity and the UI bridge like attachActivity, but forwards to the core's
     * onHostResume.
     */
    public static void onHostResume(Activity activity) {
        hostActivity = activity;
        UiModuleBridge.onActivityAttached(activity);
        PriveBexSdkCore current = core;
        if (current != null) {
            current.onHostResume(activity);
        }
    }

    /**
     * Pause and stop leave hostActivity unchanged.
     */
    public static void onHostPause(Activity activity) {
        PriveBexSdkCore current = core;
        if (current != null) {
            current.onHostPause(activity);
        }
    }

    public static void onHostStop(Activity activity) {
        PriveBexSdkCore current = core;
        if (current != null) {
            current.onHostStop(activity);
        }
    }

    /**
     * Clears hostActivity by the same same-instance rule as detachActivity before forwarding
     * destroy.
     */
    public static void onHostDestroy(Activity activity) {
        if (hostActivity == activity) {
            hostActivity = null;
        }
        UiModuleBridge.onActivityDetached(activity);
        PriveBexSdkCore current = core;
        if (current != null) {
            current.onHostDestroy(activity);
        }
    }

    /**
     * Null is ignored. Before init, addIfAbsent keeps a listener from being queued twice. Taken
     * under init's lock, so a listener added while init runs is queued before init attaches the
     * queue, or goes to the core it built.
     */
    public static void addListener(PriveBexSdkListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (LOCK) {
            PriveBexSdkCore current = core;
            if (current != null) {
                current.addListener(listener);
                return;
            }
            pendingListeners.addIfAbsent(listener);
        }
    }

    /**
     * Not under LOCK; removes from the pre-init queue and from the core if one exists.
     */
    public static void removeListener(PriveBexSdkListener listener) {
        pendingListeners.remove(listener);
        PriveBexSdkCore current = core;
        if (current != null) {
            current.removeListener(listener);
        }
    }

    /**
     * Snapshot provider, merge callback and locale provider are not buffered, so calls made before
     * init have no effect.
     */
    public static void setSnapshotProvider(SnapshotProvider provider) {
        PriveBexSdkCore current = core;
        if (current != null) {
            current.setSnapshotProvider(provider);
        }
    }

    public static void setMergeCallback(MergeCallback callback) {
        PriveBexSdkCore current = core;
        if (current != null) {
            current.setMergeCallback(callback);
        }
    }

    public static void setLocaleProvider(LocaleProvider provider) {
        PriveBexSdkCore current = core;
        if (current != null) {
            // Passing null gives the core a null provider instead of a wrapper.
            current.setLocaleProvider(provider == null ? null : new SdkLocaleProvider(provider));
        }
    }

    public static void flushTelemetry() {
        PriveBexSdkCore current = core;
        if (current != null) {
            current.telemetry().flushTelemetry();
        }
    }

    public static String getCachedRemoteSnapshot() {
        PriveBexSdkCore current = core;
        return current == null ? "{}" : current.cloud().getCachedRemoteSnapshot();
    }

    /**
     * Starts the connectivity probe before running bootstrap.
     */
    public static void bootstrap() {
        PriveBexSdkCore current = core;
        if (current != null) {
            current.startConnectivityProbe();
            current.bootstrap().bootstrap();
        }
    }

    public static boolean isInitialized() {
        return core != null;
    }

    public static boolean isSignedIn() {
        PriveBexSdkCore current = core;
        // Passes the current time in whole seconds, for example 1000500 ms becomes 1000.
        return current != null && current.sessionStore().isSignedIn(System.currentTimeMillis() / 1000L);
    }

    public static boolean hasAcceptedCurrentTerms() {
        PriveBexSdkCore current = core;
        return current != null && current.hasAcceptedCurrentTerms();
    }

    public static boolean canUsePayments() {
        PriveBexSdkCore current = core;
        return current != null && current.purchaseFlow().canUsePayments();
    }

    public static void loginInteractive() {
        PriveBexSdkCore current = core;
        if (current != null) {
            current.bootstrap().loginInteractive();
        }
    }

    public static void acceptLegalDocuments() {
        PriveBexSdkCore current = core;
        if (current != null) {
            current.bootstrap().acceptLegalDocuments();
        }
    }

    /**
     * With a core, this reruns bootstrap. Without one, for example after init failed with
     * CONFIG_INVALID, it shows that error again through the pending delegate.
     */
    public static void retryBootstrap() {
        if (core != null) {
            bootstrap();
            return;
        }
        showBootstrapError(lastInitErrorCode);
    }

    public static void requestBootstrapExit(String source) {
        PriveBexSdkCore current = core;
        if (current != null) {
            current.bootstrap().requestExit(source);
        }
    }

    public static void showTip(String message) {
        PriveBexSdkCore current = core;
        if (current != null) {
            current.showTip(message);
        }
    }

    public static boolean restartApplication() {
        return AppRestartBridge.restartApp(hostActivity);
    }

    /**
     * Clears local account and credential state, then runs shutdown even when no core exists. Any
     * RuntimeException turns into false. shutdown takes LOCK again, which works because Java
     * monitors are reentrant.
     */
    public static boolean signOut() {
        synchronized (LOCK) {
            PriveBexSdkCore current = core;
            try {
                if (current != null) {
                    current.clearLocalAccountState();
                    current.clearGoogleCredentialState();
                }
                shutdown();
                return true;
            } catch (RuntimeException e) {
                return false;
            }
        }
    }

    public static boolean signOutAndRestart() {
        // Restart is attempted only when signOut returned true.
        return signOut() && restartApplication();
    }

    public static void shutdown() {
        synchronized (LOCK) {
            PriveBexSdkCore current = core;
            // Nulling core first makes later calls see an uninitialized SDK. The pending delegate,
            // products and listeners are cleared, so the host must register them again before the
            // next init.
            core = null;
            pendingUiDelegate = null;
            pendingRuntimeProducts.clear();
            pendingListeners.clear();
            if (current != null) {
                current.shutdown();
            }
        }
    }

    public static void startPurchase(String productId) {
        PriveBexSdkCore current = core;
        if (current != null) {
            current.purchaseFlow().startPurchase(productId);
        }
    }

    /**
     * Returns false only when there is no core; true means the request reached the purchase flow,
     * not that the purchase succeeded.
     */
    public static boolean startConsumablePurchase(String productId, String clientPurchaseId) {
        PriveBexSdkCore current = core;
        if (current == null) {
            return false;
        }
        current.purchaseFlow().startConsumablePurchase(productId, clientPurchaseId);
        return true;
    }

    public static void finishPurchase(String transactionKey, boolean success) {
        PriveBexSdkCore current = core;
        if (current != null) {
            current.purchaseFlow().finishPurchase(transactionKey, success);
        }
    }

    public static void markCloudDirty(String reason) {
        PriveBexSdkCore current = core;
        if (current != null) {
            current.cloud().markCloudDirty(reason);
        }
    }

    public static void saveCloudNow(String snapshotJson) {
        PriveBexSdkCore current = core;
        if (current != null) {
            current.cloud().saveCloudNow(snapshotJson);
        }
    }

    public static boolean checkpointCloudLocal() {
        PriveBexSdkCore current = core;
        return current != null && current.cloud().checkpointLocal();
    }

    public static void redeemCode(String code) {
        PriveBexSdkCore current = core;
        if (current != null) {
            current.redeemManager().redeemCode(code);
        }
    }

    /**
     * A null callback is ignored. Without a core, the callback runs at once on the caller's thread
     * with an SDK_NOT_READY failure payload.
     */
    public static void requestStoreCatalog(SdkResultCallback callback) {
        if (callback == null) {
            return;
        }
        PriveBexSdkCore current = core;
        if (current == null) {
            callback.onResult(PriveBexSdkCore.storeCatalogFailureJson("SDK_NOT_READY", "sdk not initialized"));
            return;
        }
        current.requestStoreCatalog(callback);
    }

    /**
     * Tags the result with requestId ("" when null) and emits StoreCatalogResult through the core.
     * If no core exists when the result arrives, the result is posted on the main thread to each
     * queued listener.
     */
    public static void requestStoreCatalog(final String requestId) {
        requestStoreCatalog(new SdkResultCallback() {
            @Override
            public void onResult(String payloadJson) {
                JSONObject result = Json.parseObj(payloadJson);
                try {
                    result.put("requestId", requestId == null ? "" : requestId);
                } catch (JSONException ignored) {}
                PriveBexSdkCore current = core;
                if (current != null) {
                    current.dispatcher().emit("StoreCatalogResult", result);
                } else {
                    MainThreadExecutor.post(() -> {
                        for (PriveBexSdkListener listener : pendingListeners) {
                            listener.onEvent("StoreCatalogResult", result.toString());
                        }
                    });
                }
            }
        });
    }

    /** JSON-string overload of {@link #registerConsumableProducts(List)}. */
    public static void registerConsumableProducts(String productsJson) {
        // Parsed products go through the same validation and queuing as the list overload.
        registerConsumableProducts(RuntimeProduct.parseProducts(productsJson));
    }

    @Nullable
    public static String getDisplayName() {
        PriveBexSdkCore current = core;
        return current == null ? null : current.sessionStore().getDisplayName();
    }

    @Nullable
    public static String getUserId() {
        PriveBexSdkCore current = core;
        return current == null ? null : current.sessionStore().getUserId();
    }

    public static void trackEvent(String name, String propsJson) {
        PriveBexSdkCore current = core;
        if (current != null) {
            current.telemetry().track(name, propsJson);
        }
    }

    /** Register consumable products; they are kept and registered again when the SDK is initialized. */
    public static void registerConsumableProducts(List<RuntimeProduct> products) {
        if (products == null) {
            return;
        }
        // Validation runs before anything is queued or sent to the core.
        RuntimeProduct.validateProducts(products);
        // Kept even after init, so a core built by a later init receives these products too.
        pendingRuntimeProducts.addAll(products);
        PriveBexSdkCore current = core;
        if (current != null) {
            current.registerConsumableProducts(products);
        }
    }

    /**
     * Returns the cached localized price string for a product id, or an empty string when the SDK is not initialized.
     */
    public static String getLocalizedProductPrice(String productId) {
        PriveBexSdkCore current = core;
        return current == null ? "" : current.purchaseFlow().cachedLocalizedPrice(productId);
    }

    /**
     * Returns "{}" when no core exists.
     */
    public static String getConnectivityStatus() {
        PriveBexSdkCore current = core;
        return current == null ? "{}" : current.connectivitySnapshotJson();
    }
}
