/*
 * Builds a full-screen panel that blocks touches, with a centred card holding a title, a message
 * that depends on the state, an optional agreement checkbox, a row of document links and a sign-in
 * pill, and a shadow view layered beneath the card. show() reads the payload state to pick the
 * message, syncs the checkbox with the current terms rules and acceptance, and rebuilds the links
 * from TermsDialogLayer.currentDocuments(). A tap on the pill runs onSignInClicked(), which stops
 * on the busy flag or an unticked required box, then sets busy and calls the bridge to accept the
 * documents and start the interactive login.
 */
package com.privebex.sdk.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privebex.sdk.core.UiModuleBridge;

import org.json.JSONArray;

/**
 * Sign-in panel over the aurora: why sign-in is needed, a Google sign-in pill and, when the terms
 * require it, an agreement checkbox, with a link to each document of the current terms set.
 */
final class LoginOverlay extends FrameLayout {
    private final Theme theme;
    private final ModalCardShadowView cardShadow;
    private final LinearLayout card;
    private final TextView messageText;
    private final CheckBox agreeBox;
    private final LinearLayout linksRow;
    private final Button signInButton;
    /**
     * True from an accepted sign-in tap until setBusy(false) is called; show() leaves it as it is.
     */
    private boolean busy;
    /**
     * Larger of the stable left and right insets from the last applyInsets, zero before the first
     * call; it is passed as both side insets to the shared width calculation.
     */
    private int insetX;

