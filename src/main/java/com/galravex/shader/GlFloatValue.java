/*
 * Holds one float and sends it with glUniform1f to the given uniform location of the current
 * program.
 */
package com.galravex.shader;

import android.opengl.GLES20;

public class GlFloatValue implements GlValue {
    private final float value;

    public GlFloatValue(float value) {
        this.value = value;
    }

    @Override
    public void bind(int location) {
        GLES20.glUniform1f(location, value);
    }
}
