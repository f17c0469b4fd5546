/*
 * Feeds a RecyclerView strip of evenly spaced video thumbnails. updateFramesInfo turns a media
 * duration and scale into a frame count and a per-frame duration, and each position maps to the
 * time position * frameDuration. View types mark the first, middle and last frames so each gets
 * its own layout. Binding can be paused with setAllowUpdate; paused holders are flagged and
 * rebound later by notifyVisibleWhichNeedUpdate. onSeek replaces the thumbnail under a seek time
 * with one taken at the middle of its frame.
 */
package com.talrivel.video.views.adapters;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

import com.talrivel.video.R;
import com.talrivel.video.core.MediaInfo;
import com.talrivel.video.recyclerview.dragndrop.list.RecyclerViewHelper;
import com.talrivel.video.utils.ThumbnailsCacheUtils;
import com.talrivel.video.views.SelectedFileView;
import com.talrivel.video.views.holder.FrameThumbnailHolder;
import com.utils.ResourceUtils;
import com.utils.ViewUtils;

import java.util.List;

import static com.utils.ArrayUtils.getIf;
import static com.utils.ConvertUtils.getEnumByInt;
import static com.utils.ConvertUtils.msToSec;
import static com.utils.ConvertUtils.msToUs;
import static com.utils.executor.Executor.doIfCast;
import static com.utils.executor.Executor.doIfExists;
import static com.utils.executor.Executor.getIfExists;

public class FrameThumbnailAdapter extends ReleasableRecyclerViewAdapter<FrameThumbnailHolder> {
    /**
     * Sentinel for no frame duration, set while there is no media or no frames.
     */
    protected static final long EMPTY_DURATION = -1;
    protected static final int MAX_PREVIEW_FRAMES = Integer.MAX_VALUE;
    /**
     * Frames per unit of scale: a scale of 10 yields 30 frames.
     */
    private static final int FRAME_WIDTH_RATE = 3;
    protected MediaInfo mediaInfo;
    protected boolean allowUpdate = true;
    protected int framesCount = 0;
    protected long frameDuration = EMPTY_DURATION;
    /**
     * Read once from the thumbnail dimension; the width sums use this field directly.
     */
    protected final int frameSize;

    public FrameThumbnailAdapter() {
        setHasStableIds(true);
        frameSize = ResourceUtils.getDimensionPixelSize(R.dimen.timeline_thumbnail_size);
    }

    public void updateData(final MediaInfo mediaInfo) {
        this.mediaInfo = mediaInfo;
        updateFramesInfo(mediaInfo, calcScale());

        notifyDataSetChanged();
    }

    /**
     * The media duration as converted by msToSec, or 1 with no media.
     */
    protected float calcScale() {
        return getIfExists(getMediaInfo(), info -> msToSec(info.getDurationMs()), 1f);
    }

    protected void updateFramesInfo(MediaInfo info, double scale)
    {
        if(info != null)
		{
			// Example: scale 10 gives 30 frames; a 10000 ms clip then gets 10000 / 30 - 1 = 332 ms
			// per frame, with integer division.
			framesCount = Math.min((int) (scale * FRAME_WIDTH_RATE), MAX_PREVIEW_FRAMES);
			frameDuration = framesCount > 0 ? info.getDurationMs() / framesCount - 1 : EMPTY_DURATION;
		}
		else
		{
			framesCount = 0;
			frameDuration = EMPTY_DURATION;
		}
	}
	
	public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public long getFrameDuration() {
        return frameDuration;
    }

	public boolean hasFrameDuration() {
        return getFrameDuration() != EMPTY_DURATION;
    }

	@Override
	public long getItemId(int position) {
        // Ids are frame start times, e.g. 332 * 3 = 996, stable while the duration is unchanged;
        // -1 equals RecyclerView.NO_ID.
        return getFrameDuration() > EMPTY_DURATION ? getFrameDuration() * position : -1;
    }
	
	@Override
	public int getItemViewType(int position) {
        // Position 0 is checked first, so a single frame is typed FRAME_FIRST.
        if (position == 0) {
            return FrameType.FRAME_FIRST.ordinal();
        }

        if (position == framesCount - 1) {
            return FrameType.FRAME_LAST.ordinal();
        }

        return FrameType.FRAME_MID.ordinal();
    }

