/*
 * Runs a two-stage Play Billing purchase: start claims the single flow slot, optionally creates a
 * server order, saves an OrderContext, queries product details and launches the billing UI.
 * BillingManager listener callbacks route canceled, failed, pending and purchased results back
 * here, where each purchase is matched to a stored context, re-keyed when needed and sent to the
 * gateway for verification. A verified or granted reply is stored as VERIFIED and announced; the
 * host must then call finishPurchase, which consumes or acknowledges the purchase, and the outcome
 * returns through onPurchaseOperationResult. Pending, retryable or unusable replies go to the
 * RecoveryDelegate, which can call back into verifyContext or recoverContext. flowBusy,
 * activeFlowKey and activeClientPurchaseId describe the one active flow shared by all these paths,
 * and paymentRequests keeps two gateway requests for the same token from running at once.
 */
package com.privebex.sdk.billing;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.privebex.sdk.PurchaseResult;
import com.privebex.sdk.RuntimeProduct;
import com.privebex.sdk.common.BusinessGateway;
import com.privebex.sdk.common.BusinessResult;
import com.privebex.sdk.common.PurchaseRequest;
import com.privebex.sdk.config.CommonSdkConfig;
import com.privebex.sdk.config.ProductCatalog;
import com.privebex.sdk.config.ProductInfo;
import com.privebex.sdk.core.ActivityReferenceProvider;
import com.privebex.sdk.core.CryptoBox;
import com.privebex.sdk.core.EventDispatcher;
import com.privebex.sdk.core.Json;
import com.privebex.sdk.core.MainThreadExecutor;
import com.privebex.sdk.core.SdkLogger;
import com.privebex.sdk.core.TransactionKeys;
import com.privebex.sdk.telemetry.TelemetryManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * 收款编排器，通过注入的依赖协调 BillingClient、订单存储、服务端网关和事件投递。
 */
public final class PurchaseFlowController implements BillingManager.Listener {
  /** 由恢复层实现：安排后续恢复，并接收恢复出的购买。 */
  public interface RecoveryDelegate {
    /**
     * Receives the context as it stood when verification fell short, the chain it came through,
     * and a reason such as PENDING, HOST_NOT_HANDLED, ORDER_PERSIST_FAILED, RESPONSE_INVALID or
     * the gateway's error code.
     */
    void scheduleRecovery(@NonNull OrderContext context, @NonNull String chain, @NonNull String reason);

    /**
     * Receives the list given to restorePurchases unchanged; with no delegate set, restored
     * purchases are dropped.
     */
    void onPurchasesRestored(@NonNull List<Purchase> purchases);
  }

  private final CommonSdkConfig config;
  private final EventDispatcher dispatcher;
  private final ActivityReferenceProvider activityProvider;
  private final BillingManager billing;
  private final OrderContextStore store;
  private final CryptoBox cryptoBox;
  private final BusinessGateway gateway;
  private final TelemetryManager telemetry;
  private final ProductCatalog catalog;

  /**
   * Consumables registered at run time; findProductInfo checks this map before the catalog, so a
   * runtime id shadows a catalog product with the same id.
   */
  private final Map<String, ProductInfo> runtimeProducts = new ConcurrentHashMap<>();
  /**
   * True from the moment start claims the slot until the flow ends by failure, cancel, pending,
   * verified release or finalization; a start while it is true fails with PURCHASE_BUSY.
   */
  private final AtomicBoolean flowBusy = new AtomicBoolean(false);
  /**
   * Keyed by token hash; acquire returning false is treated as a request already in flight, and
   * each successful acquire is paired with a release in the gateway callback or when the gateway
   * call throws.
   */
  private final ActiveKeyRegistry paymentRequests = new ActiveKeyRegistry();

  /**
   * May be null; recovery requests then only emit RecoveryStateChanged and nothing is scheduled.
   */
  private RecoveryDelegate recoveryDelegate;
  /**
   * Transaction key of the current flow's context; it is moved to the new key whenever that
   * context is re-keyed, so later release and finalization checks still match it.
   */
  private volatile String activeFlowKey;
  /**
   * Opaque id of the current flow, empty for startPurchase; failure events read it even when no
   * context has been saved yet.
   */
  private volatile String activeClientPurchaseId = "";
  private volatile boolean billingAvailable;
  private Callable<String> accountIdentity = () -> "";

  /** 构造时即注册为 Billing 监听者。 */
  public PurchaseFlowController(
      @NonNull CommonSdkConfig config,
      @NonNull EventDispatcher dispatcher,
      @NonNull ActivityReferenceProvider activityProvider,
      @NonNull BillingManager billing,
      @NonNull OrderContextStore store,
      @NonNull CryptoBox cryptoBox,
      @NonNull BusinessGateway gateway,
      @NonNull TelemetryManager telemetry,
      @NonNull ProductCatalog catalog) {
    this.config = config;
    this.dispatcher = dispatcher;
    this.activityProvider = activityProvider;
    this.billing = billing;
    this.store = store;
    this.cryptoBox = cryptoBox;
    this.gateway = gateway;
    this.telemetry = telemetry;
    this.catalog = catalog;
    billing.addListener(this);
  }

  // ─── 语义支付入口 ────────────────────────────────────────────────────────

  public void startPurchase(@NonNull String productId) {
    // An unknown id yields null and is rejected inside start with PAYMENT_PRODUCT_INVALID; the
    // empty clientPurchaseId skips start's duplicate-order check.
    start(productId, findProductInfo(productId), "");
  }

  public void startConsumablePurchase(@NonNull String productId, @Nullable String clientPurchaseId) {
    // Rejects before the flow slot is touched, so a busy flow is unaffected; e.g. "order_42"
    // passes, while "", a 65-character id or "a.b" fails.
    if (productId == null || productId.trim().isEmpty()
        || clientPurchaseId == null || !clientPurchaseId.matches("[A-Za-z0-9_-]{1,64}")) {
      emitStartFailed("PAYMENT_PRODUCT_INVALID", "productId and a 1-64 character opaque clientPurchaseId are required", clientPurchaseId);
      return;
    }
    // The ProductInfo is built on the spot, enabled and consumable, so the product need not be in
    // the catalog or the runtime registry.
    ProductInfo product = new ProductInfo(productId, productId, "consumable", true, 0, "{}");
    start(productId, product, clientPurchaseId);
  }

