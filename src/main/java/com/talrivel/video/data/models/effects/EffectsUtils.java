package com.talrivel.video.data.models.effects;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.util.SizeF;

import com.talrivel.video.core.MediaInfo;
import com.talrivel.video.core.mapping.MediaInfoMapper;
import com.talrivel.video.db.entyties.MetaData;
import com.talrivel.video.project.WorkSpace;
import com.talrivel.video.transformation.ImageTransformFactory;
import com.utils.VideoAspectRatio;

import java.util.Collection;

public class EffectsUtils {

    /**
     * The format that suits the contents: 16:9 when most of them are landscape, 9:16 when most are
     * portrait, otherwise 1:1. Not chosen by the user.
     */
    public static VideoFormatEffect createVideoEffect(Collection<Uri> contents) {
        int landscape = 0;
        int portrait = 0;
        int count = 0;
        for (MediaInfo mediaInfo : MediaInfoMapper.createMediaInfos(contents)) {
            MetaData metaData = mediaInfo.getMetaData();
            int width = metaData.getWidth();
            int height = metaData.getHeight();
            // a clip recorded turned by a quarter is shown the other way round
            if (metaData.getRotation() % 180 != 0) {
                int swap = width;
                width = height;
                height = swap;
            }
            if (width > height) {
                landscape++;
            } else if (height > width) {
                portrait++;
            }
            count++;
        }
        VideoAspectRatio aspectRatio = VideoAspectRatio.ASPECT_RATIO_1x1;
        if (landscape * 2 > count) {
            aspectRatio = VideoAspectRatio.ASPECT_RATIO_16x9;
        } else if (portrait * 2 > count) {
            aspectRatio = VideoAspectRatio.ASPECT_RATIO_9x16;
        }
        return new VideoFormatEffect(aspectRatio, false);
    }

    /**
     * The format for the workspace's current contents. The workspace's own effect is returned, the
     * same instance, when the user chose it or when it still suits the contents.
     */
    public static VideoFormatEffect regenerateVideoEffect(WorkSpace workSpace) {
        VideoFormatEffect current = workSpace.getVideoFormatEffect();
        if (current.isFromUser()) {
            return current;
        }
        VideoFormatEffect effect = createVideoEffect(workSpace.getContents());
        return effect.equals(current) ? current : effect;
    }

    /**
     * The GL model-view-projection matrix (4x4, column-major) that places an image of the texture's
     * size in the view by the transform. The image quad is given in its own normalised device
     * coordinates (x and y from -1 to 1, y up, covering the whole image); the result maps it into the
     * view's normalised device coordinates. The transform works from the image fitted into the
     * view, as the image editor shows it.
     */
    public static float[] getMatrixEffects(int viewWidth, int viewHeight, int textureWidth, int textureHeight,
                                           ImageTransformEffect effect) {
        SizeF viewSize = new SizeF(viewWidth, viewHeight);
        SizeF imageSize = new SizeF(textureWidth, textureHeight);
        Matrix fit = new Matrix();
        fit.setRectToRect(new RectF(0, 0, textureWidth, textureHeight), new RectF(0, 0, viewWidth, viewHeight),
                Matrix.ScaleToFit.CENTER);
        Matrix matrix = ImageTransformFactory.createMatrix(effect, viewSize, imageSize, fit);

        // image NDC -> image pixels (y down)
        Matrix toPixels = new Matrix();
        toPixels.setValues(new float[]{
                textureWidth / 2f, 0, textureWidth / 2f,
                0, -textureHeight / 2f, textureHeight / 2f,
                0, 0, 1});
        // view pixels (y down) -> view NDC
        Matrix toNdc = new Matrix();
        toNdc.setValues(new float[]{
                2f / viewWidth, 0, -1,
                0, -2f / viewHeight, 1,
                0, 0, 1});
        Matrix result = new Matrix(toPixels);
        result.postConcat(matrix);
        result.postConcat(toNdc);

        float[] v = new float[9];
        result.getValues(v);
        // 2D affine [a b c; d e f; 0 0 1] as a column-major 4x4
        return new float[]{
                v[0], v[3], 0, v[6],
                v[1], v[4], 0, v[7],
                0, 0, 1, 0,
                v[2], v[5], 0, v[8]};
    }
}
