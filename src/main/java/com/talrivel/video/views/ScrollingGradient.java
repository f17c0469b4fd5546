/*
 * Fills its bounds with a repeating start-to-end-to-start gradient and shifts the shader on each
 * frame by the bar width times the loop fraction that ScrollingDrawable supplies. The shader is
 * created in onBoundsChange. Until bounds are first set there is no shader, so draw skips the
 * shift and paints with the plain paint.
 */
package com.talrivel.video.views;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Shader;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

/**
 * Indeterminate progress drawable: a gradient from the start colour to the end colour and back,
 * sliding along the bar, one bar width per LOOP_DURATION_MS.
 */
public class ScrollingGradient extends ScrollingDrawable {
    private static final long LOOP_DURATION_MS = 1000L;

    private final Matrix shaderMatrix = new Matrix();
    @ColorInt
    private final int startColor;
    @ColorInt
    private final int endColor;

    public ScrollingGradient(@ColorInt int startColor, @ColorInt int endColor) {
        super(LOOP_DURATION_MS);
        this.startColor = startColor;
        this.endColor = endColor;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // The gradient spans exactly one bounds width and repeats, and it starts and ends on
        // startColor. A shift of a whole width therefore looks the same as no shift, which keeps
        // the loop seamless.
        paint.setShader(new LinearGradient(bounds.left, 0, bounds.right, 0,
                new int[]{startColor, endColor, startColor}, null, Shader.TileMode.REPEAT));
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        Rect bounds = getBounds();
        if (paint.getShader() != null) {
            // For example, with a width of 300 and a fraction of 0.5, the gradient moves 150 px
            // right; at a fraction of 1 it is back where it started.
            shaderMatrix.setTranslate(bounds.width() * getFraction(), 0);
            paint.getShader().setLocalMatrix(shaderMatrix);
        }
        canvas.drawRect(bounds, paint);
    }
}