  public void restorePurchases(@NonNull List<Purchase> purchases) {
    RecoveryDelegate delegate = recoveryDelegate;
    if (delegate != null) delegate.onPurchasesRestored(purchases);
  }

  /**
   * With no token to open there is nothing to consume, so the context is just marked COMPLETED;
   * otherwise only non_consumable kinds are acknowledged and every other kind is consumed.
   */
  public void retryFinalization(@NonNull OrderContext context) {
    String rawToken = cryptoBox.unseal(context.purchaseTokenSealed);
    if (rawToken == null || rawToken.isEmpty()) {
      store.upsert(withResultState(context, "COMPLETED"));
      return;
    }
    billing.finalizePurchase(rawToken, !"non_consumable".equals(context.productKind));
  }

  /**
   * Host's answer after a PurchaseVerified or ServerGrantResult event: finished states are echoed,
   * false sends the context back to VERIFIED and to recovery, and true moves a VERIFIED context to
   * HOST_HANDLED and finalizes it on the main thread.
   */
  public void finishPurchase(@NonNull String transactionKey, boolean localHandled) {
    OrderContext context = store.find(transactionKey);
    if (context == null) {
      dispatcher.emit("PurchaseFinished", Json.object()
          .put("transactionKey", transactionKey)
          .put("localHandled", localHandled)
          .put("finalizationState", "NOT_FOUND"));
      return;
    }
    // A repeat call once the context reached one of these states only reports that state and
    // starts no second finalization.
    if ("COMPLETED".equals(context.resultState)
        || "HOST_HANDLED".equals(context.resultState)
        || "FINALIZATION_PENDING".equals(context.resultState)) {
      dispatcher.emit("PurchaseFinished", Json.object()
          .put("transactionKey", transactionKey)
          .put("localHandled", localHandled)
          .put("finalizationState", context.resultState));
      return;
    }
    if (!localHandled) {
      // Rewriting VERIFIED keeps the context eligible for a later finishPurchase(true), which
      // passes the check below.
      store.upsert(withResultState(context, "VERIFIED"));
      dispatcher.emit("PurchaseFinished", Json.object()
          .put("transactionKey", transactionKey)
          .put("localHandled", false)
          .put("finalizationState", "NOT_FINISHED"));
      requestRecovery(context, "host_retry", "HOST_NOT_HANDLED");
      return;
    }
    // Only a VERIFIED context moves on, and only if the HOST_HANDLED write succeeds; e.g. a
    // context still in PURCHASE_OBSERVED returns here with no PurchaseFinished event.
    if (!"VERIFIED".equals(context.resultState)
        || !store.upsert(withResultState(context, "HOST_HANDLED"))) return;
    boolean consumable = !"non_consumable".equals(context.productKind);
    // The consume or acknowledge result arrives in onPurchaseOperationResult, which emits
    // PurchaseFinished for this path.
    MainThreadExecutor.post(() -> {
      String rawToken = cryptoBox.unseal(context.purchaseTokenSealed);
      if (rawToken == null || rawToken.isEmpty()) {
        store.upsert(withResultState(context, "COMPLETED"));
        dispatcher.emit("PurchaseFinished", Json.object()
            .put("transactionKey", transactionKey)
            .put("localHandled", true)
            .put("finalizationState", "COMPLETED"));
        return;
      }
      billing.finalizePurchase(rawToken, consumable);
    });
  }

  /**
   * Sends the stored token to the gateway for verification; nothing is sent when the sealed token
   * cannot be opened or is empty, or when a request for the same token hash is in flight. The
   * reply is handled on the main thread, and the token key stays held until handleVerifyResult
   * returns.
   */
  public void verifyContext(@NonNull OrderContext context, @NonNull String chain, int attemptCount) {
    logPhase("verify_start", context, chain);
    // Emitted on every call, including the first attempt with chain purchase and attempt 0.
    dispatcher.emit("RecoveryStateChanged", Json.object()
        .put("chain", chain)
        .put("attempt", attemptCount));
    String rawToken = cryptoBox.unseal(context.purchaseTokenSealed);
    if (rawToken == null || rawToken.isEmpty()) {
      SdkLogger.w("verify skipped: no purchase token " + context.auditSummary());
      return;
    }
    // The hash, not the raw token, is the in-flight key.
    String requestKey = TransactionKeys.tokenHash(rawToken);
    if (!paymentRequests.acquire(requestKey)) {
      logPhase("request_in_flight_skipped", context, chain);
      return;
    }
    com.privebex.sdk.common.PurchaseRequest request = new com.privebex.sdk.common.PurchaseRequest(
        context.productId, rawToken,
        context.orderId == null ? "" : context.orderId, context.orderNo,
        buildRequestPayload(context, attemptCount));
    // If verifyPurchase throws, the key is released here so later attempts for this token are not
    // blocked; the exception still propagates.
    try {
    gateway.verifyPurchase(request, new BusinessGateway.Callback() {
      @Override
      public void onResult(@NonNull BusinessResult result) {
        MainThreadExecutor.post(() -> {
          try {
            handleVerifyResult(context, result, chain);
          } finally {
            paymentRequests.release(requestKey);
          }
        });
      }
    });
    } catch (RuntimeException exception) {
      paymentRequests.release(requestKey);
      throw exception;
    }
  }

