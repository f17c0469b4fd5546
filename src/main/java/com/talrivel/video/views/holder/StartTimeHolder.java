package com.talrivel.video.views.holder;

import android.view.View;

import com.talrivel.video.views.adapters.BaseTimelineThumbnailAdapter;
import com.utils.ViewUtils;

/**
 * The single item of the timeline in start-time mode: an empty strip as wide as the part of the
 * music the start can move over, so scrolling it moves the start time. It shows no media and
 * cannot be dragged or dropped on.
 */
public class StartTimeHolder extends TimelineThumbnailHolder {

    /**
     * Stable id of the item; segment items use their int hash codes, so it lies outside the int
     * range.
     */
    public static final long ID = Integer.MAX_VALUE + 1L;

    public StartTimeHolder(BaseTimelineThumbnailAdapter adapter, View itemView, int collapsedSize, int imageHeight) {
        super(adapter, itemView, collapsedSize, imageHeight);
    }

    public void bindSize(int widthPx) {
        showAddSegment(false);
        ViewUtils.setVisible(getImageFileView(), false);

        setMinWidth(widthPx);
        setMaxWidth(widthPx);
        bindWidth();
    }

    @Override
    public boolean allowSelect() {
        return false;
    }

    @Override
    public boolean canBeTarget() {
        return false;
    }
}
