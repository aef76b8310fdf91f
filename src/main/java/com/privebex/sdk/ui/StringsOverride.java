/*
 * Keeps a process-wide map of text overrides loaded from a JSON asset and resolves UI string keys
 * against it first, then against string resources found by name. load() builds a fresh map and
 * publishes it with a single volatile write, so resolve() on another thread sees either the old
 * map or the complete new one.
 */
package com.privebex.sdk.ui;

import android.content.Context;
import android.content.res.Resources;

import com.privebex.sdk.core.AssetReader;

import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * UI text lookup: a string from the override asset (a flat JSON object of key to text) wins over
 * the string resource of the same name.
 */
final class StringsOverride {
    private static final String RES_PACKAGE = "com.privebex.sdk.ui";
    /**
     * Empty until the first load().
     */
    private static volatile Map<String, String> overrides = Collections.emptyMap();

    private StringsOverride() {
    }

    /** Replaces the overrides with the asset's; an empty path or unreadable asset clears them. */
    static void load(Context context, String assetPath) {
        Map<String, String> loaded = new HashMap<>();
        try {
            String text = AssetReader.read(context, assetPath);
            if (text != null) {
                JSONObject o = new JSONObject(text);
                for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // optString gives the string form of a non-string value, so a number 5 becomes
                    // "5".
                    loaded.put(key, o.optString(key));
                }
            }
        } catch (Throwable ignored) {
        }
        overrides = loaded;
    }

    /** The override, else the string resource named key, else null. */
    static String resolve(Context context, String key) {
        if (key == null || key.isEmpty()) return null;
        String value = overrides.get(key);
        if (value != null) return value;
        try {
            Resources res = context.getResources();
            int id = res.getIdentifier(key, "string", RES_PACKAGE);
            // Merged into an app, the library's resources live in the app's package.
            if (id == 0) id = res.getIdentifier(key, "string", context.getPackageName());
            return id == 0 ? null : res.getString(id);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Uses a known resource id instead of a name lookup, and has no catch, unlike resolve().
     */
    static String resolveKnown(Context context, String key, int resId) {
        String value = overrides.get(key);
        return value != null ? value : context.getString(resId);
    }
}
