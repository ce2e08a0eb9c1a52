package com.qiyukf.unicorn.ui.a2ui;

import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

/**
 * The box drawn behind a node from its style: fill, border and corner radius. Once attached to a
 * message container, it draws the container's bubble shape in the card's fill color instead, so
 * the whole bubble takes the card's background.
 */
final class A2uiCardBackground extends GradientDrawable {
    private final int fillColor;
    private Drawable bubble;

    A2uiCardBackground(int fillColor) {
        this.fillColor = fillColor;
        setColor(fillColor);
    }

    /** The bubble is a copy of the given drawable, tinted with the fill color. */
    void attach(View container, Drawable drawable) {
        bubble = drawable.getConstantState().newDrawable().mutate();
        bubble.setTint(fillColor);
        bubble.setTintMode(PorterDuff.Mode.SRC_IN);
        container.setBackground(this);
        invalidateSelf();
    }

    void release() {
        bubble = null;
    }

    @Override
    public void draw(Canvas canvas) {
        if (bubble == null) {
            super.draw(canvas);
            return;
        }
        bubble.setBounds(getBounds());
        bubble.draw(canvas);
    }

    @Override
    public boolean getPadding(Rect padding) {
        return bubble != null ? bubble.getPadding(padding) : super.getPadding(padding);
    }
}
