/*
 * Builds an MD5 request signature from the app id, a seconds timestamp and the app secret, and
 * returns it with the id and timestamp for the caller to attach.
 */
package com.privebex.sdk.net;

import java.security.MessageDigest;

/**
 * 请求签名（MD5）。
 * signature = md5(appId + timestamp + appSecret)
 */
public final class RequestSigner {

    public static final class SignedRequest {
        public final String appId;
        public final long timestampSeconds;
        public final String signature;
        SignedRequest(String appId, long ts, String sig) { this.appId = appId; this.timestampSeconds = ts; this.signature = sig; }
    }

    public static SignedRequest sign(String appId, String appSecret, String method,
                                     String path, String body, long timestampSeconds) {
        // Null id or secret becomes empty, so the concatenation never contains the literal text
        // "null".
        String aid = appId == null ? "" : appId;
        String secret = appSecret == null ? "" : appSecret;
        // Plain concatenation with no separators, e.g. id "app", timestamp 100, secret "s" gives
        // "app100s".
        String plain = aid + timestampSeconds + secret;
        String sig = md5Hex(plain);
        // Returns the caller's original appId, which may be null, rather than the normalised
        // value.
        return new SignedRequest(appId, timestampSeconds, sig);
    }

    static String md5Hex(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] d = md.digest((input == null ? "" : input).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(d.length * 2);
            char[] hex = "0123456789abcdef".toCharArray();
            for (byte b : d) {
                // Masks each signed byte to 0..255 before splitting it into two nibbles, e.g. byte
                // -1 becomes 255 and prints as "ff".
                int v = b & 0xff;
                sb.append(hex[v >>> 4]).append(hex[v & 0x0f]);
            }
            return sb.toString();
        } catch (Exception e) {
            // Missing-algorithm and encoding checked exceptions are rethrown unchecked, so callers
            // never handle them.
            throw new IllegalStateException("MD5 signing failed", e);
        }
    }
}