  /**
   * Three branches: a usable token is submitted to the known server order or sent to the recover
   * endpoint; no token but an orderNo queries the order; neither deletes the context.
   */
  public void recoverContext(@NonNull OrderContext context, @NonNull String chain, int attemptCount) {
    logPhase("recover_start", context, chain);
    String rawToken = cryptoBox.unseal(context.purchaseTokenSealed);
    if (rawToken != null && !rawToken.isEmpty()) {
      String requestKey = TransactionKeys.tokenHash(rawToken);
      if (!paymentRequests.acquire(requestKey)) {
        logPhase("request_in_flight_skipped", context, chain);
        return;
      }
      PurchaseRequest request = new PurchaseRequest(
          context.productId, rawToken,
          context.orderId == null ? "" : context.orderId, context.orderNo,
          buildRequestPayload(context, attemptCount));
      BusinessGateway.Callback callback = new BusinessGateway.Callback() {
        @Override
        public void onResult(@NonNull BusinessResult result) {
          MainThreadExecutor.post(() -> {
            try {
              handleVerifyResult(context, result, chain);
            } finally {
              paymentRequests.release(requestKey);
            }
          });
        }
      };
      // Returns inside try skip the catch, so the key is released only by the callback unless the
      // gateway call throws.
      try {
        // 已有服务端订单号时向该订单提交凭据，否则走补单接口。
        if (context.orderNo != null && !context.orderNo.isEmpty()) {
          gateway.submitPurchase(context.orderNo, context.productId, rawToken,
              context.orderId == null ? "" : context.orderId, callback);
          return;
        }
        gateway.recoverPurchase(request, callback);
        return;
      } catch (RuntimeException exception) {
        paymentRequests.release(requestKey);
        throw exception;
      }
    }
    // With no token and no orderNo there is nothing to look up, so the context is deleted.
    if (context.orderNo == null || context.orderNo.isEmpty()) {
      store.delete(context.transactionKey);
      return;
    }
    // Gateways without order query leave the context untouched for a later attempt.
    if (!gateway.supportsOrderQuery()) return;
    gateway.queryOrder(context.orderNo, new BusinessGateway.Callback() {
      @Override
      public void onResult(@NonNull BusinessResult result) {
        MainThreadExecutor.post(() -> {
          // A successful query goes through applyQueryResult, which may start a fresh verification
          // under chain query_restore.
          if (result.ok) {
            applyQueryResult(context, result);
            return;
          }
          // A missing code reads as -1, which falls through to the progress event.
          int code = result.data.optInt("code", -1);
          // 400 or 404 ends the order: the context is deleted and, if it is the active flow, the
          // slot is freed; the UI is cleared in either case while no flow is busy.
          if (code == 400 || code == 404) {
            store.delete(context.transactionKey);
            releaseFlow(context.transactionKey, true);
            return;
          }
          dispatcher.emit("RecoveryStateChanged", Json.object()
              .put("chain", chain)
              .put("attempt", attemptCount));
        });
      }
    });
  }

  /**
   * Contexts that are finalized, already verified or further along are skipped, so a purchase
   * reported twice is verified once; the rest are marked PURCHASE_OBSERVED and verified under
   * chain purchase or startup_restore.
   */
  public void observePurchase(@NonNull Purchase purchase, boolean restored) {
    OrderContext context = contextForPurchase(purchase);
    if (context == null
        || context.isFinalized()
        || "VERIFIED".equals(context.resultState)
        || "FINALIZATION_PENDING".equals(context.resultState)
        || "HOST_HANDLED".equals(context.resultState)) {
      return;
    }
    // contextForPurchase can return a context it did not save (same key, new token); this write is
    // what stores the token in that case.
    store.upsert(withResultState(context, "PURCHASE_OBSERVED"));
    if (restored) {
      verifyContext(context, "startup_restore", 0);
      return;
    }
    verifyContext(context, "purchase", 0);
  }

  public void onBillingAvailability(boolean available) {
    billingAvailable = available;
  }

  // ─── 运行时商品注册与价格预取 ───────────────────────────────────────────

  public void registerConsumableProducts(@Nullable List<RuntimeProduct> products) {
    // Validation runs before the null check, so a null list is passed to validateProducts first.
    RuntimeProduct.validateProducts(products);
    if (products == null) return;
    Map<String, ProductInfo> target = new LinkedHashMap<>();
    for (RuntimeProduct product : products) {
      String productId = product.productId.trim();
      // Ids are trimmed; a duplicate id later in the list keeps its first entry.
      target.putIfAbsent(productId, new ProductInfo(productId, productId, "consumable", true, Integer.MAX_VALUE, "{}"));
    }
    // 已注册的运行时商品保留，不被再次注册覆盖。
    for (Map.Entry<String, ProductInfo> entry : target.entrySet()) {
      runtimeProducts.putIfAbsent(entry.getKey(), entry.getValue());
    }
  }

  public void prefetchCatalogPrices() {
    // Runtime ids come first, then enabled catalog ids; the set drops duplicates and keeps that
    // order.
    Set<String> ids = new LinkedHashSet<>(runtimeProducts.keySet());
    for (ProductInfo product : catalog.getProducts()) {
      if (product.enabled) ids.add(product.productId);
    }
    // With no ids, billing is not queried.
    if (ids.isEmpty()) return;
    // 预先查询已启用商品的 ProductDetails，结果在此处不做处理。
    billing.queryProducts(new ArrayList<>(ids), new BillingManager.ProductDetailsCallback() {
      @Override
      public void onResult(@NonNull List<ProductDetails> details, @Nullable String errorCode) {}
    });
  }

  public void setRecoveryDelegate(@Nullable RecoveryDelegate delegate) { this.recoveryDelegate = delegate; }

  public void setAccountIdentityProvider(@Nullable Callable<String> provider) {
    accountIdentity = provider == null ? () -> "" : provider;
  }

  /**
   * Needs both the last onBillingReady flag and the billing client's own readiness.
   */
  public boolean canUsePayments() { return billingAvailable && billing.isReady(); }

  // ─── 内部两段式购买状态机 ──────────────────────────────────────────────

