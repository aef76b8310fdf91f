/*
 * Builds and owns every SDK subsystem for one instance, and hosts the bootstrap state machine by
 * answering its billing, cloud-sync, recovery and stage callbacks. create validates the context,
 * UI availability and bundled assets, then the constructor wires the modules together. They share
 * objects such as the event dispatcher, preferences, activity tracker, crypto box and transport.
 * Suppliers such as () -> uiDelegate let modules read host-set hooks at use time, so the setters
 * may run after construction. Network restore, readiness and host lifecycle calls each start some
 * mix of telemetry flushes, order recovery, cloud sync and session refresh. shutdown raises a
 * volatile flag that posted work checks, and detaches the network and billing listeners.
 */
package com.privebex.sdk.core;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.privebex.sdk.PriveBexSdkListener;
import com.privebex.sdk.PriveBexSdkUiDelegate;
import com.privebex.sdk.MergeCallback;
import com.privebex.sdk.RuntimeProduct;
import com.privebex.sdk.SdkInitException;
import com.privebex.sdk.SdkResultCallback;
import com.privebex.sdk.SnapshotProvider;
import com.privebex.sdk.auth.GoogleIdClient;
import com.privebex.sdk.auth.SessionRefresher;
import com.privebex.sdk.auth.SessionStore;
import com.privebex.sdk.billing.BillingManager;
import com.privebex.sdk.billing.OrderContextStore;
import com.privebex.sdk.billing.PurchaseFlowController;
import com.privebex.sdk.bootstrap.BootstrapStage;
import com.privebex.sdk.bootstrap.BootstrapStateMachine;
import com.privebex.sdk.cloud.CloudSaveManager;
import com.privebex.sdk.cloud.CloudSaveRoute;
import com.privebex.sdk.cloud.MergeRulesParser;
import com.privebex.sdk.common.BusinessGateway;
import com.privebex.sdk.common.BusinessResult;
import com.privebex.sdk.common.ConnectivityProbeTargets;
import com.privebex.sdk.config.CommonSdkConfig;
import com.privebex.sdk.config.ProductCatalog;
import com.privebex.sdk.legal.LegalRepository;
import com.privebex.sdk.net.HttpTransport;
import com.privebex.sdk.recovery.OrderRecoveryEngine;
import com.privebex.sdk.redeem.RedeemManager;
import com.privebex.sdk.telemetry.TelemetryManager;
import com.privebex.sdk.telemetry.TelemetryQueueStore;
import com.privebex.sdk.ui.UiCoordinator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;

import org.json.JSONObject;

/**
 * SDK 核心：持有并装配所有子模块，并作为启动状态机的宿主接收其回调。
 */
public final class PriveBexSdkCore implements BootstrapStateMachine.Host {

    private final Context appContext;
    private final CommonSdkConfig config;
    private final ProductCatalog catalog;
    private final MergeRulesParser.ParsedRules mergeRules;
    private final BusinessGateway gateway;

