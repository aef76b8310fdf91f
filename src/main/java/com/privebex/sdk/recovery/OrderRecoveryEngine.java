/*
 * Restarts unfinished purchase orders after launch and while the app runs, routing each stored
 * order context to finalization retry or recovery in the purchase flow by its result state.
 * Startup recovery first expires contexts older than three days, then queries Play purchases,
 * forwards purchased ones to the flow and walks the stored list. Background recovery re-queries
 * only after a failed query and replays the same routing. Failed recoveries come back through
 * scheduleRecovery, which retries each chain after a fixed delay until its per-chain budget runs
 * out. Volatile flags keep startup, background and delayed runs from overlapping.
 */
package com.privebex.sdk.recovery;

import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.Purchase;
import com.privebex.sdk.billing.BillingManager;
import com.privebex.sdk.billing.OrderContext;
import com.privebex.sdk.billing.OrderContextStore;
import com.privebex.sdk.billing.PurchaseFlowController;
import com.privebex.sdk.config.CommonSdkConfig;
import com.privebex.sdk.core.Json;
import com.privebex.sdk.core.MainThreadExecutor;
import com.privebex.sdk.core.SdkLogger;
import com.privebex.sdk.telemetry.TelemetryManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** 订单恢复：启动查询 / 重试链；过期订单自动停止恢复 */
public final class OrderRecoveryEngine implements PurchaseFlowController.RecoveryDelegate {

    /** 未完成订单最大存活期：3 天后自动过期，停止自动恢复 */
    static final long DEFAULT_EXPIRE_MS = 3L * 24L * 60L * 60L * 1000L;

    public interface Callback {
        void onResult(boolean ok, String errorCode);
    }

    private final CommonSdkConfig config;
    private final BillingManager billing;
    private final OrderContextStore store;
    private final PurchaseFlowController flow;
    private final TelemetryManager telemetry;

    /**
     * True after a purchases query failed, so background recovery knows to query again.
     */
    private volatile boolean purchasesQueryPending;
    /**
     * Set while a background query or a delayed retry is outstanding, and blocks further
     * background runs until it clears.
     */
    private volatile boolean backgroundRecoveryScheduled;
    private volatile boolean startupRunning;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Retry counts keyed by chain name, not by order, so every order on one chain shares a single
     * budget.
     */
    private final Map<String, Integer> chainAttempts = new ConcurrentHashMap<>();

    public OrderRecoveryEngine(CommonSdkConfig config, BillingManager billing, OrderContextStore store,
                               PurchaseFlowController flow, TelemetryManager telemetry) {
        this.config = config;
        this.billing = billing;
        this.store = store;
        this.flow = flow;
        this.telemetry = telemetry;
        // Registers itself so the purchase flow can hand failures back to scheduleRecovery and
        // restored purchases to onPurchasesRestored.
        flow.setRecoveryDelegate(this);
    }

    /** 启动恢复（最多一次 queryPurchases） */
    public void runStartupRecovery(final Callback cb) {
        // A second startup call while one is running reports success at once and issues no second
        // query.
        if (startupRunning) { cb.onResult(true, ""); return; }
        startupRunning = true;
        // Each startup run begins with fresh retry budgets for every chain.
        chainAttempts.clear();
        expireStaleContexts("startup");
        billing.queryPurchases(new BillingManager.ProductDetailsNotNeeded() {
            @Override public void onResult(List purchases, String errorCode) {
                // The billing result is handled on the main thread, where the flags, store walk
                // and delayed retries also run.
                MainThreadExecutor.post(new Runnable() {
                    @Override public void run() {
                        if (errorCode != null && !errorCode.isEmpty()) {
                            // Marks the query as pending so a later background run retries it.
                            purchasesQueryPending = true;
                            telemetry.trackBuiltIn("sdk_order_recovery_result", Json.object().put("result", "query_failed").put("error_code", errorCode));
                        } else {
                            purchasesQueryPending = false;
                            observePurchases(purchases);
                        }
                        // Stored contexts are recovered whether or not the query succeeded.
                        recoverUnfinishedOrders(cb);
                    }
                });
            }
        });
    }

    /** 后台恢复：每次拉起最多一次 queryPurchases + 日志 + 过期订单自动停止 */
    public void scheduleBackgroundRecovery() {
        // Skipped while startup recovery runs or while a background query or delayed retry is
        // pending.
        if (startupRunning || backgroundRecoveryScheduled) return;
        expireStaleContexts("background");
        // Re-queries only if the last query failed and billing is ready. Otherwise only the stored
        // contexts are replayed.
        if (purchasesQueryPending && billing.isReady()) {
            backgroundRecoveryScheduled = true;
            billing.queryPurchases(new BillingManager.ProductDetailsNotNeeded() {
                @Override public void onResult(List purchases, String errorCode) {
                    MainThreadExecutor.post(new Runnable() {
                        @Override public void run() {
                            backgroundRecoveryScheduled = false;
                            // On failure the pending flag stays set, so the next background run
                            // queries again.
                            if (errorCode != null && !errorCode.isEmpty()) return;
                            purchasesQueryPending = false;
                            observePurchases(purchases);
                        }
                    });
                }
            });
        }
        // Runs at once, without waiting for the query result, and passes each context's stored
        // attempt count.
        for (OrderContext ctx : store.loadUnfinished()) {
            if ("FINALIZATION_PENDING".equals(ctx.resultState) || "HOST_HANDLED".equals(ctx.resultState)) {
                flow.retryFinalization(ctx);
            } else if ("PURCHASE_OBSERVED".equals(ctx.resultState) || "VERIFIED".equals(ctx.resultState)
                    || "ORDER_CREATED".equals(ctx.resultState)) {
                flow.recoverContext(ctx, "background_recover", ctx.attemptCount);
            }
        }
    }

