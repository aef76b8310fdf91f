/*
 * Full-screen loading overlay: a transparent, clickable FrameLayout that centres a card holding a
 * spinning orb, a title, a status line, a progress bar and a percentage label, with a shadow view
 * beneath the card. showProgress reads a JSON payload, turns its statusKey into localized text and
 * moves the bar only upward, easing each increase over a short animation; showRetryProgress resets
 * the bar to zero. While the overlay is shown, three timers run on the main thread: the
 * handler-posted ellipsis ticker, the sheen animator that sweeps a highlight across the filled
 * bar, and the orb's own rotation ticker, which follows the view's visibility. dismiss fades the
 * overlay out and then calls hide, which stops the timers at once; insets and size changes
 * recompute the card width.
 */
package com.privebex.sdk.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Loading modal:
 *
 * - Transparent background.
 * - Centred card with a soft shadow drawn behind it.
 * - Header: localized loading title.
 * - Status line tied to the reported stage, with animated trailing dots.
 * - Rounded progress bar with a soft sheen sweep and a percentage label.
 */
final class LoadingOverlay extends FrameLayout {

    /**
     * One dot is added every 350 ms and the count wraps after three, so a full "", ".", "..",
     * "..." cycle takes 1.4 s.
     */
    private static final long ELLIPSIS_INTERVAL_MS = 350;
    // Time spent easing the progress bar towards a new, higher stage.
    private static final long PROGRESS_ANIM_MS = 200;
    /**
     * Length of one sweep; with REVERSE repeat the highlight crosses left to right in 2200 ms and
     * then returns in another 2200 ms.
     */
    private static final long SHEEN_ANIM_MS = 2200;

    private final Theme theme;

    /**
     * Added at child index 0 so it draws before, and therefore beneath, the card it is given as
     * its target.
     */
    private final ModalCardShadowView cardShadow;
    private final LinearLayout card;
    private final TextView loadingText;
    private final TextView statusText;
    private final TextView percentText;
    private final ProgressBar progressBar;
    /**
     * One instance serves as the bar's progress drawable; applyProgress and the sheen animator
     * both write into it directly.
     */
    private final SheenProgressDrawable sheenDrawable = new SheenProgressDrawable();

    /**
     * Bound to the main looper, so the ellipsis ticker touches views on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs a plain 0→1 fraction; the endpoints are read from animFromProgress and shownProgress on
     * every frame.
     */
    private final ValueAnimator progressAnimator = ValueAnimator.ofFloat(0f, 1f);
    private final ValueAnimator sheenAnimator = ValueAnimator.ofFloat(0f, 1f);

    /**
     * visible is set by the show methods and cleared only by hide, so during a dismiss fade
     * visible and dismissed are both true.
     */
    private boolean visible;
    private boolean dismissed;
    /**
     * Target percentage, which can be ahead of what the bar shows while progressAnimator runs;
     * only showRetryProgress lowers it.
     */
    private int shownProgress = 0;
    /**
     * Start point of the running progress animation.
     */
    private int animFromProgress = 0;
    private int ellipsisDots = 0;
    private String statusLabel = "";
    /**
     * Kept symmetric by applyInsets so the card stays centred.
     */
    private int insetTop;
    private int insetBottom;
    private int insetLeft;
    private int insetRight;

    /**
     * Reschedules itself after each tick and keeps going until stopTickers removes it from the
     * handler.
     */
    private final Runnable ellipsisTicker = new Runnable() {
        @Override
        public void run() {
            ellipsisDots = (ellipsisDots + 1) % 4;
            updateEllipsis();
            handler.postDelayed(this, ELLIPSIS_INTERVAL_MS);
        }
    };