  private void start(@NonNull String productId, @Nullable ProductInfo product, @NonNull String clientPurchaseId) {
    // Claims the one flow slot atomically, so of two concurrent starts only one goes on; the loser
    // reports its own id and leaves the winner's state and UI alone.
    if (!flowBusy.compareAndSet(false, true)) {
      emitStartFailed("PURCHASE_BUSY", "another purchase flow is running", clientPurchaseId);
      return;
    }
    // Set only after the slot is won, so abortStart below reports this call's id; every abort
    // after this point must call resetFlow to free the slot.
    activeClientPurchaseId = clientPurchaseId;
    if (product == null || !product.enabled) { abortStart("PAYMENT_PRODUCT_INVALID", "product not found or disabled: " + productId); resetFlow(); return; }
    if (!canUsePayments() || activityProvider.activity() == null) {
      abortStart("BILLING_UNAVAILABLE", "billing or activity unavailable"); resetFlow(); return;
    }
    // A clientPurchaseId already owned by an unfinished stored order is refused, so one host id
    // cannot start a second purchase.
    if (!clientPurchaseId.isEmpty()) {
      for (OrderContext pending : store.loadUnfinished()) {
        if (clientPurchaseId.equals(pending.clientPurchaseId)) {
          abortStart("PURCHASE_BUSY", "clientPurchaseId already has an unfinished order");
          resetFlow();
          return;
        }
      }
    }
    // The processing UI appears only after every check passed.
    emitUiState(true);
    // With create-then-submit the slot stays held while the server order is created and the flow
    // resumes in onOrderCreated on the main thread; otherwise a context without orderNo is saved
    // right away.
    if (gateway.supportsCreateThenSubmit()) {
      gateway.createOrder(productId, product.productKind, new CreateOrderCallback(this, productId, product));
    } else {
      if (createPurchaseContext(productId, product.productKind, null)) queryAndLaunch(productId);
    }
  }

  final void onOrderCreated(
      @NonNull BusinessResult result, @NonNull String productId, @NonNull String productKind) {
    // Failure frees the slot and hides the UI here, then reports the gateway's error code and
    // records a transport error for the create call.
    if (!result.ok) {
      activeFlowKey = null;
      flowBusy.set(false);
      emitUiState(false);
      abortStart(result.errorCode, "order create failed");
      telemetry.trackTransportError("recharge/create", result.errorCode, -1);
      return;
    }
    // The server's orderNo becomes part of the stable transaction key.
    if (createPurchaseContext(productId, productKind, result.getOrderNo())) {
      queryAndLaunch(productId);
    }
  }

  private boolean createPurchaseContext(
      @NonNull String productId, @NonNull String productKind, @Nullable String orderNo) {
    // Without an orderNo the key is random, e.g. purchase:pending- followed by a UUID, to be
    // replaced once the purchase token is known; with one it is derived from productId and
    // orderNo.
    String transactionKey = (orderNo == null || orderNo.isEmpty())
        ? "purchase:pending-" + UUID.randomUUID()
        : TransactionKeys.stableKey(productId, orderNo, null, null);
    long now = System.currentTimeMillis();
    // Starts with no token, state ORDER_CREATED, zero counters, createdAt equal to updatedAt, and
    // the flow's clientPurchaseId.
    OrderContext context = new OrderContext(
        transactionKey, "purchase", productId, productKind,
        config.paymentBackendMode.name(), orderNo, null, "",
        null, null, null, null,
        "ORDER_CREATED", 0, 0, now, now,
        activeClientPurchaseId);
    // A failed save aborts and frees the slot; false tells the caller not to launch billing.
    if (!store.upsert(context)) {
      abortStart("BILLING_UNAVAILABLE", "purchase context could not be saved");
      resetFlow();
      return false;
    }
    // activeFlowKey is set only once the context is saved, so billing callbacks never point at an
    // unsaved key.
    activeFlowKey = transactionKey;
    dispatcher.emit("PurchaseStarted", Json.object()
        .put("productId", productId)
        .put("clientPurchaseId", context.clientPurchaseId)
        .putOpt("orderNo", orderNo == null || orderNo.isEmpty() ? null : orderNo));
    SdkLogger.i("purchase started " + context.auditSummary());
    return true;
  }

  /**
   * Queries details for this single product, checks the reply on the main thread and launches the
   * billing UI; each failed check aborts with its own code and frees the slot, while a launch
   * returning OK keeps the slot held until a billing listener callback ends the flow.
   */
  private void queryAndLaunch(final @NonNull String productId) {
    billing.queryProducts(Collections.singletonList(productId), new BillingManager.ProductDetailsCallback() {
      @Override
      public void onResult(@NonNull final List<ProductDetails> details, @Nullable final String errorCode) {
        MainThreadExecutor.post(() -> {
          // Exactly one detail is required; e.g. an empty list with no error code fails as
          // CATALOG_INVALID, and a non-empty error code is reported as the failure code.
          if (errorCode != null && !errorCode.isEmpty()
              || details == null
              || details.size() != 1) {
            abortStart(errorCode == null || errorCode.isEmpty() ? "CATALOG_INVALID" : errorCode,
                "product details unavailable");
            resetFlow();
            return;
          }
          ProductDetails detail = details.get(0);
          // The detail must match the requested id, be an in-app product and carry a one-time
          // offer.
          if (!productId.equals(detail.getProductId())
              || !BillingClient.ProductType.INAPP.equals(detail.getProductType())
              || detail.getOneTimePurchaseOfferDetails() == null) {
            abortStart("CATALOG_INVALID", "billing product details do not match requested consumable");
            resetFlow();
            return;
          }
          Activity activity = activityProvider.activity();
          if (activity == null) {
            abortStart("ACTIVITY_UNAVAILABLE", "no attached activity");
            resetFlow();
            return;
          }
          int result;
          try {
            // The active context supplies the account id and clientPurchaseId for the launch; if
            // it cannot be found both are empty or null.
            OrderContext pending = activeFlowKey == null ? null : store.find(activeFlowKey);
            // This call throws IllegalStateException when account identity is needed but
            // unavailable, which the catch below reports as BILLING_UNAVAILABLE.
            String accountId = pending == null ? null : resolveObfuscatedAccountId(pending.orderNo, pending.clientPurchaseId);
            result = billing.launchPurchase(activity, detail,
                null,
                accountId,
                pending == null ? "" : pending.clientPurchaseId);
          } catch (RuntimeException exception) {
            SdkLogger.e("launchPurchase threw: " + exception, exception);
            abortStart("BILLING_UNAVAILABLE", "launchPurchase exception: " + exception);
            resetFlow();
            return;
          }
          // Only a non-OK launch code aborts here; OK leaves the flow waiting for billing
          // callbacks.
          if (result != BillingClient.BillingResponseCode.OK) {
            abortStart("BILLING_UNAVAILABLE", "launch failed: " + result);
            resetFlow();
          }
        });
      }
    });
  }

