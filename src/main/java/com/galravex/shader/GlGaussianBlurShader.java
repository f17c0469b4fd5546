/*
 * Blurs each frame in one pass of nine texture reads. The centre is weighted 4, the four edge
 * neighbours 2 and the four corners 1, and the sum is divided by 16, the total of the weights. The
 * tap spacing is set in texture coordinates from the frame resolution in prepareGlParams.
 */
package com.galravex.shader;

import com.utils.executor.SuspendValue;

/**
 * A 3x3 Gaussian kernel (weights 1-2-1 in each direction) over taps two pixels apart.
 */
public class GlGaussianBlurShader extends GlShader {

    /**
     * Tap distance in texels; 2 puts the taps two pixels away, widening the blur beyond a plain
     * 3x3.
     */
    private static final float BLUR_SIZE = 2.0f;

    @SuppressWarnings("SpellCheckingInspection")
    private static final String FRAGMENT_SHADER =
            """
                    precision mediump float;
                    varying highp vec2 vTextureCoord;
                    uniform lowp sampler2D sTexture;
                    uniform highp float texelWidthOffset;
                    uniform highp float texelHeightOffset;
                    void main() {
                      highp vec2 dx = vec2(texelWidthOffset, 0.0);
                      highp vec2 dy = vec2(0.0, texelHeightOffset);
                      lowp vec4 sum = texture2D(sTexture, vTextureCoord) * 4.0;
                      sum += (texture2D(sTexture, vTextureCoord - dx) + texture2D(sTexture, vTextureCoord + dx)
                            + texture2D(sTexture, vTextureCoord - dy) + texture2D(sTexture, vTextureCoord + dy)) * 2.0;
                      sum += texture2D(sTexture, vTextureCoord - dx - dy) + texture2D(sTexture, vTextureCoord + dx - dy)
                            + texture2D(sTexture, vTextureCoord - dx + dy) + texture2D(sTexture, vTextureCoord + dx + dy);
                      gl_FragColor = sum / 16.0;
                    }
                    """;

    private final SuspendValue<GlUniformFloatParam> texelWidthOffset = createUniformFloatParam("texelWidthOffset");
    private final SuspendValue<GlUniformFloatParam> texelHeightOffset = createUniformFloatParam("texelHeightOffset");

    public GlGaussianBlurShader() {
        super(DEFAULT_VERTEX_SHADER, FRAGMENT_SHADER);
    }

    @Override
    protected void prepareGlParams() {
        super.prepareGlParams();
        // Without a frame resolution the offsets keep their last values, and before any value is
        // set bindValue sends nothing for them.
        if (frameResolution != null) {
            // One texel is 1 / width in texture coordinates, so a 1920-wide frame gives 2 / 1920 ≈
            // 0.00104, two pixels.
            texelWidthOffset.get().setValue(BLUR_SIZE / frameResolution.width());
            texelHeightOffset.get().setValue(BLUR_SIZE / frameResolution.height());
        }
    }
}
