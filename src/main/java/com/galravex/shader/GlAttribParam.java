/*
 * Attribute parameter whose location is looked up by name with glGetAttribLocation on first use.
 */
package com.galravex.shader;

import android.opengl.GLES20;

public class GlAttribParam<T extends GlValue> extends GlParam<T> {
    GlAttribParam(int program, String name) {
        super(program, name);
    }

    @Override
    protected int initLocation() {
        return GLES20.glGetAttribLocation(program, name);
    }
}
