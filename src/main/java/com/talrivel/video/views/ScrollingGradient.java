package com.talrivel.video.views;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Indeterminate progress drawable: a gradient from the start colour to the end colour and back,
 * sliding along the bar, one bar width per LOOP_DURATION_MS.
 */
public class ScrollingGradient extends Drawable implements Animatable, Runnable {
    private static final long LOOP_DURATION_MS = 1000L;
    private static final long FRAME_DELAY_MS = 16L;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix shaderMatrix = new Matrix();
    @ColorInt
    private final int startColor;
    @ColorInt
    private final int endColor;
    private boolean running;
    private long startTimeMs;

    public ScrollingGradient(@ColorInt int startColor, @ColorInt int endColor) {
        this.startColor = startColor;
        this.endColor = endColor;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        paint.setShader(new LinearGradient(bounds.left, 0, bounds.right, 0,
                new int[]{startColor, endColor, startColor}, null, Shader.TileMode.REPEAT));
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        Rect bounds = getBounds();
        if (running) {
            float fraction = ((SystemClock.uptimeMillis() - startTimeMs) % LOOP_DURATION_MS) / (float) LOOP_DURATION_MS;
            shaderMatrix.setTranslate(bounds.width() * fraction, 0);
            if (paint.getShader() != null) {
                paint.getShader().setLocalMatrix(shaderMatrix);
            }
        }
        canvas.drawRect(bounds, paint);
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
