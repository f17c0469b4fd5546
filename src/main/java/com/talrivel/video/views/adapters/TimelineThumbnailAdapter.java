package com.talrivel.video.views.adapters;

/**
 * This adds no behaviour and only forwards the constructors. Item moves are left to the base
 * class, unlike ManualTimelineThumbnailAdapter.
 */
public class TimelineThumbnailAdapter extends BaseTimelineThumbnailAdapter {
    /**
     * Constructor of TimelineThumbnailAdapter.
     */
    public TimelineThumbnailAdapter(ITimelineUpdated iTimelineUpdated) {
        super(iTimelineUpdated);
    }

    /**
     * Constructor of TimelineThumbnailAdapter.
     * @param updated - An interface implementation for when the timeline is updated.
     * @param clicked - An implementation for handling clicks on timeline items.
     */
    public TimelineThumbnailAdapter(ITimelineUpdated updated, ITimelineItemClicked clicked) {
        super(updated, clicked);
    }

}
