/*
 * Draws a non-interactive backdrop of six elliptical radial gradients over a solid surface colour,
 * optionally drifting on a 24 s cycle. When the view gets a size, onSizeChanged builds the
 * gradients for a viewport 1.4 times the view and offset by -0.2 of each dimension, then bakes
 * them into a half-resolution bitmap. onDraw stretches that bitmap over the viewport, or draws the
 * gradients directly if allocation failed. start() posts a tick that updates elapsed time and
 * invalidates every 40 ms; stop, pause and hide cancel it, and no drift runs while the system
 * animator scale is off.
 */
package com.privebex.sdk.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;

/**
 * Aurora 背景：ARGB_8888 预烘焙缓存位图 + 24s 漂移动画。
 */
final class AuroraBackgroundView extends View {
    private static final long CYCLE_MS = 24000L;
    /**
     * For w = 1000 the viewport runs from -200 to 1200, a 200 px margin on each side, while the
     * drift moves by at most 3% of the width (30 px) and never scales below 1.
     */
    private static final float VIEWPORT_SCALE = 1.40f;
    private static final float VIEWPORT_OFFSET = -0.20f;
    /** 预烘焙位图相对 viewport 的缩放；绘制时以双线性过滤放大 */
    private static final float BAKE_SCALE = 0.5f;
    /**
     * 40 ms gives about 25 redraws per second.
     */
    private static final long ANIM_FRAME_INTERVAL_MS = 40L;

    private final Paint layerPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Matrix layerMatrix = new Matrix();
    private final Matrix animMatrix = new Matrix();
    private final RectF viewport = new RectF();
    /**
     * Elapsed time comes from the clock, not a frame count, so skipped frames don't slow the
     * drift; the tick stops reposting itself once running is false.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!running) return;
            elapsedMs = SystemClock.uptimeMillis() - startMs;
            invalidate();
            postOnAnimationDelayed(this, ANIM_FRAME_INTERVAL_MS);
        }
    };

    private final int surfaceColor;
    private final int[] colors = new int[6];

    private final RadialGradient[] gradients = new RadialGradient[6];
    private Bitmap baked;
    /**
     * Keeps onDraw from retrying a failed allocation on every frame; onDetachedFromWindow clears
     * it.
     */
    private boolean bakeFailed;

    private long startMs;
    private long elapsedMs;
    private boolean running;
    private boolean animationsEnabled = true;
    private int cachedWidth;
    private int cachedHeight;

