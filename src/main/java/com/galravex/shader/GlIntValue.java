/*
 * Holds one int and sends it with glUniform1i, which is also how a sampler uniform is given its
 * texture unit.
 */
package com.galravex.shader;

import android.opengl.GLES20;

public class GlIntValue implements GlValue {
    private final int value;

    public GlIntValue(int value) {
        this.value = value;
    }

    @Override
    public void bind(int location) {
        GLES20.glUniform1i(location, value);
    }
}
