/*
 * Paints a shadow that follows the on-screen rectangle of a sibling card, including its scale,
 * translation and alpha. A pre-draw listener, registered only while attached, computes the current
 * bounds into next and compares them with drawn and drawnAlpha from the last onDraw; any
 * difference triggers a redraw. onDraw takes the bounds again and paints LAYERS offset round
 * rects, each more translucent as the card fades.
 */
package com.privebex.sdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Soft shadow below a target card, drawn as stacked translucent round rects. It follows the
 * card's bounds, alpha, translation and scale, and takes no touches. The card must be a sibling in
 * the same parent.
 */
final class ModalCardShadowView extends View implements ViewTreeObserver.OnPreDrawListener {
    private static final int LAYERS = 8;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * next is scratch space for onPreDraw; drawn and drawnAlpha record what onDraw last painted.
     */
    private final RectF next = new RectF();
    private final RectF drawn = new RectF();
    private float drawnAlpha;
    private View target;

    ModalCardShadowView(Context context) {
        super(context);
        setClickable(false);
        setFocusable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        paint.setColor(0xFF0C1421);
    }

    void setTarget(View view) {
        target = view;
        invalidate();
    }

    /** The card's drawn bounds in this view's coordinates; empty when there is nothing to shadow. */
    private float targetBounds(RectF out) {
        View card = target;
        if (card == null || card.getVisibility() != VISIBLE || card.getWidth() == 0 || card.getAlpha() <= 0f) {
            out.setEmpty();
            return 0f;
        }
        // px and py are the card's pivot in this view's coordinates; scaling happens around it.
        // Example: left 100, width 200, pivot 100, scale 0.5, with this view at left 0: px is 200
        // and the bounds run from 150 to 250.
        float px = card.getLeft() + card.getPivotX() + card.getTranslationX() - getLeft();
        float py = card.getTop() + card.getPivotY() + card.getTranslationY() - getTop();
        out.set(px - card.getPivotX() * card.getScaleX(), py - card.getPivotY() * card.getScaleY(),
                px + (card.getWidth() - card.getPivotX()) * card.getScaleX(),
                py + (card.getHeight() - card.getPivotY()) * card.getScaleY());
        return card.getAlpha();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnPreDrawListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnPreDrawListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onPreDraw() {
        // Redraws only when the card moved, scaled or faded since the last draw.
        if (isShown() && (targetBounds(next) != drawnAlpha || !next.equals(drawn))) invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawnAlpha = targetBounds(drawn);
        if (drawnAlpha <= 0f) return;
        float step = UiMetrics.dp(getContext(), 3);
        float radius = UiMetrics.dp(getContext(), 24);
        // Each layer is faint; where they overlap under the card the shadow is darkest.
        paint.setAlpha(Math.round(9 * drawnAlpha));
        // Layer i grows i*3dp on every side and all layers drop 9dp (three steps); the largest is
        // drawn first.
        for (int i = LAYERS; i >= 1; i--) {
            float grow = i * step;
            float drop = step * 3;
            canvas.drawRoundRect(drawn.left - grow, drawn.top - grow + drop, drawn.right + grow,
                    drawn.bottom + grow + drop, radius + grow, radius + grow, paint);
        }
    }
}
