package com.utils;

import java.io.Serializable;

/**
 * Maps an input (a relative position or a time in seconds) to the effect's value there, such as a
 * speed-adjusted position or a volume. Effects that hold one are Serializable, so it is too.
 */
public interface EffectInterpolator extends Serializable {
    float getInterpolation(float input);
}