    /**
     * The overlay starts GONE and appears only through showProgress or showRetryProgress.
     */
    LoadingOverlay(Context context, Theme theme) {
        super(context);
        this.theme = theme;
        setBackgroundColor(Color.TRANSPARENT);
        // A clickable view consumes touch events, so taps land on the overlay and do not reach
        // views beneath it while it is shown.
        setClickable(true);
        setFocusable(true);
        setVisibility(GONE);

        card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = UiMetrics.dp(context, 28);
        card.setPadding(padding, UiMetrics.dp(context, 36), padding, UiMetrics.dp(context, 32));
        PriveBexSdkUiRoot.setCardBackground(card, theme);
        // The card draws no system shadow of its own; the soft shadow is
        // rendered by ModalCardShadowView below the card.
        card.setElevation(0f);

        // The orb starts and stops its own rotation from its attach and visibility callbacks;
        // nothing here drives it.
        LoadingOrbView orbView = new LoadingOrbView(context);

        loadingText = new TextView(context);
        // Resolved once, at construction.
        loadingText.setText(StringsOverride.resolve(getContext(), "chsdk_loading_title"));
        loadingText.setTextColor(theme.primaryText);
        loadingText.setTextSize(TypedValue.COMPLEX_UNIT_SP, theme.titleSp);
        loadingText.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        loadingText.setGravity(Gravity.CENTER);
        loadingText.setLetterSpacing(-0.02f);

        statusText = new TextView(context);
        statusText.setTextColor(theme.secondaryText);
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, theme.bodySp);
        statusText.setGravity(Gravity.CENTER);

        percentText = new TextView(context);
        percentText.setTextColor(theme.primaryText);
        percentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        percentText.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        percentText.setGravity(Gravity.CENTER);
        percentText.setText("0%");

        // The horizontal style makes the bar determinate; its default drawable is then replaced by
        // the sheen drawable.
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        sheenDrawable.setCornerRadius(UiMetrics.dp(context, 3));
        progressBar.setProgressDrawable(sheenDrawable);
        // A max of 100 makes the progress value a percentage, which applyProgress divides by 100
        // for the drawable.
        progressBar.setMax(100);
        progressBar.setProgress(0);
        // The drawable does not react to level changes, so its fraction has to be pushed
        // explicitly alongside setProgress.
        sheenDrawable.setProgress(0f);

