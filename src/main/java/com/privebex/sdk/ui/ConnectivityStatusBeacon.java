/*
 * Draws a small status dot: a solid core circle in the color picked by setStatus, painted over a
 * radial glow that pulses in opacity and size while the status is up or down. The glow shader is
 * built lazily in onDraw from the current color, the view center and glowRadius. It is set back to
 * null whenever the size or status changes, so the next draw rebuilds it. A single looping
 * ValueAnimator writes the shared pulseAlpha and breath fields. syncAnimation runs it only while
 * the view is active, attached and visible in a visible window, and otherwise stops it and resets
 * both fields to their minimums.
 */
package com.privebex.sdk.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.View;
import android.view.animation.LinearInterpolator;

final class ConnectivityStatusBeacon extends View {
    private static final float CORE_DP = 6f;
    private static final float GLOW_RADIUS_DP = 6.6f;
    private static final float MAX_ALPHA = 0.87f;
    private static final float MAX_BREATH = 1.2f;
    private static final float MIN_ALPHA = 0.3f;
    private static final float MIN_BREATH = 0.85f;
    private static final long PULSE_PERIOD_MS = 2400L;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float coreDiameterDp;
    private final float glowRadiusDp;
    private ValueAnimator pulseAnimator;
    private RadialGradient glowGradient;
    private float coreRadius;
    private float glowRadius;
    private int coreColor = AppConnectivityStatus.COLOR_UNKNOWN;
    private float pulseAlpha = MIN_ALPHA;
    private float breath = MIN_BREATH;
    private boolean active;

    ConnectivityStatusBeacon(Context context, PanelMetrics metrics) {
        super(context);
        // Both values from metrics are kept in dp; onSizeChanged turns them into pixels with the
        // display density.
        coreDiameterDp = metrics.space(CORE_DP);
        glowRadiusDp = metrics.space(GLOW_RADIUS_DP);
        paint.setStyle(Paint.Style.FILL);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    private RadialGradient buildGlowGradient(float centerX, float centerY) {
        int color = coreColor;
        // Keeps the RGB of the core color and swaps its alpha for 0x66 at the middle stop. The
        // edge stop is the same RGB fully transparent, so with stops at 0, 0.45 and 0.72 the glow
        // is gone by 72% of the radius, and CLAMP keeps it transparent beyond that.
        int midGlow = ((color & 0x00FFFFFF) | 0x66000000);
        int edgeGlow = (color & 0x00FFFFFF);
        // The radius is floored at 1 px because RadialGradient rejects a radius of zero or less,
        // which glowRadius still is before the first onSizeChanged.
        return new RadialGradient(
                centerX,
                centerY,
                Math.max(1f, glowRadius),
                new int[] {color, midGlow, edgeGlow},
                new float[] {0f, 0.45f, 0.72f},
                Shader.TileMode.CLAMP
        );
    }

    private void startAnimation() {
        // Keeps repeated syncAnimation calls from stacking a second animator while one is already
        // pulsing.
        if (pulseAnimator != null && pulseAnimator.isRunning()) {
            return;
        }
        pulseAnimator = ValueAnimator.ofFloat(0f, 1f);
        pulseAnimator.setDuration(PULSE_PERIOD_MS);
        pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
        pulseAnimator.setInterpolator(new LinearInterpolator());
        pulseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float t = (Float) animation.getAnimatedValue();
                // Turns the linear 0..1 cycle into a triangle wave 0..1..0 and then eases it with
                // smoothstep, so each 2400 ms period rises for 1200 ms and falls for 1200 ms.
                // Example t = 0.25: triangle 0.5, pulse 0.5, alpha 0.3 + 0.5 × 0.57 = 0.585,
                // breath 0.85 + 0.5 × 0.35 = 1.025. At t = 0.5 both reach their maximums, 0.87 and
                // 1.2.
                float triangle = t < 0.5f ? t * 2f : (1f - t) * 2f;
                float pulse = triangle * triangle * (3f - 2f * triangle);
                pulseAlpha = MIN_ALPHA + pulse * (MAX_ALPHA - MIN_ALPHA);
                breath = MIN_BREATH + pulse * (MAX_BREATH - MIN_BREATH);
                invalidate();
            }
        });
        pulseAnimator.start();
    }

    private void stopAnimation() {
        if (pulseAnimator != null) {
            pulseAnimator.cancel();
            // Nulling the field makes startAnimation build a fresh animator next time.
            pulseAnimator = null;
        }
        // Resetting to the minimums leaves a dim, unscaled glow as the resting look for inactive
        // or hidden states.
        pulseAlpha = MIN_ALPHA;
        breath = MIN_BREATH;
        invalidate();
    }

    private void syncAnimation() {
        // Called on attach, on both visibility changes and on every status change, so this is the
        // one place that decides whether the pulse runs.
        boolean shouldAnimate = active
                && isAttachedToWindow()
                && getVisibility() == VISIBLE
                && getWindowVisibility() == VISIBLE;
        if (shouldAnimate) {
            startAnimation();
        } else {
            stopAnimation();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        syncAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling here stops the infinitely repeating animator once the view leaves its window.
        stopAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;

        // Built on the first draw after a reset, because the center and color it bakes in are only
        // settled by then.
        if (glowGradient == null) {
            glowGradient = buildGlowGradient(cx, cy);
        }
        paint.setShader(glowGradient);
        // The paint alpha scales the whole gradient's opacity, and breath scales the drawn radius
        // from 0.85 up to 1.2 times glowRadius.
        paint.setAlpha((int) (pulseAlpha * 255));
        canvas.drawCircle(cx, cy, glowRadius * breath, paint);

        // The shader has to be cleared, or the core would be filled with the gradient instead of
        // the flat color.
        paint.setShader(null);
        paint.setAlpha(255);
        paint.setColor(coreColor);
        canvas.drawCircle(cx, cy, coreRadius, paint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float resourcesDensity = getResources().getDisplayMetrics().density;
        // Example: a dp value of 6 at density 2 gives coreRadius 6 px, and 6.6 gives glowRadius
        // 13.2 px. The glow radius is never smaller than the core radius.
        coreRadius = Math.max(1f, coreDiameterDp * resourcesDensity / 2f);
        glowRadius = Math.max(coreRadius, glowRadiusDp * resourcesDensity);
        // The gradient's baked-in center and radius are now stale.
        glowGradient = null;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        syncAnimation();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        syncAnimation();
    }

    void setStatus(String status) {
        boolean up = AppConnectivityStatus.isUp(status);
        boolean down = AppConnectivityStatus.isDown(status);
        // Only a status recognized as up or down animates. Anything else shows the unknown color
        // with the static minimum glow.
        active = up || down;
        if (up) {
            coreColor = AppConnectivityStatus.COLOR_UP;
        } else if (down) {
            coreColor = AppConnectivityStatus.COLOR_DOWN;
        } else {
            coreColor = AppConnectivityStatus.COLOR_UNKNOWN;
        }
        glowGradient = null;
        invalidate();
        syncAnimation();
    }
}
