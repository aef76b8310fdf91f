/*
 * Reads the display size once at construction to decide compactness, then scales spacing and text
 * by 0.9 on compact screens and leaves them unchanged elsewhere.
 */
package com.privebex.sdk.ui;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Panel sizing that tightens on compact screens (shorter side under 400dp, such as a phone in
 * landscape). space() returns dp and text() returns sp.
 */
final class PanelMetrics {
    private final boolean compact;
    private final float scale;

    PanelMetrics(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // For example 1080 by 2340 pixels at density 3 gives a shorter side of 360dp, so the
        // screen is compact.
        compact = Math.min(dm.widthPixels, dm.heightPixels) / dm.density < 400f;
        scale = compact ? 0.9f : 1f;
    }

    boolean isCompact() {
        return compact;
    }

    /** A spacing in dp, scaled down on compact screens; for example 30 gives 27 there. */
    int space(float dp) {
        return Math.round(dp * scale);
    }

    /**
     * Not rounded, unlike space(); 16 becomes 14.4 on compact screens.
     */
    float text(float sp) {
        return sp * scale;
    }
}
