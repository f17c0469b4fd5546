package com.talrivel.video.views;

import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import androidx.annotation.Nullable;

/**
 * Base of the indeterminate progress drawables: while running it redraws every frame, and
 * {@link #getFraction()} tells how far the current loop of loopDurationMs has gone.
 */
public abstract class ScrollingDrawable extends Drawable implements Animatable, Runnable {
    private static final long FRAME_DELAY_MS = 16L;

    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final long loopDurationMs;
    private boolean running;
    private long startTimeMs;

    protected ScrollingDrawable(long loopDurationMs) {
        this.loopDurationMs = loopDurationMs;
    }

    /**
     * 0 at the start of a loop up to 1 at its end; 0 while stopped.
     */
    protected float getFraction() {
        return running ? ((SystemClock.uptimeMillis() - startTimeMs) % loopDurationMs) / (float) loopDurationMs : 0f;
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
