package com.talrivel.video.activities.previewsegment.editmedia;

import android.graphics.Matrix;
import android.util.SizeF;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.talrivel.video.views.AniScaleImageView;

/**
 * Keeps a second image (the faded background copy of the edited photo) in step with the one the
 * user moves.
 */
public class ImageMirrorController {

    /**
     * Gives the mirror the source's matrix, scaled by the ratio of the two views' sizes, so the
     * copy covers the same part of its view.
     */
    public static void updateAsSource(@NonNull AniScaleImageView source, @NonNull AniScaleImageView mirror, @NonNull Matrix matrix) {
        SizeF from = source.getViewSize();
        SizeF to = mirror.getViewSize();
        Matrix mirrored = new Matrix(matrix);
        if (from.getWidth() > 0 && from.getHeight() > 0 && to.getWidth() > 0 && to.getHeight() > 0) {
            mirrored.postScale(to.getWidth() / from.getWidth(), to.getHeight() / from.getHeight());
        }
        mirror.setScaleType(ImageView.ScaleType.MATRIX);
        mirror.setImageMatrix(mirrored);
    }
}
