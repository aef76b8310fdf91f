/*
 * Maps free-form status strings to "up", "down" or "unknown", matching after trimming and ignoring
 * case, so " UP " gives "up" and null gives "unknown"; each value has a matching ARGB colour.
 */
package com.privebex.sdk.ui;

final class AppConnectivityStatus {
    static final String UP = "up";
    static final String DOWN = "down";
    static final String UNKNOWN = "unknown";
    static final int COLOR_UP = 0xFF10B981;
    static final int COLOR_DOWN = 0xFFEF4444;
    static final int COLOR_UNKNOWN = 0xFF9CA3AF;

    private AppConnectivityStatus() {}

    static boolean isUp(String status) { return status != null && UP.equalsIgnoreCase(status.trim()); }
    static boolean isDown(String status) { return status != null && DOWN.equalsIgnoreCase(status.trim()); }
    static String normalize(String status) {
        if (isUp(status)) return UP;
        if (isDown(status)) return DOWN;
        return UNKNOWN;
    }
}
