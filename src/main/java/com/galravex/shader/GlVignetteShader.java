/*
 * Fades each pixel's RGB towards black by its distance from the centre in texture coordinates,
 * keeping alpha. Smoothstep gives a weight of 0 up to 0.3 and 1 from 0.75, with a smooth ramp
 * between, and that weight is the mix towards black. A corner is about 0.707 from the centre,
 * which gives a weight near 0.97, and at 0.525, halfway along the ramp, the weight is 0.5.
 */
package com.galravex.shader;

/**
 * Darkens towards black from 0.3 to 0.75 of the distance from the centre.
 */
public class GlVignetteShader extends GlShader {

    @SuppressWarnings("SpellCheckingInspection")
    private static final String FRAGMENT_SHADER =
            """
                    precision mediump float;
                    varying highp vec2 vTextureCoord;
                    uniform lowp sampler2D sTexture;
                    const lowp vec2 vignetteCenter = vec2(0.5, 0.5);
                    const lowp vec3 vignetteColor = vec3(0.0, 0.0, 0.0);
                    const highp float vignetteStart = 0.3;
                    const highp float vignetteEnd = 0.75;
                    void main() {
                      lowp vec4 color = texture2D(sTexture, vTextureCoord);
                      lowp float d = distance(vTextureCoord, vignetteCenter);
                      lowp float percent = smoothstep(vignetteStart, vignetteEnd, d);
                      gl_FragColor = vec4(mix(color.rgb, vignetteColor, percent), color.a);
                    }
                    """;

    public GlVignetteShader() {
        super(DEFAULT_VERTEX_SHADER, FRAGMENT_SHADER);
    }
}