    private void recoverUnfinishedOrders(final Callback cb) {
        List<OrderContext> list = store.loadUnfinished();
        boolean hasSkipped = false;
        for (OrderContext ctx : list) {
            if ("FINALIZATION_PENDING".equals(ctx.resultState) || "HOST_HANDLED".equals(ctx.resultState)) {
                flow.retryFinalization(ctx);
                continue;
            }
            // Created orders without a sealed purchase token go on the "startup_query" chain at
            // attempt 0. Those with a token fall through to "startup_recover".
            if (!hasPurchaseToken(ctx) && "ORDER_CREATED".equals(ctx.resultState)) {
                flow.recoverContext(ctx, "startup_query", 0);
                continue;
            }
            if ("PURCHASE_OBSERVED".equals(ctx.resultState) || "VERIFIED".equals(ctx.resultState)
                    || "ORDER_CREATED".equals(ctx.resultState)) {
                flow.recoverContext(ctx, "startup_recover", ctx.attemptCount);
            } else {
                // Other states are left alone. The flag only changes the telemetry result from
                // "done" to "resumed".
                hasSkipped = true;
            }
        }
        if (!hasSkipped) {
            startupRunning = false;
            telemetry.trackBuiltIn("sdk_order_recovery_result", Json.object().put("result", "done").put("chain", "startup"));
        } else {
            startupRunning = false;
            telemetry.trackBuiltIn("sdk_order_recovery_result", Json.object().put("result", "resumed").put("chain", "startup"));
        }
        // The callback always reports success, even after a failed purchases query.
        cb.onResult(true, "");
    }

    private void observePurchases(List<Purchase> purchases) {
        for (Purchase p : purchases) {
            // Only fully purchased items go to the flow. Pending purchases are ignored.
            if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                flow.observePurchase(p, true);
            }
        }
    }

    private static boolean hasPurchaseToken(OrderContext ctx) {
        return ctx.purchaseTokenSealed != null && !ctx.purchaseTokenSealed.isEmpty();
    }

    @Override public void scheduleRecovery(final OrderContext ctx, final String chain, String reason) {
        // Missing chains count as 0 attempts. With recoveryMaxRetries 3, calls at counts 0, 1 and
        // 2 schedule a retry, and the fourth reports "exhausted".
        int attempts = chainAttempts.containsKey(chain) ? chainAttempts.get(chain) : 0;
        if (attempts >= config.recoveryMaxRetries) {
            SdkLogger.w("recovery exhausted for chain " + chain);
            telemetry.trackBuiltIn("sdk_order_recovery_result", Json.object().put("result", "exhausted").put("chain", chain));
            return;
        }
        chainAttempts.put(chain, attempts + 1);
        long delay = config.recoveryRetryIntervalMs;
        // Setting the flag here holds off background runs until the delayed retry starts.
        backgroundRecoveryScheduled = true;
        mainHandler.postDelayed(new Runnable() {
            @Override public void run() {
                backgroundRecoveryScheduled = false;
                recoverOrder(ctx, chain);
            }
        }, delay);
    }

    private void recoverOrder(final OrderContext ctx, final String chain) {
        // Reloads the stored context by transaction key because the one captured at scheduling
        // time may be out of date.
        OrderContext cur = store.find(ctx.transactionKey);
        // A context that is gone or finalized ends the chain and frees its retry budget.
        if (cur == null || cur.isFinalized()) { chainAttempts.remove(chain); return; }
        if ("FINALIZATION_PENDING".equals(cur.resultState)) { flow.retryFinalization(cur); return; }
        // Copies every field but raises attemptCount by one and refreshes the timestamp argument,
        // then persists it before recovering.
        OrderContext updated = new OrderContext(cur.transactionKey, cur.source, cur.productId, cur.productKind,
                cur.paymentBackendMode, cur.orderNo, cur.purchaseTokenSealed, cur.purchaseTokenHash, cur.orderId,
                cur.rewardJson, cur.grantId, cur.projectionJson, cur.resultState, cur.purchaseState,
                cur.attemptCount + 1, cur.createdAt, System.currentTimeMillis(), cur.clientPurchaseId);
        store.upsert(updated);
        int attempts = chainAttempts.containsKey(chain) ? chainAttempts.get(chain) : 1;
        // Passes the larger of the chain count and the stored count, e.g. chain count 2 with
        // stored count 5 gives 5. A missing chain count defaults to 1.
        flow.recoverContext(updated, chain, Math.max(attempts, updated.attemptCount));
    }

    /** 清理超过 3 天的仍未完成订单，并停止其恢复 */
    private void expireStaleContexts(String chain) {
        List<OrderContext> expired;
        try {
            // Cutoff is now minus 259,200,000 ms, i.e. three days.
            expired = store.expireUnfinishedOlderThan(System.currentTimeMillis() - DEFAULT_EXPIRE_MS);
        } catch (Exception e) {
            SdkLogger.e("order context expire sweep failed", e);
            // A failed sweep is logged and swallowed, so recovery continues with the unexpired
            // list.
            return;
        }
        if (expired == null || expired.isEmpty()) return;
        for (OrderContext ctx : expired) {
            SdkLogger.w("order context expired after 3d, recovery stopped: " + ctx.auditSummary());
        }
        telemetry.trackBuiltIn("sdk_order_recovery_result",
                Json.object().put("result", "expired").put("chain", chain).put("count", expired.size()));
    }

    /**
     * Purchases restored by the flow pass the same purchased-only filter as query results.
     */
    @Override public void onPurchasesRestored(List<Purchase> purchases) {
        observePurchases(purchases);
    }
}
