/*
 * Uniform int input, such as a sampler's texture unit, wrapped as a GlIntValue.
 */
package com.galravex.shader;

public class GlUniformIntParam extends GlUniformParam<GlIntValue> {
    GlUniformIntParam(int program, String name) {
        super(program, name);
    }

    public void setValue(int value) {
        setValue(new GlIntValue(value));
    }
}
