/*
 * A media file view for still images that always reports MAX_SIZE scaling and can animate its
 * horizontal margins to shrink to the image's aspect-correct width and back.
 */
package com.talrivel.video.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import com.utils.VideoScaleType;
import com.utils.animations.AnimateUtils;
import com.utils.runnable.ObjRunnable;

public class ImageFileView extends SelectedMediaFileView {
    public ImageFileView(Context context) {
        super(context);
    }

    public ImageFileView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageFileView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public VideoScaleType getVideoScaleType() {
        return VideoScaleType.MAX_SIZE;
    }

    public void collapseToFrame(@Nullable ObjRunnable<Float> onFinish) {
        // A non-tiled view, an unknown bitmap size or a zero height skips the animation and
        // reports 1.0 at once, which also avoids dividing by zero.
        if (!isTiled || bitmapSize == null || bitmapSize.getHeight() == 0) {
            if (onFinish != null) {
                onFinish.run(1.0f);
            }
            return;
        }

        // Example: a 1920×1080 bitmap gives a ratio of about 1.778; with an image view 600 px high
        // the target width is 1067 px, reached in 50 ms before onFinish receives the ratio.
        float aspectRatio = (float) bitmapSize.getWidth() / (float) bitmapSize.getHeight();
        int width = Math.round(getImageView().getHeight() * aspectRatio);
        AnimateUtils.collapseToHzMargins(this, width, 50L, () -> {
            if (onFinish != null) {
                onFinish.run(aspectRatio);
            }
        });
    }

    public void expandFromFrame() {
        AnimateUtils.expandFromMargins(this, 50L, null);
    }
}
