package com.talrivel.video.data.models.effects;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.Matrix;

import androidx.exifinterface.media.ExifInterface;

import com.galravex.EglUtil;
import com.galravex.shader.GlShader;
import com.talrivel.video.utils.ImageUtils;
import com.utils.Log;

/**
 * Draws a photo in place of its input (the blank clip that carries an image segment). The photo
 * is decoded, at most 1280 px on its longer side and turned by its EXIF rotation, in preload or at
 * the latest in setup, then uploaded as a 2D texture and let go. It is fitted into the frame, or placed by the
 * matrix of the image's transform when one is set.
 */
public class GlImageShader extends GlShader {

    /**
     * A 4x4 GL matrix that places a texture of the given size in a view of the given size.
     */
    public interface IApplyEffects {
        float[] apply(int viewWidth, int viewHeight, int textureWidth, int textureHeight);
    }

    private static final int MAX_IMAGE_SIZE = 1280;

    // Bitmap rows run top-down while GL textures run bottom-up, so v is turned over.
    private static final String VERTEX_SHADER =
            """
                    uniform mat4 uMVPMatrix;
                    attribute vec4 aPosition;
                    attribute vec4 aTextureCoord;
                    varying highp vec2 vTextureCoord;
                    void main() {
                      gl_Position = uMVPMatrix * aPosition;
                      vTextureCoord = vec2(aTextureCoord.x, 1.0 - aTextureCoord.y);
                    }
                    """;

    private final Uri imageUri;
    private IApplyEffects applyEffects;

    private Bitmap bitmap;
    private int texture;
    private int textureWidth;
    private int textureHeight;
    private final float[] mvpMatrix = new float[16];

    public GlImageShader(Uri imageUri) {
        super(VERTEX_SHADER, DEFAULT_FRAGMENT_SHADER);
        this.imageUri = imageUri;
    }

    public void setApplyEffects(IApplyEffects applyEffects) {
        this.applyEffects = applyEffects;
    }

    @Override
    public void preload() {
        loadBitmap();
    }

    private synchronized Bitmap loadBitmap() {
        if (bitmap == null) {
            try {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                ImageUtils.loadBitmap(imageUri, bounds);
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inSampleSize = 1;
                int size = Math.max(bounds.outWidth, bounds.outHeight);
                while (size / (opts.inSampleSize * 2) >= MAX_IMAGE_SIZE) {
                    opts.inSampleSize *= 2;
                }
                Bitmap decoded = ImageUtils.loadBitmap(imageUri, opts);
                ExifInterface exif = ImageUtils.getExif(imageUri);
                int rotation = exif != null ? exif.getRotationDegrees() : 0;
                if (decoded != null && rotation != 0) {
                    decoded = ImageUtils.getRotatedBitmap(decoded, new ImageUtils.RotationInfo(rotation, false, false));
                }
                bitmap = decoded;
            } catch (RuntimeException e) {
                Log.e(TAG, "Load fail: ", imageUri, "; ", e);
            }
        }
        return bitmap;
    }

    @Override
    public void setup() {
        super.setup();
        if (texture == 0) {
            Bitmap image = loadBitmap();
            if (image != null) {
                texture = EglUtil.loadTexture(image);
                textureWidth = image.getWidth();
                textureHeight = image.getHeight();
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            }
            // The texture holds the pixels now; a later setup decodes the photo again.
            synchronized (this) {
                bitmap = null;
            }
        }
    }

    /**
     * The input is ignored: the photo's texture is drawn instead.
     */
    @Override
    public void draw(int inputTexture) {
        super.draw(texture);
    }

    @Override
    protected void onDraw() {
        GLES20.glUniformMatrix4fv(getParam("uMVPMatrix").getLocation(), 1, false, getMatrix(), 0);
    }

    private float[] getMatrix() {
        int viewWidth = frameResolution != null ? frameResolution.width() : textureWidth;
        int viewHeight = frameResolution != null ? frameResolution.height() : textureHeight;
        IApplyEffects effects = applyEffects;
        if (effects != null) {
            return effects.apply(viewWidth, viewHeight, textureWidth, textureHeight);
        }
        // Fit: the longer side relative to the view fills it, the other is scaled down.
        float viewAspect = (float) viewWidth / viewHeight;
        float imageAspect = (float) textureWidth / textureHeight;
        Matrix.setIdentityM(mvpMatrix, 0);
        if (imageAspect > viewAspect) {
            Matrix.scaleM(mvpMatrix, 0, 1f, viewAspect / imageAspect, 1f);
        } else {
            Matrix.scaleM(mvpMatrix, 0, imageAspect / viewAspect, 1f, 1f);
        }
        return mvpMatrix;
    }

    @Override
    public void release() {
        super.release();
        if (texture != 0) {
            GLES20.glDeleteTextures(1, new int[]{texture}, 0);
            texture = 0;
        }
    }
}
