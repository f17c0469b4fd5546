/*
 * Static helpers that lay the whole media duration across the RecyclerView's width, inside its
 * padding and a further fixed external padding on each side, and convert between pixels and
 * milliseconds on that scale. The duration comes from the FrameThumbnailAdapter's media info, so
 * the duration-based helpers need that adapter attached. The tick helpers split the same width
 * into one tick per whole second, at most TIME_TICKS_IN_SCREEN.
 */
package com.talrivel.video.views.timeline;

import androidx.recyclerview.widget.RecyclerView;

import com.talrivel.video.R;
import com.talrivel.video.views.adapters.FrameThumbnailAdapter;
import com.utils.ResourceUtils;
import com.utils.ViewUtils;
import com.utils.executor.Executor;

public class FramesController {
    private static final int PADDING = ViewUtils.dpToPx(24);
    private static final int TIME_TICKS_IN_SCREEN = 10;
    /**
     * Minimum value of time interval (1 sec = 1000 ms)
     */
    private static final long MIN_VALUE_TIME = 1000;

    public static int getExternalPadding() {
        return PADDING;
    }

    public static int getLeft(RecyclerView parent) {
        // parent.getLeft() is the view's position in its own parent, so this bound is in that
        // parent's coordinates; getTotalWidth cancels it out.
        return parent.getLeft() + parent.getPaddingLeft() + getExternalPadding();
    }

    public static int getRight(RecyclerView parent) {
        return parent.getRight() - parent.getPaddingRight() - getExternalPadding();
    }

    public static int getTotalWidth(RecyclerView parent) {
        return getRight(parent) - getLeft(parent);
    }

    public static int getTotalTickCount(RecyclerView parent) {
        // One tick per whole second, capped at 10: 4500 ms gives 4, a minute gives 10.
        return (int)Math.min(getTotalDuration(parent) / MIN_VALUE_TIME, getTimeTicksInScreen());
    }

    public static int getTickDistance(RecyclerView parent) {
        // A duration shorter than MIN_VALUE_TIME gives a tick count of 0, so at least one tick is
        // used here.
        return getTotalWidth(parent) / Math.max(1, getTotalTickCount(parent));
    }

    public static int getTimeTicksInScreen() {
        return TIME_TICKS_IN_SCREEN;
    }

    public static long getTotalDuration(RecyclerView parent) {
        FrameThumbnailAdapter adapter = Executor.getIfCast(parent.getAdapter(), FrameThumbnailAdapter.class);
        return adapter.getMediaInfo().getDurationMs();
    }

    public static float getCenterY(RecyclerView parent) {
        int bottom = parent.getHeight() - parent.getPaddingBottom();
        int top = parent.getPaddingTop();
        int margin = ResourceUtils.getDimensionPixelSize(R.dimen.timeline_time_ticks_margin);
        // Same centre formula as the timeline decoration, with the tick margin read from
        // resources.
        return (bottom + top + margin) / 2f;
    }

    public static long pxToMs(RecyclerView parent, float length) {
        int totalWidth = getTotalWidth(parent);
        long totalDuration = getTotalDuration(parent);
        // Length is measured from the start of the external padding; anything inside the padding
        // clamps to 0 ms, and no upper clamp is applied. With width 1000, duration 20000 and
        // padding 24, 524 px gives 10000 ms.
        length -= getExternalPadding();
        if (length < 0) {
            length = 0;
        }
        return (long)((float) totalDuration / totalWidth * length);
    }

    public static float msToPx(RecyclerView parent, long ms) {
        int totalWidth = getTotalWidth(parent);
        // Inverse of pxToMs: with the same numbers, 10000 ms gives 500 + 24 = 524 px.
        float x = (float) totalWidth * ms / getTotalDuration(parent);
        x += getExternalPadding();
        return x;
    }

}
