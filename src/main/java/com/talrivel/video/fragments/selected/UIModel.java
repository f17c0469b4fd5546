package com.talrivel.video.fragments.selected;

/**
 * One row of the Google Photos file list: the header, or a photo or video with its MediaItem.
 */
public class UIModel {

    public static final int VIEW_TYPE_HEADER = 0;
    public static final int VIEW_TYPE_IMAGE_MEDIA = 1;
    public static final int VIEW_TYPE_VIDEO_MEDIA = 2;

    private final int viewType;
    private final Object data;

    public UIModel(int viewType, Object data) {
        this.viewType = viewType;
        this.data = data;
    }

    public int getViewType() {
        return viewType;
    }

    public Object getData() {
        return data;
    }
}
