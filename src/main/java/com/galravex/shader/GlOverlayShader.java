/*
 * Overlay shader whose texture content is painted on an Android Canvas by a subclass. On each draw
 * the subclass paints into a bitmap sized to the input resolution, and that bitmap is uploaded as
 * the texture the quad samples. The bitmap and its canvas are created on first use and dropped on
 * release.
 */
package com.galravex.shader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.utils.Log;
import com.utils.Resolution;
import com.utils.executor.SuspendValue;

public abstract class GlOverlayShader extends GlShader {

    @SuppressWarnings("SpellCheckingInspection")
    private static final String VERTEX_SHADER_SOURCE =
            "" +
                    "attribute vec4 aPosition;\n" +
                    "attribute vec4 aTextureCoord;\n" +
                    "varying highp vec2 vTextureCoord;\n" +
                    "void main() {\n" +
                    "  gl_Position = aPosition;\n" +
                    "  vTextureCoord = aTextureCoord.xy;\n" +
                    "}\n";

    @SuppressWarnings("SpellCheckingInspection")
    private static final String FRAGMENT_SHADER_SOURCE =
            "" +
                    "precision mediump float;\n" +
                    "varying highp vec2 vTextureCoord;\n" +
                    "uniform lowp sampler2D sTexture;\n" +
                    "void main() {\n" +
                    "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
                    "}\n";

    /**
     * Fully transparent, so areas the subclass leaves unpainted stay transparent in the bitmap.
     */
    private static final int ERASE_COLOR = Color.argb(0, 0, 0, 0);

    private final SuspendValue<Bitmap> bitmap = new SuspendValue<>(this::initBitmap);
    private final SuspendValue<Canvas> bitmapCanvas = new SuspendValue<>(this::initCanvas);

    public GlOverlayShader() {
        super(VERTEX_SHADER_SOURCE, FRAGMENT_SHADER_SOURCE);
    }

    //----------------------------------------------------------------------------------------------
    // Frame Resolution
    //----------------------------------------------------------------------------------------------

    private Resolution inputResolution = new Resolution(1280, 720);

    /**
     * The bitmap reads this value only when it is first created, so a change after that takes
     * effect only after release.
     */
    public void setInputResolution(Resolution inputResolution) {
        this.inputResolution = inputResolution;
    }

    public Resolution getInputResolution() {
        return inputResolution;
    }

    /**
     * Also stores the frame size as the input resolution, so a bitmap created after this call
     * matches the frame.
     */
    @Override
    public void setFrameSize(Resolution frameResolution) {
        super.setFrameSize(frameResolution);
        // save input resolution
        setInputResolution(frameResolution);

        Log.d(TAG, "setFrameSize: ", frameResolution);
    }

    //----------------------------------------------------------------------------------------------
    // Bitmap
    //----------------------------------------------------------------------------------------------

    private Bitmap initBitmap() {

        // initialize bitmap for canvas with actual input resolution to make hud
        Resolution resolution = getInputResolution();
        // ARGB_8888 keeps an alpha channel; the pixels are then cleared to transparent.
        Bitmap result = Bitmap.createBitmap(resolution.width(), resolution.height(), Bitmap.Config.ARGB_8888);
        result.eraseColor(ERASE_COLOR);

        return result;
    }

    private Canvas initCanvas() {
        // Reading the bitmap here means the first canvas access also creates the bitmap. Scaling
        // by -1 about the vertical middle maps y to height - y: on a 720-pixel bitmap, row 0 lands
        // on 720 and row 720 lands on 0.
        Canvas result = new Canvas(getCanvasBitmap());
        // flip the bitmap vertically to match the OpenGL coordinate system
        result.scale(1, -1, result.getWidth() / 2f, result.getHeight() / 2f);
        return result;
    }

    protected Bitmap getCanvasBitmap() {
        return bitmap.get();
    }

    /**
     * The canvas is reset before the bitmap it draws into; both are rebuilt on their next get.
     */
    private void releaseBitmaps() {
        bitmapCanvas.reset();
        bitmap.reset();
    }

    //----------------------------------------------------------------------------------------------
    // Main methods
    //----------------------------------------------------------------------------------------------

    @Override
    public void release() {
        super.release();
        // Bitmaps are dropped after the GL objects; the next draw recreates them at the input
        // resolution in effect then.
        releaseBitmaps();
    }

    @Override
    public void setup() {
        super.setup();
    }

    public Canvas getBitmapCanvas() {
        return bitmapCanvas.get();
    }

    @Override
    protected void onDraw() {
        // The bitmap is not erased between frames, so earlier content stays unless drawCanvas
        // clears it.
        Bitmap hudBitmap = getCanvasBitmap();
        drawCanvas(getBitmapCanvas());
        // Uploads into whatever texture is bound to GL_TEXTURE_2D, which GlShader.draw has just
        // set to the input texture on unit 0, so the quad then samples the bitmap.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, hudBitmap, 0);
    }


    /**
     * Called once per draw, before the upload, with the vertically flipped canvas from
     * getBitmapCanvas.
     */
    protected abstract void drawCanvas(Canvas canvas);
}