    LoginOverlay(Context context, Theme theme) {
        super(context);
        this.theme = theme;
        setBackgroundColor(Color.TRANSPARENT);
        // Clickable so touches never reach the game while the panel is shown.
        setClickable(true);
        setFocusable(true);
        // Starts hidden; only show() makes it visible.
        setVisibility(GONE);

        card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = UiMetrics.dp(context, 28);
        card.setPadding(padding, UiMetrics.dp(context, 32), padding, UiMetrics.dp(context, 28));
        PriveBexSdkUiRoot.setCardBackground(card, theme);

        TextView titleText = label(context, theme.primaryText, theme.titleSp);
        titleText.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // The title is fixed when the panel is built, while the message below is replaced on every
        // show.
        titleText.setText(StringsOverride.resolve(context, "chsdk_login_title"));
        card.addView(titleText, rowParams(0, ViewGroup.LayoutParams.MATCH_PARENT));
        messageText = label(context, theme.secondaryText, theme.bodySp);
        // Empty until show() sets the text for the payload's state.
        card.addView(messageText, rowParams(8, ViewGroup.LayoutParams.MATCH_PARENT));

        agreeBox = new CheckBox(context);
        agreeBox.setText(StringsOverride.resolve(context, "chsdk_terms_agree"));
        agreeBox.setTextColor(theme.secondaryText);
        agreeBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        UiMetrics.contentDescription(agreeBox, context, "chsdk_cd_terms_checkbox");
        card.addView(agreeBox, rowParams(16, ViewGroup.LayoutParams.WRAP_CONTENT));
        linksRow = new LinearLayout(context);
        linksRow.setGravity(Gravity.CENTER);
        card.addView(linksRow, rowParams(4, ViewGroup.LayoutParams.MATCH_PARENT));

        signInButton = pillButton(context, "chsdk_login_google", "chsdk_cd_login_google",
                theme.accentButton, theme.accentButtonText);
        signInButton.setOnClickListener(v -> onSignInClicked());
        // rowParams always gives a wrap-content height, so the pill's fixed 44dp is set here
        // afterwards.
        LinearLayout.LayoutParams buttonParams = rowParams(20, ViewGroup.LayoutParams.MATCH_PARENT);
        buttonParams.height = UiMetrics.dp(context, 44);
        card.addView(signInButton, buttonParams);

        // insetX is still zero here, so this width holds only until applyInsets recomputes it.
        addView(card, new LayoutParams(cardWidthPx(), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        cardShadow = new ModalCardShadowView(context);
        cardShadow.setTarget(card);
        // Index 0 draws the shadow beneath the card.
        addView(cardShadow, 0, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Shows the panel for a payload built by UiCoordinator (terms gate, login required, canceled). */
    void show(String payloadJson) {
        // A missing or unparsed state reads as "", which falls through to the generic message; for
        // example "canceled" picks chsdk_login_canceled and "" picks chsdk_login_required.
        String state = PriveBexSdkUiRoot.safePayload(payloadJson).optString("state", "");
        String messageKey = "terms_required".equals(state) ? "chsdk_login_terms_required"
                : "canceled".equals(state) ? "chsdk_login_canceled" : "chsdk_login_required";
        messageText.setText(StringsOverride.resolve(getContext(), messageKey));
        // Whether the box is required is read again on every show rather than fixed at
        // construction.
        agreeBox.setVisibility(PriveBexSdkUi.isCheckboxRequired() ? VISIBLE : GONE);
        // Acceptance already recorded shows the box ticked, so a returning user need not tick it
        // again.
        agreeBox.setChecked(PriveBexSdkUi.currentTermsAccepted());
        rebuildLinks();
        setVisibility(VISIBLE);
    }

    void hide() {
        setVisibility(GONE);
    }

    void setBusy(boolean busy) {
        this.busy = busy;
        signInButton.setEnabled(!busy);
        agreeBox.setEnabled(!busy);
        signInButton.setText(StringsOverride.resolve(getContext(), busy ? "chsdk_login_in_progress" : "chsdk_login_google"));
    }

    void applyInsets(WindowInsets insets) {
        // As in LoadingOverlay: the larger inset of each axis pads both sides, keeping the card centred.
        insetX = Math.max(insets.getStableInsetLeft(), insets.getStableInsetRight());
        int insetY = Math.max(insets.getStableInsetTop(), insets.getStableInsetBottom());
        setPadding(insetX, insetY, insetX, insetY);
        LayoutParams params = (LayoutParams) card.getLayoutParams();
        // The card width is recomputed because insetX has just changed.
        params.width = cardWidthPx();
        card.setLayoutParams(params);
    }

    private void onSignInClicked() {
        // Ignores a second tap until the SDK answers (setBusy(false) or a new show).
        if (busy) return;
        // When the box is not required its checked state is ignored, even if it is unticked.
        if (PriveBexSdkUi.isCheckboxRequired() && !agreeBox.isChecked()) {
            // The hint is shown only when the panel sits directly under the root; otherwise the
            // tap does nothing visible.
            if (getParent() instanceof PriveBexSdkUiRoot) {
                ((PriveBexSdkUiRoot) getParent()).floatingTipLayer().showTip("chsdk_terms_required_hint");
            }
            return;
        }
        // Busy is set before the SDK calls, so the pill is disabled and relabelled first; the
        // terms are then recorded and sent before login is requested.
        setBusy(true);
        PriveBexSdkUi.markTermsAccepted();
        UiModuleBridge.sdkAcceptLegalDocuments();
        UiModuleBridge.sdkLoginInteractive();
    }

    private void rebuildLinks() {
        // Old links are removed first, so repeated shows never duplicate them.
        linksRow.removeAllViews();
        JSONArray documents = TermsDialogLayer.currentDocuments();
        for (int i = 0; i < documents.length(); i++) {
            // The position is copied for the click handler, which opens the document at that same
            // index.
            final int index = i;
            String title = TermsDialogLayer.titleOf(getContext(), documents.optJSONObject(i));
            TextView link = label(getContext(), theme.accentButton, 13);
            link.setText(title);
            link.setPaintFlags(link.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            int pad = UiMetrics.dp(getContext(), 8);
            link.setPadding(pad, pad, pad, pad);
            link.setContentDescription(StringsOverride.resolve(getContext(), "chsdk_cd_terms_link") + " " + title);
            link.setOnClickListener(v -> {
                if (!(getParent() instanceof PriveBexSdkUiRoot)) return;
                PriveBexSdkUiRoot root = (PriveBexSdkUiRoot) getParent();
                root.termsDialogLayer().show(index);
                // The aurora is updated after the dialog is shown, just as the dialog's close
                // button updates it after hiding.
                root.updateAuroraVisibility();
            });
            linksRow.addView(link);
        }
        // With no documents the row is gone and takes no space, its top margin included.
        linksRow.setVisibility(documents.length() > 0 ? VISIBLE : GONE);
    }

    private int cardWidthPx() {
        // The same insetX is passed for both sides, matching the balanced padding set in
        // applyInsets.
        return UiMetrics.sharedCardWidthPx(getContext(), insetX, insetX, theme.cardWidthPercent, 420);
    }

    private LinearLayout.LayoutParams rowParams(int topMarginDp, int width) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = UiMetrics.dp(getContext(), topMarginDp);
        return params;
    }

    /**
     * Shared with TermsDialogLayer; the text is centred, so callers that need other alignment
     * override it.
     */
    static TextView label(Context context, int color, float sizeSp) {
        TextView text = new TextView(context);
        text.setTextColor(color);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        text.setGravity(Gravity.CENTER);
        return text;
    }

    /** A 44dp capsule button like the error panel's, with its label and content description. */
    static Button pillButton(Context context, String labelKey, String descriptionKey, int color, int textColor) {
        Button button = new Button(context);
        button.setText(StringsOverride.resolve(context, labelKey));
        button.setTextColor(textColor);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.5f);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // Keeps the label in the case the resolved string has instead of the Button default of
        // capitals.
        button.setAllCaps(false);
        // The row's layout params give the 44dp height; the Button style's minimums are dropped.
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(0, 0, 0, 0);
        GradientDrawable normal = new GradientDrawable();
        normal.setColor(color);
        // A 22dp radius is half of the 44dp height, so the ends are fully round.
        normal.setCornerRadius(UiMetrics.dp(context, 22));
        // With a null mask the ripple is clipped to the rounded content drawable; 0x22000000 is
        // black at alpha 0x22.
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22000000), normal, null));
        UiMetrics.contentDescription(button, context, descriptionKey);
        return button;
    }
}