  /**
   * Sorts a gateway reply, in this order, into verified or granted (stored as VERIFIED and
   * announced), pending, retryable failure, ok but unusable reply (these three go to recovery),
   * and final rejection (flow released and failure reported).
   */
  private void handleVerifyResult(
      @NonNull OrderContext input,
      @NonNull BusinessResult result,
      @NonNull String chain) {
    logPhase("verification_result", input, chain);
    SdkLogger.i("payment_flow result tokenHash=" + input.purchaseTokenHash
        + " ok=" + result.ok
        + " retryable=" + result.retryable
        + " error=" + result.errorCode
        + " hasGrant=" + result.hasGrant()
        + " verified=" + result.data.optBoolean("verified", false)
        + " paid=" + "paid".equalsIgnoreCase(result.data.optString("status", "")));
    // Direct verification needs ok, no grant, verified true and status paid in any case, e.g.
    // {"verified":true,"status":"PAID"}; a grant needs only ok and a grant.
    boolean directVerified = result.ok && !result.hasGrant()
        && result.data.optBoolean("verified", false)
        && "paid".equalsIgnoreCase(result.data.optString("status", ""));
    boolean granted = result.ok && result.hasGrant();
    if (directVerified || granted) {
      String transactionKey = result.getTransactionKey();
      // A server transaction key wins; an empty one keeps the input key.
      String stableKey = transactionKey.isEmpty() ? input.transactionKey : transactionKey;
      OrderContext context;
      // The grant branch stores grantId and projection and clears reward and orderId; the direct
      // branch stores the reward and the server orderId, falling back to the input orderId.
      if (result.hasGrant()) {
        String projection = result.getProjection() == null ? null : result.getProjection().toString();
        context = new OrderContext(
            stableKey, input.source, input.productId,
            input.productKind, input.paymentBackendMode,
            input.orderNo, input.purchaseTokenSealed, input.purchaseTokenHash,
            input.orderId, null, result.getGrantId(), projection,
            "VERIFIED", input.purchaseState, input.attemptCount,
            input.createdAt, System.currentTimeMillis(), input.clientPurchaseId);
      } else {
        String rewardJson = extractRewardJson(result.data);
        String orderId = result.getOrderId().isEmpty() ? input.orderId : result.getOrderId();
        context = new OrderContext(
            stableKey, input.source, input.productId,
            input.productKind, input.paymentBackendMode,
            input.orderNo, input.purchaseTokenSealed, input.purchaseTokenHash,
            orderId, rewardJson, null, null,
            "VERIFIED", input.purchaseState, input.attemptCount,
            input.createdAt, System.currentTimeMillis(), input.clientPurchaseId);
      }
      // On a failed save the input context goes to recovery and the old key is kept.
      if (!store.upsert(context)) {
        requestRecovery(input, chain, "ORDER_PERSIST_FAILED");
        return;
      }
      // After re-keying, the old row is deleted and activeFlowKey follows, so releaseFlow below
      // still matches the active flow.
      if (!stableKey.equals(input.transactionKey)) {
        store.delete(input.transactionKey);
        if (input.transactionKey.equals(activeFlowKey)) {
          activeFlowKey = stableKey;
        }
      }
      // The event follows grantId: ServerGrantResult for grants, PurchaseVerified for direct
      // verification.
      if (context.grantId != null) {
        emitServerGrant(context);
      } else {
        emitVerified(context);
      }
      // Frees the slot only if this is the active flow; the purchase is not consumed yet, which
      // waits for finishPurchase.
      releaseFlow(context.transactionKey, false);
      telemetry.trackBuiltIn("sdk_billing_result",
          Json.object().put("result", result.hasGrant() ? "granted" : "verified"));
      return;
    }
    // Pending is taken from either the grant status or the status field, both compared ignoring
    // case, and always uses chain proxy_pending.
    if (
        "PENDING".equalsIgnoreCase(result.getGrantStatus())
            || "pending".equalsIgnoreCase(result.data.optString("status", ""))) {
      requestRecovery(input, "proxy_pending", "PENDING");
      return;
    }
    if (result.retryable) {
      // 可重试的失败交给恢复流程处理。
      telemetry.trackTransportError("verify", result.errorCode, -1);
      requestRecovery(input, chain, result.errorCode);
      return;
    }
    // An ok reply that is neither verified and paid, granted nor pending is treated as unusable
    // and retried through recovery.
    if (result.ok) {
      requestRecovery(input, chain, "RESPONSE_INVALID");
      return;
    }
    // Only a non-ok, non-retryable reply reaches here, so the code sent is the gateway's error
    // code, or SERVER_REJECTED when it is empty; the context itself stays in the store.
    releaseFlow(input.transactionKey, true);
    dispatcher.emit("PurchaseStartFailed", Json.object()
        .put("ok", false)
        .put("errorCode", result.ok ? "RESPONSE_INVALID"
            : result.errorCode.isEmpty() ? "SERVER_REJECTED" : result.errorCode)
        .put("message", result.message)
        .put("clientPurchaseId", input.clientPurchaseId));
    telemetry.trackBuiltIn("sdk_billing_result", Json.object()
        .put("result", "rejected")
        .put("error_code", result.ok ? "RESPONSE_INVALID"
            : result.errorCode.isEmpty() ? "SERVER_REJECTED" : result.errorCode));
  }

  /**
   * Ignores failures for a flow that is no longer active or already freed, e.g. a late callback
   * after the user started another purchase.
   */
  private void handleBillingFailure(final @Nullable String flowKey, final int responseCode) {
    if (flowKey == null || !flowKey.equals(activeFlowKey) || !flowBusy.get()) return;
    OrderContext context = store.find(flowKey);
    // A context that already holds a sealed token has a real purchase, so the failure is ignored
    // and the flow stays busy for verification.
    if (context != null && context.purchaseTokenSealed != null && !context.purchaseTokenSealed.isEmpty()) return;
    // Without a saved context, the ids fall back to the flow's own clientPurchaseId and an empty
    // product id.
    String clientPurchaseId = context == null ? activeClientPurchaseId : context.clientPurchaseId;
    String productId = context == null ? "" : context.productId;
    // Contexts without a server order have nothing to recover and are deleted; ones with an
    // orderNo stay for query-based recovery.
    if (context != null && (context.orderNo == null || context.orderNo.isEmpty())) {
      store.delete(context.transactionKey);
    }
    activeFlowKey = null;
    activeClientPurchaseId = "";
    flowBusy.set(false);
    emitUiState(false);
    // 公开载荷只携带固定错误码与通用消息。
    dispatcher.emit("PurchaseStartFailed", Json.object()
        .put("ok", false)
        .put("errorCode", "BILLING_UNAVAILABLE")
        .put("message", "Payment Error")
        .put("productId", productId)
        .put("clientPurchaseId", clientPurchaseId)
        .put("billingResponseCode", responseCode));
    telemetry.trackBuiltIn("sdk_billing_result", Json.object()
        .put("result", "billing_failed")
        .put("billing_response_code", responseCode));
  }