    @LayoutRes
    protected int getLayoutId(FrameType frameType) {
        switch (frameType) {
            case FRAME_FIRST:
                return R.layout.item_first_frame_thumbnail;
            case FRAME_MID:
                return R.layout.item_frame_thumbnail;
            case FRAME_LAST:
                return R.layout.item_last_frame_thumbnail;
            default:
                throw new IllegalArgumentException("No layout for " + frameType.name());
        }
    }

    @Override
    public FrameThumbnailHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType is an enum ordinal from getItemViewType, turned back into the enum to pick the
        // layout.
        return new FrameThumbnailHolder(LayoutInflater.from(parent.getContext()).inflate(
                getLayoutId(FrameType.fromInt(viewType)), parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull FrameThumbnailHolder holder, int position) {
        // While updates are paused, the holder is only flagged and keeps its old content until
        // notifyVisibleWhichNeedUpdate rebinds it.
        if (allowUpdate) {
            holder.bind(getMediaInfo(), position * getFrameDuration());
        } else {
            holder.setNeedUpdate(true);
        }
    }

	@Override
	public int getItemCount() {
        return framesCount;
    }

    /**
     * Returns true only on a switch from paused to allowed, when flagged holders should be
     * rebound.
     */
    public boolean setAllowUpdate(boolean allowUpdate) {
        // force update
        boolean needUpdate = !this.allowUpdate && allowUpdate;

        this.allowUpdate = allowUpdate;
        return needUpdate;
    }

    public void notifyVisibleWhichNeedUpdate() {
        RecyclerViewHelper.notifyAllVisibleItems(recyclerView, FrameThumbnailHolder::isNeedUpdate);
    }

    public void notifyVisibleAndCreateOthers() {
        RecyclerViewHelper.notifyAllVisibleItems(recyclerView);
    }

    private void createThumbnailIfNotExists(Uri pathToInputVideo, long time, SelectedFileView view) {
        ThumbnailsCacheUtils.createThumbnailIfNotExists(pathToInputVideo, msToUs(time), view.getThumbnailSize(), view.getVideoScaleType());
    }

    /**
     * Does nothing without media info, an attached RecyclerView or any holders.
     */
    public void onSeek(long timeMs) {
        doIfExists(getMediaInfo(), mediaInfo -> {
            if (recyclerView == null) {
                return;
            }

            List<FrameThumbnailHolder> holders = RecyclerViewHelper.<FrameThumbnailHolder>getViewHolders(recyclerView);
            if (holders.size() <= 0) {
                return;
            }

            // Finds the holder whose span [position * frameDuration, (position + 1) *
            // frameDuration) contains timeMs; with 332 ms frames, 700 ms falls in position 2.
            doIfExists(getIf(holders, holder -> holder.getAdapterPosition() * getFrameDuration() <= timeMs
                    &&  timeMs < ((holder.getAdapterPosition() + 1) * getFrameDuration())),
                    holder -> {
                        doIfCast(ViewUtils.findViewById(holder.itemView, R.id.imageFileView), SelectedFileView.class, view -> {
                            // A view already showing an exact-time thumbnail is left alone.
                            if (view.isExactTimeThumbnail()) {
                                return;
                            }

                            // Middle of the span, e.g. 664 + 166 = 830 ms, passed as 830000.
                            long exactTimeMs = holder.getAdapterPosition() * getFrameDuration() + getFrameDuration() / 2;
                            view.loadThumbnailExactly(mediaInfo.getUri(), exactTimeMs * 1000L);
                        });
            });
        });
    }

    public int getTotalWidthOfItems() {
        return getWidthOfItemsBeforePos(framesCount);
    }

    public int getWidthOfItemsBeforePos(int position) {
        // Left pixel edge of a position, e.g. 5 frames of 100 px give 500; it uses the frameSize
        // field, so overrides of getFrameSize do not change it.
        return position * frameSize;
    }

    public int getFrameSize() {
        return frameSize;
    }

    public long getTotalDurationMs() {
        return getMediaInfo() != null ? getMediaInfo().getDurationMs() : 0;
    }

    /**
     * Fixed at 1 here; BaseSegmentAdapter returns its stored rate.
     */
    public float getSpeedRate() {
        return 1f;
    }

    protected enum FrameType {
        FRAME_FIRST,
        FRAME_MID,
        FRAME_LAST;

        public static FrameType fromInt(int value) {
            return getEnumByInt(FrameType.class, value);
        }
    }
}
