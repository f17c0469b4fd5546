package com.galravex.shader;

import android.animation.ValueAnimator;

import com.utils.ClassUtils;
import com.utils.executor.SuspendValue;

/**
 * Parameter driven by a lazily created ValueAnimator rather than set directly. GlShader scans its
 * params for this type to decide whether the shader has animation.
 */
public abstract class GlAnimatedParam<T extends GlValue> extends GlParam<T> {

    // region animator --------------------------------------------------------------------------------------------------

    private final SuspendValue<ValueAnimator> animator = new SuspendValue<>(ValueAnimator::new);

    protected ValueAnimator getAnimator() {
        return animator.get();
    }

    /**
     * Initializes the animator with the specified float values and resets it to the initial state.
     *
     * @param values An array of float values that the animator will interpolate between.
     *               The animator will play from the first value to the last value in this array.
     * @return The configured ValueAnimator instance.
     */
    protected ValueAnimator initAnimator(float... values) {
        // Reuses the single animator held by this param, so calling this again replaces its values
        // instead of adding a second animator.
        ValueAnimator result = getAnimator();
        result.setFloatValues(values);

        // The animation plays from the first value to the last one,
        // so we need to set the start time of the animator to 0
        result.setCurrentPlayTime(0);
        return result;
    }

    /**
     * Sets the current play time of the animator if it exists and the specified time is non-negative.
     *
     * @param time The desired play time in milliseconds. If negative, the animator's time will not be set.
     */
    protected void setAnimatorTime(long time) {
        // A negative time means the shader's time offset is still before its start time. It is
        // ignored, so the animator keeps its last position.
        if (hasAnimator() && time >= 0) {
            getAnimator().setCurrentPlayTime(time);
        }
    }

    /**
     * @return {@code true} if animator is initialized
     */
    public boolean hasAnimator() {
        return animator.hasValue();
    }

    /**
     * Get current animated value.
     *
     * @return Current animated value.
     * The value is cast to the specified type.
     * You must be sure to use cast to the correct type.
     * @param <V> The type to which the value should be cast.
     */
    protected <V> V getAnimatedValue() {
        // A subclass must call initAnimator, typically from initGlParams, before reading the value
        // here.
        if (!hasAnimator()) throw new IllegalStateException("Use initAnimator");
        return ClassUtils.cast(getAnimator().getAnimatedValue());
    }

    // endregion animator --------------------------------------------------------------------------------------------------

    public GlAnimatedParam(int program, String name) {
        super(program, name);
    }
}
