/*
 * Full-screen FrameLayout that stacks the built-in panels in a fixed order, each sized to match
 * the parent. An optional animated background sits at the bottom, then loading, bootstrap error,
 * login, terms, interaction blocker and floating tips, with later children drawn above earlier
 * ones. The theme is loaded once in the constructor, so a theme change needs a new root. Callers
 * reach each panel through package-level accessors and call updateAuroraVisibility after changing
 * panel visibility. Touch and focus changes drive the background, window insets are passed to the
 * panels, and restoreState rebuilds the visible layer from a snapshot.
 */
package com.privebex.sdk.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import com.privebex.sdk.core.Json;

import org.json.JSONObject;

/** 内置默认 UI 的挂载根视图；只负责渲染各层面板。 */
public final class PriveBexSdkUiRoot extends FrameLayout {
    private final Theme theme;
    /**
     * Read from the theme once. When false, the background view is built but never added, and
     * touch and focus handling skip it.
     */
    private final boolean auroraEnabled;
    private final AuroraBackgroundView auroraBackground;
    private final LoadingOverlay loadingOverlay;
    private final BootstrapErrorPanel bootstrapErrorPanel;
    private final LoginOverlay loginOverlay;
    private final TermsDialogLayer termsDialogLayer;
    private final InteractionBlocker interactionBlocker;
    private final FloatingTipLayer floatingTipLayer;

    PriveBexSdkUiRoot(Context context) {
        super(context);
        // Not clickable and draws nothing of its own, so the root itself does not handle touches;
        // the child panels decide what they intercept.
        setClickable(false);
        setFocusable(false);
        setWillNotDraw(true);
        // 布局延伸到状态栏与导航栏下方。
        setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        this.theme = Theme.load(context);
        this.auroraEnabled = theme.fluidBackground;
        this.auroraBackground = new AuroraBackgroundView(context, theme);
        this.loadingOverlay = new LoadingOverlay(context, theme);
        this.bootstrapErrorPanel = new BootstrapErrorPanel(context, theme);
        this.loginOverlay = new LoginOverlay(context, theme);
        this.termsDialogLayer = new TermsDialogLayer(context, theme);
        this.interactionBlocker = new InteractionBlocker(context, theme);
        this.floatingTipLayer = new FloatingTipLayer(context);
        if (auroraEnabled) {
            addView(auroraBackground, matchParent());
        }
        addView(loadingOverlay, matchParent());
        addView(bootstrapErrorPanel, matchParent());
        addView(loginOverlay, matchParent());
        addView(termsDialogLayer, matchParent());
        addView(interactionBlocker, matchParent());
        addView(floatingTipLayer, matchParent());
    }

    /**
     * Resets every layer, including pending tips and the background.
     */
    private void hideAll() {
        loadingOverlay.hide();
        bootstrapErrorPanel.hide();
        loginOverlay.hide();
        termsDialogLayer.hide();
        interactionBlocker.setBlocked(false, "");
        floatingTipLayer.clear();
        auroraBackground.hide();
    }

    private static FrameLayout.LayoutParams matchParent() {
        return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    }

    /**
     * Never throws: null, empty or malformed input falls back to Json.object(), so callers can use
     * opt* lookups directly.
     */
    static JSONObject safePayload(String payloadJson) {
        try {
            return new JSONObject(payloadJson == null ? "" : payloadJson);
        } catch (Exception ignored) {
            return Json.object();
        }
    }

