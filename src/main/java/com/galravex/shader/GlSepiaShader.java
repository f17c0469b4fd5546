/*
 * Multiplies each pixel's RGB by a fixed 3x3 matrix and clamps each result to at most 1, keeping
 * alpha. The values are listed column by column, as GLSL's mat3 takes them.
 */
package com.galravex.shader;

/**
 * Sepia tone through a fixed colour matrix.
 */
public class GlSepiaShader extends GlShader {

    /**
     * Red out is 0.3588r + 0.7044g + 0.1368b, so white maps to red 1.2, clamped to 1, green 1.0
     * and blue 0.8.
     */
    @SuppressWarnings("SpellCheckingInspection")
    private static final String FRAGMENT_SHADER =
            """
                    precision mediump float;
                    varying highp vec2 vTextureCoord;
                    uniform lowp sampler2D sTexture;
                    const mediump mat3 colorMatrix = mat3(
                        0.3588, 0.2990, 0.2392,
                        0.7044, 0.5870, 0.4696,
                        0.1368, 0.1140, 0.0912);
                    void main() {
                      lowp vec4 color = texture2D(sTexture, vTextureCoord);
                      gl_FragColor = vec4(min(colorMatrix * color.rgb, vec3(1.0)), color.a);
                    }
                    """;

    public GlSepiaShader() {
        super(DEFAULT_VERTEX_SHADER, FRAGMENT_SHADER);
    }
}
