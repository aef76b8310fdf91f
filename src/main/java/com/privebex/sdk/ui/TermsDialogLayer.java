/*
 * Fills a full-screen layer with the backdrop colour and centres a card on it with a title, a
 * height-capped scrolling body and a close pill, with a shadow view beneath. show(index) finds the
 * document through currentDocuments(), fills the title via titleOf and the body via bodyOf, resets
 * the scroll and becomes visible. The close pill hides the layer and asks the parent root to
 * update the aurora. currentDocuments and titleOf are static and shared with LoginOverlay, so the
 * login panel's link text matches the dialog title.
 */
package com.privebex.sdk.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Modal card over the dialog backdrop showing one document of the current terms set: its title,
 * its raw_text (or the text of its blocks) in a scrolling body, and a close button.
 */
final class TermsDialogLayer extends FrameLayout {
    private final Theme theme;
    private final ModalCardShadowView cardShadow;
    private final LinearLayout card;
    private final TextView titleText;
    private final TextView bodyText;
    /**
     * Kept as a field so show() can reset the scroll position.
     */
    private final ScrollView bodyScroll;

    TermsDialogLayer(Context context, Theme theme) {
        super(context);
        this.theme = theme;
        setBackgroundColor(theme.dialogBackdrop);
        // The backdrop consumes touches so nothing underneath reacts while the dialog is shown.
        setClickable(true);
        setFocusable(true);
        setVisibility(GONE);

        card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        int padding = UiMetrics.dp(context, 24);
        card.setPadding(padding, UiMetrics.dp(context, 28), padding, padding);
        PriveBexSdkUiRoot.setCardBackground(card, theme);

        titleText = LoginOverlay.label(context, theme.primaryText, theme.titleSp);
        titleText.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        card.addView(titleText, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        bodyText = LoginOverlay.label(context, theme.secondaryText, theme.bodySp);
        // label() centres text; paragraphs in the body read from the start edge instead.
        bodyText.setGravity(Gravity.START);
        bodyText.setLineSpacing(0f, 1.35f);
        bodyScroll = new ScrollView(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // The body scrolls once it would pass half the screen height.
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                        UiMetrics.screenHeight(getContext()) / 2, MeasureSpec.AT_MOST));
            }
        };
        bodyScroll.addView(bodyText);
        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bodyParams.setMargins(0, UiMetrics.dp(context, 14), 0, UiMetrics.dp(context, 20));
        card.addView(bodyScroll, bodyParams);

        Button closeButton = LoginOverlay.pillButton(context, "chsdk_terms_close", "chsdk_cd_terms_close",
                theme.accentButton, theme.accentButtonText);
        closeButton.setOnClickListener(v -> {
            hide();
            if (getParent() instanceof PriveBexSdkUiRoot) {
                ((PriveBexSdkUiRoot) getParent()).updateAuroraVisibility();
            }
        });
        card.addView(closeButton, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, UiMetrics.dp(context, 44)));

        // Both insets are zero until applyInsets supplies the real ones.
        addView(card, new LayoutParams(cardWidthPx(0, 0), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        cardShadow = new ModalCardShadowView(context);
        cardShadow.setTarget(card);
        // Index 0 draws the shadow beneath the card.
        addView(cardShadow, 0, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Shows document number index of PriveBexSdkUi.currentTermsJson(); an unknown index does nothing. */
    void show(int index) {
        // optJSONObject gives null for an index out of range or for an entry that is not an
        // object, so both leave the layer unchanged.
        JSONObject document = currentDocuments().optJSONObject(index);
        if (document == null) return;
        titleText.setText(titleOf(getContext(), document));
        bodyText.setText(bodyOf(document));
        // Reset so a newly shown document opens at its top rather than where the previous one was
        // left.
        bodyScroll.scrollTo(0, 0);
        setVisibility(VISIBLE);
    }

    void hide() {
        setVisibility(GONE);
    }

    void applyInsets(WindowInsets insets) {
        // Unlike LoginOverlay, each side takes its own system-window inset, so unequal insets
        // shift the centred card.
        setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        LayoutParams params = (LayoutParams) card.getLayoutParams();
        params.width = cardWidthPx(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetRight());
        card.setLayoutParams(params);
    }

    private int cardWidthPx(int insetLeft, int insetRight) {
        return UiMetrics.sharedCardWidthPx(getContext(), insetLeft, insetRight, theme.cardWidthPercent, 420);
    }

    /** The documents array of the current terms payload, empty when there is none. */
    static JSONArray currentDocuments() {
        JSONArray documents = PriveBexSdkUiRoot.safePayload(PriveBexSdkUi.currentTermsJson()).optJSONArray("documents");
        // An empty array lets callers loop over the result without null checks.
        return documents != null ? documents : new JSONArray();
    }

    static String titleOf(Context context, JSONObject document) {
        // A missing or empty title falls back to the generic document string, which is itself null
        // if that key resolves to nothing.
        String title = document == null ? "" : document.optString("title", "");
        return title.isEmpty() ? StringsOverride.resolve(context, "chsdk_terms_document") : title;
    }

    /** raw_text when present; otherwise each block (a string, or an object's text and items), one paragraph each. */
    private static String bodyOf(JSONObject document) {
        String raw = document.optString("raw_text", "");
        if (!raw.isEmpty()) return raw;
        StringBuilder out = new StringBuilder();
        JSONArray blocks = document.optJSONArray("blocks");
        // Without a blocks array the loop never runs and the body is "".
        for (int i = 0; blocks != null && i < blocks.length(); i++) {
            Object block = blocks.opt(i);
            // For example {"text":"Intro","items":["A","B"]} gives "Intro\n• A\n• B"; a string
            // block is used as it is, and other types add nothing.
            JSONObject object = block instanceof JSONObject ? (JSONObject) block : null;
            StringBuilder text = new StringBuilder(object != null ? object.optString("text", "")
                    : block instanceof String ? (String) block : "");
            JSONArray items = object != null ? object.optJSONArray("items") : null;
            for (int j = 0; items != null && j < items.length(); j++) {
                // With no text, the first bullet gets no leading newline.
                text.append(text.length() > 0 ? "\n" : "").append("• ").append(items.optString(j));
            }
            // Empty blocks are skipped, so no stray blank paragraphs appear; kept paragraphs are
            // separated by one blank line.
            if (text.length() > 0) out.append(out.length() > 0 ? "\n\n" : "").append(text);
        }
        return out.toString();
    }
}
