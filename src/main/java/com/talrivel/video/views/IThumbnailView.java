package com.talrivel.video.views;

import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;

/**
 * A list item that shows a thumbnail.
 */
public interface IThumbnailView {

    /**
     * The image shown now, or null while there is none.
     */
    @Nullable
    Drawable getThumbnail();
}
