package com.galravex.shader;

import android.opengl.GLES20;

/**
 * Four floats; the type of the quad's position and texture-coordinate attributes.
 */
public class GlVec4 implements GlValue {
    private final float[] values;

    public GlVec4(float x, float y, float z, float w) {
        this.values = new float[]{x, y, z, w};
    }

    @Override
    public void bind(int location) {
        GLES20.glUniform4fv(location, 1, values, 0);
    }
}