    AuroraBackgroundView(Context context, Theme theme) {
        super(context);
        surfaceColor = theme.surfaceBackground;
        colors[0] = theme.blobMint;
        colors[1] = theme.blobBlue;
        colors[2] = theme.blobCoral;
        colors[3] = theme.blobPink;
        colors[4] = theme.blobCyan;
        colors[5] = theme.blobGold;
        // Read at construction; start() reads it again.
        animationsEnabled = !animationsDisabled(context);
        setClickable(false);
        setFocusable(false);
        layerPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Disabled if the animator API reports animators off or the global duration scale is 0; if the
     * setting can't be read, animations count as enabled.
     */
    static boolean animationsDisabled(Context context) {
        try {
            if (!ValueAnimator.areAnimatorsEnabled()) return true;
        } catch (Throwable ignored) {
        }
        try {
            float scale = Settings.Global.getFloat(context.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
            return scale == 0f;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private void applyDriftTransform(Canvas canvas, int w, int h) {
        // A triangle wave over the cycle: elapsed 6000 and 18000 both give 0.25 then 0.5, so the
        // second half plays the first half backwards.
        float p = (elapsedMs % CYCLE_MS) / (float) CYCLE_MS;
        if (p >= 0.5f) p = 1f - p;
        p *= 2f;
        p = easeInOut(p);
        float tx, ty, scale, rotate;
        // Two keyframe legs: 0 to 0.5 moves to (-3% w, -2% h) at scale 1.035 and -1 degree, then
        // 0.5 to 1 moves to (+1% w, 0) at scale 1.015 and +1 degree.
        if (p <= 0.5f) {
            float t = p / 0.5f;
            tx = lerp(0f, -w * 0.03f, t);
            ty = lerp(0f, -h * 0.02f, t);
            scale = lerp(1.000f, 1.035f, t);
            rotate = lerp(0f, -1f, t);
        } else {
            float t = (p - 0.5f) / 0.5f;
            tx = lerp(-w * 0.03f, w * 0.01f, t);
            ty = lerp(-h * 0.02f, 0f, t);
            scale = lerp(1.035f, 1.015f, t);
            rotate = lerp(-1f, 1f, t);
        }
        float px = w * 0.5f;
        float py = h * 0.5f;
        // Canvas.concat 对当前矩阵做 preConcat；post 的顺序即对象变换顺序：
        // translate -> scale(about center) -> rotate(about center)。
        animMatrix.reset();
        animMatrix.postTranslate(tx, ty);
        animMatrix.postScale(scale, scale, px, py);
        animMatrix.postRotate(rotate, px, py);
        canvas.concat(animMatrix);
    }

    private void bakeGradients(int w, int h) {
        float vw = w * VIEWPORT_SCALE;
        float vh = h * VIEWPORT_SCALE;
        // For a 1080 x 2400 view: viewport 1512 x 3360, bitmap 756 x 1680; the max(1, ...) keeps
        // tiny sizes valid.
        int bw = Math.max(1, Math.round(vw * BAKE_SCALE));
        int bh = Math.max(1, Math.round(vh * BAKE_SCALE));
        // An existing bitmap of the same size is reused without redrawing.
        if (baked != null && !baked.isRecycled()
                && baked.getWidth() == bw && baked.getHeight() == bh) {
            return;
        }
        recycleBaked();
        try {
            // Throwable also catches an out-of-memory error; drawing then falls back to drawLayers
            // on every frame.
            baked = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
        } catch (Throwable error) {
            bakeFailed = true;
            return;
        }
        Canvas bitmapCanvas = new Canvas(baked);
        // 离屏坐标系仍用大 viewport（w*1.4），再整体缩放到小位图，保持与实时渐变一致
        float scaleToSmall = bw / vw;
        bitmapCanvas.scale(scaleToSmall, scaleToSmall);
        bitmapCanvas.translate(-w * VIEWPORT_OFFSET, -h * VIEWPORT_OFFSET);
        drawLayers(bitmapCanvas, w, h);
    }

    private RadialGradient createEllipseGradient(
            int color,
            float stop0,
            float stop1,
            float cx,
            float cy,
            float radiusX,
            float radiusY
    ) {
        // The colour's own alpha is discarded: the ellipse is fully opaque out to stop0 and fades
        // to fully transparent at stop1, and CLAMP keeps it transparent beyond.
        int rgb = color & 0xFFFFFF;
        int opaque = 0xFF000000 | rgb;
        int transparent = rgb;
        // A unit circle at the origin; the local matrix scales it to radiusX by radiusY before
        // moving it, so the centre offset is not scaled.
        RadialGradient shader = new RadialGradient(
                0f,
                0f,
                1f,
                new int[]{opaque, opaque, transparent},
                new float[]{0f, stop0, stop1},
                Shader.TileMode.CLAMP
        );
        layerMatrix.reset();
        layerMatrix.postScale(radiusX, radiusY);
        layerMatrix.postTranslate(cx, cy);
        shader.setLocalMatrix(layerMatrix);
        return shader;
    }

    private void drawLayers(Canvas canvas, int w, int h) {
        float vw = w * VIEWPORT_SCALE;
        float vh = h * VIEWPORT_SCALE;
        float left = w * VIEWPORT_OFFSET;
        float top = h * VIEWPORT_OFFSET;
        float right = left + vw;
        float bottom = top + vh;
        // Later entries paint over earlier ones, so pink ends on top.
        int[] order = {5, 4, 2, 1, 0, 3}; // gold, cyan, coral, blue, mint, pink
        for (int idx : order) {
            Shader gradient = gradients[idx];
            if (gradient != null) {
                layerPaint.setShader(gradient);
                // Every layer fills the whole viewport; its transparent outer part lets the lower
                // layers show through.
                canvas.drawRect(left, top, right, bottom, layerPaint);
            }
        }
        layerPaint.setShader(null);
    }

    private static float easeInOut(float t) {
        if (t <= 0f) return 0f;
        if (t >= 1f) return 1f;
        // Cosine easing: 0.5 stays 0.5, 0.25 becomes about 0.146.
        return 0.5f * (1f - (float) Math.cos(Math.PI * t));
    }

    private void initGradients(int w, int h) {
        float vw = w * VIEWPORT_SCALE;
        float vh = h * VIEWPORT_SCALE;
        float left = w * VIEWPORT_OFFSET;
        float top = h * VIEWPORT_OFFSET;
        // Each centre sits on a corner or edge of the viewport, with radii given as fractions of
        // the viewport size.
        gradients[5] = createEllipseGradient(colors[5], 0.26f, 0.78f, left + vw * 0.00f, top + vh * 1.00f, vw * 0.78f, vh * 0.74f);
        gradients[4] = createEllipseGradient(colors[4], 0.22f, 0.78f, left + vw * 0.78f, top + vh * 1.00f, vw * 0.62f, vh * 0.60f);
        gradients[2] = createEllipseGradient(colors[2], 0.18f, 0.74f, left + vw * 1.00f, top + vh * 0.12f, vw * 0.50f, vh * 0.48f);
        gradients[1] = createEllipseGradient(colors[1], 0.26f, 0.76f, left + vw * 1.00f, top + vh * 0.00f, vw * 0.78f, vh * 0.72f);
        gradients[0] = createEllipseGradient(colors[0], 0.28f, 0.76f, left + vw * 0.00f, top + vh * 0.00f, vw * 0.84f, vh * 0.84f);
        gradients[3] = createEllipseGradient(colors[3], 0.28f, 0.76f, left + vw * 1.00f, top + vh * 1.00f, vw * 0.70f, vh * 0.72f);
    }

    private static float lerp(float a, float b, float t) { return a + (b - a) * t; }

    private void recycleBaked() {
        if (baked != null) {
            baked.recycle();
            baked = null;
        }
    }

    private void setRenderEffectCompat(RenderEffect effect) {
        // RenderEffect exists only from API 31; below that the call does nothing.
        if (Build.VERSION.SDK_INT >= 31) setRenderEffect(effect);
    }

    void hide() {
        pause();
        setRenderEffectCompat(null);
        setVisibility(View.GONE);
    }

    @Override protected void onDetachedFromWindow() {
        stop();
        // The bitmap is freed and bakeFailed cleared, so onDraw bakes again after a reattach,
        // while the gradients are kept.
        recycleBaked();
        bakeFailed = false;
        super.onDetachedFromWindow();
    }

    @Override protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) return;
        // Rebuilds if the size changed without onSizeChanged running, or the gradients were never
        // built.
        if (w != cachedWidth || h != cachedHeight || gradients[0] == null) {
            onSizeChanged(w, h, cachedWidth, cachedHeight);
        }
        // Covers a bitmap freed on detach.
        if (baked == null && !bakeFailed) {
            bakeGradients(w, h);
        }

        canvas.drawColor(surfaceColor);
        canvas.save();
        if (animationsEnabled) applyDriftTransform(canvas, w, h);
        // 优先绘制预烘焙位图；若烘焙失败则逐帧画渐变层。
        if (baked != null && !baked.isRecycled()) {
            float vx = w * VIEWPORT_OFFSET;
            float vy = h * VIEWPORT_OFFSET;
            float vw = w * VIEWPORT_SCALE;
            float vh = h * VIEWPORT_SCALE;
            viewport.set(vx, vy, vx + vw, vy + vh);
            // A null source rectangle stretches the whole bitmap over the viewport; bitmap
            // filtering smooths the 2x upscale.
            canvas.drawBitmap(baked, null, viewport, bitmapPaint);
        } else {
            drawLayers(canvas, w, h);
        }
        canvas.restore();
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w <= 0 || h <= 0) return;
        cachedWidth = w;
        cachedHeight = h;
        initGradients(w, h);
        bakeGradients(w, h);
    }
    void onPointer(float x, float y) {}
    void resetPointer() {}
    void showStatic() { setVisibility(View.VISIBLE); invalidate(); }
    /**
     * If animations are now off, shows one static frame and cancels any pending tick.
     */
    void start() {
        animationsEnabled = !animationsDisabled(getContext());
        showStatic();
        if (!animationsEnabled) {
            running = false;
            removeCallbacks(tick);
            return;
        }
        // A start while already running keeps the current timeline instead of restarting it.
        if (running) return;
        running = true;
        startMs = SystemClock.uptimeMillis();
        elapsedMs = 0L;
        removeCallbacks(tick);
        postOnAnimationDelayed(tick, ANIM_FRAME_INTERVAL_MS);
    }
    /**
     * stop and pause keep elapsedMs, so the last drift pose stays drawn until the next start
     * resets it to 0.
     */
    void stop() { running = false; removeCallbacks(tick); invalidate(); }
    void pause() { running = false; removeCallbacks(tick); invalidate(); }
    void setBackdropBlur(boolean enabled) {
        if (Build.VERSION.SDK_INT >= 31) {
            // 8 dp blur on both axes; passing false removes the effect.
            setRenderEffectCompat(enabled ? RenderEffect.createBlurEffect(UiMetrics.dp(getContext(), 8), UiMetrics.dp(getContext(), 8), Shader.TileMode.CLAMP) : null);
        }
    }
}