  /**
   * Handles an empty purchase list during an active flow: the product id is read before
   * activeFlowKey is cleared, and the context is deleted only if it has neither token nor orderNo.
   */
  private void handleCanceled() {
    String productId = activeProductId();
    String clientPurchaseId = activeClientPurchaseId;
    OrderContext currentContext = activeFlowKey == null ? null : store.find(activeFlowKey);
    if (currentContext != null
        && currentContext.purchaseTokenSealed == null
        && currentContext.orderNo == null) {
      store.delete(currentContext.transactionKey);
    }
    activeFlowKey = null;
    flowBusy.set(false);
    emitUiState(false);
    dispatcher.emit("PurchaseCanceled", Json.object()
        .put("productId", productId == null ? "" : productId)
        .put("clientPurchaseId", clientPurchaseId));
    telemetry.trackBuiltIn("sdk_billing_result", Json.object().put("result", "canceled"));
  }

  @Override
  public void onBillingReady(boolean available, @Nullable String message) {
    onBillingAvailability(available);
  }

  @Override
  public void onPurchaseFlowFailed(final int responseCode) {
    // activeFlowKey is captured before the hop to the main thread, so handleBillingFailure can
    // tell whether the same flow is still active when it runs.
    final String flowKey = activeFlowKey;
    MainThreadExecutor.post(() -> handleBillingFailure(flowKey, responseCode));
  }

  /**
   * Outcome of a consume or acknowledge started by finishPurchase or retryFinalization; the token
   * is matched to a context by hash, and unknown tokens are ignored.
   */
  @Override
  public void onPurchaseOperationResult(
      @NonNull String purchaseToken,
      boolean acknowledge,
      int responseCode,
      boolean success) {
    OrderContext context = findContextByToken(purchaseToken);
    if (context == null) return;
    if (!success) {
      // finishPurchase echoes this state without retrying, so a further attempt goes through
      // retryFinalization.
      store.upsert(withResultState(context, "FINALIZATION_PENDING"));
      dispatcher.emit("PurchaseFinished", Json.object()
          .put("transactionKey", context.transactionKey)
          .put("localHandled", true)
          .put("finalizationState", "FINALIZATION_PENDING"));
      telemetry.trackBuiltIn("sdk_billing_result", Json.object()
          .put("result", "finalization_failed")
          .put("error_code", String.valueOf(responseCode)));
      return;
    }
    // COMPLETED is written before reduceToAudit is called for the same key.
    store.upsert(withResultState(context, "COMPLETED"));
    store.reduceToAudit(context.transactionKey);
    dispatcher.emit("PurchaseFinished", Json.object()
        .put("transactionKey", context.transactionKey)
        .put("localHandled", true)
        .put("finalizationState", "COMPLETED"));
    telemetry.trackBuiltIn("sdk_billing_result", Json.object().put("result", "finalized"));
    // Frees the slot only when the finalized context is the active flow.
    if (context.transactionKey.equals(activeFlowKey)) {
      flowBusy.set(false);
      activeFlowKey = null;
      emitUiState(false);
    }
  }

