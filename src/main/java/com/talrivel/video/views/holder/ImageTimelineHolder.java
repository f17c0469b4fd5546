/*
 * Holds a tiled image cell whose size is set on each bind. The width goes through the view's
 * layout params and the height through the image view's default height, then the media is drawn
 * from its start.
 */
package com.talrivel.video.views.holder;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.talrivel.video.R;
import com.talrivel.video.core.MediaInfo;
import com.talrivel.video.views.ImageFileView;
import com.utils.ViewUtils;
import com.utils.executor.Executor;

public class ImageTimelineHolder extends RecyclerView.ViewHolder {

    private ImageFileView imageFileView;

    public ImageTimelineHolder(View itemView) {
        super(itemView);

        imageFileView = (ImageFileView) ViewUtils.findViewByIdOrThrow(itemView, R.id.imageFileView);
        imageFileView.setTiled(true);
    }

    public void bind(MediaInfo mediaInfo, int width, int height) {
        // The width is applied only when the layout params are margin params; any other kind
        // leaves the width as it was.
        Executor.doIfCast(imageFileView.getLayoutParams(), ViewGroup.MarginLayoutParams.class, layoutParams -> layoutParams.width = width);
        imageFileView.setDefaultHeight(height);
        // Position zero, so each cell shows the media from its beginning.
        imageFileView.bind(mediaInfo, 0L);
    }
}
