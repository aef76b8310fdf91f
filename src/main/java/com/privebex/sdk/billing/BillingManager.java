package com.privebex.sdk.billing;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.privebex.sdk.core.SdkLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Owns BillingClient lifecycle and translates Play Billing callbacks into SDK listeners.
 * 负责管理 BillingClient 生命周期，并把 Play Billing 回调桥接到 SDK 监听器。
 */
public final class BillingManager {
    private final Context applicationContext;
    private final BillingClient billingClient;
    /**
     * Copy-on-write list, so dispatch loops can iterate while listeners are added or removed on
     * other threads. addIfAbsent keeps each listener registered at most once.
     */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Holds at most one entry per product ID, because queryProducts replaces an older entry for
     * the same ID. Entries are never removed otherwise, so findDetails can return details from an
     * earlier query.
     */
    private final List<ProductDetails> productDetailsCache = new CopyOnWriteArrayList<>();
    /**
     * Volatile because Play Billing callbacks write it and caller threads read it. It becomes true
     * only on a setup result of OK. It becomes false on a failed setup or a disconnect.
     */
    private volatile boolean connectionReady;

    /**
     * Creates the Play BillingClient with SDK listeners and pending-purchase support enabled.
     * 使用 SDK 监听器和一次性商品 pending purchase 支持开启 Play BillingClient。
     *
     * @param context Android context used by BillingClient. / 创建 BillingClient 的 Android Context。
     */
    public BillingManager(Context context) {
        applicationContext = context;
        // The purchase listener is set only here, so every purchase update arrives in
        // handlePurchasesUpdated. Pending purchases are enabled for one-time products, so updates
        // may include purchases still in the PENDING state.
        billingClient = BillingClient.newBuilder(context)
                .setListener(this::handlePurchasesUpdated)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                        .enableOneTimeProducts()
                        .build())
                .build();
    }

    /**
     * Receives billing connection, purchase update and operation callbacks.
     * 接收计费连接、购买更新和操作回调。
     */
    public interface Listener {
        /**
         * Reports Play Billing connection readiness.
         * 上报 Play Billing 连接是否可用。
         */
        void onBillingReady(boolean ready, String reason);
        /**
         * Reports that a purchase update arrived with a failure response code.
         * 上报购买更新返回了失败响应码。
         *
         * @param responseCode Play Billing response code of the purchase update. / 购买更新的 Play Billing 响应码。
         */
        default void onPurchaseFlowFailed(int responseCode) {
        }
        /**
         * Delivers Play-visible purchases including pending ones.
         * 传递 Play 可见的购买，包括 pending 购买。
         */
        void onPurchasesObserved(List<Purchase> purchases);
        /**
         * Reports the result of acknowledge or consume operations.
         * 上报 acknowledge 或 consume 操作结果。
         */
        void onPurchaseOperationResult(String purchaseToken, boolean consume, int responseCode, boolean success);
    }

    /**
     * Result receiver for queried Play product details.
     * 查询 Play 商品详情结果的接收器。
     */
    public interface ProductDetailsCallback {
        /**
         * Returns the queried product details or an SDK reason code.
         * 返回查询到的商品详情或 SDK 原因码。
         */
        void onResult(List<ProductDetails> detailsList, String reason);
    }

    /**
     * Result receiver for Play-visible purchase queries.
     * 查询 Play 可见购买的结果接收器。
     */
    public interface ProductDetailsNotNeeded {
        /**
         * Returns Play-visible purchases or an SDK reason code.
         * 返回 Play 可见购买或 SDK 原因码。
         */
        void onResult(List<Purchase> purchases, String reason);
    }

    /**
     * Registers a listener for connection, purchase update, and operation callbacks.
     * 注册连接、购买更新和操作回调监听器。
     *
     * @param listener Callback listener. / 要注册的回调监听器。
     */
    public void addListener(Listener listener) {
        listeners.addIfAbsent(listener);
    }

    /**
     * Removes a registered purchase listener.
     * 移除已注册的购买监听器。
     *
     * @param listener Callback listener. / 要移除的回调监听器。
     */
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** 启动 BillingClient 连接并广播 SDK 是否可用。 */
    public void initialize() {
        // When already connected, readiness is re-broadcast synchronously instead of opening a
        // second connection. This way listeners added later still receive onBillingReady.
        if (connectionReady) {
            dispatchBillingReady(true, "");
            return;
        }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int code = billingResult.getResponseCode();
                // Any response other than OK counts as unavailable. The raw code is only logged;
                // listeners receive the reason "BILLING_UNAVAILABLE".
                connectionReady = code == BillingClient.BillingResponseCode.OK;
                if (connectionReady) {
                    SdkLogger.i("billing connected");
                    dispatchBillingReady(true, "");
                } else {
                    SdkLogger.w("billing setup failed: " + code);
                    dispatchBillingReady(false, "BILLING_UNAVAILABLE");
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Listeners are not told about a disconnect. Callers see it through isReady(), and
                // calling initialize() again starts a new connection.
                connectionReady = false;
                SdkLogger.w("billing service disconnected");
            }
        });
    }

    /**
     * Returns true only after the client has connected successfully.
     * 仅在 client 连接成功后返回 true。
     *
     * @return true when Play Billing is usable. / Play Billing 可用时返回 true。
     */
    public boolean isReady() {
        // The local flag and the client's own state must both hold. A connection that dropped
        // before its callback arrived therefore already reads as not ready.
        return connectionReady && billingClient.isReady();
    }

    /**
     * Loads in-app product details and caches results.
     * 加载内购商品详情，并缓存结果。
     *
     * @param productIds Product IDs to query. / 需要查询的商品 ID。
     * @param callback Query result callback. / 查询结果回调。
     */
    public void queryProducts(List<String> productIds, ProductDetailsCallback callback) {
        // When not ready, the callback runs synchronously with an empty list. Otherwise it runs
        // later from the Play Billing response.
        if (!isReady()) {
            callback.onResult(Collections.emptyList(), "BILLING_UNAVAILABLE");
            return;
        }
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        // Every ID is requested as an INAPP product. productIds must not be null here.
        for (String id : productIds) {
            products.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(id)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build());
        }
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(products)
                .build();
        billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult queryResult) {
                // queryResult and its details list may both be null. Both cases collapse to an
                // empty list, so the log and loop below need no further checks.
                List<ProductDetails> details = queryResult == null
                        ? Collections.emptyList()
                        : queryResult.getProductDetailsList();
                if (details == null) {
                    details = Collections.emptyList();
                }
                // These counts are used only for the log. For example, 3 requested with 2 returned
                // gives unfetchedCount=1 when Play reports the third as unfetched.
                int requested = productIds == null ? 0 : productIds.size();
                int unfetchedCount = queryResult == null || queryResult.getUnfetchedProductList() == null
                        ? 0
                        : queryResult.getUnfetchedProductList().size();
                SdkLogger.i(
                        "billing product details response: responseCode=" + result.getResponseCode()
                                + ", debugMessage=" + result.getDebugMessage()
                                + ", requestedCount=" + requested
                                + ", returnedCount=" + details.size()
                                + ", unfetchedCount=" + unfetchedCount);
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // This is an upsert by product ID: any cached entry with the same ID is
                    // removed, then the fresh one is appended.
                    for (ProductDetails currentDetails : details) {
                        for (ProductDetails cached : productDetailsCache) {
                            if (cached.getProductId().equals(currentDetails.getProductId())) {
                                productDetailsCache.remove(cached);
                                break;
                            }
                        }
                        productDetailsCache.add(currentDetails);
                    }
                    // Only returned details are passed on, with an empty reason. Unfetched IDs are
                    // simply absent from the list.
                    callback.onResult(details, "");
                } else {
                    // Any non-OK response reports an empty list and "BILLING_UNAVAILABLE", the
                    // same as not being connected.
                    callback.onResult(Collections.emptyList(), "BILLING_UNAVAILABLE");
                }
            }
        });
    }

    /**
     * Queries Play-visible one-time purchases.
     * 查询 Play 可见的一次性购买。
     *
     * @param callback Query result callback. / 查询结果回调。
     */
    public void queryPurchases(ProductDetailsNotNeeded callback) {
        if (!isReady()) {
            callback.onResult(Collections.emptyList(), "BILLING_UNAVAILABLE");
            return;
        }
        // Only INAPP purchases are queried, matching the product type used by queryProducts.
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        billingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Purchases are passed on as Play Billing returned them, pending ones
                    // included.
                    callback.onResult(purchases, "");
                } else {
                    callback.onResult(Collections.emptyList(), "BILLING_UNAVAILABLE");
                }
            }
        });
    }

    /**
     * Launches the Play purchase UI for a product.
     * 为商品启动 Play 购买界面。
     *
     * @param activity Activity required by Play Billing. / Play Billing 需要的 Activity。
     * @param productDetails Product details used to build purchase params. / 构建购买参数的商品详情。
     * @param offerToken Optional Play offer token. / 可选 Play offer token。
     * @return Play Billing response code. / Play Billing 响应码。
     */
    public int launchPurchase(Activity activity, ProductDetails productDetails, String offerToken) {
        return launchPurchase(activity, productDetails, offerToken, null);
    }

    /**
     * Launches Play purchase UI with an optional offer token.
     * 使用可选 offer token 启动 Play 购买界面。
     *
     * @param activity Activity required by Play Billing. / Play Billing 需要的 Activity。
     * @param productDetails Product details used to build purchase params. / 构建购买参数的商品详情。
     * @param offerToken Optional Play offer token. / 可选 Play offer token。
     * @param clientPurchaseId Optional Play obfuscated account ID. / 可选 Play 混淆账号 ID。
     * @return Play Billing response code. / Play Billing 响应码。
     */
    public int launchPurchase(
            Activity activity,
            ProductDetails productDetails,
            @Nullable String offerToken,
            @Nullable String clientPurchaseId) {
        return launchPurchase(activity, productDetails, offerToken, clientPurchaseId, null);
    }

    /**
     * Launches Play purchase UI with Play obfuscated account and profile IDs.
     * 使用 Play 混淆账号 ID 和 profile ID 启动 Play 购买界面。
     *
     * @param activity Activity required by Play Billing. / Play Billing 需要的 Activity。
     * @param productDetails Product details used to build purchase params. / 构建购买参数的商品详情。
     * @param offerToken Optional Play offer token. / 可选 Play offer token。
     * @param clientPurchaseId Optional Play obfuscated account ID. / 可选 Play 混淆账号 ID。
     * @param obfuscatedProfileId Optional Play obfuscated profile ID. / 可选 Play 混淆 profile ID。
     * @return Play Billing response code. / Play Billing 响应码。
     */
    public int launchPurchase(
            Activity activity,
            ProductDetails productDetails,
            @Nullable String offerToken,
            @Nullable String clientPurchaseId,
            @Nullable String obfuscatedProfileId) {
        // Builds a single-product flow. The offer token, account ID and profile ID are each set
        // only when non-null and non-empty, so an empty string counts as absent.
        BillingFlowParams.ProductDetailsParams.Builder detailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails);
        if (offerToken != null && !offerToken.isEmpty()) {
            detailsParams.setOfferToken(offerToken);
        }
        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(detailsParams.build()));
        if (clientPurchaseId != null && !clientPurchaseId.isEmpty()) {
            builder.setObfuscatedAccountId(clientPurchaseId);
        }
        if (obfuscatedProfileId != null && !obfuscatedProfileId.isEmpty()) {
            builder.setObfuscatedProfileId(obfuscatedProfileId);
        }
        BillingFlowParams params = builder.build();
        // Only the launch result is returned here. The purchase outcome arrives later in
        // handlePurchasesUpdated.
        BillingResult result = billingClient.launchBillingFlow(activity, params);
        return result.getResponseCode();
    }

    /**
     * Acknowledges or consumes a purchase.
     * 确认或消耗购买。
     *
     * @param purchaseToken Play purchase token. / Play purchase token。
     * @param consumable true to consume, false to acknowledge. / 消耗时为 true，确认时为 false。
     */
    public void finalizePurchase(String purchaseToken, boolean consumable) {
        // When not ready, listeners get responseCode -1 and success false, delivered synchronously
        // on the caller's thread.
        if (!isReady()) {
            dispatchOperationResult(purchaseToken, consumable, -1, false);
            return;
        }
        // Consuming lets the product be bought again, while acknowledging leaves it owned.
        // Choosing the wrong branch changes whether the user can repurchase.
        if (consumable) {
            ConsumeParams params = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchaseToken)
                    .build();
            billingClient.consumeAsync(params, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult result, String token) {
                    // Reports the token returned by Play Billing in the consume callback.
                    dispatchOperationResult(token, true, result.getResponseCode(),
                            result.getResponseCode() == BillingClient.BillingResponseCode.OK);
                }
            });
        } else {
            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchaseToken)
                    .build();
            billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult result) {
                    // The acknowledge callback carries no token, so the caller's token is reported
                    // instead.
                    dispatchOperationResult(purchaseToken, false, result.getResponseCode(),
                            result.getResponseCode() == BillingClient.BillingResponseCode.OK);
                }
            });
        }
    }

    /**
     * Finds a previously queried product detail by ID.
     * 按商品 ID 查找已查询的商品详情。
     *
     * @param productId Product ID. / 商品 ID。
     * @return Cached product details, or null. / 缓存的商品详情；不存在时返回 null。
     */
    @Nullable
    public ProductDetails findDetails(String productId) {
        // Linear scan over the cache. The result is null until a queryProducts call has cached
        // this ID.
        for (ProductDetails details : productDetailsCache) {
            if (details.getProductId().equals(productId)) {
                return details;
            }
        }
        return null;
    }

    /**
     * OK with a list delivers the purchases. USER_CANCELED delivers an empty list rather than a
     * failure. Every other case, including OK with a null list, goes to onPurchaseFlowFailed.
     */
    private void handlePurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int code = billingResult.getResponseCode();
        if (code == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Listener listener : listeners) {
                listener.onPurchasesObserved(purchases);
            }
            return;
        }
        if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
            SdkLogger.i("billing flow canceled by user");
            for (Listener listener : listeners) {
                listener.onPurchasesObserved(Collections.emptyList());
            }
            return;
        }
        SdkLogger.w("purchases updated failed: " + code);
        for (Listener listener : listeners) {
            listener.onPurchaseFlowFailed(code);
        }
    }

    /**
     * Listeners run on whichever thread triggered the dispatch, which may be a Play Billing
     * callback thread.
     */
    private void dispatchBillingReady(boolean ready, String reason) {
        for (Listener listener : listeners) {
            listener.onBillingReady(ready, reason);
        }
    }

    private void dispatchOperationResult(String purchaseToken, boolean consume, int responseCode, boolean success) {
        for (Listener listener : listeners) {
            listener.onPurchaseOperationResult(purchaseToken, consume, responseCode, success);
        }
    }
}
