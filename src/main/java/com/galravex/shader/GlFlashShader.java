/*
 * Tone-curve shader that animates a flash by moving the midpoint of the RGB composite curve with
 * an external flashLevel animator.
 */
package com.galravex.shader;

import android.graphics.PointF;

import com.utils.executor.SuspendValue;

public class GlFlashShader extends GlToneCurveShader {
    private final SuspendValue<GlExternalParam<GlFloatValue>> flashParam = createLazyParam(() -> new GlExternalParam<>("flashLevel"));

    public GlFlashShader() {
        setUseAnimation(true);
    }
    public GlExternalParam<GlFloatValue> getFlashParam() {
        return flashParam.get();
    }


    @Override
    protected void initGlParams() {
        super.initGlParams();
        // Over 500 ms the level rises from 0.5 to 0.99, then falls back through 0.9 and 0.8 to
        // 0.5.
        getFlashParam()
                .initAnimator(0.5f, 0.99f, 0.9f, 0.8f, 0.5f)
                .setDuration(500);
    }

    @Override
    protected void prepareGlParams() {
        super.prepareGlParams();

        // GlShader.prepareGlParams has already moved the animator to this frame's time; this cast
        // works only because the animator holds floats.
        float flashLevel = getFlashParam().getAnimatedValue();
        setRgbCompositeControlPoints(
                new PointF[]{
                        new PointF(0.0f, 0.0f),
                        new PointF(0.5f, flashLevel),
                        new PointF(1.0f, 1.0f)});
    }

}
