/*
 * Replaces each pixel's RGB with its luminance and keeps alpha. The luminance is the dot product
 * of the colour with weights 0.2125, 0.7154 and 0.0721, which sum to 1, so pure white stays 1.0.
 */
package com.galravex.shader;

/**
 * Luminance only.
 */
public class GlGrayScaleShader extends GlShader {

    @SuppressWarnings("SpellCheckingInspection")
    private static final String FRAGMENT_SHADER =
            """
                    precision mediump float;
                    varying highp vec2 vTextureCoord;
                    uniform lowp sampler2D sTexture;
                    const highp vec3 weight = vec3(0.2125, 0.7154, 0.0721);
                    void main() {
                      lowp vec4 color = texture2D(sTexture, vTextureCoord);
                      gl_FragColor = vec4(vec3(dot(color.rgb, weight)), color.a);
                    }
                    """;

    public GlGrayScaleShader() {
        super(DEFAULT_VERTEX_SHADER, FRAGMENT_SHADER);
    }
}
