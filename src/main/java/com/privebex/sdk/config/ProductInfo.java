/*
 * Immutable catalog entry stored as given; enabled and sortOrder are plain values with no checks,
 * and extraJson stays an unparsed JSON string.
 */
package com.privebex.sdk.config;

/** One product of the catalog. */
public final class ProductInfo {
    public final String key;
    public final String productId;
    public final String productKind;
    public final boolean enabled;
    public final int sortOrder;
    public final String extraJson;

    public ProductInfo(String key, String productId, String productKind, boolean enabled,
                       int sortOrder, String extraJson) {
        this.key = key;
        this.productId = productId;
        this.productKind = productKind;
        this.enabled = enabled;
        this.sortOrder = sortOrder;
        this.extraJson = extraJson;
    }
}
