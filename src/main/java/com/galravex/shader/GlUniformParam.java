package com.galravex.shader;

import android.opengl.GLES20;

/**
 * Uniform input. Its value, once set, is sent to the program on every draw.
 */
public class GlUniformParam<T extends GlValue> extends GlParam<T> {
    GlUniformParam(int program, String name) {
        super(program, name);
    }

    @Override
    protected int initLocation() {
        return GLES20.glGetUniformLocation(program, name);
    }

    public void setValue(T value) {
        this.glValue = value;
    }

    /**
     * Does nothing until a value is set, or when the program has no such uniform.
     */
    public void bindValue() {
        final T value = glValue;
        final int location = getLocation();
        if (value != null && location >= 0) {
            value.bind(location);
        }
    }
}
