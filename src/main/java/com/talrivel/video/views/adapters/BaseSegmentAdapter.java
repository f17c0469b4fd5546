/*
 * Sizes the thumbnail strip for one media segment at a playback speed, feeding the base class's
 * frame count from a speed-aware scale. updateSpeedRate rebuilds the frames and scrolls so the
 * given time keeps its pixel position.
 */
package com.talrivel.video.views.adapters;

import com.talrivel.video.R;
import com.talrivel.video.core.MediaInfo;
import com.talrivel.video.core.MediaSegment;

import static com.utils.ConvertUtils.msToSec;
import static com.utils.ConvertUtils.usToSec;
import static com.utils.ResourceUtils.getDimensionPixelSize;
import static com.utils.executor.Executor.getIfExists;
import static com.utils.executor.Executor.runInUIThreadAsync;

public abstract class BaseSegmentAdapter extends FrameThumbnailAdapter {
    private MediaSegment mediaSegment;
    private float speedRate;

    public void updateData(MediaSegment segment) {
        mediaSegment = segment;
        speedRate = segment.getSpeedEffect().getSpeedRate();
        updateFramesInfo(getMediaInfo(), calcScale());
        notifyDataSetChanged();
    }

    /**
     * An unchanged rate returns at once; otherwise the scroll offset and item size are read before
     * the frame data changes.
     */
    public void updateSpeedRate(float speedRate, long timeMs) {
        if (this.speedRate == speedRate) {
            return;
        }

        this.speedRate = speedRate;
        int dx = recyclerView.computeHorizontalScrollOffset();
        int size = getItemSize();
        updateFramesInfo(getMediaInfo(), calcScale());
        notifyDataSetChanged();

        if (size <= -1) {
            return;
        }
        // Pixel offset of timeMs in the new layout, e.g. 100 px items, 332 ms frames and 996 ms
        // give 300 px; the strip scrolls by the difference.
        int offsetNew = (int) (getItemSize() * ((float) timeMs / getFrameDuration()));
        if (offsetNew != dx) {
            recyclerView.scrollBy(offsetNew - dx, 0);
            runInUIThreadAsync(this::notifyVisibleAndCreateOthers);
        }
    }

    protected float calcScale() {
        // For converted durations of 20 (media) and 10 (segment) at speed 2, the scale is 20 / (2
        // * 10) = 1; with no segment it is 1.
        return getIfExists(getMediaSegment(), segment -> msToSec(segment.getMediaInfo().getDurationMs()) / (getSpeedRate() * usToSec(segment.getDurationUs())), 1f);
    }

    public float getSpeedRate() {
        return speedRate;
    }

    public MediaSegment getMediaSegment() {
        return mediaSegment;
    }

    public MediaInfo getMediaInfo() {
        return getIfExists(getMediaSegment(), MediaSegment::getMediaInfo);
    }

    protected int getItemSize() {
        return getDimensionPixelSize(R.dimen.timeline_thumbnail_size);
    }
}
