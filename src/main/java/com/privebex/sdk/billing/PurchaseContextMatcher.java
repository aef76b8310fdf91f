package com.privebex.sdk.billing;

import java.util.List;

public final class PurchaseContextMatcher {

    /**
     * Matches an unfinished, unsealed context of the product: by client purchase id when given,
     * otherwise by order number when given, otherwise only a single context without a client
     * purchase id matches.
     */
    public static OrderContext find(
            List<OrderContext> contexts,
            String productId,
            String purchaseMirror,
            String orderIdentity,
            String unusedPlayTransaction) {
        OrderContext singleOrder = null;
        int singleOrderCount = 0;
        // Skips contexts of other products, finalized ones, and ones that still hold a sealed
        // token.
        for (OrderContext candidate : contexts) {
            if (!candidate.productId.equals(productId)
                    || candidate.isFinalized()
                    || (candidate.purchaseTokenSealed != null
                    && !candidate.purchaseTokenSealed.isEmpty())) {
                continue;
            }
            if (purchaseMirror != null && !purchaseMirror.isEmpty()) {
                if (purchaseMirror.equals(candidate.clientPurchaseId)) {
                    return candidate;
                }
                continue;
            }
            if (orderIdentity != null && !orderIdentity.isEmpty()) {
                if (orderIdentity.equals(candidate.orderNo)) {
                    return candidate;
                }
                continue;
            }
            // The fallback counts only contexts without a client purchase ID.
            if (candidate.clientPurchaseId.isEmpty()) {
                singleOrder = candidate;
                singleOrderCount++;
            }
        }
        // Two or more fallback candidates are ambiguous, so no context is returned rather than
        // guessing.
        return singleOrderCount == 1 ? singleOrder : null;
    }
}
