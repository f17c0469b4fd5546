package com.talrivel.video.views.adapters;

/**
 * Frame strip of the jam-mode clip editor: the whole source file, scaled by the segment's length
 * and speed (BaseSegmentAdapter), with the standard frame layouts.
 */
public class SegmentFrameThumbnailAdapter extends BaseSegmentAdapter {
}
