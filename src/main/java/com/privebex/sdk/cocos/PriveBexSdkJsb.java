/*
 * Exposes the PriveBexSdk Android SDK to Cocos script code through static methods. It sends SDK
 * events, init failures and bridge errors back to script through JsbBridge.sendToScript. The host
 * first supplies an application context and then calls init, which registers the event listener,
 * reads the config asset, initializes the SDK and installs SnapshotBridge as the snapshot
 * provider; installBuiltinUi and the business entry points come after that. Activity lifecycle
 * callbacks keep currentActivity up to date and pass it to the SDK once initialized. Script pushes
 * game state into SnapshotStore, and a snapshot counts as worth saving when its canonical form
 * (progress metadata and non-positive daily values removed, keys sorted) differs from a baseline.
 */
package com.privebex.sdk.cocos;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.privebex.sdk.PriveBexSdk;
import com.privebex.sdk.PriveBexSdkListener;
import com.privebex.sdk.SnapshotProvider;
import com.privebex.sdk.core.AssetReader;
import com.cocos.lib.JsbBridge;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 薄 JS Engine bridge。
 *
 * <p>接入方在自己的宿主代码里调用：
 * <pre>
 *   PriveBexSdkJsb.holdApplicationContext(this);
 *   PriveBexSdkJsb.init("data/sdk/privebex-sdk.json");
 *   PriveBexSdkJsb.installBuiltinUi(); // 显式接入 chgamesdk-ui.aar 时调用
 * </pre>
 *
 * <p>SDK 核心能力都被桥接：初始化/登录/快照/埋点/激活码/支付/云存档 等。
 * 登录画面、购买结果等 UI 由显式接入的 {@code chgamesdk-ui.aar} 管理。
 */
public final class PriveBexSdkJsb {

    /**
     * Last resumed activity. It is set even before init so that init and installBuiltinUi can
     * attach it later, and it is cleared when that activity is destroyed.
     */
    private static volatile Activity currentActivity;
    /**
     * Application context kept by holdApplicationContext; init(String) fails with
     * APPLICATION_CONTEXT_UNAVAILABLE while this is null.
     */
    private static volatile Context applicationContext;
    /**
     * Set only after PriveBexSdk.init returns normally and cleared by signOut; the resume, pause
     * and stop callbacks skip the SDK while it is false.
     */
    private static volatile boolean initialized;
    /**
     * Keeps EVENT_LISTENER from being added again on an init retry; signOut clears it so the next
     * init adds the listener again.
     */
    private static volatile boolean listenerRegistered;

    // 快照桥：由接入方通过 PriveBexSdkJsb.updateSnapshot(json) 注入当前游戏状态。
    private static final SnapshotBridge SNAPSHOT_BRIDGE = new SnapshotBridge();

    /**
     * Forwards each SDK event to script under the same event name, substituting "{}" for a null
     * payload so script always receives a JSON object string.
     */
    private static final PriveBexSdkListener EVENT_LISTENER = new PriveBexSdkListener() {
        @Override
        public void onEvent(String eventName, String payloadJson) {
            JsbBridge.sendToScript(eventName, payloadJson == null ? "{}" : payloadJson);
        }
    };