    private final EventDispatcher dispatcher;
    private final SdkPreferences prefs;
    private final ActivityTracker activityTracker;
    private final SessionStore sessionStore;
    private final CryptoBox cryptoBox;
    private final HttpTransport transport;
    private final GoogleIdClient googleClient;
    private final BillingManager billing;
    private final OrderContextStore orderStore;
    private final TelemetryManager telemetry;
    private final LegalRepository legalRepository;
    private final PurchaseFlowController purchaseFlow;
    private final OrderRecoveryEngine recovery;
    private final CloudSaveManager cloud;
    private final RedeemManager redeem;
    private final UiCoordinator uiCoordinator;
    private final BootstrapStateMachine bootstrap;
    // 启动状态机传入的计费初始化回调，计费就绪时调用。
    @Nullable private volatile BootstrapStateMachine.BillingInitCallback billingInitCallback;
    // 计费监听器只注册一次，重复初始化时复用。
    private volatile boolean billingListenerRegistered;
    // 等待同一个进行中商店目录请求的回调；代号用于丢弃过期的超时或结果。
    private final List<SdkResultCallback> catalogWaiters = new ArrayList<>();
    /**
     * Guarded by the catalogWaiters monitor. It is incremented once when a request starts and once
     * when its waiters are settled. Example: the first request takes generation 1 and settling
     * moves it to 2, so a late timeout for 1 no longer matches; the next request takes 3.
     */
    private long catalogRequestGeneration;
    /**
     * A catalog request with no answer after 15 seconds settles every waiter with a NETWORK_ERROR
     * failure JSON.
     */
    private static final long CATALOG_TIMEOUT_MS = 15_000L;
    /**
     * When null, session refresh is skipped both on ready and on resume.
     */
    @Nullable private final SessionRefresher sessionRefresher;
    private final AppConnectivityMonitor connectivityMonitor;
    /**
     * Swapped to null and unregistered in shutdown, so a repeated shutdown finds nothing left to
     * unregister.
     */
    @Nullable private volatile NetworkMonitor.Registration networkRegistration;
    /**
     * These host hooks are volatile and read through suppliers at the moment of use, so modules
     * built in the constructor see values set or replaced later through the setters.
     */
    private volatile MergeCallback mergeCallback;
    private volatile SnapshotProvider snapshotProvider;
    private volatile PriveBexSdkUiDelegate uiDelegate;
    private volatile LocaleProvider customLocaleProvider;
    /**
     * Kept so that shutdown can remove exactly the listener instance added in onBillingInitialize.
     */
    private volatile BillingManager.Listener billingCoreListener;
    private volatile TelemetryEventMapper telemetryEventMapper;
    /**
     * Set by shutdown. Network callbacks, connectivity posts and the billing listener check it and
     * return early.
     */
    private volatile boolean shutdown;

