package com.privebex.sdk.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowInsets;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privebex.sdk.bootstrap.StartupErrorCopy;
import com.privebex.sdk.core.SdkLogger;
import com.privebex.sdk.core.UiModuleBridge;

import org.json.JSONObject;

/**
 * Bootstrap failure screen: a card with title, tip, retry and exit actions,
 * plus a connectivity status dock at the bottom.
 */
final class BootstrapErrorPanel extends FrameLayout {
    /** Error tip max lines. */
    private static final int TIP_MAX_LINES = 4;
    /** Hard upper bound on tip text size in sp. */
    private static final int TIP_MAX_SP = 14;
    /** Minimum tip text size in sp; below this the text ellipsizes. */
    private static final int TIP_MIN_SP = 9;
    /** Default error tip text size in sp. */
    private static final float TIP_DESIGN_SP = 13.5f;

    /** Upper bound on error title size in sp. */
    private static final float TITLE_MAX_SP = 20f;
    /** Minimum title text size in sp for auto-sizing. */
    private static final int TITLE_MIN_SP = 13;

    private final Theme theme;
    private final PanelMetrics metrics;
    private final ModalCardShadowView cardShadow;
    private final LinearLayout card;
    private final TextView titleText;
    private final TextView errorTipText;
    private final Button retryButton;
    private final Button exitButton;
    private final BlockingStatusDock statusDock;
    private final CharSequence retryIdleLabel;
    private int insetBottom;
    private boolean retryInFlight;

    BootstrapErrorPanel(Context context, Theme theme) {
        super(context);
        this.theme = theme;
        this.metrics = new PanelMetrics(context);
        setBackgroundColor(theme.dialogBackdrop);
        // A clickable, focusable backdrop consumes touches so nothing underneath reacts while the
        // panel is shown.
        setClickable(true);
        setFocusable(true);
        // Hidden by default: the node is only shown when bootstrap fails.
        setVisibility(GONE);

        card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(UiMetrics.dp(context, 28), UiMetrics.dp(context, 36), UiMetrics.dp(context, 28),
            UiMetrics.dp(context, 28));
        PriveBexSdkUiRoot.setCardBackground(card, theme);

        titleText = new TextView(context);
        titleText.setTextColor(theme.primaryText);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, TITLE_MAX_SP);
        titleText.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // Single centered line in a fixed one-line slot; tight negative tracking helps long titles fit.
        titleText.setGravity(Gravity.CENTER);
        titleText.setLetterSpacing(-0.02f);
        titleText.setLineSpacing(0f, 1.35f);
        titleText.setMaxLines(1);
        titleText.setEllipsize(null);
        titleText.setHorizontallyScrolling(false);
        titleText.setPadding(0, 0, 0, 0);
        // Shrink the title in 1sp steps so long localized titles stay on one line.
        titleText.setAutoSizeTextTypeUniformWithConfiguration(
            TITLE_MIN_SP, Math.round(TITLE_MAX_SP), 1, TypedValue.COMPLEX_UNIT_SP
        );

        errorTipText = new TextView(context);
        errorTipText.setTextColor(theme.secondaryText);
        // Shrunk after layout by fitTipText when the text needs more lines.
        errorTipText.setTextSize(TypedValue.COMPLEX_UNIT_SP, TIP_DESIGN_SP);
        errorTipText.setGravity(Gravity.CENTER);
        errorTipText.setLineSpacing(0f, 1.5f);
        errorTipText.setMaxLines(TIP_MAX_LINES);
        errorTipText.setEllipsize(TextUtils.TruncateAt.END);
        errorTipText.setPadding(0, 0, 0, 0);

