package com.talrivel.video.views;

import android.content.Context;
import android.util.AttributeSet;

import com.talrivel.video.data.models.SelectedMediaFileItem;
import com.talrivel.video.db.entyties.IMediaFile;
import com.utils.VideoScaleType;

/**
 * A video file card: its thumbnail keeps the scale type it is given, and subclasses show what a
 * video adds (see bind(IMediaFile, boolean)).
 */
public class BaseVideoFileView extends ImageFileView {

    private VideoScaleType videoScaleType = VideoScaleType.CENTER_CROP;

    public BaseVideoFileView(Context context) {
        super(context);
    }

    public BaseVideoFileView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseVideoFileView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setVideoScaleType(VideoScaleType videoScaleType) {
        this.videoScaleType = videoScaleType;
    }

    @Override
    public VideoScaleType getVideoScaleType() {
        return videoScaleType;
    }

    /**
     * A picker item is always shown in edit mode.
     */
    @Override
    public void bind(SelectedMediaFileItem selectedMediaFileItem) {
        super.bind(selectedMediaFileItem);
        bind(selectedMediaFileItem.getMediaFile(), true);
    }

    /**
     * Shows what the video adds to the card; editMode allows changing it.
     */
    public void bind(IMediaFile videoFile, boolean editMode) {
    }
}
