/*
 * Builds JSON purchase payloads for two modes, DIRECT_GAMECENTER and GAME_SERVER_PROXY, on a
 * shared base of transactionKey, source "purchase", authorityMode, productId and createdAt. parse
 * reads such a payload back into an immutable PurchaseResult, using defaults for missing keys. The
 * shorter builder overloads pass empty strings for the extra ids.
 */
package com.privebex.sdk;

import com.privebex.sdk.core.Json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 购买结果，以及直连模式和服务器代理模式载荷的构建方法.
 */
public final class PurchaseResult {
    private final String transactionKey;
    private final String sourceEvent;
    private final String source;
    private final String authorityMode;
    private final String productId;
    /**
     * rewardJson, grantId and projectionJson are null when their key is absent from the parsed
     * payload; the other strings default instead.
     */
    private final String rewardJson;
    private final String grantId;
    private final String projectionJson;
    private final String orderId;
    private final String clientPurchaseId;
    private final String orderNo;
    private final long createdAt;

    /** Build direct payload. orderId 为空省略不写. */
    public static String buildDirectPayload(
            String transactionKey, String productId, String rewardJson, String orderId, long createdAt) {
        // clientPurchaseId and orderNo are passed as "" and written as empty strings.
        return buildDirectPayload(transactionKey, productId, rewardJson, orderId, createdAt, "", "");
    }

    /** 构造服务器代理支付载荷. */
    public static String buildProxyPayload(
            String transactionKey, String productId, String grantId, String projectionJson, long createdAt) {
        // clientPurchaseId is passed as "" and written as an empty string.
        return buildProxyPayload(transactionKey, productId, grantId, projectionJson, createdAt, "");
    }

    /** Build a direct payload including client purchase id and order number. */
    public static String buildDirectPayload(
            String transactionKey,
            String productId,
            String rewardJson,
            String orderId,
            long createdAt,
            String clientPurchaseId,
            String orderNo) {
        // A null clientPurchaseId or orderNo becomes "", and a null rewardJson becomes "{}". The
        // orderId key is left out when null or empty, so parse returns "" for it.
        Json.Obj payload =
                createBasePayload(transactionKey, "purchase", "DIRECT_GAMECENTER", productId, createdAt)
                        .put("clientPurchaseId", clientPurchaseId == null ? "" : clientPurchaseId)
                        .put("orderNo", orderNo == null ? "" : orderNo)
                        .put("rewardJson", rewardJson == null ? "{}" : rewardJson)
                        .putOpt("orderId", orderId == null || orderId.isEmpty() ? null : orderId);
        return payload.toString();
    }

    /** Build a proxy payload including client purchase id. */
    public static String buildProxyPayload(
            String transactionKey,
            String productId,
            String grantId,
            String projectionJson,
            long createdAt,
            String clientPurchaseId) {
        Json.Obj payload =
                createBasePayload(transactionKey, "purchase", "GAME_SERVER_PROXY", productId, createdAt)
                        .put("grantId", grantId == null ? "" : grantId)
                        .put("clientPurchaseId", clientPurchaseId == null ? "" : clientPurchaseId);
        // The projection is parsed and stored as a JSON value only when non-empty. parse turns a
        // projection object back into its JSON text.
        if (projectionJson != null && !projectionJson.isEmpty()) {
            payload.put("projection", Json.parse(projectionJson));
        }
        return payload.toString();
    }

    /**
     * A null productId becomes "", while transactionKey is passed through without a default.
     */
    private static Json.Obj createBasePayload(
            String transactionKey, String source, String authorityMode, String productId, long createdAt) {
        return Json.object()
                .put("transactionKey", transactionKey)
                .put("source", source)
                .put("authorityMode", authorityMode)
                .put("productId", productId == null ? "" : productId)
                .put("createdAt", createdAt);
    }

    /**
     * sourceEvent comes before transactionKey here, unlike the field order, so check argument
     * order when adding fields.
     */
    private PurchaseResult(
            String sourceEvent,
            String transactionKey,
            String source,
            String authorityMode,
            String productId,
            String rewardJson,
            String grantId,
            String projectionJson,
            String orderId,
            long createdAt,
            String clientPurchaseId,
            String orderNo) {
        this.sourceEvent = sourceEvent;
        this.transactionKey = transactionKey;
        this.source = source;
        this.authorityMode = authorityMode;
        this.productId = productId;
        this.rewardJson = rewardJson;
        this.grantId = grantId;
        this.projectionJson = projectionJson;
        this.orderId = orderId;
        this.clientPurchaseId = clientPurchaseId;
        this.orderNo = orderNo;
        this.createdAt = createdAt;
    }

    /** 从购买 JSON 载荷中解析结构实例. */
    public static PurchaseResult parse(String sourceEvent, String purchasePayloadJson) {
        if (purchasePayloadJson == null || purchasePayloadJson.isEmpty()) {
            throw new IllegalArgumentException("payloadJson is empty");
        }
        JSONObject root;
        try {
            root = new JSONObject(purchasePayloadJson);
        } catch (JSONException e) {
            throw new IllegalArgumentException("payloadJson is not a valid JSON object");
        }
        String transactionKey = root.optString("transactionKey", "");
        if (transactionKey.isEmpty()) {
            throw new IllegalArgumentException("transactionKey missing");
        }
        return new PurchaseResult(
                sourceEvent,
                transactionKey,
                root.optString("source", "purchase"),
                root.optString("authorityMode", ""),
                root.optString("productId", ""),
                root.has("rewardJson") ? root.optString("rewardJson", "") : null,
                root.has("grantId") ? root.optString("grantId", "") : null,
                root.has("projection")
                        ? root.optJSONObject("projection") != null
                                ? root.optJSONObject("projection").toString()
                                : root.optString("projection", "")
                        : null,
                root.optString("orderId", ""),
                root.optLong("createdAt", 0L),
                root.optString("clientPurchaseId", ""),
                root.optString("orderNo", ""));
    }

    public String getSourceEvent() {
        return sourceEvent;
    }

    public String getTransactionKey() {
        return transactionKey;
    }

    public String getSource() {
        return source;
    }

    public String getAuthorityMode() {
        return authorityMode;
    }

    public String getProductId() {
        return productId;
    }

    /**
     * Null when the payload had no rewardJson key, as with proxy payloads from buildProxyPayload.
     */
    public String getRewardJson() {
        return rewardJson;
    }

    public String getGrantId() {
        return grantId;
    }

    /**
     * Null for direct payloads and for proxy payloads built with an empty projection.
     */
    public String getProjectionJson() {
        return projectionJson;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getClientPurchaseId() {
        return clientPurchaseId;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public long getCreatedAt() {
        return createdAt;
    }
}