    /**
     * 统一设置卡片背景、描边与阴影色。
     */
    static void setCardBackground(View view, Theme theme) {
        GradientDrawable card = new GradientDrawable();
        card.setColor(theme.cardBackground);
        // A 1dp border, with the corner radius converted from theme.cardCornerDp to pixels.
        card.setStroke(UiMetrics.dp(view.getContext(), 1), 0xEBFFFFFF);
        card.setCornerRadius(UiMetrics.dp(view.getContext(), theme.cardCornerDp));
        view.setBackground(card);
        // Elevation and translation Z are set to zero and outline clipping is off; shadow colours
        // can only be set from API 28.
        view.setElevation(0f);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            view.setOutlineAmbientShadowColor(0x520C1421);
            view.setOutlineSpotShadowColor(0x3D1E2A3E);
        }
        view.setClipToOutline(false);
        view.setTranslationZ(0f);
    }

    AuroraBackgroundView auroraBackground() {
        return auroraBackground;
    }

    BootstrapErrorPanel bootstrapErrorPanel() {
        return bootstrapErrorPanel;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The size check avoids dividing by zero before layout. Example: a press at (540, 960) on
        // a 1080x1920 root gives the pointer (0.5, 0.5). The event always goes on to super, so the
        // panels still receive it.
        if (auroraEnabled && ev != null && getWidth() > 0 && getHeight() > 0) {
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
                auroraBackground.onPointer(ev.getX() / getWidth(), ev.getY() / getHeight());
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    FloatingTipLayer floatingTipLayer() { return floatingTipLayer; }

    InteractionBlocker interactionBlocker() {
        return interactionBlocker;
    }

    LoadingOverlay loadingOverlay() {
        return loadingOverlay;
    }

    LoginOverlay loginOverlay() {
        return loginOverlay;
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        // Each panel that handles insets gets them before the default handling runs.
        loadingOverlay.applyInsets(insets);
        bootstrapErrorPanel.applyInsets(insets);
        loginOverlay.applyInsets(insets);
        termsDialogLayer.applyInsets(insets);
        floatingTipLayer.applyInsets(insets);
        return super.onApplyWindowInsets(insets);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Losing window focus resets the background pointer.
        if (!hasWindowFocus && auroraEnabled) {
            auroraBackground.resetPointer();
        }
    }

    /**
     * Shows at most one panel, in the priority order error, login, progress, then applies the
     * blocker state. A null snapshot leaves every layer hidden.
     */
    void restoreState(PriveBexSdkUi.RestoredState state) {
        if (state == null) {
            hideAll();
            return;
        }
        hideAll();
        // bootstrap 错误优先于登录面板与加载进度。
        if (state.errorJson != null && !state.errorJson.isEmpty()) {
            bootstrapErrorPanel.show(state.errorJson);
        } else if (state.loginJson != null && !state.loginJson.isEmpty()) {
            loginOverlay.show(state.loginJson);
        } else if (state.progressJson != null && !state.progressJson.isEmpty()) {
            loadingOverlay.showProgress(state.progressJson);
        }
        interactionBlocker.setBlocked(state.interactionBlocked, state.blockedMessageKey);
        updateAuroraVisibility();
    }

    TermsDialogLayer termsDialogLayer() {
        return termsDialogLayer;
    }

    Theme theme() {
        return theme;
    }

    void updateAuroraVisibility() {
        if (!auroraEnabled) {
            return;
        }
        // The loading overlay counts together with the login overlay while it is visible and not
        // dismissed.
        boolean loginVisible = loginOverlay.getVisibility() == View.VISIBLE
                || (loadingOverlay.getVisibility() == View.VISIBLE && !loadingOverlay.isDismissed());
        boolean dialogVisible = bootstrapErrorPanel.getVisibility() == View.VISIBLE
                || termsDialogLayer.getVisibility() == View.VISIBLE;
        // Example: the error panel is visible, so the background is shown static with blur and its
        // animation paused. Only login visible gives no blur and the animation started. Nothing
        // visible turns blur off and hides the background.
        if (loginVisible || dialogVisible) {
            auroraBackground.showStatic();
            // 仅在模态面板可见时启用背景模糊，此时动画暂停。
            auroraBackground.setBackdropBlur(dialogVisible);
            if (loginVisible && !dialogVisible) {
                auroraBackground.start();
            } else {
                auroraBackground.pause();
            }
        } else {
            auroraBackground.setBackdropBlur(false);
            auroraBackground.hide();
        }
        // Moves the tip layer to the top of the stack, so tips stay above every other layer.
        floatingTipLayer.bringToFront();
    }
}
