package com.talrivel.video.views.adapters;

import androidx.recyclerview.widget.RecyclerView;

import com.talrivel.video.core.MediaSegment;
import com.talrivel.video.core.processors.MeasuredBeat;
import com.utils.ArrayUtils;
import com.utils.ConvertUtils;

/**
 * The ManualTimelineThumbnailAdapter class extends the BaseTimelineThumbnailAdapter
 * and provides functionality specific to manually moving items in a timeline.
 */
public class ManualTimelineThumbnailAdapter extends BaseTimelineThumbnailAdapter {
    /**
     * Constructor of ManualTimelineThumbnailAdapter.
     * @param iTimelineUpdated - An interface implementation for when the timeline is updated.
     */
    public ManualTimelineThumbnailAdapter(ITimelineUpdated iTimelineUpdated) {
        super(iTimelineUpdated);
    }

    /**
     * Constructor of ManualTimelineThumbnailAdapter.
     * @param iTimelineUpdated - An interface implementation for when the timeline is updated.
     * @param iTimelineItemClicked - An implementation for handling clicks on timeline items.
     */
    public ManualTimelineThumbnailAdapter(ITimelineUpdated iTimelineUpdated, ITimelineItemClicked iTimelineItemClicked) {
        super(iTimelineUpdated, iTimelineItemClicked);
    }

    /**
     * This method gets called when an item in the timeline is moved.
     * @param from - The view from which the item is moved.
     * @param to - The view to which the item is moved.
     * @return boolean - Always returns true indicating the move is successful.
     */
    @Override
    public boolean onItemMove(RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
        int fromPosition = from.getBindingAdapterPosition();
        int toPosition = to.getBindingAdapterPosition();
        // The moved item stays selected at its new position.
        ArrayUtils.swapWithShift(adapterData, fromPosition, toPosition);
        selectedIndex = toPosition;
        // Beats are laid end to end from 0 in the new list order. Converted durations of 2 and 3
        // give beats [0, 2] and [2, 5].
        float beatStartTime = 0;
        for (int i = 0; i < getItemCount(); i++) {
            final MediaSegment mediaClip = getItem(i);
            float duration = ConvertUtils.msToSec(mediaClip.getMediaInfo().getDurationMs());
            float beatEndTime = beatStartTime + duration;
            MeasuredBeat measuredBeat = new MeasuredBeat(beatStartTime, beatEndTime);
            mediaClip.setMeasuredBeat(measuredBeat);
            beatStartTime = beatEndTime;
        }
        // Data and beats are updated before the move is announced, so rebinding sees the new
        // order.
        updateDurations(adapterData);
        notifyItemMoved(fromPosition, toPosition);
        // This always returns true, so the drag is never refused.
        return true;
    }

}
