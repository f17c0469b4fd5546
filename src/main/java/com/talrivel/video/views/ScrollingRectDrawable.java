package com.talrivel.video.views;

import android.graphics.Canvas;
import android.graphics.Rect;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

/**
 * Indeterminate progress drawable: a bar of one colour, a third of the width long, running from
 * the left edge out past the right one, one pass per LOOP_DURATION_MS.
 */
public class ScrollingRectDrawable extends ScrollingDrawable {
    private static final long LOOP_DURATION_MS = 1500L;

    public ScrollingRectDrawable(@ColorInt int color) {
        super(LOOP_DURATION_MS);
        paint.setColor(color);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        Rect bounds = getBounds();
        float length = bounds.width() / 3f;
        // The bar enters from the left and leaves on the right, so it travels width + length.
        float left = bounds.left - length + (bounds.width() + length) * getFraction();
        canvas.save();
        canvas.clipRect(bounds);
        canvas.drawRect(left, bounds.top, left + length, bounds.bottom, paint);
        canvas.restore();
    }
}
