/*
 * Converts window size and display density into pixel sizes for layout. Window width and height
 * come from the current window metrics when the context is an Activity on Android R or later, and
 * otherwise from resource display metrics. The content and card helpers subtract insets from those
 * sizes and clamp at zero, while dp and sp scale a value by density.
 */
package com.privebex.sdk.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.WindowMetrics;

final class UiMetrics {

    private UiMetrics() {
    }

    static int availableWindowWidth(Context context) {
        if (
            Build.VERSION.SDK_INT
                >= Build.VERSION_CODES.R
                && context instanceof Activity
        ) {
            try {
                WindowMetrics metrics =
                    ((Activity) context)
                        .getWindowManager()
                        .getCurrentWindowMetrics();
                // Any exception here falls back to the display metrics width below.
                return metrics.getBounds().width();
            } catch (Exception ignored) {
            }
        }
        return context
            .getResources()
            .getDisplayMetrics()
            .widthPixels;
    }

    static int screenWidthPercent(
        Context context,
        int percent
    ) {
        // Multiplication happens before division so small percents keep precision; for example,
        // width 1080 at 33 percent gives 35640 / 100 = 356. The percent is not clamped here.
        return availableWindowWidth(context)
            * percent
            / 100;
    }

    static int contentWidthPx(
        Context context,
        int horizontalSafeInsetPx,
        int horizontalCutoutInsetPx
    ) {
        // Clamped at zero so insets larger than the window never give a negative width.
        return Math.max(
            0,
            availableWindowWidth(context)
                - horizontalSafeInsetPx
                - horizontalCutoutInsetPx
        );
    }

    static int contentHeightPx(
        Context context,
        int verticalSafeInsetPx,
        int verticalCutoutInsetPx
    ) {
        return Math.max(
            0,
            screenHeight(context)
                - verticalSafeInsetPx
                - verticalCutoutInsetPx
        );
    }

    static int sharedCardWidthPx(
        Context context,
        int horizontalSafeInsetPx,
        int horizontalCutoutInsetPx,
        int percent,
        int maxDp
    ) {
        int contentWidth = contentWidthPx(
            context,
            horizontalSafeInsetPx,
            horizontalCutoutInsetPx
        );
        // The percent is clamped to 1..100 before use; for example, content of 1000 px at 90
        // percent gives 900 px.
        int percentWidth = contentWidth
            * Math.max(1, Math.min(100, percent))
            / 100;
        // Converted to dp only to decide whether the maxDp cap applies; for example, 1000 px at
        // density 2.5 is 400 dp, so no cap.
        float contentWidthDp = contentWidth
            / context.getResources()
                .getDisplayMetrics()
                .density;
        // 内容宽度达到 600dp 时以 maxDp 为上限
        if (contentWidthDp >= 600f) {
            // For example, content of 1800 px at density 2 is 900 dp, so with percent 90 and maxDp
            // 560 the result is min(1120, 1620) = 1120 px.
            return Math.min(dp(context, maxDp), percentWidth);
        }
        return percentWidth;
    }

    static int screenHeight(Context context) {
        if (
            Build.VERSION.SDK_INT
                >= Build.VERSION_CODES.R
                && context instanceof Activity
        ) {
            try {
                WindowMetrics metrics =
                    ((Activity) context)
                        .getWindowManager()
                        .getCurrentWindowMetrics();
                // Uses the same fallback rule as the width lookup; contentHeightPx builds on this
                // height.
                return metrics.getBounds().height();
            } catch (Exception ignored) {
            }
        }
        return context
            .getResources()
            .getDisplayMetrics()
            .heightPixels;
    }

    static int dp(Context context, int value) {
        // Rounds to the nearest pixel; for example, 16 dp at density 2.625 is 42 px.
        return Math.round(
            value
                * context.getResources()
                    .getDisplayMetrics()
                    .density
        );
    }

    static int sp(Context context, int value) {
        // Uses scaledDensity, which includes the user font scale, so the result can differ from dp
        // for the same value.
        return Math.round(
            value
                * context.getResources()
                    .getDisplayMetrics()
                    .scaledDensity
        );
    }

    static void contentDescription(
        View view,
        Context context,
        String key
    ) {
        // A null resolution leaves any existing content description untouched.
        String text = StringsOverride.resolve(
            context,
            key
        );
        if (text != null) {
            view.setContentDescription(text);
        }
    }
}
