package com.talrivel.video.views.timeline;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talrivel.video.R;
import com.talrivel.video.recyclerview.dragndrop.list.RecyclerViewHelper;
import com.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the time strips' decorations (frame strips, timeline). Items sit between the two halves
 * of the list so the first one starts and the last one ends on the centre line, `padding` apart.
 * Under the time-label margin at the top it draws a tick every tick distance, counted from time 0
 * at the start of the first item, and over the items the centre line.
 */
public abstract class TimelineItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Tick steps in ms; the tick distance is rounded up to the first that is long enough.
     */
    private static final long[] TICK_STEPS_MS = {100, 200, 500, 1000, 2000, 5000, 10000, 15000, 30000, 60000, 120000, 300000, 600000};

    /**
     * True: ticks count from the start of the first item. False: from the list's start edge.
     */
    protected final boolean isItemAligned;
    /**
     * Space between two items.
     */
    protected final int padding;
    /**
     * Width of the centre line and of each tick.
     */
    protected final int dividerSize;
    /**
     * Height of the band over the items that holds the time labels.
     */
    protected final int timeTicksMargin;
    protected final int timeTickHeight;
    /**
     * x of each tick of the last draw, the first one at time 0 (it may lie left of the list).
     */
    protected final List<Integer> ticksPosX = new ArrayList<>();

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    protected TimelineItemDecoration(boolean isItemAligned) {
        this.isItemAligned = isItemAligned;
        this.padding = ResourceUtils.getDimensionPixelSize(R.dimen.timeline_thumbnail_padding);
        this.dividerSize = ResourceUtils.getDimensionPixelSize(R.dimen.timeline_center_line_size);
        this.timeTicksMargin = ResourceUtils.getDimensionPixelSize(R.dimen.timeline_time_ticks_margin);
        this.timeTickHeight = ResourceUtils.getDimensionPixelSize(R.dimen.timeline_time_tick_height);
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setColor(ResourceUtils.getResources().getColor(R.color.timeline_center_line_color));
        tickPaint.setStyle(Paint.Style.FILL);
        tickPaint.setColor(ResourceUtils.getResources().getColor(R.color.timeline_tick_color));
    }

    /**
     * The smallest distance between two labelled ticks.
     */
    protected abstract int getMinTimeLabelsDistancePx();

    /**
     * Called after the ticks are drawn, with their x and the band under the labels.
     */
    protected void onTimeTicksDrawn(Canvas canvas, RecyclerView parent, List<Integer> ticks, int top, int bottom) {
    }

    /**
     * Milliseconds that one pixel of the strip stands for; 0 when unknown.
     */
    protected float msInPx(RecyclerView recyclerView) {
        return 0;
    }

    /**
     * Where time 0 lies, given the holder at the start of the strip.
     */
    protected int calcTickLinesStartX(RecyclerView recyclerView, RecyclerView.ViewHolder startViewHolder) {
        return startViewHolder.itemView.getLeft();
    }

    protected int calcTickLinesDistancePx(RecyclerView recyclerView) {
        return getMinTimeLabelsDistancePx();
    }

    /**
     * The time of a tick distance, rounded up to a whole step: 700 px at 10 ms/px is 7000 ms and
     * gives 10000 ms. Without a known scale it is one second.
     */
    protected long calcTickLinesDistanceMs(RecyclerView recyclerView, int distancePx) {
        float ms = msInPx(recyclerView) * distancePx;
        if (ms <= 0) {
            return 1000;
        }
        for (long step : TICK_STEPS_MS) {
            if (step >= ms) {
                return step;
            }
        }
        long longest = TICK_STEPS_MS[TICK_STEPS_MS.length - 1];
        return (long) Math.ceil(ms / longest) * longest;
    }

    /**
     * Share of the item band (between the label margin and the bottom padding) above the items'
     * centre.
     */
    protected float getBiasY() {
        return 0.5f;
    }

    public int getCenterX(@NonNull RecyclerView parent) {
        return parent.getPaddingLeft() + (parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight()) / 2;
    }

    public int getCenterY(@NonNull RecyclerView parent) {
        int top = parent.getPaddingTop();
        int bottom = parent.getHeight() - parent.getPaddingBottom();
        return top + Math.round((bottom - top) * getBiasY());
    }

    /**
     * The centre line: dividerSize wide at the centre, from under the label margin to the bottom
     * padding.
     */
    protected Rect getCenterLineRect(@NonNull RecyclerView parent) {
        int centerX = getCenterX(parent);
        int top = parent.getPaddingTop() + timeTicksMargin;
        int bottom = parent.getHeight() - parent.getPaddingBottom();
        return new Rect(centerX - dividerSize / 2, top, centerX - dividerSize / 2 + dividerSize, bottom);
    }

    /**
     * The box around the items on screen, empty when there are none.
     */
    protected Rect calcItemsRect(@NonNull RecyclerView parent) {
        Rect rect = new Rect();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            rect.union(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
        }
        return rect;
    }

    protected void drawVertLine(Canvas canvas, RecyclerView parent, int x, int top, int bottom) {
        int half = dividerSize / 2;
        canvas.drawRect(x - half, top, x - half + Math.max(dividerSize, 1), bottom, linePaint);
    }

    protected void drawTimeTick(Canvas canvas, int x, int top, int bottom) {
        int half = dividerSize / 2;
        canvas.drawRect(x - half, top, x - half + Math.max(dividerSize, 1), bottom, tickPaint);
    }

    /**
     * The first item starts and the last one ends on the centre line; the others are `padding`
     * apart.
     */
    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (parent.getAdapter() == null || parent.getWidth() == 0) {
            return;
        }
        int position = parent.getChildAdapterPosition(view);
        int count = parent.getAdapter().getItemCount();
        int centerX = getCenterX(parent);
        int left = position == 0 ? centerX - parent.getPaddingLeft() : padding;
        int right = position == count - 1 ? parent.getWidth() - parent.getPaddingRight() - centerX : 0;
        outRect.set(left, 0, right, 0);
    }

    @Override
    public void onDraw(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        ticksPosX.clear();
        if (parent.getWidth() == 0 || parent.getHeight() == 0) {
            return;
        }
        RecyclerView.ViewHolder start = RecyclerViewHelper.getStartHolder(parent);
        RecyclerView.ViewHolder end = RecyclerViewHelper.getEndHolder(parent);
        int distance = calcTickLinesDistancePx(parent);
        if (start == null || end == null || distance <= 0) {
            return;
        }
        RecyclerView.ViewHolder first = start.itemView.getLeft() <= end.itemView.getLeft() ? start : end;
        int startX = isItemAligned ? calcTickLinesStartX(parent, first) : parent.getPaddingLeft();
        int endX = Math.min(calcItemsRect(parent).right, parent.getWidth());
        int top = parent.getPaddingTop() + timeTicksMargin;
        int bottom = top + timeTickHeight;
        for (int x = startX; x <= endX; x += distance) {
            ticksPosX.add(x);
            if (x >= 0) {
                drawTimeTick(canvas, x, top, bottom);
            }
        }
        onTimeTicksDrawn(canvas, parent, ticksPosX, top, bottom);
    }

    @Override
    public void onDrawOver(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        Rect line = getCenterLineRect(parent);
        drawVertLine(canvas, parent, getCenterX(parent), line.top, line.bottom);
    }
}
