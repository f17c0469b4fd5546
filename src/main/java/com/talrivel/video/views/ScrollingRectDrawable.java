package com.talrivel.video.views;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Indeterminate progress drawable: a bar of one colour, a third of the width long, running from
 * the left edge out past the right one, one pass per LOOP_DURATION_MS.
 */
public class ScrollingRectDrawable extends Drawable implements Animatable, Runnable {
    private static final long LOOP_DURATION_MS = 1500L;
    private static final long FRAME_DELAY_MS = 16L;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean running;
    private long startTimeMs;

    public ScrollingRectDrawable(@ColorInt int color) {
        paint.setColor(color);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        Rect bounds = getBounds();
        float length = bounds.width() / 3f;
        float fraction = running
                ? ((SystemClock.uptimeMillis() - startTimeMs) % LOOP_DURATION_MS) / (float) LOOP_DURATION_MS
                : 0f;
        // The bar enters from the left and leaves on the right, so it travels width + length.
        float left = bounds.left - length + (bounds.width() + length) * fraction;
        canvas.save();
        canvas.clipRect(bounds);
        canvas.drawRect(left, bounds.top, left + length, bounds.bottom, paint);
        canvas.restore();
    }

    @Override
    public void start() {
        if (!running) {
            running = true;
            startTimeMs = SystemClock.uptimeMillis();
            scheduleSelf(this, startTimeMs + FRAME_DELAY_MS);
        }
    }

    @Override
    public void stop() {
        running = false;
        unscheduleSelf(this);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void run() {
        if (running) {
            invalidateSelf();
            scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_DELAY_MS);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