    /** 接入方宿主代码调用，尽早拿到 applicationContext。 */
    public static void holdApplicationContext(Context ctx) {
        if (ctx == null) {
            return;
        }
        // Keeps the application context rather than an Activity passed in, falling back to ctx
        // itself when getApplicationContext returns null.
        applicationContext = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    /** 在生命周期回调中跟踪 currentActivity。 */
    public static void onActivityResumed(Activity activity) {
        // Stored before the initialized check so an activity resumed before init is still attached
        // when init completes.
        currentActivity = activity;
        if (activity != null && initialized) {
            PriveBexSdk.attachActivity(activity);
            PriveBexSdk.onHostResume(activity);
        }
    }

    public static void onActivityPaused(Activity activity) {
        // Only the tracked activity is forwarded; pause events from any other activity are
        // ignored.
        if (activity != null && activity == currentActivity && initialized) {
            PriveBexSdk.onHostPause(activity);
        }
    }

    public static void onActivityStopped(Activity activity) {
        if (activity != null && activity == currentActivity && initialized) {
            PriveBexSdk.onHostStop(activity);
        }
    }

    public static void onActivityDestroyed(Activity activity) {
        // Does not check initialized; clearing currentActivity keeps a destroyed activity from
        // being attached by a later init or resume.
        if (activity != null && activity == currentActivity) {
            PriveBexSdk.onHostDestroy(activity);
            currentActivity = null;
        }
    }

    /**
     * 显式安装官方内置 UI。需在 init 之后、{@link #bootstrap()} 之前调用。
     */
    public static boolean installBuiltinUi() {
        // UI install needs an initialized SDK; on failure the caller gets false and script gets a
        // BridgeError event.
        if (!initialized) {
            sendBridgeError("UI_INSTALL_BEFORE_INIT", "call installBuiltinUi after init and before bootstrap");
            return false;
        }
        try {
            // 通过反射调用 PriveBexSdkUi.install()。
            // By name, so a missing UI module is a ClassNotFoundException reported below.
            Class.forName("com.privebex.sdk.ui.PriveBexSdkUi").getMethod("install").invoke(null);
            // Re-attaches the current activity after install, read once into a local because the
            // volatile field can change on another thread.
            Activity activity = currentActivity;
            if (activity != null) {
                PriveBexSdk.attachActivity(activity);
            }
            return true;
        } catch (Exception e) {
            sendBridgeError("UI_MODULE_UNAVAILABLE", "chgamesdk-ui.aar missing or invalid: " + e.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * 初始化：读取 assets 下配置 JSON 并调用 {@link PriveBexSdk#init}。
     * SNAPSHOT_PROVIDER 由桥层自动注册（业务方只需调用 {@link #updateSnapshot}）。
     */
    public static boolean init(String configAssetPath) {
        // Uses the context stored by holdApplicationContext and delegates to the synchronized
        // overload.
        Context ctx = applicationContext;
        if (ctx == null) {
            sendBridgeError("APPLICATION_CONTEXT_UNAVAILABLE", "PriveBexSdkInitProvider was not initialized");
            return false;
        }
        return init(ctx, configAssetPath);
    }

    /**
     * Synchronized so concurrent init calls cannot both pass the initialized check and initialize
     * the SDK twice.
     */
    public static synchronized boolean init(Context ctx, String configAssetPath) {
        if (ctx == null) {
            sendBridgeError("APPLICATION_CONTEXT_UNAVAILABLE", "init context is null");
            return false;
        }
        // The stored context is refreshed even when already initialized, and the rest of the
        // method uses that stored application context rather than ctx.
        holdApplicationContext(ctx);
        // Repeated calls after a successful init return true without reading the config again.
        if (initialized) {
            return true;
        }
        try {
            // The listener is added before PriveBexSdk.init so that events emitted during init are
            // already forwarded. The flag stays set if init then fails, so a retry does not add it
            // again.
            if (!listenerRegistered) {
                PriveBexSdk.addListener(EVENT_LISTENER);
                listenerRegistered = true;
            }
            // A null or empty asset is reported through OnInitResult and returns false; an
            // exception thrown here or below goes to the catch instead.
            String configJson = AssetReader.read(applicationContext, configAssetPath);
            if (configJson == null || configJson.isEmpty()) {
                sendInitFailure("CONFIG_ASSET_MISSING", "config asset is missing: " + configAssetPath);
                return false;
            }
            PriveBexSdk.init(applicationContext, configJson);
            // The provider is set, and initialized becomes true, only after PriveBexSdk.init returns
            // without throwing. Otherwise the failure is reported as CONFIG_INVALID and the bridge
            // stays uninitialized.
            PriveBexSdk.setSnapshotProvider(SNAPSHOT_BRIDGE);
            initialized = true;
            // Attaches an activity that resumed before init finished.
            Activity activity = currentActivity;
            if (activity != null) {
                PriveBexSdk.attachActivity(activity);
            }
            return true;
        } catch (Exception e) {
            // The exception message may be null; sendInitFailure sends it as an empty string.
            sendInitFailure("CONFIG_INVALID", e.getMessage());
            return false;
        }
    }

    /**
     * Reports init failures as an OnInitResult event with ok false, errorCode and message; send
     * errors are swallowed so the caller still gets its false return.
     */
    private static void sendInitFailure(String errorCode, String message) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("ok", false);
            payload.put("errorCode", errorCode);
            payload.put("message", message == null ? "" : message);
            JsbBridge.sendToScript("OnInitResult", payload.toString());
        } catch (Exception ignored) {
            // 桥接发送失败时忽略。
        }
    }

    /**
     * Reports bridge misuse as a BridgeError event whose payload uses the key code, not errorCode
     * as OnInitResult does.
     */
    private static void sendBridgeError(String errorCode, String message) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("code", errorCode);
            payload.put("message", message == null ? "" : message);
            JsbBridge.sendToScript("BridgeError", payload.toString());
        } catch (Exception ignored) {
            // 桥接发送失败时忽略。
        }
    }

    // ── 业务方入口 ──

    public static void acceptLegalDocuments() {
        PriveBexSdk.acceptLegalDocuments();
    }

    public static void bootstrap() {
        PriveBexSdk.bootstrap();
    }

    public static void retryBootstrap() {
        PriveBexSdk.retryBootstrap();
    }

    public static void loginInteractive() {
        PriveBexSdk.loginInteractive();
    }

    public static boolean restartApplication() {
        // Returns false without calling the SDK when there is no live activity: none resumed, or
        // the activity is finishing or destroyed.
        Activity activity = currentActivity;
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return false;
        }
        // Attaches the activity first so the restart runs against the one checked above.
        PriveBexSdk.attachActivity(activity);
        return PriveBexSdk.restartApplication();
    }

    public static void onHostResume() {
        // These script-driven lifecycle variants act on the tracked activity and, unlike the
        // onActivity callbacks, do not check initialized.
        if (currentActivity != null) {
            PriveBexSdk.attachActivity(currentActivity);
            PriveBexSdk.onHostResume(currentActivity);
        }
    }

    public static void onHostPause() {
        if (currentActivity != null) {
            PriveBexSdk.onHostPause(currentActivity);
        }
    }

    public static void onHostStop() {
        if (currentActivity != null) {
            PriveBexSdk.onHostStop(currentActivity);
        }
    }

    public static void onHostDestroy() {
        if (currentActivity != null) {
            PriveBexSdk.onHostDestroy(currentActivity);
            currentActivity = null;
        }
    }

    public static String getDisplayName() {
        return PriveBexSdk.getDisplayName();
    }

    public static String getUserId() {
        return PriveBexSdk.getUserId();
    }

    public static boolean isSignedIn() {
        return PriveBexSdk.isSignedIn();
    }

    public static synchronized boolean signOut() {
        // Returns false while uninitialized, without calling the SDK.
        if (!initialized) return false;
        boolean ok = PriveBexSdk.signOut();
        // 退出成功（或 SDK 已不再处于初始化态）后重置进程内缓存（快照 / 注册态 / 初始化态），
        // 之后可重新 init/bootstrap。
        if (ok || !PriveBexSdk.isInitialized()) {
            // Clearing both flags lets the next init add the listener and run PriveBexSdk.init
            // again; baseline and store both return to "{}", so an empty snapshot again counts as
            // unchanged.
            listenerRegistered = false;
            SNAPSHOT_BRIDGE.baselineCanonical = "{}";
            SnapshotStore.setValue("{}");
            initialized = false;
        }
        return ok;
    }

    public static void trackEvent(String eventName, String eventParamsJson) {
        PriveBexSdk.trackEvent(eventName, eventParamsJson);
    }

    public static void flushTelemetry() {
        PriveBexSdk.flushTelemetry();
    }

    public static void requestStoreCatalog(String requestId) {
        // The callback always sends StoreCatalogResult carrying the caller's requestId; a null or
        // unparsable response becomes an otherwise empty object.
        PriveBexSdk.requestStoreCatalog(response -> {
            JSONObject payload;
            try {
                payload = response == null ? new JSONObject() : new JSONObject(response);
            } catch (JSONException ignored) {
                payload = new JSONObject();
            }
            try {
                payload.put("requestId", requestId == null ? "" : requestId);
                JSONObject data = payload.optJSONObject("data");
                JSONArray products = data == null ? null : data.optJSONArray("products");
                // Missing fields are logged with defaults: httpStatus 0, and code, revision and
                // productCount -1. For example, a response without data logs revision=-1 and
                // productCount=-1.
                Log.i("PriveBexSDK", "store catalog result: httpStatus="
                        + payload.optInt("httpStatus")
                        + ", code=" + payload.optInt("code", -1)
                        + ", revision=" + (data == null ? -1 : data.optInt("revision", -1))
                        + ", productCount=" + (products == null ? -1 : products.length()));
                JsbBridge.sendToScript("StoreCatalogResult", payload.toString());
            } catch (JSONException ignored) {
                // Reached when adding requestId throws JSONException; script then gets a
                // BridgeError instead of StoreCatalogResult.
                sendBridgeError("STORE_CATALOG_BRIDGE_FAILED",
                        "Could not forward store catalog result");
            }
        });
    }

    public static void saveCloudNow(String reason) {
        PriveBexSdk.saveCloudNow(reason);
    }

    public static void markCloudDirty(String reason) {
        PriveBexSdk.markCloudDirty(reason);
    }

    public static String getCachedRemoteSnapshot() {
        return PriveBexSdk.getCachedRemoteSnapshot();
    }

    public static void updateSnapshot(String snapshotJson) {
        // Stores the snapshot that buildSnapshot returns; null or empty input is stored as "{}".
        SnapshotStore.setValue(snapshotJson);
    }

    /** 由业务侧注入基线快照，用于判定当前快照是否有变化。 */
    public static void setSnapshotBaseline(String baselineJson) {
        // An unparsable baseline, for which canonicalize returns null, falls back to "{}", the
        // initial value.
        String canon = canonicalize(baselineJson);
        SNAPSHOT_BRIDGE.baselineCanonical = canon == null ? "{}" : canon;
    }

    /**
     * 快照提供者：快照取自 {@link SnapshotStore}；是否有可持久化数据通过比对
     * 规范化后的当前快照与基线快照判定（忽略进度元数据字段与非正数的 daily 条目）。
     */
    private static final class SnapshotBridge implements SnapshotProvider {

        // 基线快照的规范化形式；与之不同的快照视为有可持久化数据。
        private static volatile String baselineCanonical = "{}";

        @Override
        public String buildSnapshot() {
            // Hands the SDK whatever was last stored through updateSnapshot or applySnapshot.
            return SnapshotStore.getValue();
        }

        @Override
        public void applySnapshot(String remoteJson) {
            // Stores the remote snapshot before notifying script, so a buildSnapshot call made
            // before script updates returns the remote data.
            SnapshotStore.setValue(remoteJson);
            JsbBridge.sendToScript("chgamesdk:ApplySnapshot", remoteJson == null ? "{}" : remoteJson);
        }

        @Override
        public String migrateSnapshot(String json) {
            // No migration is done: the JSON is returned unchanged.
            return json;
        }

        @Override
        public boolean hasPersistableData(String json) {
            // Data is persistable when its canonical form differs from the baseline; unparsable
            // JSON counts as nothing to persist.
            return hasPendingChanges(json);
        }

        static String getBaselineCanonical() {
            return baselineCanonical;
        }
    }

    /**
     * Top-level keys removed before comparison, so a snapshot that differs from the baseline only
     * in these fields counts as unchanged.
     */
    private static final String[] PROGRESS_METADATA = new String[]{
            "schemaVersion",
            "rulesVersion",
            "contentVersion",
            "sourceHash",
            "accountId",
            "lastSeenDate",
            "recovery"
    };

    /**
     * With baseline "{}", {"schemaVersion":2,"accountId":"u"} canonicalizes to "{}" and gives
     * false, while {"coins":5} gives true.
     */
    static boolean hasPendingChanges(String snapshotJson) {
        String canon = canonicalize(snapshotJson);
        if (canon == null) {
            return false;
        }
        return !canon.equals(SnapshotBridge.getBaselineCanonical());
    }

    /**
     * 规范化快照 JSON：移除进度元数据与非正数的 daily 条目，按键排序输出。
     * 空输入返回 "{}"，解析失败返回 null。
     */
    static String canonicalize(String snapshotJson) {
        // Blank input canonicalizes to "{}", matching the default baseline.
        if (snapshotJson == null || snapshotJson.trim().isEmpty()) {
            return "{}";
        }
        try {
            Object parsed = new JSONTokener(snapshotJson).nextValue();
            // Metadata and daily stripping apply only when the root is an object; arrays and
            // scalars are canonicalized as they are.
            if (parsed instanceof JSONObject) {
                JSONObject object = (JSONObject) parsed;
                for (String key : PROGRESS_METADATA) {
                    object.remove(key);
                }
                stripEmptyDaily(object);
            }
            // For example, {"b":1.50,"a":2,"rulesVersion":7} becomes {"a":2,"b":1.5}.
            return toCanonicalJson(parsed);
        } catch (Exception ignored) {
            // A parse failure returns null; hasPendingChanges treats that as no change, and
            // setSnapshotBaseline replaces it with "{}".
            return null;
        }
    }

    /**
     * 移除 daily 下值不是正数的字段，以及因此变空或本身不是对象的条目。
     */
    private static void stripEmptyDaily(JSONObject root) {
        // Does nothing when daily is missing or not an object. The daily key itself is kept even
        // when all its entries go, so {"daily":{"d1":{"x":0}}} becomes {"daily":{}}, which still
        // differs from "{}".
        JSONObject daily = root.optJSONObject("daily");
        if (daily == null) {
            return;
        }
        // Keys are collected here and removed after the loops, because removing from a JSONObject
        // while iterating its keys can throw ConcurrentModificationException.
        ArrayList<String> emptySlots = new ArrayList<>();
        Iterator<String> slots = daily.keys();
        while (slots.hasNext()) {
            String slot = slots.next();
            JSONObject entry = daily.optJSONObject(slot);
            // A slot whose value is not an object, such as "d2":3, is dropped entirely.
            if (entry == null) {
                emptySlots.add(slot);
                continue;
            }
            ArrayList<String> zeroFields = new ArrayList<>();
            Iterator<String> fields = entry.keys();
            while (fields.hasNext()) {
                String field = fields.next();
                Object value = entry.opt(field);
                // Strings, booleans, nested objects and numbers at or below zero are all removed;
                // for example, {"x":0,"y":"2","z":3} keeps only z.
                if (!(value instanceof Number) || ((Number) value).doubleValue() <= 0) {
                    zeroFields.add(field);
                }
            }
            for (String field : zeroFields) {
                entry.remove(field);
            }
            // A slot left with no fields is dropped, so {"d1":{"x":0}} loses d1.
            if (entry.length() == 0) {
                emptySlots.add(slot);
            }
        }
        for (String slot : emptySlots) {
            daily.remove(slot);
        }
    }

    // ── 激活码兑换 ──
    public static void redeemCode(String code) {
        PriveBexSdk.redeemCode(code);
    }

    // ── 内置支付流程 ──
    /** 业务方注入当前动态 consumable catalog。 */
    public static void registerConsumableProducts(String json) {
        PriveBexSdk.registerConsumableProducts(json);
    }

    public static String getLocalizedProductPrice(String productId) {
        return PriveBexSdk.getLocalizedProductPrice(productId);
    }

    public static void startPurchase(String packId) {
        PriveBexSdk.startPurchase(packId);
    }

    /** 启动动态 consumable SKU 的完整支付流程。 */
    public static boolean startConsumablePurchase(String skuId, String playerId) {
        return PriveBexSdk.startConsumablePurchase(skuId, playerId);
    }

    public static void finishPurchase(String purchaseToken, boolean success) {
        PriveBexSdk.finishPurchase(purchaseToken, success);
    }

    /** 当前是否可以使用支付。 */
    public static boolean canUsePayments() {
        return PriveBexSdk.canUsePayments();
    }

    /**
     * 当前快照的进程内存储。
     */
    public abstract static class SnapshotStore {
        /**
         * Starts as "{}", equal to the default baseline, so nothing counts as pending before
         * script supplies state.
         */
        private static volatile String value = "{}";

        public static String getValue() {
            return value;
        }

        public static void setValue(String json) {
            // Null and empty strings become "{}"; any other text, including whitespace or invalid
            // JSON, is stored as given.
            value = json == null || json.isEmpty() ? "{}" : json;
        }
    }

    /**
     * Builds a key-sorted JSON string so snapshots with the same content but different key order
     * compare equal; both Java null and JSONObject.NULL become null.
     */
    private static String toCanonicalJson(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return "null";
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            StringBuilder builder = new StringBuilder("{");
            // TreeSet sorts keys in natural String order; for example, keys b, a and B come out as
            // B, a, b.
            TreeSet<String> keys = new TreeSet<>();
            Iterator<String> iterator = object.keys();
            while (iterator.hasNext()) {
                keys.add(iterator.next());
            }
            boolean first = true;
            for (String key : keys) {
                if (!first) {
                    builder.append(',');
                }
                first = false;
                builder.append(JSONObject.quote(key));
                builder.append(':');
                builder.append(toCanonicalJson(object.opt(key)));
            }
            return builder.append('}').toString();
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            StringBuilder builder = new StringBuilder("[");
            // Array element order is kept as is.
            for (int index = 0; index < array.length(); index += 1) {
                if (index > 0) {
                    builder.append(',');
                }
                builder.append(toCanonicalJson(array.opt(index)));
            }
            return builder.append(']').toString();
        }
        if (value instanceof Boolean) {
            return value.toString();
        }
        if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            // Whole numbers under 9.0E15 in magnitude, where a double holds every integer exactly,
            // print through long, so 3 and 3.0 both give 3. Other numbers go through BigDecimal,
            // so 2.50 gives 2.5 and 1.0E16 gives 10000000000000000.
            if (Double.isNaN(number) || Double.isInfinite(number) || number != Math.rint(number) || Math.abs(number) >= 9.0E15d) {
                return BigDecimal.valueOf(number).stripTrailingZeros().toPlainString();
            }
            return String.valueOf((long) number);
        }
        // Any other value, such as a String, is emitted as a quoted JSON string.
        return JSONObject.quote(value.toString());
    }
}
