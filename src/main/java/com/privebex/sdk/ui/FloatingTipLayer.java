/*
 * Shows one fixed hint as a rounded text bubble and hides it on a timer. showTip accepts only the
 * trimmed allowed key, resets state through clear, sets the resolved text and posts a delayed
 * fade. The fade's callbacks compare a captured generation number with the current one. clear
 * bumps that counter, so any earlier pending fade or end action becomes a no-op. onMeasure caps
 * the bubble's width and line count to the padded area that applyInsets sets. onLayout then places
 * the bubble itself, centered horizontally with its vertical center near the top of that area.
 */
package com.privebex.sdk.ui;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Temporary floating tip layer placed near the top of the safe area.
 * Only handles the terms-required hint and auto-dismisses after a short delay.
 */
final class FloatingTipLayer extends FrameLayout {
    private static final String ALLOWED_TIP_KEY = "chsdk_terms_required_hint";
    private static final int BACKGROUND_COLOR = 0xD9000000;
    private static final float CENTER_FROM_SAFE_TOP = 0.18f;
    private static final int CORNER_RADIUS_DP = 14;
    private static final long FADE_OUT_MS = 240L;
    private static final int MAX_LINES = 3;
    private static final float MAX_WIDTH_RATIO = 0.8f;
    private static final int PAD_HORIZONTAL_DP = 18;
    private static final int PAD_VERTICAL_DP = 10;
    private static final int TEXT_COLOR = 0xFFFFFFFF;
    private static final int TEXT_SIZE_SP = 13;
    private static final long TIP_VISIBLE_MS = 2200L;

    /**
     * The delayed fade is posted to the main thread's looper.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TextView tipText;
    /**
     * Bumped by every clear. Callbacks posted by showTip compare it with the value they captured
     * to tell whether their tip is still the current one.
     */
    private long generation;

