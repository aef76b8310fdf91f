package com.privebex.sdk.config;

import com.privebex.sdk.SdkInitException;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Detects config values that still carry a template placeholder marker.
 */
abstract class TemplateMarkers {
    /**
     * Each marker is matched as a lowercase substring anywhere in the value.
     */
    private static final List<String> MARKERS = Arrays.asList(
            "your_", "your-", "replace-with-", "gamecenter.example.com", "com.example.");

    /** Returns the first matching marker (lowercased) found in {@code value}, or null. */
    static String findTemplateMarker(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        // Locale.ROOT keeps the lowercasing the same whatever the device locale is.
        String lower = value.toLowerCase(Locale.ROOT);
        for (String marker : MARKERS) {
            if (lower.contains(marker)) {
                return marker;
            }
        }
        return null;
    }

    /**
     * Throws {@code CATALOG_INVALID} when {@code value} is non-empty and carries a template marker.
     */
    static void requireNoTemplate(String name, String value) {
        // Null or empty values never match, so an empty optional field passes.
        String marker = findTemplateMarker(value);
        if (marker != null) {
            throw new SdkInitException(
                    "CATALOG_INVALID",
                    name + " still holds the template value (matched \"" + marker
                            + "\"); fill in the production value before shipping");
        }
    }
}