        retryIdleLabel = StringsOverride.resolve(context, "chsdk_retry");
        retryButton = new Button(context);
        retryButton.setText(retryIdleLabel);
        retryButton.setTextColor(theme.accentButtonText);
        retryButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.5f);
        retryButton.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        retryButton.setAllCaps(false);
        // Override the default Button minimum size so both pills share a 44dp height
        // and split the row width by weight.
        retryButton.setHeight(UiMetrics.dp(context, 44));
        retryButton.setMinHeight(UiMetrics.dp(context, 44));
        retryButton.setMinimumWidth(0);
        retryButton.setMinWidth(0);
        retryButton.setPadding(0, 0, 0, 0);
        retryButton.setBackground(pillBackground(theme.accentButton, 0, context));
        UiMetrics.contentDescription(retryButton, context, "chsdk_cd_retry");
        retryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onRetryClicked();
            }
        });

        exitButton = new Button(context);
        exitButton.setText(StringsOverride.resolve(context, "chsdk_exit"));
        exitButton.setTextColor(theme.secondaryButtonText);
        exitButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.5f);
        exitButton.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        exitButton.setAllCaps(false);
        exitButton.setHeight(UiMetrics.dp(context, 44));
        exitButton.setMinHeight(UiMetrics.dp(context, 44));
        exitButton.setMinimumWidth(0);
        exitButton.setMinWidth(0);
        exitButton.setPadding(0, 0, 0, 0);
        exitButton.setBackground(pillBackground(theme.secondaryButton, 0xFFDADCE0, context));
        UiMetrics.contentDescription(exitButton, context, "chsdk_cd_exit");
        exitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onExitClicked();
            }
        });

        // Pin slot heights from the max size and line height, using scaled density.
        LinearLayout contentColumn = new LinearLayout(context);
        contentColumn.setOrientation(LinearLayout.VERTICAL);
        contentColumn.setGravity(Gravity.CENTER_HORIZONTAL);
        // The title slot is sized from the maximum title size, so its height stays fixed while
        // auto-size shrinks the text.
        int titleSlotPx = textSlotPx(context, TITLE_MAX_SP, 1.35f, 1);
        // Cap the tip height at four lines of 14sp text, each as tall as the font's own line.
        TextPaint capPaint = new TextPaint(errorTipText.getPaint());
        capPaint.setTextSize(14f * context.getResources().getDisplayMetrics().scaledDensity);
        errorTipText.setMaxHeight((int) Math.ceil(capPaint.getFontMetrics(null) * 1.5f * TIP_MAX_LINES));
        contentColumn.addView(titleText, new LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT, titleSlotPx
        ));
        LinearLayout.LayoutParams tipLp = new LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
        );
        tipLp.setMargins(0, UiMetrics.dp(context, 12), 0, UiMetrics.dp(context, 26));
        contentColumn.addView(errorTipText, tipLp);

        LinearLayout actionsRow = new LinearLayout(context);
        actionsRow.setOrientation(LinearLayout.HORIZONTAL);
        actionsRow.setGravity(Gravity.CENTER_VERTICAL);
        int actionHeight = UiMetrics.dp(context, 44);
        // Both buttons have zero width and weight 1, so they share what remains after the exit
        // button's 12dp margin equally.
        LinearLayout.LayoutParams retryLp = new LinearLayout.LayoutParams(
            0, actionHeight, 1f
        );
        LinearLayout.LayoutParams exitLp = new LinearLayout.LayoutParams(
            0, actionHeight, 1f
        );
        exitLp.setMargins(UiMetrics.dp(context, 12), 0, 0, 0);
        actionsRow.addView(retryButton, retryLp);
        actionsRow.addView(exitButton, exitLp);
        contentColumn.addView(actionsRow, new LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT, actionHeight
        ));
        card.addView(contentColumn, new LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
        ));

        addView(card, new LayoutParams(
            cardWidthPx(context), LayoutParams.WRAP_CONTENT, Gravity.CENTER
        ));
        cardShadow = new ModalCardShadowView(context);
        cardShadow.setTarget(card);
        // The shadow is inserted at index 0 so it draws beneath the card; the dock is added last
        // and draws on top.
        addView(cardShadow, 0, new LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT
        ));
        statusDock = new BlockingStatusDock(context, metrics);
        // The dock is display-only; taps on it fall through to the clickable panel.
        statusDock.setClickable(false);
        statusDock.setFocusable(false);
        addView(statusDock, dockLayoutParams(context, dockBottomDp()));
    }

    /** Button row height for the pill-style actions. */
    private int actionHeightDp() {
        return metrics.space(metrics.isCompact() ? 44f : 48f);
    }

    /** Button minimum touch target (Android convention: at least 44dp). */
    private int actionMinHeightDp() {
        return Math.max(44, actionHeightDp());
    }

    private void animateDockIn() {
        // Cancel first so a running entrance does not fight the reset to alpha 0 and the downward
        // offset.
        statusDock.animate().cancel();
        statusDock.setAlpha(0f);
        statusDock.setTranslationY(UiMetrics.dp(getContext(), metrics.space(10f)));
        statusDock.animate()
            .alpha(1f)
            .translationY(0f)
            .setDuration(300L)
            .setInterpolator(new DecelerateInterpolator())
            .start();
    }

    private int cardWidthPx(Context context) {
        // Zero insets at construction time; applyInsets recomputes the width with the real insets.
        return UiMetrics.sharedCardWidthPx(
            context, 0, 0, theme.cardWidthPercent, 420
        );
    }

    /** Pill capsule bottom inset from window bottom (dp). */
    private int dockBottomDp() {
        return metrics.space(metrics.isCompact() ? 16f : 30f);
    }

    private static FrameLayout.LayoutParams dockLayoutParams(Context context, int bottomDp) {
        FrameLayout.LayoutParams params =
            new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        params.bottomMargin = UiMetrics.dp(context, bottomDp);
        return params;
    }

    /**
     * Shrinks tip text below TIP_DESIGN_SP if it would need more than
     * TIP_MAX_LINES lines. Only ever shrinks, never enlarges.
     */
    private void fitTipText(final CharSequence text) {
        // Reset before measuring so a size shrunk for earlier text never carries over to new text.
        // The measurement is posted because the width is only known after layout.
        errorTipText.setTextSize(TypedValue.COMPLEX_UNIT_SP, TIP_DESIGN_SP);
        errorTipText.post(new Runnable() {
            @Override
            public void run() {
                int availablePx = errorTipText.getWidth()
                    - errorTipText.getPaddingLeft()
                    - errorTipText.getPaddingRight();
                if (availablePx <= 0 || text == null || text.length() == 0
                        || tipFits(text, availablePx, TIP_DESIGN_SP)) {
                    return;
                }
                float lo = TIP_MIN_SP;
                float hi = TIP_DESIGN_SP;
                float best = TIP_MIN_SP;
                // Twelve halvings of the 9 to 13.5sp range narrow it to about 0.001sp, so best is
                // the largest tested size that fits. If no tested size fits, best stays at 9sp and
                // END ellipsizing truncates the rest.
                for (int i = 0; i < 12; i++) {
                    float mid = (lo + hi) / 2f;
                    if (tipFits(text, availablePx, mid)) {
                        best = mid;
                        lo = mid;
                    } else {
                        hi = mid;
                    }
                }
                errorTipText.setTextSize(TypedValue.COMPLEX_UNIT_SP, best);
            }
        });
    }

    private boolean tipFits(CharSequence text, int availablePx, float sizeSp) {
        // Copies the view's paint, alignment and line spacing so the trial layout wraps the same
        // way the TextView will. sp becomes px via scaledDensity.
        TextPaint paint = new TextPaint(errorTipText.getPaint());
        paint.setTextSize(sizeSp * getResources().getDisplayMetrics().scaledDensity);
        StaticLayout layout = StaticLayout.Builder
            .obtain(text, 0, text.length(), paint, Math.max(1, availablePx))
            .setAlignment(Layout.Alignment.ALIGN_CENTER)
            .setLineSpacing(errorTipText.getLineSpacingExtra(), errorTipText.getLineSpacingMultiplier())
            .setIncludePad(true)
            .build();
        // Only the line count is compared; the height cap on the view is not checked here.
        return layout.getLineCount() <= TIP_MAX_LINES;
    }

    /** Pixel height of a text slot with the given size, line multiplier and line count (at least 1). */
    private static int textSlotPx(Context context, float sizeSp, float lineMultiplier, int lines) {
        return Math.max(1, (int) Math.ceil(
            sizeSp * lineMultiplier * lines * context.getResources().getDisplayMetrics().scaledDensity));
    }

    private void onExitClicked() {
        // Exit is ignored while a retry is being dispatched.
        if (retryInFlight) {
            return;
        }
        // Tell the host the exit is intentional before the process exits.
        UiModuleBridge.sdkRequestBootstrapExit("user_exit");
        hide();
        if (getParent() instanceof PriveBexSdkUiRoot) {
            ((PriveBexSdkUiRoot) getParent()).updateAuroraVisibility();
        }
        HostExit.exitNow(getContext(), "bootstrap_quit");
    }

    /**
     * Manual retry entry. Disables the retry button to block accidental
     * double taps; restores it, and the panel, when the dispatch throws.
     */
    private void onRetryClicked() {
        if (retryInFlight) {
            return;
        }
        // The flag is set before triggerProgressUi. When the parent is PriveBexSdkUiRoot, that call
        // hides the panel, and hide() resets the retry state while the panel is GONE.
        retryInFlight = true;
        retryButton.setEnabled(false);
        retryButton.setText(StringsOverride.resolve(getContext(), "chsdk_retry_in_progress"));
        triggerProgressUi();
        try {
            UiModuleBridge.sdkRetryBootstrap();
        } catch (Throwable throwable) {
            SdkLogger.w("retry dispatch failed: " + throwable.getClass().getSimpleName());
            resetRetryState();
            // The progress overlay shown in the panel's place is taken down and the panel comes back.
            if (getParent() instanceof PriveBexSdkUiRoot) {
                ((PriveBexSdkUiRoot) getParent()).loadingOverlay().hide();
                setVisibility(VISIBLE);
                ((PriveBexSdkUiRoot) getParent()).updateAuroraVisibility();
            }
        }
    }

    /**
     * A strokeColor of 0 means no border. A 22dp radius is half the 44dp button height, giving
     * full capsule ends. With a null mask the ripple is bounded by the capsule drawable.
     */
    private Drawable pillBackground(int color, int strokeColor, Context context) {
        GradientDrawable normal = new GradientDrawable();
        normal.setColor(color);
        normal.setCornerRadius(UiMetrics.dp(context, 22));
        if (strokeColor != 0) {
            normal.setStroke(UiMetrics.dp(context, 1), strokeColor);
        }
        return new RippleDrawable(ColorStateList.valueOf(0x22000000), normal, null);
    }

    private void resetRetryState() {
        retryInFlight = false;
        retryButton.setEnabled(true);
        retryButton.setText(retryIdleLabel);
    }

    private void triggerProgressUi() {
        ViewParent parent = getParent();
        // Only a direct PriveBexSdkUiRoot parent gets the progress overlay. Otherwise the panel
        // stays visible with retry disabled until dispatch throws or show/hide resets it.
        if (!(parent instanceof PriveBexSdkUiRoot)) {
            return;
        }
        PriveBexSdkUiRoot root = (PriveBexSdkUiRoot) parent;
        root.loadingOverlay().showRetryProgress();
        hide();
        root.updateAuroraVisibility();
    }

    void applyInsets(WindowInsets insets) {
        setPadding(
            insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
            insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom()
        );
        LayoutParams cardLp = (LayoutParams) card.getLayoutParams();
        if (cardLp != null) {
            cardLp.width = UiMetrics.sharedCardWidthPx(
                getContext(),
                insets.getSystemWindowInsetLeft(),
                insets.getSystemWindowInsetRight(),
                theme.cardWidthPercent,
                420
            );
            card.setLayoutParams(cardLp);
        }
        // Stored so applyDockLayout can add it to the dock's bottom margin.
        insetBottom = insets.getSystemWindowInsetBottom();
        applyDockLayout();
    }

    private void applyDockLayout() {
        // Lift the dock above the bottom inset and re-apply its wrap-content params.
        LayoutParams dockLp = (LayoutParams) statusDock.getLayoutParams();
        // Falls back to fresh params if the dock has none set.
        if (dockLp == null) {
            dockLp = dockLayoutParams(getContext(), dockBottomDp());
        }
        dockLp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        dockLp.width = LayoutParams.WRAP_CONTENT;
        dockLp.height = LayoutParams.WRAP_CONTENT;
        // Example: dockBottomDp() of 30 at density 3 plus a 48px inset gives 138px.
        dockLp.bottomMargin = insetBottom + UiMetrics.dp(getContext(), dockBottomDp());
        statusDock.setLayoutParams(dockLp);
    }

    void hide() {
        // Resetting here means every later show starts with an idle, enabled retry button.
        resetRetryState();
        statusDock.animate().cancel();
        setVisibility(GONE);
    }

    void onConnectivityChanged(String payloadJson) {
        // Null or empty payloads are ignored, so the dock keeps its last status.
        if (payloadJson != null && !payloadJson.isEmpty()) {
            applyConnectivityStatus(payloadJson);
        }
    }

    /**
     * A missing key or an unreadable payload leaves that status as "unknown".
     */
    private void applyConnectivityStatus(String payloadJson) {
        String network = "unknown";
        String server = "unknown";
        try {
            JSONObject payload = PriveBexSdkUiRoot.safePayload(payloadJson);
            network = payload.optString("networkStatus", "unknown");
            server = payload.optString("serverStatus", "unknown");
        } catch (Throwable ignored) {
            // A payload that cannot be read leaves the statuses unknown.
        }
        statusDock.setStatus(network, server);
    }

    void show(String payloadJson) {
        JSONObject payload = PriveBexSdkUiRoot.safePayload(payloadJson);
        String errorCode = payload.optString("errorCode", "");
        String titleKey = payload.optString("errorTitleKey", "");
        // Lookup order is the explicit key from the payload, then a key derived from errorCode.
        if (titleKey.isEmpty()) {
            titleKey = StartupErrorCopy.titleKeyFor(errorCode);
        }
        String tipKey = payload.optString("errorTipKey", "");
        if (tipKey.isEmpty()) {
            tipKey = StartupErrorCopy.tipKeyFor(errorCode);
        }
        String resolvedTitle = StringsOverride.resolve(getContext(), titleKey);
        // Only a null resolution falls back to the generic bootstrap title; the tip below works
        // the same way.
        titleText.setText(resolvedTitle != null ? resolvedTitle : StringsOverride.resolve(getContext(), "chsdk_bootstrap_error_title"));
        String tipText = StringsOverride.resolve(getContext(), tipKey);
        if (tipText == null) {
            tipText = StringsOverride.resolve(getContext(), "chsdk_bootstrap_error_tip");
        }
        errorTipText.setText(tipText);
        // Must follow setText: the posted measurement uses the text passed here, and the view's
        // width comes from the upcoming layout.
        fitTipText(tipText);
        resetRetryState();
        // Seeds the dock from the latest known status instead of waiting for the next change
        // event.
        applyConnectivityStatus(PriveBexSdkUi.latestConnectivityStatus());
        setVisibility(VISIBLE);
        // Runs after the panel is made VISIBLE, so the entrance animation is seen from its first
        // frame.
        animateDockIn();
    }

}