    PriveBexSdkCore(
            Context appContext, CommonSdkConfig config, ProductCatalog catalog,
            MergeRulesParser.ParsedRules mergeRules, BusinessGateway gateway,
            CloudSaveRoute route, SessionStore sessionStore,
            @Nullable SessionRefresher sessionRefresher, String sdkVersion) {
        this.appContext = appContext;
        this.config = config;
        this.catalog = catalog;
        this.mergeRules = mergeRules;
        this.gateway = gateway;

        this.dispatcher = new EventDispatcher();
        this.prefs = new SdkPreferences(appContext);
        this.activityTracker = new ActivityTracker();
        this.sessionStore = sessionStore;
        // Whether seal encrypts is fixed from config at construction time.
        this.cryptoBox = new CryptoBox(config.secureStoreEnabled);
        this.transport = new HttpTransport((int) config.timeoutMillis());

        // The method reference adapts MainThreadExecutor.post into an Executor, so the Google
        // client's continuations use the same posting path as the other main-thread work here.
        Executor mainExecutor = MainThreadExecutor::post;
        this.googleClient = new GoogleIdClient(appContext, config, mainExecutor, activityTracker);
        this.billing = new BillingManager(appContext);
        this.orderStore = new OrderContextStore(appContext);
        this.telemetry = new TelemetryManager(config, dispatcher, transport, new TelemetryQueueStore(appContext), prefs, sessionStore);
        telemetry.setApplicationContextProvider(() -> appContext);
        this.legalRepository = new LegalRepository(gateway);
        this.purchaseFlow = new PurchaseFlowController(
                config, dispatcher, activityTracker, billing, orderStore, cryptoBox,
                gateway, telemetry, catalog);
        this.recovery = new OrderRecoveryEngine(config, billing, orderStore, purchaseFlow, telemetry);
        // The user id is read from the session store on each call, so it tracks sign-in and
        // clearLocalAccountState without being re-set.
        this.purchaseFlow.setAccountIdentityProvider(sessionStore::getUserId);
        // Passing suppliers rather than the current fields matters because snapshotProvider and
        // mergeCallback are still null here and are only set later by the host.
        this.cloud = new CloudSaveManager(appContext, config, dispatcher, route, prefs,
                telemetry,
                () -> snapshotProvider,
                () -> mergeCallback);
        this.cloud.setRulesProvider(() -> mergeRules);
        this.redeem = new RedeemManager(config, dispatcher, gateway, prefs, telemetry);
        this.uiCoordinator = new UiCoordinator(() -> uiDelegate);

        dispatcher.addListener(uiCoordinator);
        TelemetryEventMapper teleMapper = new TelemetryEventMapper(telemetry);
        teleMapper.setInitContext(sdkVersion, config.uiEnabled);
        dispatcher.addListener(teleMapper);
        // The mapper is kept so onStageChanged can add the ready-time payment and cloud context to
        // it.
        this.telemetryEventMapper = teleMapper;

        // Constructed after every module it receives and given this as host, so its callbacks
        // reach fully assigned fields. The locale is resolved lazily through resolveLocale.
        this.bootstrap = new BootstrapStateMachine(
                config, dispatcher, prefs, sessionStore, legalRepository, googleClient,
                () -> uiDelegate, this::resolveLocale, gateway, this);

        // 连通性快照：推送给 UI 模块，并作为事件发出。
        ConnectivityProbeTargets probe = gateway.connectivityProbeTargets();
        // With no probe targets from the gateway, the cloud identity gets an empty app id and the
        // monitor gets an empty base URL and app id.
        cloud.setIdentityProvider(
                probe == null ? "" : probe.appId,
                () -> sessionStore.getUserId());
        this.connectivityMonitor = new AppConnectivityMonitor(
                probe == null ? "" : probe.serverBaseUrl,
                probe != null ? probe.appId : "");
        this.connectivityMonitor.setSink(new AppConnectivityMonitor.Sink() {
            @Override
            public void onSnapshot(final AppConnectivityMonitor.Snapshot snapshot) {
                // The shutdown check runs when the posted task executes, so a snapshot queued just
                // before shutdown is dropped instead of reaching the UI module or the dispatcher.
                MainThreadExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        if (shutdown) {
                            return;
                        }
                        UiModuleBridge.publishConnectivitySnapshot(snapshot.toJsonString());
                        dispatcher.emit("ConnectivityStateChanged", snapshot.toJson());
                    }
                });
            }
        });

        // The logger forwards to this mirror, which re-emits SdkLog entries through the dispatcher
        // so host listeners can see them.
        SdkLogger.addMirror(new SdkLogMirror(dispatcher));

        this.sessionRefresher = sessionRefresher;

        // 网络恢复时补做云存档同步、遥测上报与订单后台恢复；shutdown 时注销。
        this.networkRegistration = NetworkMonitor.register(appContext, () -> handleNetworkRestored());
    }

    /** 校验依赖与配置，读取内置资产，并装配 SDK 核心。 */
    public static PriveBexSdkCore create(
            Context context, CommonSdkConfig config, BusinessGateway gateway,
            CloudSaveRoute route, SessionStore sessionStore,
            PriveBexSdkUiDelegate uiDelegate, @Nullable SessionRefresher sessionRefresher,
            String sdkVersion) {
        // A null context fails with CONFIG_INVALID before any asset is read or the logger is
        // installed.
        if (context == null) {
            throw new SdkInitException("CONFIG_INVALID", "application context is null");
        }
        // Modules receive the application context, so none of the long-lived objects hold on to
        // the caller's Activity.
        Context appContext = context.getApplicationContext();
        verifyOfflineDependencies();
        // Built-in UI needs either a delegate passed here or the optional UI module. A delegate
        // set later through setUiDelegate does not satisfy this check. With uiEnabled false,
        // neither is required.
        if (config.uiEnabled && uiDelegate == null && !UiModuleBridge.isUiModuleAvailable()) {
            throw new SdkInitException("CONFIG_INVALID", "built-in UI is unavailable; install chgamesdk-ui or register a host UI delegate");
        }
        // Unlike the merge rules, a missing catalog asset is not rejected here; the raw read
        // result goes straight to the parser.
        ProductCatalog catalog = ProductCatalog.parse(
                AssetReader.read(appContext, config.productCatalogAsset));
        String mergeJson = AssetReader.read(appContext, config.mergeRulesAsset);
        if (mergeJson == null) {
            throw new SdkInitException("MERGE_RULE_INVALID", "merge rules asset not found: " + config.mergeRulesAsset);
        }
        MergeRulesParser.ParsedRules mergeRules = MergeRulesParser.parse(mergeJson);

        // 把 SDK 日志输出到 Android 平台日志，按配置的日志级别过滤。
        int level;
        // The comparisons are case-sensitive and anything unmatched gets INFO. For example, null,
        // "info" and "Verbose" all map to LEVEL_INFO.
        if ("verbose".equals(config.logLevel)) {
            level = SdkLogger.LEVEL_VERBOSE;
        } else if ("error".equals(config.logLevel)) {
            level = SdkLogger.LEVEL_ERROR;
        } else if ("warn".equals(config.logLevel)) {
            level = SdkLogger.LEVEL_WARN;
        } else {
            level = SdkLogger.LEVEL_INFO;
        }
        SdkLogger.install(new AndroidLogSink(), level);
        SdkLogger.i("sdk initialized");

        return new PriveBexSdkCore(appContext, config, catalog, mergeRules, gateway, route,
                sessionStore, sessionRefresher, sdkVersion);
    }

    /**
     * 校验离线依赖都在 classpath 上（JVM 测试除外）。
     */
    private static void verifyOfflineDependencies() {
        // The system property lets JVM tests run without the Android credential and billing
        // libraries on the classpath.
        if ("true".equals(System.getProperty("chsdk.jvm.test"))) {
            return;
        }
        String[][] required = {
                {"androidx.credentials.CredentialManager", "androidx.credentials:credentials"},
                {"com.android.billingclient.api.BillingClient", "com.android.billingclient:billing"}
        };
        for (String[] dep : required) {
            try {
                // Any Throwable from loading, including a linkage error, is reported as
                // DEPENDENCY_INVALID naming the artifact in dep[1]; the first missing one stops
                // the loop.
                Class.forName(dep[0]);
            } catch (Throwable error) {
                throw new SdkInitException("DEPENDENCY_INVALID",
                        "offline dependency missing on classpath: " + dep[1]);
            }
        }
    }

    private void handleNetworkRestored() {
        if (shutdown) { return; }
        cloud.onNetworkRestored();
        telemetry.maybeFlush(true);
        recovery.scheduleBackgroundRecovery();
    }

    public void addListener(PriveBexSdkListener listener) {
        dispatcher.addListener(listener);
    }

    public void removeListener(PriveBexSdkListener listener) {
        dispatcher.removeListener(listener);
    }

    public void setUiDelegate(PriveBexSdkUiDelegate delegate) {
        this.uiDelegate = delegate;
    }

    public void setLocaleProvider(LocaleProvider provider) {
        this.customLocaleProvider = provider;
    }

    public void setSnapshotProvider(SnapshotProvider provider) {
        this.snapshotProvider = provider;
    }

    public void setMergeCallback(MergeCallback callback) {
        this.mergeCallback = callback;
    }

    public void registerConsumableProducts(List<RuntimeProduct> products) {
        purchaseFlow.registerConsumableProducts(products);
    }

    public String connectivitySnapshotJson() {
        return connectivityMonitor.snapshot().toJsonString();
    }

    /** 请求商店目录；结果以 JSON 在主线程回调。 */
    public void requestStoreCatalog(SdkResultCallback onResult) {
        // A null callback is ignored and starts no request.
        if (onResult == null) {
            return;
        }
        long generation;
        // Only the first waiter starts a gateway call and takes a new generation. For example, if
        // A calls and B calls while A's request is pending, B is only appended and both receive
        // the same JSON.
        synchronized (catalogWaiters) {
            catalogWaiters.add(onResult);
            if (catalogWaiters.size() > 1) {
                return; // 已有请求进行中：等待其结果
            }
            generation = ++catalogRequestGeneration;
        }
        // Always settle waiters, even if the gateway never invokes its callback.
        Handler catalogHandler = new Handler(Looper.getMainLooper());
        // The lambda captures this request's generation, so a timeout that fires after the result,
        // or after a newer request began, finds a mismatch and does nothing.
        Runnable catalogTimeout = () -> notifyCatalogWaiters(generation, storeCatalogFailureJson(
                "NETWORK_ERROR", "store catalog request timed out"));
        catalogHandler.postDelayed(catalogTimeout, CATALOG_TIMEOUT_MS);
        try {
            gateway.requestStoreCatalog(result -> {
                // Removing the timeout is only a saving. If result and timeout race, the
                // generation check in notifyCatalogWaiters lets just one of them settle the
                // waiters.
                catalogHandler.removeCallbacks(catalogTimeout);
                notifyCatalogWaiters(generation, buildStoreCatalogJson(result));
            });
        } catch (RuntimeException error) {
            // A synchronous throw from the gateway settles the waiters at once with a failure,
            // instead of leaving them until the 15-second timeout.
            catalogHandler.removeCallbacks(catalogTimeout);
            notifyCatalogWaiters(generation, storeCatalogFailureJson(
                    "NETWORK_ERROR", "store catalog request failed"));
        }
    }

    private void notifyCatalogWaiters(long generation, String json) {
        List<SdkResultCallback> waiters;
        synchronized (catalogWaiters) {
            // Returns when this generation was already settled, or when nobody is waiting.
            if (generation != catalogRequestGeneration || catalogWaiters.isEmpty()) {
                return;
            }
            // The list is copied and cleared under the lock, and callbacks run later on the main
            // thread. A waiter that calls requestStoreCatalog from its callback therefore starts a
            // fresh request instead of joining the finished one.
            waiters = new ArrayList<>(catalogWaiters);
            catalogWaiters.clear();
            // Close this generation so a late timeout or result for it is ignored.
            catalogRequestGeneration++;
        }
        MainThreadExecutor.post(() -> {
            for (SdkResultCallback waiter : waiters) {
                try {
                    waiter.onResult(json);
                } catch (RuntimeException ignored) {
                    // One failing callback must not stop the other waiters.
                }
            }
        });
    }

    /**
     * Same shape as buildStoreCatalogJson's failure case: httpStatus 0, code -1, an empty data
     * object, and null message or code written as "".
     */
    public static String storeCatalogFailureJson(String errorCode, String message) {
        return Json.object()
                .put("httpStatus", 0)
                .put("code", -1)
                .put("message", message == null ? "" : message)
                .put("data", Json.object())
                .put("error_code", errorCode == null ? "" : errorCode)
                .toString();
    }

    private static String buildStoreCatalogJson(BusinessResult result) {
        // Success needs a non-null result with ok set. For example, a null result gives httpStatus
        // 0, code -1, message "no gateway result", empty data and error_code "". A successful
        // result with null data still yields an empty data object.
        boolean ok = result != null && result.ok;
        Json.Obj body = Json.object()
                .put("httpStatus", result == null ? 0 : result.httpStatus)
                .put("code", ok ? 0 : -1)
                .put("message", catalogResultMessage(ok, result));
        JSONObject data = ok ? result.data : null;
        if (data == null) {
            data = Json.object();
        }
        return body.put("data", data)
                .put("error_code", !ok && result != null ? result.errorCode : "")
                .toString();
    }

    /**
     * Priority is "ok" on success, then "no gateway result", then a non-empty result message, and
     * finally the error code.
     */
    private static String catalogResultMessage(boolean ok, BusinessResult result) {
        if (ok) {
            return "ok";
        }
        if (result == null) {
            return "no gateway result";
        }
        String message = result.message;
        if (message != null && !message.isEmpty()) {
            return result.message;
        }
        return result.errorCode;
    }

    public boolean isReady() {
        return bootstrap.isReady();
    }

    public boolean hasAcceptedCurrentTerms() {
        return bootstrap.hasAcceptedCurrentTerms();
    }

    public ActivityTracker activityTracker() {
        return activityTracker;
    }

    public BootstrapStateMachine bootstrap() {
        return bootstrap;
    }

    public PurchaseFlowController purchaseFlow() {
        return purchaseFlow;
    }

    public CloudSaveManager cloud() {
        return cloud;
    }

    public RedeemManager redeemManager() {
        return redeem;
    }

    public OrderRecoveryEngine recovery() {
        return recovery;
    }

    public CommonSdkConfig config() {
        return config;
    }

    public ProductCatalog catalog() {
        return catalog;
    }

    public EventDispatcher dispatcher() {
        return dispatcher;
    }

    public SessionStore sessionStore() {
        return sessionStore;
    }

    /** 取消进行中的 Google 登录并清除凭据状态。 */
    public void clearGoogleCredentialState() {
        googleClient.cancelPending();
        googleClient.clearCredentialState();
    }

    public void clearLocalAccountState() {
        // The cloud session is reset before the session store is cleared. Google credential state
        // is left alone; clearGoogleCredentialState handles that.
        cloud.resetAccountSession();
        sessionStore.clear();
        prefs.remove("last_remote_snapshot");
        prefs.remove("cloud_dirty");
        prefs.remove("cloud_dirty_reason");
        prefs.remove("last_redeem_result");
    }

    public TelemetryManager telemetry() {
        return telemetry;
    }

    @Override
    public void onBillingInitialize(BootstrapStateMachine.BillingInitCallback cb) {
        billingInitCallback = cb;
        if (!billingListenerRegistered) {
            synchronized (this) {
                if (!billingListenerRegistered) {
                    billingCoreListener = new BillingManager.Listener() {
                @Override public void onBillingReady(boolean available, String message) {
                    if (shutdown) return;
                    // 先更新支付可用性，再回调启动流程。
                    purchaseFlow.onBillingAvailability(available);
                    if (available) {
                        // Prices are prefetched only when billing reports it is available.
                        purchaseFlow.prefetchCatalogPrices();
                    }
                    // The volatile field is read once into a local, so a concurrent shutdown that
                    // nulls it cannot cause a null call between the check and the call.
                    BootstrapStateMachine.BillingInitCallback latestCallback = billingInitCallback;
                    if (latestCallback != null) latestCallback.onResult(available, message);
                }
                @Override public void onPurchasesObserved(List purchases) {}
                @Override public void onPurchaseOperationResult(
                        String operation, boolean success, int code, boolean recoverable) {}
            };
                    billing.addListener(billingCoreListener);
                    billingListenerRegistered = true;
                }
            }
        }
        billing.initialize();
    }

    @Override
    public void onCloudInitialSync(BootstrapStateMachine.CloudSyncCallback cb) {
        cloud.initialSync(cb::onResult);
    }

    @Override
    public void onStartupRecovery(BootstrapStateMachine.RecoveryCallback cb) {
        recovery.runStartupRecovery(cb::onResult);
    }

    @Override
    public void onStageChanged(BootstrapStage stage) {
        // Only the READY stage adds payment availability and cloud state to the telemetry context;
        // other stages are ignored here.
        if (stage == BootstrapStage.READY && telemetryEventMapper != null) {
            telemetryEventMapper.setReadyContext(purchaseFlow.canUsePayments(), cloud.getState());
        }
    }

    @Override
    public void onReady() {
        // Once bootstrap is ready the connectivity probe is stopped, telemetry is flushed with the
        // force flag, background recovery is scheduled, and the session is refreshed if a
        // refresher exists.
        stopConnectivityProbe();
        telemetry.maybeFlush(true);
        recovery.scheduleBackgroundRecovery();
        if (sessionRefresher != null) {
            sessionRefresher.refreshIfNeeded();
        }
    }

    private String resolveLocale() {
        String loc = config.locale;
        // Resolution order: an explicit config locale unless it is empty or "auto" in any case,
        // then the host provider, whose exceptions and empty answers are ignored, then the first
        // system locale, then "en".
        if (loc != null && !loc.isEmpty() && !"auto".equalsIgnoreCase(config.locale)) {
            return config.locale;
        }
        LocaleProvider provider = customLocaleProvider;
        if (provider != null) {
            try {
                String custom = provider.currentLocale();
                if (custom != null && !custom.isEmpty()) return custom;
            } catch (Exception ignored) {}
        }
        try {
            Locale systemLocale = appContext.getResources().getConfiguration().getLocales().get(0);
            if (systemLocale != null) {
                String lang = systemLocale.getLanguage();
                // The country is added only when present. For example, system en_US yields
                // "en-US", while a locale with only "fr" yields "fr".
                if (!systemLocale.getCountry().isEmpty()) lang = lang + "-" + systemLocale.getCountry();
                return lang;
            }
        } catch (Exception ignored) {}
        return "en";
    }

    public interface LocaleProvider {
        String currentLocale();
    }

    /** 通过已设置的 UI 委托显示提示。 */
    public void showTip(String message) {
        PriveBexSdkUiDelegate delegate = uiDelegate;
        if (delegate != null) {
            delegate.showTip(message == null ? "" : message);
        }
    }

    public void onHostStop(Activity activity) {
        cloud.onHostStop();
        telemetry.maybeFlush(true);
    }

    public void onHostPause(Activity activity) {
        activityTracker.onPause(activity);
    }

    public void onHostResume(Activity activity) {
        activityTracker.onResume(activity);
        // Cloud sync on resume waits for bootstrap to be ready. Recovery scheduling and session
        // refresh run on every resume.
        if (isReady()) {
            cloud.onNetworkRestored();
        }
        recovery.scheduleBackgroundRecovery();
        if (sessionRefresher != null) {
            sessionRefresher.refreshIfNeeded();
        }
    }

    public void onHostDestroy(Activity activity) {
        activityTracker.detach(activity);
    }

    /** 关闭 SDK：停止探测、注销网络与计费监听器并清空事件监听器。 */
    public void shutdown() {
        // The flag is raised first so that main-thread tasks already queued, and billing or
        // network callbacks, see it before the listeners are detached.
        shutdown = true;
        cloud.resetAccountSession();
        bootstrap.shutdown();
        connectivityMonitor.stop();
        UiModuleBridge.setConnectivityUiListener(null);
        NetworkMonitor.Registration reg = networkRegistration;
        networkRegistration = null;
        if (reg != null) {
            reg.unregister();
        }
        dispatcher.clearListeners();
        // purchaseFlow is also removed as a billing listener, besides the core listener created in
        // onBillingInitialize.
        billing.removeListener(purchaseFlow);
        BillingManager.Listener coreListener = billingCoreListener;
        billingCoreListener = null;
        if (coreListener != null) {
            billing.removeListener(coreListener);
        }
        // The flag and callback are reset, so a later onBillingInitialize would build and add a
        // new listener rather than reuse the removed one.
        billingListenerRegistered = false;
        billingInitCallback = null;
        MainThreadExecutor.shutdown();
    }

    public void startConnectivityProbe() {
        connectivityMonitor.start();
    }

    public void stopConnectivityProbe() {
        connectivityMonitor.stop();
    }

    /** 把日志镜像中的 {@code SdkLog} 条目作为事件重新发出；分发进行中时跳过，避免重入。 */
    private static final class SdkLogMirror implements PriveBexSdkListener {
        private final EventDispatcher dispatcher;

        SdkLogMirror(EventDispatcher dispatcher) {
            this.dispatcher = dispatcher;
        }

        @Override
        public void onEvent(String eventName, String payloadJson) {
            // Events other than SdkLog are ignored, and nothing is re-emitted while the dispatcher
            // is mid-dispatch, so a log written during dispatch cannot recurse back into it.
            if (!"SdkLog".equals(eventName) || dispatcher.isDispatching()) {
                return;
            }
            try {
                // The payload string is parsed back into a JSONObject because emit takes an
                // object; a parse failure drops only this entry.
                dispatcher.emit(eventName, new org.json.JSONObject(payloadJson));
            } catch (Exception ignored) {
                // 畸形载荷 —— 镜像为尽力而为。
            }
        }
    }
}