        // Computed while all insets are still zero; recalculateLayout updates the width once
        // insets arrive or the size changes.
        int cardWidthPx = cardWidthPx(context);
        LinearLayout.LayoutParams cardParams =
                new LinearLayout.LayoutParams(cardWidthPx, ViewGroup.LayoutParams.WRAP_CONTENT);
        // addView below replaces these with FrameLayout parameters, which recalculateLayout
        // depends on when it casts.
        card.setLayoutParams(cardParams);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);

        // 38 dp square orb with an 18 dp gap above the title.
        int orbSize = UiMetrics.dp(context, 38);
        LinearLayout.LayoutParams orbParams = new LinearLayout.LayoutParams(orbSize, orbSize);
        orbParams.setMargins(0, 0, 0, UiMetrics.dp(context, 18));
        content.addView(orbView, orbParams);
        content.addView(loadingText, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        statusParams.setMargins(0, UiMetrics.dp(context, 8), 0, 0);
        content.addView(statusText, statusParams);

        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                UiMetrics.dp(context, 6)
        );
        // The bar is 6 dp tall, with 24 dp above it and 12 dp before the percentage label.
        progressParams.setMargins(0, UiMetrics.dp(context, 24), 0, UiMetrics.dp(context, 12));
        content.addView(progressBar, progressParams);
        content.addView(percentText, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        // Gravity.CENTER centres the card inside the overlay's inset padding.
        LayoutParams centerParams = new LayoutParams(
                cardWidthPx,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
        );
        card.addView(content, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        addView(card, centerParams);
        cardShadow = new ModalCardShadowView(context);
        cardShadow.setTarget(card);
        // Spans the whole overlay so the shadow can extend beyond the card's edges.
        addView(cardShadow, 0, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        progressAnimator.setDuration(PROGRESS_ANIM_MS);
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = (float) animation.getAnimatedValue();
                // Interpolates between the old and new target. For example, from 20 to 60 at
                // fraction = 0.5 the bar shows 20 + round(40 × 0.5) = 40.
                int current = animFromProgress + Math.round((shownProgress - animFromProgress) * fraction);
                applyProgress(current);
            }
        });

        // INFINITE with REVERSE makes the value run 0→1→0 repeatedly instead of jumping back to 0.
        sheenAnimator.setDuration(SHEEN_ANIM_MS);
        sheenAnimator.setRepeatCount(ValueAnimator.INFINITE);
        sheenAnimator.setRepeatMode(ValueAnimator.REVERSE);
        sheenAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                sheenDrawable.setSheenPosition((float) animation.getAnimatedValue());
            }
        });
    }

    /**
     * Keeps bar, drawable and label in step; for example 45 gives bar progress 45, drawable
     * fraction 0.45 and the text "45%".
     */
    private void applyProgress(int progress) {
        progressBar.setProgress(progress);
        sheenDrawable.setProgress(progress / 100f);
        percentText.setText(progress + "%");
    }

    // region API

    void showProgress(String payloadJson) {
        JSONObject payload = PriveBexSdkUiRoot.safePayload(payloadJson);
        // A missing statusKey becomes "", which localizedStage maps to the default label; the
        // label updates even when the progress is ignored.
        statusLabel = localizedStage(payload.optString("statusKey", ""));

        // Lower values are dropped, so the bar never moves backwards: with 60 shown, a payload of
        // 40 leaves bar and label at 60.
        int progress = payload.optInt("progress", 0);
        int previous = shownProgress;
        if (progress >= previous) {
            shownProgress = progress;
            // Animate smoothly upward when the bridge delivers a higher stage so
            // the bar covers the intermediate percentages instead of jumping.
            if (progress > previous) {
                animFromProgress = previous;
                // A start while already running restarts at fraction 0, easing from the previous
                // target to the new one.
                progressAnimator.start();
            } else {
                // An equal value is applied directly, which also covers a first payload of 0.
                applyProgress(progress);
            }
        }
        visible = true;
        dismissed = false;
        // A dismiss fade still running is cancelled, so its end action cannot hide the overlay.
        animate().cancel();
        // A cancelled fade can leave the alpha partway down, so it is restored before the overlay
        // is shown.
        setAlpha(1f);
        setVisibility(VISIBLE);

        // The text is refreshed immediately rather than waiting for the first tick.
        updateEllipsis();
        // startTickers removes any queued ticker first, so repeated calls never stack tickers.
        startTickers();
        startSheenIfEnabled();
    }

    /** Reset to 0% with the default stage label. */
    void showRetryProgress() {
        statusLabel = localizedStage("");
        // Resetting the target bypasses the upward-only rule, so later payloads animate up from 0.
        shownProgress = 0;
        applyProgress(0);
        visible = true;
        dismissed = false;
        animate().cancel();
        setAlpha(1f);
        setVisibility(VISIBLE);
        updateEllipsis();
        startTickers();
        startSheenIfEnabled();
    }

    /**
     * dismissed is set at once, but visible stays true until the 220 ms fade ends and hide runs;
     * the dots freeze where they are.
     */
    void dismiss() {
        dismissed = true;
        stopTickers();
        progressAnimator.cancel();
        sheenAnimator.cancel();
        animate().alpha(0f).setDuration(220).withEndAction(new Runnable() {
            @Override
            public void run() {
                hide();
                // Alpha returns to 1 after hiding, so the next show starts fully opaque.
                setAlpha(1f);
            }
        }).start();
    }

    /**
     * Takes effect immediately without a fade; unlike dismiss, it leaves dismissed and any running
     * progress animation as they are.
     */
    void hide() {
        visible = false;
        stopTickers();
        sheenAnimator.cancel();
        setVisibility(GONE);
    }

    /**
     * Reports the flag rather than the View's visibility, so it stays true during the dismiss
     * fade.
     */
    boolean isVisibleOverlay() {
        return visible;
    }

    boolean isDismissed() {
        return dismissed;
    }

    void applyInsets(WindowInsets insets) {
        // The larger inset of each opposite pair is used on both sides; for example left 0 and
        // right 48 give 48 on each side, keeping the card centred.
        insetLeft = Math.max(insets.getStableInsetLeft(), insets.getStableInsetRight());
        insetRight = insetLeft;
        insetTop = Math.max(insets.getStableInsetTop(), insets.getStableInsetBottom());
        insetBottom = insetTop;
        setPadding(insetLeft, insetTop, insetRight, insetBottom);
        recalculateLayout();
    }

    // endregion

    // region Internals

    private void recalculateLayout() {
        // The card's width follows the current insets; the width is reapplied and a layout is
        // requested.
        FrameLayout.LayoutParams params = (LayoutParams) card.getLayoutParams();
        if (params == null) return;
        params.width = cardWidthPx(getContext());
        card.setLayoutParams(params);
        card.requestLayout();
    }

    private int cardWidthPx(Context context) {
        UiMetrics.contentWidthPx(context, insetLeft, insetRight);
        // Width comes from UiMetrics using the current horizontal insets and the theme's
        // card-width percentage.
        return UiMetrics.sharedCardWidthPx(context, insetLeft, insetRight, theme.cardWidthPercent, 420);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Runs on every resize, for example a rotation, so the card width tracks the new content
        // width.
        recalculateLayout();
    }

    private int dp(int value) {
        return UiMetrics.dp(getContext(), value);
    }

    // region Ellipsis

    private void startTickers() {
        // Removing first ensures only one ticker is ever queued.
        stopTickers();
        handler.postDelayed(ellipsisTicker, ELLIPSIS_INTERVAL_MS);
    }

    private void stopTickers() {
        handler.removeCallbacks(ellipsisTicker);
    }

    /**
     * Appends ellipsisDots dots to the label; a label L with two dots becomes L followed by "..".
     */
    private void updateEllipsis() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < ellipsisDots; i++) builder.append('.');
        statusText.setText(statusLabel + builder.toString());
    }

    // endregion

    // region Sheen

    private void startSheenIfEnabled() {
        // When this reports true, the highlight is hidden and its animator stopped; the gradient
        // fill is still drawn.
        if (AuroraBackgroundView.animationsDisabled(getContext())) {
            sheenDrawable.setSheenVisibility(false);
            sheenAnimator.cancel();
            return;
        }
        sheenDrawable.setSheenVisibility(true);
        // Checking isRunning avoids restarting the sweep, which would snap the highlight back to
        // the start on every payload.
        if (!sheenAnimator.isRunning()) sheenAnimator.start();
    }

    // endregion

    private String localizedStage(String key) {
        // A null or empty key gives the default label; otherwise key "x" is looked up as
        // "chsdk_stage_x", and a null result also falls back to the default.
        if (key == null || key.isEmpty()) {
            return StringsOverride.resolve(getContext(), "chsdk_loading_default");
        }
        String value = StringsOverride.resolve(getContext(), "chsdk_stage_" + key);
        return value != null ? value : StringsOverride.resolve(getContext(), "chsdk_loading_default");
    }
    // endregion

    // region SheenProgressDrawable

    /**
     * Thin rounded progress drawable: a stroked track, a gradient fill, and an
     * optional sheen highlight that sweeps across the filled portion.
     */
    private static final class SheenProgressDrawable extends Drawable {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();

        /**
         * Opaque ARGB colours: the fill gradient runs from FILL_START to FILL_END, and the track
         * is filled with TRACK_COLOR and outlined with TRACK_STROKE.
         */
        private static final int FILL_START = 0xFF2278DE;
        private static final int FILL_END = 0xFF5AA8F2;
        private static final int TRACK_COLOR = 0xFFEDF1F6;
        private static final int TRACK_STROKE = 0xFFD6DEEA;

        /**
         * Filled fraction of the width, clamped to 0..1.
         */
        private float progress = 0f;
        /**
         * Highlight centre as a fraction of the filled width, clamped to 0..1.
         */
        private float sheenX = 0f;
        private boolean sheenVisible = true;
        private float cornerRadiusPx = 5f;

        void setCornerRadius(float radiusPx) {
            this.cornerRadiusPx = radiusPx;
            invalidateSelf();
        }

        void setProgress(float fraction) {
            // Clamping means 1.2 draws as a full bar and -0.1 as an empty one.
            this.progress = Math.max(0f, Math.min(1f, fraction));
            invalidateSelf();
        }

        void setSheenPosition(float x) {
            this.sheenX = Math.max(0f, Math.min(1f, x));
            invalidateSelf();
        }

        void setSheenVisibility(boolean visible) {
            this.sheenVisible = visible;
            invalidateSelf();
        }

        @Override
        public int getIntrinsicHeight() {
            // Twice the radius plus 2 px; a 9 px radius gives 20. The layout here sets the bar's
            // height to 6 dp.
            return Math.round(2 * cornerRadiusPx + 2f);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            float w = bounds.width();
            float h = bounds.height();
            // Nothing is drawn before the drawable has non-empty bounds.
            if (w <= 0 || h <= 0) return;

            // Track.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(TRACK_COLOR);
            rect.set(0, 0, w, h);
            canvas.drawRoundRect(rect, cornerRadiusPx, cornerRadiusPx, paint);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1f);
            paint.setColor(TRACK_STROKE);
            // Inset by half the 1 px stroke so the outline falls fully inside the bounds.
            rect.set(0.5f, 0.5f, w - 0.5f, h - 0.5f);
            canvas.drawRoundRect(rect, cornerRadiusPx, cornerRadiusPx, paint);

            // Filled portion.
            float fillWidth = w * progress;
            if (fillWidth > 0) {
                paint.setStyle(Paint.Style.FILL);
                // The gradient is rebuilt on each draw to span only the fill, so the full colour
                // range shows at any progress.
                paint.setShader(new LinearGradient(
                        0, 0, fillWidth, 0,
                        FILL_START, FILL_END,
                        Shader.TileMode.CLAMP
                ));
                rect.set(0, 0, fillWidth, h);
                canvas.drawRoundRect(rect, cornerRadiusPx, cornerRadiusPx, paint);
                // The shader is cleared because the shared paint is reused for the plain-colour
                // track on the next draw.
                paint.setShader(null);

                if (sheenVisible) {
                    canvas.save();
                    // The clip keeps the highlight inside the filled part so it never spills onto
                    // the track.
                    canvas.clipRect(0, 0, fillWidth, h);
                    // The highlight extends 28% of the fill width on each side of its centre; with
                    // fill 90 and sheenX 0.5 the centre is 45 and the gradient runs from 19.8 to
                    // 70.2.
                    float highlightWidth = fillWidth * 0.28f;
                    float center = Math.max(0, Math.min(fillWidth, sheenX * fillWidth));
                    paint.setShader(new LinearGradient(
                            center - highlightWidth, 0, center + highlightWidth, 0,
                            new int[]{0, 0xB8FFFFFF, 0},
                            new float[]{0f, 0.5f, 1f},
                            Shader.TileMode.CLAMP
                    ));
                    // Drawn across the full width; the clip above limits it to the fill.
                    rect.set(0, 0, w, h);
                    canvas.drawRoundRect(rect, cornerRadiusPx, cornerRadiusPx, paint);
                    paint.setShader(null);
                    canvas.restore();
                }
            }
        }

        @Override
        public void setAlpha(int alpha) {
            // Alpha and colour filter go onto the single shared paint, so they affect track, fill
            // and sheen alike.
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // The rounded corners leave transparent pixels, so the drawable is reported as
            // translucent.
            return PixelFormat.TRANSLUCENT;
        }
    }
    // endregion

    // region LoadingOrbView

    /**
     * 旋转圆环：极淡底环，上叠两段蓝色弧线匀速旋转。
     */
    private static final class LoadingOrbView extends View {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF oval = new RectF();
        /**
         * Current angle in degrees, kept in 0..360.
         */
        private float rotation;

        private final Runnable ticker = new Runnable() {
            @Override
            public void run() {
                // 8° every 16 ms is 45 steps per turn, about 720 ms per revolution.
                rotation = (rotation + 8f) % 360f;
                invalidate();
                postDelayed(this, 16);
            }
        };

        LoadingOrbView(Context context) {
            super(context);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(UiMetrics.dp(context, 3));
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Only a visible orb starts its ticker on attach; otherwise onVisibilityChanged starts
            // it later.
            if (getVisibility() == VISIBLE) {
                // A ticker already queued is replaced, so only one ever runs.
                removeCallbacks(ticker);
                post(ticker);
            }
        }

        @Override
        protected void onDetachedFromWindow() {
            // Removing the ticker on detach stops it re-posting itself once the view has left the
            // window.
            removeCallbacks(ticker);
            super.onDetachedFromWindow();
        }

        @Override
        protected void onVisibilityChanged(View changedView, int visibility) {
            super.onVisibilityChanged(changedView, visibility);
            // This callback also fires when an ancestor's visibility changes, so hiding the
            // overlay stops the spinner's ticker, and showing it replaces any queued one.
            removeCallbacks(ticker);
            if (visibility == VISIBLE) {
                post(ticker);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float stroke = paint.getStrokeWidth();
            // Insetting by half the stroke keeps the arc inside the view; a 6 px stroke gives a 3
            // px inset.
            float inset = stroke / 2f;
            oval.set(inset, inset, getWidth() - inset, getHeight() - inset);
            canvas.save();
            // The whole drawing is rotated about the centre, so the arcs move while their start
            // angles stay fixed.
            canvas.rotate(rotation, getWidth() / 2f, getHeight() / 2f);
            paint.setColor(0xFFE9F1FF);
            canvas.drawArc(oval, 0f, 360f, false, paint);
            paint.setColor(0xFF4285F4);
            // The two arcs are contiguous: the first covers -90° to 15° and the second 15° to 70°,
            // forming one two-tone sweep over the pale base ring.
            canvas.drawArc(oval, -90f, 105f, false, paint);
            paint.setColor(0xFF77B5FB);
            canvas.drawArc(oval, 15f, 55f, false, paint);
            canvas.restore();
        }
    }
    // endregion
}
