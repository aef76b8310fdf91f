/*
 * Builds the fixed set of colours, sizes and flags for the built-in UI from a JSON asset. load
 * reads the text at the current asset path and parses it, then hands the object, or an empty one,
 * to the private constructor. The constructor reads every field through color() or an opt* call,
 * each with its own built-in default. setAssetPath affects only later load calls; Theme objects
 * built earlier keep their values.
 */
package com.privebex.sdk.ui;

import android.content.Context;
import android.graphics.Color;

import com.privebex.sdk.core.AssetReader;

import org.json.JSONObject;

/**
 * Colours and sizes of the built-in UI. The theme asset is a flat JSON object keyed by field name;
 * colours are "#RRGGBB" / "#AARRGGBB" strings or ARGB numbers. A missing asset, a missing field or
 * a value that cannot be read keeps the built-in value.
 */
final class Theme {
    /**
     * Volatile, so a path set on one thread is seen by a later load on another thread; load reads
     * it once per call.
     */
    private static volatile String assetPath = "config/chgamesdk_theme.json";

    final int surfaceBackground;
    final int blobMint;
    final int blobBlue;
    final int blobCoral;
    final int blobPink;
    final int blobCyan;
    final int blobGold;
    final boolean fluidBackground;
    final int cardBackground;
    final int cardCornerDp;
    final int cardWidthPercent;
    final int dialogBackdrop;
    final int primaryText;
    final int secondaryText;
    final float titleSp;
    final float bodySp;
    final int accentButton;
    final int accentButtonText;
    final int secondaryButton;
    final int secondaryButtonText;
    final int progress;

    /**
     * The constructor needs a non-null object, which load always supplies. Every read uses opt*,
     * so a missing key never throws.
     */
    private Theme(JSONObject o) {
        surfaceBackground = color(o, "surfaceBackground", 0xFFF5F7FB);
        blobMint = color(o, "blobMint", 0xFFBFF0DE);
        blobBlue = color(o, "blobBlue", 0xFFC3D8FF);
        blobCoral = color(o, "blobCoral", 0xFFFFD3C7);
        blobPink = color(o, "blobPink", 0xFFF8D0E8);
        blobCyan = color(o, "blobCyan", 0xFFC2EEF6);
        blobGold = color(o, "blobGold", 0xFFFFE9B8);
        fluidBackground = o.optBoolean("fluidBackground", true);
        cardBackground = color(o, "cardBackground", 0xF7FFFFFF);
        // optInt truncates a fractional number (28.9 gives 28) and does no range check, so a
        // cardWidthPercent of 150 is passed on as it is.
        cardCornerDp = o.optInt("cardCornerDp", 28);
        cardWidthPercent = o.optInt("cardWidthPercent", 82);
        dialogBackdrop = color(o, "dialogBackdrop", 0x66101828);
        primaryText = color(o, "primaryText", 0xFF1F2937);
        secondaryText = color(o, "secondaryText", 0xFF6B7280);
        // An optDouble result such as 20.5 is narrowed to a float.
        titleSp = (float) o.optDouble("titleSp", 20);
        bodySp = (float) o.optDouble("bodySp", 14);
        accentButton = color(o, "accentButton", 0xFF1A73E8);
        accentButtonText = color(o, "accentButtonText", 0xFFFFFFFF);
        secondaryButton = color(o, "secondaryButton", 0xFFFFFFFF);
        secondaryButtonText = color(o, "secondaryButtonText", 0xFF3C4043);
        progress = color(o, "progress", 0xFF1A73E8);
    }

    static void setAssetPath(String path) {
        assetPath = path;
    }

    /** Never throws; anything unreadable yields the built-in theme. */
    static Theme load(Context context) {
        JSONObject o = null;
        try {
            String text = AssetReader.read(context, assetPath);
            // A null text leaves o null. Text that is not a JSON object throws here and is caught
            // below, so both cases end in the built-in theme.
            if (text != null) o = new JSONObject(text);
        } catch (Throwable ignored) {
        }
        return new Theme(o != null ? o : new JSONObject());
    }

    /**
     * Strings go through Color.parseColor, so "#80FFFFFF" gives 0x80FFFFFF and "#FFFFFF" gets full
     * alpha. An unparsable string throws IllegalArgumentException, which is caught. A boolean,
     * array or object matches neither branch and returns the fallback.
     */
    private static int color(JSONObject o, String key, int fallback) {
        Object value = o.opt(key);
        try {
            if (value instanceof String) return Color.parseColor((String) value);
            // A long such as 4294967295 keeps its low 32 bits, which are the ARGB value.
            if (value instanceof Number) return (int) ((Number) value).longValue();
        } catch (RuntimeException ignored) {
        }
        return fallback;
    }
}
