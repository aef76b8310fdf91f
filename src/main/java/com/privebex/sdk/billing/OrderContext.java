package com.privebex.sdk.billing;

import androidx.annotation.Nullable;

import com.android.billingclient.api.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Durable context for an in-flight purchase.
 * 飞行中购买的可持久化上下文。
 */
public final class OrderContext {
    /**
     * These state names are stored as text in result_state, so renaming one strands rows already
     * on disk. Only COMPLETED and EXPIRED are terminal; see isFinalized.
     */
    public static final String STATE_PURCHASE_OBSERVED = "PURCHASE_OBSERVED";
    public static final String STATE_ORDER_CREATED = "ORDER_CREATED";
    public static final String STATE_VERIFIED = "VERIFIED";
    public static final String STATE_HOST_HANDLED = "HOST_HANDLED";
    public static final String STATE_FINALIZATION_PENDING = "FINALIZATION_PENDING";
    /** Complete terminal state. / 完成终态。 */
    public static final String STATE_COMPLETED = "COMPLETED";
    /** Expired terminal state. / 过期终态。 */
    public static final String STATE_EXPIRED = "EXPIRED";
    /** Expiry for unfinished orders: 72 hours. / 未完成订单过期时间：72 小时。 */
    public static final long UNFINISHED_EXPIRY_MS = 72L * 60L * 60L * 1000L;

    /** Opaque transaction idempotency key. / 不透明事务幂等键。 */
    public final String transactionKey;
    /** Stable local purchase attempt mirror. / 本地购买尝试镜像。 */
    public final String clientPurchaseId;
    /** Purchase source. / 来源。 */
    public final String source;
    /** Host product ID. / 宿主商品 ID。 */
    public final String productId;
    /** Product kind. / 商品类型。 */
    public final String productKind;
    /** Payment backend mode. / 支付后端模式。 */
    public final String paymentBackendMode;
    /** Order number. / 订单号。 */
    public final String orderNo;
    /** Sealed purchase token (null after audit reduction). / 加密 purchase token；审计缩减后为 null。 */
    public final String purchaseTokenSealed;
    /** Purchase token hash for de-duplication. / purchase token 哈希，用于去重。 */
    public final String purchaseTokenHash;
    /** Order ID. / 订单 ID。 */
    public final String orderId;
    /** Host reward payload as opaque JSON (null after audit reduction). / 不透明宿主奖励 JSON；审计缩减后为 null。 */
    public final String rewardJson;
    /** Grant identifier. / 发放标识。 */
    public final String grantId;
    /** Transaction projection JSON (null after audit reduction). / 交易投影 JSON；审计缩减后为 null。 */
    public final String projectionJson;
    /** One of the STATE_* constants. / 状态常量之一。 */
    public final String resultState;
    /** Play purchase state code. / Play 购买状态码。 */
    public final int purchaseState;
    /** Number of processing attempts so far. / 当前处理尝试次数。 */
    public final int attemptCount;
    /** Creation timestamp, unix millis. / 创建时间戳（unix 毫秒）。 */
    public final long createdAt;
    /** Last update timestamp, unix millis. / 最后更新时间戳（unix 毫秒）。 */
    public final long updatedAt;

    /**
     * Constructor for records without a client purchase ID.
     * 无客户端购买 ID 记录的构造器。
     *
     * @param transactionKey Opaque transaction idempotency key. / 不透明交易幂等键。
     * @param source Purchase observation source. / 购买观察来源。
     * @param productId Host product ID. / 宿主商品 ID。
     * @param productKind Product kind. / 商品类型。
     * @param paymentBackendMode Payment backend mode. / 支付后端模式。
     * @param orderNo Order number. / 订单号。
     * @param purchaseTokenSealed Sealed purchase token. / 加密 purchase token。
     * @param purchaseTokenHash Purchase token hash. / purchase token 哈希。
     * @param orderId Order ID. / 订单 ID。
     * @param rewardJson Host reward JSON. / 宿主奖励 JSON。
     * @param grantId Grant ID. / 发放 ID。
     * @param projectionJson Transaction projection JSON. / 交易投影 JSON。
     * @param resultState Result state. / 结果状态。
     * @param purchaseState Play purchase state. / Play 购买状态。
     * @param attemptCount Local attempt count. / 本地尝试次数。
     * @param createdAt Creation timestamp in Unix millis. / 创建时间戳，毫秒级 Unix 时间。
     * @param updatedAt Update timestamp in Unix millis. / 更新时间戳，毫秒级 Unix 时间。
     */
    public OrderContext(String transactionKey, String source, String productId,
                        String productKind, String paymentBackendMode,
                        @Nullable String orderNo, @Nullable String purchaseTokenSealed,
                        @Nullable String purchaseTokenHash, @Nullable String orderId,
                        @Nullable String rewardJson, @Nullable String grantId,
                        @Nullable String projectionJson, String resultState,
                        int purchaseState, int attemptCount, long createdAt, long updatedAt) {
        // Delegates with an empty client purchase ID. Records built this way never match
        // PurchaseContextMatcher by purchase mirror, but they can match through its single-order
        // fallback.
        this(
                transactionKey,
                source,
                productId,
                productKind,
                paymentBackendMode,
                orderNo,
                purchaseTokenSealed,
                purchaseTokenHash,
                orderId,
                rewardJson,
                grantId,
                projectionJson,
                resultState,
                purchaseState,
                attemptCount,
                createdAt,
                updatedAt,
                ""
        );
    }

