/*
 * Shader that does nothing: setup, program use, drawing and release are no-ops, and no time offset
 * is ever in range.
 */
package com.galravex.shader;

public class GlEmptyShader extends GlShader {
    public GlEmptyShader() {
        super("", "");
    }

    @Override
    public void setup() {

    }

    @Override
    protected void useProgram() {

    }

    @Override
    public boolean inTimeRange(long time) {
        return false;
    }

    @Override
    public void release() {

    }

    @Override
    public void draw(int textureId) {

    }
}