  @Override
  public void onPurchasesObserved(@NonNull List<Purchase> purchases) {
    // An empty list while a flow is busy is treated as a user cancel; otherwise it is ignored.
    if (purchases.isEmpty()) {
      if (flowBusy.get() && activeFlowKey != null) handleCanceled();
      return;
    }
    for (Purchase purchase : purchases) {
      // Only PENDING and PURCHASED purchases are handled; any other state is skipped.
      if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
        handlePendingPurchase(purchase);
      } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
        observePurchase(purchase, false);
      }
    }
  }

  /**
   * Records the pending state, emits PurchasePending and frees the slot if this is the active
   * flow; verification waits until the purchase is reported as PURCHASED.
   */
  private void handlePendingPurchase(Purchase purchase) {
    OrderContext context = contextForPurchase(purchase);
    if (context != null) {
      store.upsert(withPurchaseState(context, Purchase.PurchaseState.PENDING));
    }
    dispatcher.emit("PurchasePending", Json.object()
        .put("productId", firstProductId(purchase))
        .put("clientPurchaseId", context == null ? "" : context.clientPurchaseId));
    if (context != null && context.transactionKey.equals(activeFlowKey)) {
      emitUiState(false);
      flowBusy.set(false);
      activeFlowKey = null;
    }
  }

  // ─── 订单恢复与安全序列化 ───────────────────────────────────────────────

  private void applyQueryResult(
      OrderContext context, BusinessResult result) {
    // Merges an order query reply into the context: a new token and reward are stored, the server
    // key may replace the local one, and the updated context is verified again.
    String rewardJson = extractRewardJson(result.data);
    String fetchedTxKey = result.getTransactionKey();
    String purchaseToken = result.data.optString("purchase_token", "");
    String transactionKey = fetchedTxKey.isEmpty() ? context.transactionKey : fetchedTxKey;
    boolean tokenChanged = !purchaseToken.isEmpty();
    // extractRewardJson gives "{}" when the reply carries no reward.
    if ("{}".equals(rewardJson) && !tokenChanged) return;

    // A new token is sealed and hashed; otherwise the context's own sealed token and hash are
    // kept.
    String sealedToken = purchaseToken.isEmpty() ? context.purchaseTokenSealed : cryptoBox.seal(purchaseToken);
    String hash = purchaseToken.isEmpty() ? context.purchaseTokenHash : TransactionKeys.tokenHash(purchaseToken);
    String orderId = result.getOrderId().isEmpty() ? context.orderId : result.getOrderId();
    OrderContext updated = new OrderContext(
        transactionKey, context.source, context.productId, context.productKind,
        context.paymentBackendMode, context.orderNo, sealedToken, hash,
        orderId, rewardJson, null, null,
        "PURCHASE_OBSERVED", context.purchaseState,
        context.attemptCount, context.createdAt, System.currentTimeMillis(),
        context.clientPurchaseId);
    // Verification starts only after a successful save, and the old key is deleted only when the
    // server key differs from it.
    if (store.upsert(updated)) {
      if (!transactionKey.equals(context.transactionKey)) store.delete(context.transactionKey);
      verifyContext(updated, "query_restore", 0);
    }
  }

  /** 构造随凭据一同发往服务端的附加请求数据。 */
  private String buildRequestPayload(OrderContext context, int attemptCount) {
    // Product extra JSON is nested under extra when present, e.g. extraJson {"tier":1} adds
    // "extra":{"tier":1}; the product is looked up again by id, so only registered or catalog
    // products contribute it.
    ProductInfo product = findProductInfo(context.productId);
    Json.Obj payload = Json.object()
        .put("transactionKey", context.transactionKey)
        .put("productKind", context.productKind)
        .put("clientPurchaseId", context.clientPurchaseId)
        .put("orderNo", context.orderNo == null ? "" : context.orderNo)
        .put("paymentBackendMode", config.paymentBackendMode.name())
        .put("attemptCount", attemptCount);
    if (product != null && product.extraJson != null && !product.extraJson.isEmpty()) {
      payload.put("extra", Json.parse(product.extraJson));
    }
    return payload.toString();
  }

  /**
   * Finds or builds the context for a billing purchase: first by token hash, then by matching an
   * unfinished context, else a fresh context keyed by product, token and orderId.
   */
  @Nullable private OrderContext contextForPurchase(Purchase purchase) {
    String rawToken = purchase.getPurchaseToken();
    String orderId = purchase.getOrderId();
    String productId = firstProductId(purchase);
    String tokenHash = TransactionKeys.tokenHash(rawToken);

    OrderContext existing = store.findByTokenHash(tokenHash);
    // Returned with the purchase's current state but not saved here.
    if (existing != null) return withPurchaseState(existing, purchase.getPurchaseState());

    AccountIdentifiers accounts = purchase.getAccountIdentifiers();
    String profileId = accounts == null ? "" : accounts.getObfuscatedProfileId();
    String accountId = accounts == null ? "" : accounts.getObfuscatedAccountId();
    OrderContext matched = PurchaseContextMatcher.find(
        store.loadUnfinished(), productId, profileId, accountId, activeFlowKey);
    if (matched == null) {
      ProductInfo product = findProductInfo(productId);
      String kind = product == null ? "consumable" : product.productKind;
      String key = TransactionKeys.stableKey(productId, null, rawToken, orderId);
      long now = System.currentTimeMillis();
      OrderContext created = new OrderContext(
          key, "purchase", productId == null ? "" : productId, kind,
          config.paymentBackendMode.name(), null, cryptoBox.seal(rawToken), tokenHash,
          orderId, null, null, null, "PURCHASE_OBSERVED",
          purchase.getPurchaseState(), 0, now, now, profileId == null ? "" : profileId);
      store.upsert(created);
      return created;
    }

    // The stable key now includes the token and orderId; when it equals the matched key only token
    // fields change, and the result is returned unsaved for the caller to store.
    String stableKey = TransactionKeys.stableKey(
        matched.productId, matched.orderNo, rawToken, orderId);
    if (stableKey.equals(matched.transactionKey)) {
      OrderContext updated = new OrderContext(
          matched.transactionKey, matched.source, matched.productId,
          matched.productKind, matched.paymentBackendMode, matched.orderNo,
          cryptoBox.seal(rawToken), tokenHash, orderId, matched.rewardJson,
          matched.grantId, matched.projectionJson, matched.resultState,
          matched.purchaseState, matched.attemptCount, matched.createdAt,
          System.currentTimeMillis(), matched.clientPurchaseId);
      return updated;
    }
    OrderContext remapped = new OrderContext(
        stableKey, matched.source, matched.productId, matched.productKind,
        matched.paymentBackendMode, matched.orderNo, cryptoBox.seal(rawToken),
        tokenHash, orderId, matched.rewardJson, matched.grantId,
        matched.projectionJson, matched.resultState, matched.purchaseState,
        matched.attemptCount, matched.createdAt, System.currentTimeMillis(),
        matched.clientPurchaseId);
    // The remapped context is saved before the old key is deleted; a failed save returns null,
    // which makes callers skip the purchase.
    if (!store.upsert(remapped)) return null;
    store.delete(matched.transactionKey);
    if (matched.transactionKey.equals(activeFlowKey)) activeFlowKey = stableKey;
    return remapped;
  }

  /**
   * Copies every field but the purchase state and updatedAt.
   */
  private static OrderContext withPurchaseState(OrderContext context, int purchaseState) {
    return new OrderContext(
        context.transactionKey, context.source, context.productId,
        context.productKind, context.paymentBackendMode, context.orderNo,
        context.purchaseTokenSealed, context.purchaseTokenHash,
        context.orderId, context.rewardJson, context.grantId,
        context.projectionJson, context.resultState,
        purchaseState, context.attemptCount, context.createdAt,
        System.currentTimeMillis(), context.clientPurchaseId);
  }

  /**
   * Copies every field but the result state and updatedAt.
   */
  private static OrderContext withResultState(OrderContext context, String resultState) {
    return new OrderContext(
        context.transactionKey, context.source, context.productId,
        context.productKind, context.paymentBackendMode, context.orderNo,
        context.purchaseTokenSealed, context.purchaseTokenHash,
        context.orderId, context.rewardJson, context.grantId,
        context.projectionJson, resultState,
        context.purchaseState, context.attemptCount, context.createdAt,
        System.currentTimeMillis(), context.clientPurchaseId);
  }

  // ─── 查找、发射、释放辅助方法 ────────────────────────────────────

  private void requestRecovery(OrderContext context, String chain, String reason) {
    // Progress is reported with the context's own attemptCount before any delegate is asked to
    // schedule a retry.
    dispatcher.emit("RecoveryStateChanged", Json.object()
        .put("chain", chain)
        .put("attempt", context.attemptCount));
    RecoveryDelegate delegate = recoveryDelegate;
    if (delegate != null) delegate.scheduleRecovery(context, chain, reason);
  }

  /** 按购买凭据的哈希查找订单。 */
  @Nullable private OrderContext findContextByToken(@NonNull String purchaseToken) {
    return store.findByTokenHash(TransactionKeys.tokenHash(purchaseToken));
  }

  @Nullable
  private String resolveObfuscatedAccountId(@Nullable String orderNo, @Nullable String clientPurchaseId) {
    // A server orderNo is used as the account id as-is; with none and no clientPurchaseId the
    // result is null; otherwise the signed-in account is hashed. An empty or failing identity
    // throws IllegalStateException.
    if (orderNo != null && !orderNo.isEmpty()) return orderNo;
    if (clientPurchaseId == null || clientPurchaseId.isEmpty()) return null;
    try {
      String accountId = accountIdentity.call();
      if (accountId == null || accountId.isEmpty()) {
        throw new IllegalStateException("signed-in account unavailable");
      }
      return TransactionKeys.tokenHash(accountId);
    } catch (Exception exception) {
      throw new IllegalStateException("purchase account identity unavailable", exception);
    }
  }

  private static String extractRewardJson(JSONObject data) {
    // Prefers a reward object, then a reward_json string, else "{}"; e.g. {"reward_json":""}
    // yields "{}".
    JSONObject reward = data.optJSONObject("reward");
    if (reward != null) return reward.toString();
    String json = data.optString("reward_json", "");
    return json.isEmpty() ? "{}" : json;
  }

  private static String firstProductId(Purchase purchase) {
    List<String> ids = purchase.getProducts();
    // Only the first product id of a purchase is used.
    return ids == null || ids.isEmpty() ? "" : ids.get(0);
  }

  private void logPhase(String phase, OrderContext context, String chain) {
    // Logs hashes instead of raw keys and ids, and compares the passed state with the stored one
    // to show drift between them.
    OrderContext latest = store.find(context.transactionKey);
    SdkLogger.i("payment_flow phase=" + phase
        + " chain=" + chain
        + " mode=" + config.paymentBackendMode.name()
        + " tokenHash=" + context.purchaseTokenHash
        + " txHash=" + TransactionKeys.tokenHash(context.transactionKey)
        + " clientHash=" + TransactionKeys.tokenHash(context.clientPurchaseId)
        + " state=" + context.resultState
        + " latestState=" + (latest == null ? "missing" : latest.resultState)
        + " active=" + context.transactionKey.equals(activeFlowKey));
  }

  private void emitVerified(OrderContext context) {
    String payload = PurchaseResult.buildDirectPayload(context.transactionKey,
        context.productId, context.rewardJson, context.orderId,
        context.updatedAt, context.clientPurchaseId, context.orderNo);
    dispatcher.emit("PurchaseVerified", Json.parse(payload));
  }

  private void emitServerGrant(OrderContext context) {
    String payload = PurchaseResult.buildProxyPayload(context.transactionKey,
        context.productId, context.grantId, context.projectionJson,
        context.updatedAt, context.clientPurchaseId);
    dispatcher.emit("ServerGrantResult", Json.parse(payload));
  }

  @Nullable
  private ProductInfo findProductInfo(@Nullable String productId) {
    // Runtime registrations take precedence over the catalog.
    if (productId == null) return null;
    ProductInfo runtime = runtimeProducts.get(productId);
    if (runtime != null) return runtime;
    return catalog.byProductId(productId);
  }

  /**
   * Frees the slot only for the active key; with forceUiClear and no busy flow the UI is hidden
   * anyway, while a busy flow's UI is left alone.
   */
  private void releaseFlow(String transactionKey, boolean forceUiClear) {
    if (transactionKey != null && transactionKey.equals(activeFlowKey)) {
      activeFlowKey = null;
      flowBusy.set(false);
      emitUiState(false);
    } else if (forceUiClear && !flowBusy.get()) {
      emitUiState(false);
    }
  }

  /**
   * Frees the slot unconditionally, unlike releaseFlow, so only start-phase paths call it.
   */
  private void resetFlow() {
    flowBusy.set(false);
    activeFlowKey = null;
    emitUiState(false);
  }

  /**
   * Reports activeClientPurchaseId, which start sets before any of its aborts.
   */
  private void abortStart(String errorCode, String reason) {
    emitUiState(false);
    emitStartFailed(errorCode, reason, activeClientPurchaseId);
  }

  private void emitStartFailed(
      @NonNull String errorCode, String reason, @Nullable String clientPurchaseId) {
    SdkLogger.w("purchase start failed: " + errorCode);
    dispatcher.emit("PurchaseStartFailed", Json.object()
        .put("ok", false)
        .put("errorCode", errorCode)
        .put("clientPurchaseId", clientPurchaseId == null ? "" : clientPurchaseId)
        .put("message", reason));
    telemetry.trackBuiltIn("sdk_billing_result", Json.object()
        .put("result", "start_failed")
        .put("error_code", errorCode));
  }

  /**
   * 通知宿主显示或隐藏支付处理中界面。
  */
  private void emitUiState(boolean visible) {
    // The hidden state sends an empty messageKey.
    Json.Obj payload = Json.object()
        .put("visible", visible)
        .put("messageKey", visible ? "payment_processing" : "");
    dispatcher.emit("PaymentUiStateChanged", payload);
  }

  @Nullable
  private String activeProductId() {
    // Returns an empty string when there is no active flow or its context is gone.
    OrderContext context = activeFlowKey == null ? null : store.find(activeFlowKey);
    return context == null ? "" : context.productId;
  }

  @Nullable
  public String cachedLocalizedPrice(@Nullable String productId) {
    // Returns the formatted one-time price from details billing already holds, or "" when there
    // are none or no one-time offer.
    ProductDetails details = billing.findDetails(productId);
    if (details == null) return "";
    ProductDetails.OneTimePurchaseOfferDetails offer = details.getOneTimePurchaseOfferDetails();
    return offer == null ? "" : offer.getFormattedPrice();
  }
}
