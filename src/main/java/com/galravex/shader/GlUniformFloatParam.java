/*
 * Uniform float input; setValue wraps the number in a GlFloatValue for the next bind.
 */
package com.galravex.shader;

public class GlUniformFloatParam extends GlUniformParam<GlFloatValue> {
    GlUniformFloatParam(int program, String name) {
        super(program, name);
    }

    public void setValue(float value) {
        setValue(new GlFloatValue(value));
    }
}
