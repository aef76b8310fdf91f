package com.privebex.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Parses the runtime products JSON document into typed, validated entries. */
public final class RuntimeProduct {
    public final String productId;
    public final String productKind;

    public RuntimeProduct(String productId, String productKind) {
        // Null becomes "" and whitespace is trimmed, so fields are never null when built here; "
        // gem " is stored as "gem".
        this.productId = productId == null ? "" : productId.trim();
        this.productKind = productKind == null ? "" : productKind.trim();
    }

    /**
     * Parses runtime product JSON. Blank input returns an empty list.
     * Malformed non-blank JSON is rejected explicitly instead of being
     * silently interpreted as "no products".
     */
    public static List<RuntimeProduct> parseProducts(String json) {
        // Null or whitespace-only input means no products and is not an error.
        if (json == null || json.trim().isEmpty()) return Collections.emptyList();
        final JSONArray array;
        try {
            // Any parse failure, including a top-level object instead of an array, is rethrown
            // with the cause attached.
            array = new JSONArray(json);
        } catch (Exception error) {
            throw new IllegalArgumentException("runtime products JSON is invalid", error);
        }
        List<RuntimeProduct> products = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // Nulls, strings and numbers in the array are not objects and reject the whole
            // document.
            JSONObject object = array.optJSONObject(i);
            if (object == null) {
                throw new IllegalArgumentException("runtime product entry must be an object");
            }
            // Missing keys become "" and pass parsing; only validateProducts rejects them.
            products.add(new RuntimeProduct(
                    object.optString("productId", ""),
                    object.optString("productKind", "")));
        }
        return products;
    }

    /** Validates already-loaded runtime products without mutating the list. */
    public static void validateProducts(List<RuntimeProduct> products) {
        // A null list is accepted. Duplicate productIds are not checked.
        if (products == null) return;
        for (RuntimeProduct product : products) {
            if (product == null || product.productId == null || product.productId.isEmpty()) {
                throw new IllegalArgumentException("runtime productId must not be empty");
            }
            // The match is exact and case-sensitive after trimming, so "Consumable" or "" fails.
            if (!"consumable".equals(product.productKind)) {
                throw new IllegalArgumentException("runtime productKind must be consumable");
            }
        }
    }
}
