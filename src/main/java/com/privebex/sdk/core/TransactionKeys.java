package com.privebex.sdk.core;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Purchase key derivation helpers.
 */
public final class TransactionKeys {

    public static String sha256Hex(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                // Two lowercase hex digits per byte, high nibble first, so a 32-byte digest gives
                // 64 characters.
                out.append(Character.forDigit((b >> 4) & 0xf, 16));
                out.append(Character.forDigit(b & 0xf, 16));
            }
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    /**
     * Derives a purchase key from the order id, else from the product id and purchase token,
     * else from the local key.
     */
    public static String stableKey(String productId, String orderId,
                                   String purchaseToken, String localKey) {
        // Order id takes priority, so a purchase keyed before its order id was known gets a
        // different key once it is.
        String material;
        if (orderId != null && !orderId.isEmpty()) {
            // Source prefixes keep equal text from different sources apart, e.g. order id "x" and
            // local key "x" hash differently.
            material = "o:" + orderId;
        } else if (purchaseToken != null && !purchaseToken.isEmpty()) {
            material = "t:" + productId + ":" + purchaseToken;
        } else if (localKey != null && !localKey.isEmpty()) {
            material = "g:" + localKey;
        } else {
            throw new IllegalArgumentException("no stable purchase fact available");
        }
        // Keeps 32 hex characters (128 bits); the result is always 41 characters long.
        return "purchase:" + sha256Hex(material).substring(0, 32);
    }

    /** Short hash of a purchase token; empty for a null or empty token. */
    public static String tokenHash(String purchaseToken) {
        if (purchaseToken == null || purchaseToken.isEmpty()) return "";
        // 16 hex characters, the first 8 digest bytes.
        return sha256Hex(purchaseToken).substring(0, 16);
    }
}
