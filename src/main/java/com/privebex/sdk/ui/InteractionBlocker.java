/*
 * Builds a full-screen modal overlay that blocks the UI during processing: a tinted backdrop, a
 * shadow view and a centered white card holding a spinner, a title and a message. The overlay is
 * clickable and focusable so it absorbs touches, and its key listener swallows Back while it is
 * visible. setBlocked is the switch. true picks the message from the key, shows the overlay,
 * animates the card in and takes focus. false cancels the card animation, hides the overlay and
 * clears focus. currentMessageKey returns the key stored by the last setBlocked call.
 */
package com.privebex.sdk.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

final class InteractionBlocker extends FrameLayout {
    private final Theme theme;
    private final LinearLayout card;
    private final ModalCardShadowView cardShadow;
    private final TextView messageText;
    private final TextView titleText;
    /**
     * Holds the key from the last blocking setBlocked call and is empty while unblocked.
     */
    private String currentMessageKey = "";

    InteractionBlocker(Context context, Theme theme) {
        super(context);
        this.theme = theme;
        setBackgroundColor(theme.dialogBackdrop);
        // Being clickable makes the backdrop consume touches, so nothing beneath it reacts while
        // it is shown.
        setClickable(true);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setVisibility(View.GONE);
        setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Returning true consumes Back only while visible. The listener only receives keys
                // when this view has focus, which setBlocked requests.
                return keyCode == KeyEvent.KEYCODE_BACK && getVisibility() == View.VISIBLE;
            }
        });

        card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER);
        int padding = UiMetrics.dp(context, 30);
        card.setPadding(padding, UiMetrics.dp(context, 28), padding, UiMetrics.dp(context, 24));
        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(Color.argb(245, 255, 255, 255));
        cardBg.setCornerRadius(UiMetrics.dp(context, 28));
        cardBg.setStroke(UiMetrics.dp(context, 1), Color.argb(235, 255, 255, 255));
        card.setBackground(cardBg);
        card.setElevation(UiMetrics.dp(context, 24));

        // Title shown above the progress indicator and message.
        titleText = new TextView(context);
        titleText.setTextColor(Color.rgb(31, 41, 55));
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        titleText.setGravity(Gravity.CENTER);
        titleText.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        titleText.setText(StringsOverride.resolve(context, "chsdk_processing_title"));

        ProgressBar progressBar = new ProgressBar(context);
        int size = UiMetrics.dp(context, 46);
        progressBar.setIndeterminate(true);
        // SRC_IN keeps the spinner's shape but replaces its color with the theme's progress color.
        progressBar.getIndeterminateDrawable().setColorFilter(theme.progress, PorterDuff.Mode.SRC_IN);
        card.addView(progressBar, new LinearLayout.LayoutParams(size, size));

        messageText = new TextView(context);
        messageText.setTextColor(Color.rgb(107, 114, 128));
        messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        messageText.setGravity(Gravity.CENTER);
        messageText.setText(StringsOverride.resolve(context, "chsdk_processing"));
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        messageParams.setMargins(0, UiMetrics.dp(context, 16), 0, 0);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleParams.setMargins(0, 0, 0, UiMetrics.dp(context, 2));
        // The progress bar was added first, so the card stacks from top to bottom as spinner,
        // title, then message.
        card.addView(titleText, titleParams);
        card.addView(messageText, messageParams);
        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(
                UiMetrics.screenWidthPercent(context, theme.cardWidthPercent),
                LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        addView(card, cardParams);
        cardShadow = new ModalCardShadowView(context);
        cardShadow.setTarget(card);
        // Inserted at index 0 so the shadow draws behind the card it is told to follow.
        addView(cardShadow, 0, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
        ));
    }

    private int resolveMessage(String key) {
        // Only the exact key "redeem_processing" selects the redeem text. Every other key,
        // including null or empty, falls back to the payment text.
        if ("redeem_processing".equals(key)) {
            return R.string.chsdk_redeem_processing;
        }
        return R.string.chsdk_payment_processing;
    }

    void applyInsets(WindowInsets insets) {
        // System window insets pad the overlay, so the card centers in the area left free by the
        // system bars.
        setPadding(
                insets.getSystemWindowInsetLeft(),
                insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(),
                insets.getSystemWindowInsetBottom()
        );
    }

    String currentMessageKey() {
        return currentMessageKey;
    }

    void setBlocked(boolean blocked, String messageKey) {
        // setBlocked(false, any key) resets the key to empty, while setBlocked(true, null) stores
        // null.
        currentMessageKey = blocked ? messageKey : "";
        if (blocked) {
            messageText.setText(resolveMessage(currentMessageKey));
            setVisibility(View.VISIBLE);
            // Fade in, slide up and scale the card into place.
            card.setAlpha(0f);
            // Each blocking call restarts the entrance from hidden, 14 dp lower and at 98.5%
            // scale. Calling it again while already visible replays the 260 ms animation.
            card.setTranslationY(UiMetrics.dp(getContext(), 14));
            card.setScaleX(0.985f);
            card.setScaleY(0.985f);
            card.animate()
                    .alpha(1f)
                    .translationY(0f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(260)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .start();
            // Focusable-in-touch-mode lets requestFocus succeed on a touch device, and that focus
            // is what routes Back to the key listener.
            setFocusableInTouchMode(true);
            requestFocus();
            return;
        }
        // Hiding is immediate, with no exit animation. A running entrance is cancelled so it stops
        // changing the hidden card.
        card.animate().cancel();
        setVisibility(View.GONE);
        clearFocus();
    }
}
