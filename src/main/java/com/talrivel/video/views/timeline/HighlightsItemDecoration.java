/*
 * Draws highlight markers over a thumbnail timeline RecyclerView and answers hit tests on them. On
 * each draw pass, onDraw first runs calcHighlights, which converts every highlight time to an icon
 * rectangle and records the visible time range. It works from the first laid-out item's position,
 * the thumbnail size and the adapter's frame duration. onDrawOver then paints dots and icons, plus
 * prev/next arrows when highlights lie off-screen. The click lookups read the two maps, so they
 * reflect the last draw. Tick spacing and labels come from a TimeTicksFactory built on this
 * object.
 */
package com.talrivel.video.views.timeline;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talrivel.video.R;
import com.talrivel.video.db.entyties.AddInfo;
import com.talrivel.video.db.entyties.MediaFile;
import com.talrivel.video.recyclerview.dragndrop.list.RecyclerViewHelper;
import com.talrivel.video.views.adapters.FrameThumbnailAdapter;
import com.utils.ArrayUtils;
import com.utils.ResourceUtils;
import com.utils.ViewUtils;
import com.utils.executor.Executor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HighlightsItemDecoration extends TimelineItemDecoration implements TimeTicksFactory.ITimeLabelDecoration{
    private final long NO_TIME = -1;
    /**
     * The arrow bounds are set in calcHighlights and emptied when the arrow is not drawn. An empty
     * rect makes the matching button hit test fail.
     */
    private final Rect highlightsPrevRect = new Rect();
    private final Rect highlightsNextRect = new Rect();
    private final Paint paintPoint = new Paint();

    protected MediaFile mediaFile;
    protected long timeLeftMs;
    protected long timeRightMs;

    /**
     * Width in px of one thumbnail, taken as the width of every item when converting time to x.
     */
    private final int size;
    private final int pointSize2;
    private final Drawable highlightDrawable;
    private final int dWidth2;
    private final int dHeight;
    private final int dPadding;

    private final int dShift;
    private final Drawable highlightsPrev;
    private final int dPrevWidth;
    private final int dPrevHeight;
    private final Drawable highlightsNext;
    private final int dNextWidth;
    private final int dNextHeight;

    /**
     * Holds on-screen highlights only, keyed by Rect. Rect compares by coordinates, so two
     * highlights on identical rectangles keep a single entry.
     */
    protected final Map<Rect, Long> highlightRects = new ConcurrentHashMap<>(8);
    protected final Map<Long, Rect> highlightTimes = new ConcurrentHashMap<>(8);
    protected final TimeTicksFactory timeTicksFactory;

    public HighlightsItemDecoration(MediaFile mediaFile){
        this(mediaFile, false);
    }

    public HighlightsItemDecoration(MediaFile mediaFile, boolean isItemAligned){
        super(isItemAligned);
        this.mediaFile = mediaFile;

        size = ResourceUtils.getDimensionPixelSize(R.dimen.timeline_thumbnail_size);
        pointSize2 = ResourceUtils.getDimensionPixelSize(R.dimen.highlight_point_size) / 2;
        highlightDrawable = ViewUtils.getDrawable(R.drawable.ic_highlight);
        dWidth2 = highlightDrawable.getIntrinsicWidth() / 2;
        dHeight = highlightDrawable.getIntrinsicHeight();
        dPadding = ResourceUtils.getDimensionPixelSize(R.dimen.highlight_icon_padding);

        dShift = ResourceUtils.getDimensionPixelSize(R.dimen.highlights_next_prev_shift);
        highlightsPrev = ViewUtils.getDrawable(R.drawable.ic_highlights_prev);
        dPrevWidth = highlightsPrev.getIntrinsicWidth();
        dPrevHeight = highlightsPrev.getIntrinsicHeight();
        highlightsNext = ViewUtils.getDrawable(R.drawable.ic_highlights_next);
        dNextWidth = highlightsNext.getIntrinsicWidth();
        dNextHeight = highlightsNext.getIntrinsicHeight();

        var color = ResourceUtils.getResources().getColor(R.color.highlight_point);

        paintPoint.setStyle(Paint.Style.STROKE);
        paintPoint.setStyle(Paint.Style.FILL);
        paintPoint.setColor(color);
        timeTicksFactory = new TimeTicksFactory(this, true);
    }

    @Override
    protected int getMinTimeLabelsDistancePx(){
        return timeTicksFactory.getMinTimeLabelsDistancePx();
    }

    @Override
    protected void onTimeTicksDrawn(Canvas canvas, RecyclerView parent, List<Integer> ticks, int w, int h){
        if (timeTicksMargin > 0) {
            timeTicksFactory.drawTimeLabels(canvas, parent, ticks, w, h);
        }
    }

    @Override
    public int getTicksLinesDistancePx(RecyclerView parent){
        // Calls the base calculation directly, skipping this class's override, so the factory gets
        // the unscaled pixel distance.
        return super.calcTickLinesDistancePx(parent);
    }

    @Override
    public long getTickLinesDistanceMs(RecyclerView parent, int distPx){
        return calcTickLinesDistanceMs(parent, distPx);
    }

    @Override
    public int getTimeTicksMargin(){
        return timeTicksMargin;
    }

    public void setMediaFile(MediaFile mediaFile){
        this.mediaFile = mediaFile;
    }

    public MediaFile getMediaFile() {
        return mediaFile;
    }

    public long getDurationMs() {
        return getMediaFile() != null ? getMediaFile().getMetaData().getDurationMs() : 0;
    }

    @Override
    public int getCenterY(@NonNull RecyclerView parent){
        // Moves the vertical center down by half the tick margin; getItemOffsets centers the
        // thumbnails on this line.
        return super.getCenterY(parent) + timeTicksMargin / 2;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state){
        if (parent.getLayoutManager() == null) return;
        if (parent.getHeight() == 0 || parent.getWidth() == 0) return;

        int position = parent.getChildAdapterPosition(view);
        int itemCount = parent.getAdapter().getItemCount();

        boolean isStart = position == 0;
        boolean isEnd = position == itemCount - 1;
        int bottom = parent.getHeight() - parent.getPaddingBottom();
        int top = parent.getPaddingTop();

        int centerX = getCenterX(parent);
        int centerY = getCenterY(parent);
        int s2 = size / 2;

        // The top and bottom offsets center a size-tall item on centerY. For example, with padding
        // 0, centerY 100, size 80 and height 200, both offsets are 60.
        int dTop = centerY - top - s2;
        int dBot = bottom - centerY - s2;
        int dLeft = 0;
        int dRight = 0;
        int padding = 0;
        if (isStart) padding = parent.getPaddingLeft();
        else if (isEnd) padding = parent.getPaddingRight();
        // The first item gets a left offset, and the last a right offset, of centerX minus that
        // side's padding minus 1, so either end can scroll to the center line. A single item
        // counts as start, and both offsets then use the left padding.
        if (isStart || isEnd){
            dLeft = centerX - padding - 1;
            dRight = centerX - padding - 1;
        }
        outRect.set(
                isStart ? dLeft : 0,
                dTop,
                isEnd ? dRight : 0,
                dBot
        );
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state){
        // The finally block keeps the base drawing even when calcHighlights throws; the exception
        // still propagates.
        try{
            calcHighlights(parent);
        }finally{
            super.onDraw(c, parent, state);
        }
    }

    @Override
    public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state){
        super.onDrawOver(c, parent, state);
        drawHighlights(c, parent);
    }

    protected void drawHighlights(Canvas canvas, RecyclerView parent){
        int left = parent.getLeft();
        int right = parent.getRight();
        var tMin = Math.min(timeLeftMs, timeRightMs);
        var tMax = Math.max(timeLeftMs, timeRightMs);

        // An arrow appears only when some highlight lies beyond the visible time range on that
        // side and its rectangle is past the parent's edge.
        boolean shiftLeft = tMin != NO_TIME && ArrayUtils.findFirst(highlightTimes.keySet(), t -> t < tMin && highlightTimes.get(t).centerX() < left) != null;
        boolean shiftRight = tMax != NO_TIME && ArrayUtils.findFirst(highlightTimes.keySet(), t -> t > tMax && highlightTimes.get(t).centerX() > right) != null;

        // Emptying the rect when no arrow is drawn keeps the button hit tests from matching an
        // invisible arrow.
        if (shiftLeft) {
            highlightsPrev.setBounds(highlightsPrevRect);
            highlightsPrev.draw(canvas);
        }else
            highlightsPrevRect.setEmpty();

        if (shiftRight){
            highlightsNext.setBounds(highlightsNextRect);
            highlightsNext.draw(canvas);
        } else
            highlightsNextRect.setEmpty();

        if (!highlightRects.isEmpty()) {
            for (var rect : highlightRects.keySet()) {
                canvas.drawCircle(rect.centerX(), rect.bottom, pointSize2, paintPoint);
                // Each visible highlight's dot is drawn, but its icon is skipped when it would
                // come within dPadding of a shown arrow.
                if (shiftLeft && rect.left <= highlightsPrevRect.right + dPadding || shiftRight && rect.right >= highlightsNextRect.left - dPadding) continue;
                highlightDrawable.setBounds(rect.left, rect.top, rect.right, rect.bottom - dPadding);
                highlightDrawable.draw(canvas);
            }
        }
    }

    protected void calcHighlights(RecyclerView parent) {
        highlightRects.clear();
        highlightTimes.clear();
        timeLeftMs = NO_TIME;
        timeRightMs = NO_TIME;

        highlightsPrevRect.setEmpty();
        highlightsNextRect.setEmpty();
        MediaFile mediaFile = this.mediaFile;
        AddInfo addInfo = mediaFile != null && mediaFile.getAddInfo() != null ? this.mediaFile.getAddInfo().getCopy() : null;
        if (addInfo == null || addInfo.getHighlights().size() == 0) return;

        FrameThumbnailAdapter adapter = Executor.getIfCast(parent.getAdapter(), FrameThumbnailAdapter.class);
        if (adapter == null) return;

        long duration = adapter.getFrameDuration();
        // This value is pixels per millisecond: size px per frame of duration ms. For example,
        // size 80 and duration 1000 give 0.08.
        double pxInMs = size / (double) duration;
        RecyclerView.ViewHolder start = RecyclerViewHelper.getStartHolder(parent);
        RecyclerView.ViewHolder end = RecyclerViewHelper.getEndHolder(parent);
        if (start == null || end == null) return;

        // Every highlight first gets a placeholder rect, so the loop below iterates the keys while
        // only replacing values.
        highlightTimes.putAll(ArrayUtils.convert(addInfo.getHighlights(), t -> t, t -> new Rect()));

        // isStart is false when items run right to left. The other holder then becomes the
        // reference, and x falls as time grows.
        boolean isStart = start.itemView.getLeft() <= end.itemView.getLeft();
        if (!isStart) start = end;
        int paddingLeft = parent.getPaddingLeft();
        int paddingRight = parent.getWidth() - parent.getPaddingRight();
        int startPos = isStart ? start.itemView.getLeft() : start.itemView.getRight();
        // startX is the x of time 0, assuming every item is size wide. Example: a holder at
        // position 3 with left 40 and size 80 gives 40 - 240 = -200.
        int startX = startPos + start.getAdapterPosition() * size * (isStart ? -1 : 1);
        int startY = start.itemView.getTop();

        highlightsPrevRect.set(paddingLeft - dShift, startY - dPadding - dPrevHeight, paddingLeft - dShift + dPrevWidth, startY - dPadding);
        highlightsNextRect.set(paddingRight + dShift - dNextWidth, startY - dPadding - dNextHeight, paddingRight + dShift, startY - dPadding);

        // These are the times at the padded edges. With startX -200, paddingLeft 0 and 0.08 px/ms,
        // timeLeftMs is 200 / 0.08 = 2500.
        timeLeftMs = (long) ((paddingLeft - startX) * (isStart ? 1 : -1) / pxInMs);
        timeRightMs = (long) ((paddingRight - startX) * (isStart ? 1 : -1) / pxInMs);

        for (var time : highlightTimes.keySet()){
            // With the example numbers, a highlight at 5000 ms lands at -200 + 400 = 200.
            var left = startX + (int)(time * pxInMs * (isStart ? 1 : -1));
            // The rect spans the icon plus dPadding below it. drawHighlights draws the icon in the
            // upper part and the dot on the bottom edge.
            var rect = new Rect(left - dWidth2, startY - dPadding - dHeight, left + dWidth2, startY);
            highlightTimes.put(time, rect);
            // Off-screen highlights keep their rect in highlightTimes but stay out of
            // highlightRects, so they get no icon and no tap target.
            if (left < paddingLeft || paddingRight < left) continue;
            highlightRects.put(rect, time);
        }
    }

    public long getTimeMsOfHighlight(int x){
        // Matches on x only, with each visible rect widened by its own width on both sides, and
        // returns -1 when nothing matches. Where areas overlap, the map order decides which one is
        // returned.
        return Executor.getIfExists(ArrayUtils.getIf(new ArrayList<>(highlightRects.keySet()), r -> r.left - r.width() <= x && x <= r.right + r.width()),
                r -> ArrayUtils.getValueOrDefault(highlightRects, r, (long)-1),
                (long)-1);
    }

    protected int getHighlightsCenter(RecyclerView recyclerView){
        return getCenterX(recyclerView);
    }

    public long getPrevNextHighlightTimeMs(RecyclerView recyclerView, int x){
        boolean isPrev = isPrevHighlightsBtn(x);
        boolean isNext = isNextHighlightsBtn(x);
        Long res = isPrev || isNext ? findNearestTime(recyclerView, x, isPrev) : null;
        return  res != null ? res : -1;
    }

    protected Long findNearestTime(RecyclerView recyclerView, int x, boolean isPrev){
        Long res = null;
        if (highlightRects.size() > 0){
            Rect nearestRc;
            int min = Integer.MAX_VALUE;
            int center = getHighlightsCenter(recyclerView);

            for (var rc : highlightRects.keySet()){
                // A highlight within half an icon width of the center is ignored, so the one at
                // the current position is not picked again. The nearest one strictly on the
                // requested side wins.
                if ((isPrev ? rc.centerX() < center - dWidth2 : rc.centerX() > center + dWidth2) && Math.abs(rc.centerX() - center) < min){
                    min = Math.abs(rc.centerX() - center);
                    nearestRc = rc;
                    res = highlightRects.get(nearestRc);
                }
            }
        }
        // With no visible candidate on that side, prev takes the latest highlight before the
        // visible time range and next the earliest one after it.
        return res != null ? res : highlightTimes.size() > 0 ? isPrev ? ArrayUtils.max(ArrayUtils.filteredArray(getHighlightTimes(isPrev), t -> t < Math.min(timeLeftMs, timeRightMs)), Long::compare) : ArrayUtils.min(ArrayUtils.filteredArray(getHighlightTimes(isPrev), t -> t > Math.max(timeLeftMs, timeRightMs)), Long::compare) : null;
    }

    /**
     * Returns all times for both sides; isPrev lets an overriding class narrow the set.
     */
    protected Collection<Long> getHighlightTimes(boolean isPrev){
        return highlightTimes.keySet();
    }

    protected boolean isPrevHighlightsBtn(int x){
        // The hit area runs from the arrow's left edge to one arrow width past its right edge, and
        // it tests x only.
        return !highlightsPrevRect.isEmpty() && highlightsPrevRect.left <= x && x <= highlightsPrevRect.right + highlightsPrevRect.width();
    }

    protected boolean isNextHighlightsBtn(int x){
        // Mirrors the prev test, extending one arrow width to the left of the arrow.
        return !highlightsNextRect.isEmpty() && highlightsNextRect.left - highlightsNextRect.width() <= x && x <= highlightsNextRect.right;
    }

    /**
     * Tests x only, by checking at each rect's own center y. An int argument selects this overload
     * and a long selects the time lookup below.
     */
    public Rect getRectOfHighlight(int x){
        return ArrayUtils.getIf(new ArrayList<>(highlightRects.keySet()), rc -> rc.contains(x, rc.centerY()));
    }

    public Rect getRectOfHighlight(long time){
        // Covers off-screen highlights too, and returns null for a time that calcHighlights has
        // not placed.
        return highlightTimes.get(time);
    }

    @Override
    protected float msInPx(RecyclerView recyclerView){
        // Returns milliseconds per pixel across all items, or 0 without a matching adapter or
        // items.
        FrameThumbnailAdapter adapter = Executor.getIfCast(recyclerView.getAdapter(), FrameThumbnailAdapter.class);
        if (adapter != null && adapter.getItemCount() > 0){
            var size = adapter.getTotalWidthOfItems();
            return (float) adapter.getTotalDurationMs() / size;
        }
        return 0;
    }

    @Override
    protected int calcTickLinesDistancePx(RecyclerView recyclerView){
        int distPx = super.calcTickLinesDistancePx(recyclerView);
        long distMs = calcTickLinesDistanceMs(recyclerView, distPx);
        float pxInMs = msInPx(recyclerView);
        // Converts the base distance to ms and back to px at the adapter's scale; for example,
        // 2000 ms at 25 ms/px gives 80 px. A scale of 0 keeps the base pixel distance.
        return pxInMs > 0 ? (int)(distMs / pxInMs) : distPx;
    }

    protected long calcTickLinesDistanceMs(RecyclerView recyclerView){
        return calcTickLinesDistanceMs(recyclerView, super.calcTickLinesDistancePx(recyclerView));
    }

    @Override
    protected int calcTickLinesStartX(RecyclerView recyclerView, RecyclerView.ViewHolder endViewHolder){
        FrameThumbnailAdapter adapter = Executor.getIfCast(recyclerView.getAdapter(), FrameThumbnailAdapter.class);
        int shift = 0;
        if (adapter != null && adapter.getItemCount() > 0){
            var pos = endViewHolder.getBindingAdapterPosition();
            // Shifts left by the widths of all items before this holder plus the inherited padding
            // per item, so the start x refers to the first item.
            shift = -(adapter.getWidthOfItemsBeforePos(pos) + padding * pos);
        }
        return super.calcTickLinesStartX(recyclerView, endViewHolder) + shift;
    }

    @Override
    protected float getBiasY(){
        return 0.5f;
    }
}