    /**
     * Creates an order-context record with client purchase mirror identity.
     * 创建包含客户端购买镜像身份的订单上下文记录。
     *
     * @param transactionKey Opaque transaction idempotency key. / 不透明交易幂等键。
     * @param source Purchase observation source. / 购买观察来源。
     * @param productId Host product ID. / 宿主商品 ID。
     * @param productKind Product kind. / 商品类型。
     * @param paymentBackendMode Payment backend mode; null becomes empty. / 支付后端模式；null 变为空串。
     * @param orderNo Order number. / 订单号。
     * @param purchaseTokenSealed Sealed purchase token. / 加密 purchase token。
     * @param purchaseTokenHash Purchase token hash. / purchase token 哈希。
     * @param orderId Order ID. / 订单 ID。
     * @param rewardJson Host reward JSON. / 宿主奖励 JSON。
     * @param grantId Grant ID. / 发放 ID。
     * @param projectionJson Transaction projection JSON. / 交易投影 JSON。
     * @param resultState Result state. / 结果状态。
     * @param purchaseState Play purchase state. / Play 购买状态。
     * @param attemptCount Local attempt count. / 本地尝试次数。
     * @param createdAt Creation timestamp in Unix millis. / 创建时间戳，毫秒级 Unix 时间。
     * @param updatedAt Update timestamp in Unix millis. / 更新时间戳，毫秒级 Unix 时间。
     * @param clientPurchaseId Stable local purchase mirror; null becomes empty. / 稳定本地购买镜像 ID；null 变为空串。
     */
    public OrderContext(String transactionKey, String source, String productId,
                        String productKind, String paymentBackendMode,
                        @Nullable String orderNo, @Nullable String purchaseTokenSealed,
                        @Nullable String purchaseTokenHash, @Nullable String orderId,
                        @Nullable String rewardJson, @Nullable String grantId,
                        @Nullable String projectionJson, String resultState,
                        int purchaseState, int attemptCount, long createdAt, long updatedAt,
                        @Nullable String clientPurchaseId) {
        // All fields are final. Any change of state means building a new OrderContext and writing
        // it back with OrderContextStore.upsert.
        this.transactionKey = transactionKey;
        // Null becomes "" so the NOT NULL column accepts it. This also lets PurchaseContextMatcher
        // call isEmpty() without a null check.
        this.clientPurchaseId = clientPurchaseId == null ? "" : clientPurchaseId;
        this.source = source;
        this.productId = productId;
        this.productKind = productKind;
        // Null becomes "" to satisfy the NOT NULL constraint on payment_backend_mode.
        this.paymentBackendMode = paymentBackendMode == null ? "" : paymentBackendMode;
        this.orderNo = orderNo;
        this.purchaseTokenSealed = purchaseTokenSealed;
        this.purchaseTokenHash = purchaseTokenHash;
        this.orderId = orderId;
        this.rewardJson = rewardJson;
        this.grantId = grantId;
        this.projectionJson = projectionJson;
        this.resultState = resultState;
        this.purchaseState = purchaseState;
        this.attemptCount = attemptCount;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
    }

    /**
     * Returns a minimal JSON summary suitable for diagnostics without exposing tokens or rewards.
     * 返回适合诊断且不暴露 token 或奖励的最小 JSON 摘要。
     *
     * @return JSON audit summary. / JSON 审计摘要。
     */
    public String auditSummary() {
        // Only these four fields are written. Tokens, rewards, projection and order identifiers
        // stay out of the summary.
        try {
            JSONObject summary = new JSONObject();
            summary.put("transactionKey", transactionKey);
            summary.put("productId", productId);
            summary.put("resultState", resultState);
            summary.put("attemptCount", attemptCount);
            return summary.toString();
        } catch (JSONException e) {
            // Falls back to an empty JSON object, so callers always receive parseable JSON.
            return "{}";
        }
    }

    /**
     * Returns true when this record reached a terminal local state.
     * 当该记录到达终态时返回 true。
     *
     * @return true for completed or expired records. / 完成或过期记录返回 true。
     */
    public boolean isFinalized() {
        // The constant is the receiver, so a null resultState returns false instead of throwing.
        return STATE_COMPLETED.equals(resultState) || STATE_EXPIRED.equals(resultState);
    }

    /**
     * Returns true for a Play purchase still in PENDING state.
     * 对仍处于 PENDING 状态的 Play purchase 返回 true。
     *
     * @return true for pending purchases. / pending purchase 返回 true。
     */
    public boolean isPendingPurchase() {
        // A PENDING purchase has not been paid yet, so it should not be treated as completed.
        return purchaseState == Purchase.PurchaseState.PENDING;
    }
}
