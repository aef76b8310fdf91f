/*
 * Converts bytes to padded Base64 text over the + and / alphabet, and converts that text back,
 * rejecting any other character. Encoding packs three bytes into a 24-bit int and emits four 6-bit
 * table indexes. Decoding feeds 6-bit values into a bit bucket and emits a byte each time eight
 * bits are held.
 */
package com.privebex.sdk.core;

/**
 * Minimal pure-Java Base64 codec with no dependencies.
 */
public final class Base64Codec {

    private static final char[] ENCODE_TABLE =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
                    .toCharArray();

    public static String encode(byte[] data) {
        if (data == null) {
            return "";
        }
        final int length = data.length;
        // Capacity equals the exact output length, e.g. 5 bytes give (7 / 3) * 4 = 8 chars.
        final StringBuilder out = new StringBuilder(((length + 2) / 3) * 4);
        int index = 0;
        while (index + 2 < length) {
            // Masking with 0xFF stops sign extension, so a negative byte contributes only its own
            // 8 bits.
            final int chunk = ((data[index] & 0xFF) << 16)
                    | ((data[index + 1] & 0xFF) << 8)
                    | (data[index + 2] & 0xFF);
            out.append(ENCODE_TABLE[(chunk >> 18) & 0x3F]);
            out.append(ENCODE_TABLE[(chunk >> 12) & 0x3F]);
            out.append(ENCODE_TABLE[(chunk >> 6) & 0x3F]);
            out.append(ENCODE_TABLE[chunk & 0x3F]);
            index += 3;
        }
        final int remaining = length - index;
        // One leftover byte gives 8 bits; two chars carry 12 bits (the low 4 are zero), padded
        // with "==".
        if (remaining == 1) {
            final int chunk = (data[index] & 0xFF) << 16;
            out.append(ENCODE_TABLE[(chunk >> 18) & 0x3F]);
            out.append(ENCODE_TABLE[(chunk >> 12) & 0x3F]);
            out.append("==");
        } else if (remaining == 2) {
            final int chunk = ((data[index] & 0xFF) << 16)
                    | ((data[index + 1] & 0xFF) << 8);
            out.append(ENCODE_TABLE[(chunk >> 18) & 0x3F]);
            out.append(ENCODE_TABLE[(chunk >> 12) & 0x3F]);
            out.append(ENCODE_TABLE[(chunk >> 6) & 0x3F]);
            out.append('=');
        }
        return out.toString();
    }

    public static byte[] decode(String text) {
        if (text == null) {
            return new byte[0];
        }
        // Trailing '=' padding is optional and stripped; leftover bits that
        // do not form a full byte are dropped.
        int end = text.length();
        while (end > 0 && text.charAt(end - 1) == '=') {
            end--;
        }
        // Each char holds 6 bits, so end * 6 / 8 bytes fit; e.g. 5 chars give 30 bits, which is 3
        // bytes, and the last 6 bits are dropped.
        final byte[] out = new byte[(end * 3) / 4];
        int bucket = 0;
        int bits = 0;
        int outIndex = 0;
        for (int index = 0; index < end; index++) {
            final int value = decodeChar(text.charAt(index));
            // Only trailing '=' is stripped, so an '=' or whitespace inside the text throws here.
            if (value < 0) {
                throw new IllegalArgumentException(
                        "invalid base64 char at " + index);
            }
            // Old bits shift past the top of the int, but only the lowest bits + 8 bits are ever
            // read, so that loss does not change the output.
            bucket = (bucket << 6) | value;
            bits += 6;
            if (bits >= 8) {
                bits -= 8;
                out[outIndex++] = (byte) ((bucket >> bits) & 0xFF);
            }
        }
        return out;
    }

    private static int decodeChar(char c) {
        if (c >= 'A' && c <= 'Z') {
            return c - 'A';
        }
        if (c >= 'a' && c <= 'z') {
            return c - 'a' + 26;
        }
        if (c >= '0' && c <= '9') {
            return c - '0' + 52;
        }
        if (c == '+') {
            return 62;
        }
        if (c == '/') {
            return 63;
        }
        return -1;
    }
}
