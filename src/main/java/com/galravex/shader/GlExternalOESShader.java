/*
 * Renders the decoder's external OES texture onto the quad. The vertex shader places each corner
 * by the MVP matrix and maps its texture coordinate by the ST matrix. The fragment shader samples
 * a samplerExternalOES, which needs the GL_OES_EGL_image_external extension. Both matrices start
 * as identity and are replaced by reference through the setters, and onDraw uploads whichever
 * arrays are held at that draw.
 */
package com.galravex.shader;

import android.opengl.GLES20;
import android.opengl.Matrix;

/**
 * Draws a decoder frame from an external OES texture, which the caller binds on unit 0. The
 * SurfaceTexture's transform maps the texture coordinates, the MVP matrix scales the quad to the
 * frame's aspect.
 */
public class GlExternalOESShader extends GlShader {

    @SuppressWarnings("SpellCheckingInspection")
    private static final String VERTEX_SHADER =
            """
                    uniform mat4 uMVPMatrix;
                    uniform mat4 uSTMatrix;
                    attribute vec4 aPosition;
                    attribute vec4 aTextureCoord;
                    varying highp vec2 vTextureCoord;
                    void main() {
                      gl_Position = uMVPMatrix * aPosition;
                      vTextureCoord = (uSTMatrix * aTextureCoord).xy;
                    }
                    """;

    @SuppressWarnings("SpellCheckingInspection")
    private static final String FRAGMENT_SHADER =
            """
                    #extension GL_OES_EGL_image_external : require
                    precision mediump float;
                    varying highp vec2 vTextureCoord;
                    uniform samplerExternalOES sTexture;
                    void main() {
                      gl_FragColor = texture2D(sTexture, vTextureCoord);
                    }
                    """;

    /**
     * Identity until set, so a draw before the setters shows the texture unscaled and
     * untransformed.
     */
    private float[] mvpMatrix = identity();
    private float[] stMatrix = identity();

    public GlExternalOESShader() {
        super(VERTEX_SHADER, FRAGMENT_SHADER);
    }

    private static float[] identity() {
        float[] matrix = new float[16];
        Matrix.setIdentityM(matrix, 0);
        return matrix;
    }

    @Override
    public void setMvpMatrix(float[] mvpMatrix) {
        // Keeps the caller's array, not a copy, so any change the caller makes to it before the
        // next draw is what gets uploaded.
        this.mvpMatrix = mvpMatrix;
    }

    @Override
    public void setStMatrix(float[] stMatrix) {
        this.stMatrix = stMatrix;
    }

    @Override
    protected void onDraw() {
        // Locations are looked up by name through getParam, and transpose must be false in OpenGL
        // ES 2.0, so the arrays are sent column-major as given.
        GLES20.glUniformMatrix4fv(getParam("uMVPMatrix").getLocation(), 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(getParam("uSTMatrix").getLocation(), 1, false, stMatrix, 0);
    }
}
