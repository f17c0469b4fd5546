package com.talrivel.video.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SizeF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.talrivel.video.views.controller.ImageTransformTouchController;
import com.utils.executor.Executor;

/**
 * Image view whose picture is moved, scaled and turned through its image matrix, often animated.
 * It gives the sizes the transform math works on, and names the listener that follows each
 * intermediate matrix of an animation: the screen that hosts it, when that screen listens for
 * transforms.
 */
public class AniScaleImageView extends AppCompatImageView {

    public AniScaleImageView(Context context) {
        super(context);
    }

    public AniScaleImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AniScaleImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @NonNull
    public SizeF getViewSize() {
        return new SizeF(getWidth(), getHeight());
    }

    /**
     * The picture's own size, or 0 x 0 while the view shows none.
     */
    @NonNull
    public SizeF getImageSize() {
        Drawable drawable = getDrawable();
        return drawable != null ? new SizeF(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()) : new SizeF(0, 0);
    }

    @Nullable
    public ImageTransformTouchController.TransformationListener getImageTransformListener() {
        return Executor.getIfCast(getContext(), ImageTransformTouchController.TransformationListener.class);
    }
}
