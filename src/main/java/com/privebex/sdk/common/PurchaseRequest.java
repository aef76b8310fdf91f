/*
 * Immutable carrier for one purchase: product, token, order id, order number and raw payload JSON,
 * all stored as given without checks.
 */
package com.privebex.sdk.common;

/** A purchase handed to the game server for verification or recovery. */
public final class PurchaseRequest {
    public final String productId;
    public final String purchaseToken;
    public final String orderId;
    public final String orderNo;
    public final String payloadJson;

    public PurchaseRequest(String productId, String purchaseToken, String orderId, String orderNo,
                           String payloadJson) {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
        this.orderId = orderId;
        this.orderNo = orderNo;
        this.payloadJson = payloadJson;
    }
}
