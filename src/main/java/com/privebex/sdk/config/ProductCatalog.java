/*
 * Parses the product catalog asset into an immutable list of ProductInfo entries plus two lookup
 * maps, one by key and one by productId. Null or blank input yields an empty catalog, while
 * malformed JSON, a missing products array or an invalid entry throws SdkInitException with code
 * CATALOG_INVALID, naming the entry's index. Lookups return null for a null or unknown argument,
 * and the list keeps the order of the asset.
 */
package com.privebex.sdk.config;

import com.privebex.sdk.SdkInitException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ProductCatalog {
    private final List<ProductInfo> products;
    private final Map<String, ProductInfo> byKey;
    private final Map<String, ProductInfo> byProductId;

    private ProductCatalog(List<ProductInfo> products, Map<String, ProductInfo> byKey,
                           Map<String, ProductInfo> byProductId) {
        // Unmodifiable views stop callers from changing the catalog through getProducts or the
        // lookup maps.
        this.products = Collections.unmodifiableList(products);
        this.byKey = Collections.unmodifiableMap(byKey);
        this.byProductId = Collections.unmodifiableMap(byProductId);
    }

    public static ProductCatalog empty() {
        return new ProductCatalog(new ArrayList<>(), new HashMap<>(), new HashMap<>());
    }

    public static ProductCatalog parse(String assetJson) {
        if (assetJson == null || assetJson.trim().isEmpty()) {
            return empty();
        }
        JSONObject root;
        try {
            root = new JSONObject(assetJson);
        } catch (Exception ex) {
            throw catalogError("product catalog is not a valid JSON object");
        }
        JSONArray array = root.optJSONArray("products");
        if (array == null) {
            throw catalogError("product catalog must contain a products array");
        }
        List<ProductInfo> products = new ArrayList<>();
        Map<String, ProductInfo> byKey = new HashMap<>();
        Map<String, ProductInfo> byProductId = new HashMap<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            if (object == null) {
                throw catalogError("products[" + i + "] is not an object");
            }
            String key = object.optString("key", "").trim();
            String productId = object.optString("productId", "").trim();
            String productKind = object.optString("productKind", "").trim();
            boolean enabled = object.optBoolean("enabled", true);
            // sortOrder defaults to the entry's index and extra is kept as its text form, or "{}"
            // when absent; the list itself is not sorted by sortOrder.
            int sortOrder = object.optInt("sortOrder", i);
            String extraJson = object.has("extra") ? String.valueOf(object.opt("extra")) : "{}";
            if (key.isEmpty() || productId.isEmpty()) {
                throw catalogError("products[" + i + "] requires non-empty key and productId");
            }
            String marker = TemplateMarkers.findTemplateMarker(productId);
            if (marker != null) {
                throw catalogError("products[" + i + "] productId still holds the template value (matched \""
                        + marker + "\"): " + productId);
            }
            if (!"consumable".equals(productKind) && !"non_consumable".equals(productKind)) {
                throw catalogError("products[" + i + "] productKind must be consumable or non_consumable");
            }
            // Keys must be unique, but several entries may share a productId.
            if (byKey.containsKey(key)) {
                throw catalogError("duplicate product key: " + key);
            }
            ProductInfo info = new ProductInfo(key, productId, productKind, enabled, sortOrder, extraJson);
            products.add(info);
            byKey.put(key, info);
            // For a shared productId the first entry wins unless it is disabled and a later one is
            // enabled. Example: p disabled, then p enabled, then p enabled maps p to the second
            // entry.
            if (!byProductId.containsKey(productId) || (!byProductId.get(productId).enabled && enabled)) {
                byProductId.put(productId, info);
            }
        }
        return new ProductCatalog(products, byKey, byProductId);
    }

    public ProductInfo byKey(String key) {
        return key == null ? null : byKey.get(key);
    }

    public ProductInfo byProductId(String productId) {
        return productId == null ? null : byProductId.get(productId);
    }

    public List<ProductInfo> getProducts() {
        return products;
    }

    private static SdkInitException catalogError(String message) {
        return new SdkInitException("CATALOG_INVALID", message);
    }
}