    FloatingTipLayer(Context context) {
        super(context);
        // Neither clickable nor focusable, so touches and focus reach the views beneath.
        // setWillNotDraw skips drawing for the layer itself, since only the child bubble paints.
        setClickable(false);
        setFocusable(false);
        bringToFront();
        setWillNotDraw(true);
        tipText = new TextView(context);
        tipText.setTextColor(TEXT_COLOR);
        tipText.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP);
        final int paddingX = UiMetrics.dp(context, PAD_HORIZONTAL_DP);
        final int paddingY = UiMetrics.dp(context, PAD_VERTICAL_DP);
        tipText.setPadding(paddingX, paddingY, paddingX, paddingY);
        GradientDrawable background = new GradientDrawable();
        background.setColor(BACKGROUND_COLOR);
        background.setCornerRadius(UiMetrics.dp(context, CORNER_RADIUS_DP));
        tipText.setBackground(background);
        tipText.setGravity(Gravity.CENTER);
        tipText.setMaxLines(MAX_LINES);
        tipText.setEllipsize(TextUtils.TruncateAt.END);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL | Gravity.TOP
        );
        addView(tipText, params);
        setVisibility(GONE);
    }

    void applyInsets(WindowInsets insets) {
        int left = insets.getStableInsetLeft();
        int top = insets.getStableInsetTop();
        int right = insets.getStableInsetRight();
        int bottom = insets.getStableInsetBottom();

        // Cutouts are only reported from API 28 on. Each side uses the larger of the stable inset
        // and the cutout's safe inset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && insets.getDisplayCutout() != null) {
            DisplayCutout cutout = insets.getDisplayCutout();
            left = Math.max(left, cutout.getSafeInsetLeft());
            top = Math.max(top, cutout.getSafeInsetTop());
            right = Math.max(right, cutout.getSafeInsetRight());
            bottom = Math.max(bottom, cutout.getSafeInsetBottom());
        }

        setPadding(left, top, right, bottom);
    }

    void clear() {
        generation += 1L;
        // Removes the pending fade runnable. The generation bump above also neutralizes an end
        // action already attached to a running fade.
        handler.removeCallbacksAndMessages(null);
        animate().withEndAction(null);
        animate().cancel();
        setVisibility(GONE);
        // Alpha is restored on both the layer and the text, because a finished fade leaves the
        // layer at 0 and the next tip must start fully opaque.
        setAlpha(1f);
        tipText.setAlpha(1f);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clearing on detach removes the posted callback, so nothing runs after the layer has left
        // its window.
        clear();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        int innerWidth = Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight());
        int innerHeight = Math.max(0, getHeight() - getPaddingTop() - getPaddingBottom());
        // The bubble is placed by hand here, overriding where FrameLayout's gravity put it, and it
        // is clipped to the padded area if measured larger.
        int childWidth = Math.min(tipText.getMeasuredWidth(), innerWidth);
        int childHeight = Math.min(tipText.getMeasuredHeight(), innerHeight);
        int childLeft = getPaddingLeft() + (innerWidth - childWidth) / 2;
        // Puts the bubble's vertical center at 18% of the padded height. Example: innerHeight
        // 1000, childHeight 60, paddingTop 50 gives 50 + round(180 − 30) = 200.
        int childTop = getPaddingTop() + Math.round(innerHeight * CENTER_FROM_SAFE_TOP - childHeight / 2f);
        // Keeps the bubble inside the padded area. Example: innerHeight 100, childHeight 60,
        // paddingTop 50 gives 50 + round(18 − 30) = 38, which is clamped up to 50.
        childTop = Math.max(getPaddingTop(), Math.min(childTop, getPaddingTop() + innerHeight - childHeight));
        tipText.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int contentWidth = Math.max(0, widthSize - getPaddingLeft() - getPaddingRight());
        // The bubble width is capped at 80% of the padded width. Example: 1000 px wide with 40 px
        // padding per side gives a maximum of 736 px.
        tipText.setMaxWidth((int) (contentWidth * MAX_WIDTH_RATIO));

        int contentHeight = Math.max(0, heightSize - getPaddingTop() - getPaddingBottom());
        // Works out the text height that fits by subtracting the bubble's own vertical padding.
        // When font padding is on, the extra space above the ascent and below the descent is
        // subtracted too.
        int tipVerticalPadding = tipText.getCompoundPaddingTop() + tipText.getCompoundPaddingBottom();
        int textHeight = Math.max(0, contentHeight - tipVerticalPadding);
        TextPaint paint = tipText.getPaint();
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        if (tipText.getIncludeFontPadding()) {
            textHeight = Math.max(
                    0,
                    textHeight - (metrics.ascent - metrics.top) - (metrics.bottom - metrics.descent)
            );
        }
        int lineHeight = Math.max(1, tipText.getLineHeight());
        // Example: 60 px of text height with a 20 px line height allows 3 lines, and 30 px allows
        // 1. The count stays between 1 and 3, so one line is kept even when nothing fits.
        int maxLines = Math.max(1, Math.min(MAX_LINES, textHeight / lineHeight));
        tipText.setMaxLines(maxLines);

        // The line and width limits are set before super, so the child is measured with them.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    void showTip(String rawTip) {
        if (rawTip == null || rawTip.isEmpty()) {
            return;
        }
        // Surrounding whitespace is ignored. Any other string shows nothing and leaves a tip that
        // is already visible untouched.
        String key = rawTip.trim();
        if (!ALLOWED_TIP_KEY.equals(key)) {
            return;
        }

        // clear runs first, so the generation captured below belongs to this tip alone and an
        // older tip's timer cannot hide it early.
        clear();
        final long shownGeneration = generation;
        CharSequence resolved = StringsOverride.resolveKnown(
                getContext(),
                ALLOWED_TIP_KEY,
                R.string.chsdk_terms_required_hint
        );
        tipText.setText(resolved);
        setVisibility(VISIBLE);
        bringToFront();
        tipText.setAlpha(1f);
        requestLayout();

        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A later clear or showTip has changed the generation, so this tip has already
                // been dismissed or replaced.
                if (shownGeneration != generation) {
                    return;
                }
                animate()
                        .alpha(0f)
                        .setDuration(FADE_OUT_MS)
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again because clear may run during the 240 ms fade.
                                if (shownGeneration == generation) {
                                    clear();
                                }
                            }
                        })
                        .start();
            }
        }, TIP_VISIBLE_MS);
    }
}
