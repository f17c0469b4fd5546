/*
 * Sharpens each pixel with a Laplacian step: the centre colour times 1 + 4 × 0.5 = 3, minus half
 * the sum of its left, right, upper and lower neighbours, with alpha unchanged. On a flat area of
 * colour c this gives 3c − 0.5 × 4c = c, so only differences across edges are boosted. The
 * neighbour offsets are one texel, set from the frame resolution in prepareGlParams.
 */
package com.galravex.shader;

import com.utils.executor.SuspendValue;

/**
 * Sharpens against the four neighbouring pixels.
 */
public class GlSharpenShader extends GlShader {

    @SuppressWarnings("SpellCheckingInspection")
    private static final String FRAGMENT_SHADER =
            """
                    precision mediump float;
                    varying highp vec2 vTextureCoord;
                    uniform lowp sampler2D sTexture;
                    uniform highp float imageWidthFactor;
                    uniform highp float imageHeightFactor;
                    const mediump float sharpness = 0.5;
                    void main() {
                      highp vec2 dx = vec2(imageWidthFactor, 0.0);
                      highp vec2 dy = vec2(0.0, imageHeightFactor);
                      lowp vec4 color = texture2D(sTexture, vTextureCoord);
                      lowp vec3 neighbours = texture2D(sTexture, vTextureCoord - dx).rgb
                            + texture2D(sTexture, vTextureCoord + dx).rgb
                            + texture2D(sTexture, vTextureCoord - dy).rgb
                            + texture2D(sTexture, vTextureCoord + dy).rgb;
                      gl_FragColor = vec4(color.rgb * (1.0 + 4.0 * sharpness) - neighbours * sharpness, color.a);
                    }
                    """;

    private final SuspendValue<GlUniformFloatParam> imageWidthFactor = createUniformFloatParam("imageWidthFactor");
    private final SuspendValue<GlUniformFloatParam> imageHeightFactor = createUniformFloatParam("imageHeightFactor");

    public GlSharpenShader() {
        super(DEFAULT_VERTEX_SHADER, FRAGMENT_SHADER);
    }

    @Override
    protected void prepareGlParams() {
        super.prepareGlParams();
        // Without a resolution the factors keep their last values, and before the first one is set
        // nothing is sent for them.
        if (frameResolution != null) {
            // One texel in texture coordinates, such as 1 / 1280 for a 1280-wide frame, so the
            // neighbours are the adjacent pixels.
            imageWidthFactor.get().setValue(1f / frameResolution.width());
            imageHeightFactor.get().setValue(1f / frameResolution.height());
        }
    }
}
