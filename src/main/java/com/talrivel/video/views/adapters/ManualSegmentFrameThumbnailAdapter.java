/*
 * Segment thumbnail strip whose frame count and frame width come from FramesController tick data
 * for the attached RecyclerView, not from the duration scale. It keeps its own recyclerView
 * reference, set on attach and cleared on detach, which updateFramesInfo and getFrameSize pass to
 * FramesController. It uses trim-style layouts sized to the tick distance.
 */
package com.talrivel.video.views.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talrivel.video.R;
import com.talrivel.video.core.MediaInfo;
import com.talrivel.video.views.holder.FrameThumbnailHolder;
import com.talrivel.video.views.timeline.FramesController;
import com.utils.ViewUtils;

public class ManualSegmentFrameThumbnailAdapter extends BaseSegmentAdapter {
    private RecyclerView recyclerView;

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
    }

    @Override
    protected int getLayoutId(FrameType frameThumbnailType) {
        switch (frameThumbnailType) {
            case FRAME_FIRST:
                return R.layout.item_first_trim_frame_thumbnail;
            case FRAME_MID:
                return R.layout.item_trim_frame_thumbnail;
            case FRAME_LAST:
                return R.layout.item_last_trim_frame_thumbnail;
            default:
                throw new IllegalArgumentException("No layout for " + frameThumbnailType.name());
        }
    }

    @Override
    public FrameThumbnailHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                getLayoutId(FrameType.fromInt(viewType)), parent, false);
        // The first frame's inner view is widened past the frame width by the corner dimension,
        // e.g. an 80 px tick plus an 8 px corner gives 88.
        if (viewType == FrameType.FRAME_FIRST.ordinal()) {

            View insideView = ((ViewGroup)view).getChildAt(0);
            ViewGroup.LayoutParams llp = insideView.getLayoutParams();
            llp.width = getFrameSize() + ViewUtils.getDimension(R.dimen.timeline_thumbnail_corner);
            insideView.setLayoutParams(llp);
        }

        // Every item's width is forced to the tick distance, keeping the inflated height.
        view.setLayoutParams(new ViewGroup.LayoutParams(getFrameSize(), view.getLayoutParams().height));
        return new FrameThumbnailHolder(view);
    }

    /**
     * Replaces the base count: the scale argument is ignored, the tick count sets framesCount, and
     * frameDuration is derived from it as in the base class.
     */
    protected void updateFramesInfo(MediaInfo info, double scale) {
        if(info != null) {
            framesCount = FramesController.getTotalTickCount(recyclerView);
            frameDuration = framesCount > 0 ? info.getDurationMs() / framesCount - 1 : EMPTY_DURATION;
        } else {
            framesCount = 0;
            frameDuration = EMPTY_DURATION;
        }
    }

    @Override
    public int getFrameSize() {
        return FramesController.getTickDistance(recyclerView);
    }
}
