/*
 * Draws a fixed frame in the middle of a horizontal thumbnail strip, with shadows over the
 * thumbnails on both sides, a time cursor inside the frame and marks below it for already used
 * time ranges. Each onDraw first runs calcStartEndMs, which turns the thumbnail under the
 * horizontal centre into a time and places a window of realFrameDurationMs around it; the cursor
 * and used-part drawing both read that window. The cursor is held as partPositionMs, relative to
 * the window start and set through updateTime, while fullPositionMs is its absolute time, kept in
 * step by calcStartEndMs as the strip scrolls. getItemOffsets insets the first and last items so
 * the strip's ends line up with the frame edges, and onDrawOver paints the shadows and the frame
 * stroke over the items.
 */
package com.talrivel.video.views.timeline;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Range;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.talrivel.video.R;
import com.talrivel.video.db.entyties.MediaFile;
import com.talrivel.video.recyclerview.dragndrop.list.RecyclerViewHelper;
import com.talrivel.video.views.adapters.FrameThumbnailAdapter;
import com.talrivel.video.views.adapters.SegmentFrameThumbnailAdapter;
import com.utils.ArrayUtils;
import com.utils.ResourceUtils;
import com.utils.ViewUtils;
import com.utils.executor.Executor;

import java.util.Collection;
import java.util.List;

public class FrameVideoDecoration extends HighlightsItemDecoration implements TimeTicksFactory.ITimeCursorDecoration, IDecoration {

    /**
     * Thumbnail size in px, also the base for the frame's height and for its width through
     * FRAME_WIDTH_RATE.
     */
    private final int size;
    private final Paint paintFrame = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintShadow = new Paint();
    private final Paint paintUsedLine = new Paint();
    private final int usedLineStrokeSize;
    private final int usedLineMargin;
    private final int usedPartIconMargin;
    private final int frameStrokeSize = ResourceUtils.getDimensionPixelSize(R.dimen.edit_media_frame_stroke_size);
    private final int frameCornersRadius = ResourceUtils.getDimensionPixelSize(R.dimen.edit_media_frame_corners_radius);
    private final int halfFrameHeight;
    private final int halfFrameWidth;
    private final Drawable usedPartIconDrawable;
    private final int usedPartIconWidth;
    private final int usedPartIconHeight;
    /**
     * Used ranges in absolute media milliseconds, drawn below the frame; the list given to
     * setMediaFile is stored as is.
     */
    private List<Range<Long>> usedPartsMs;
    /**
     * Cursor time relative to startMs, or -1 until updateTime is called; onDraw skips the cursor
     * while it is -1.
     */
    private long partPositionMs = -1;
    /**
     * Cursor x stored by drawCursor; -1 after each updateTime until the next draw, and
     * getHighlightsCenter then falls back to the base class.
     */
    private int cursorPositionX = -1;
    /**
     * Absolute cursor time, startMs + partPositionMs; -1 after updateTime until calcStartEndMs
     * derives it again.
     */
    private long fullPositionMs = -1;
    /**
     * Bounds of the window the frame shows, set by calcStartEndMs; startMs stays -1 until that
     * succeeds once, which keeps used parts from being drawn.
     */
    private long startMs = -1;
    /**
     * Window length given to updateTime; calcStartEndMs does nothing while it is not positive.
     */
    private long frameDurationMs = -1;
    /**
     * frameDurationMs scaled by the adapter's speed rate; this is the span from startMs to endMs.
     */
    private long realFrameDurationMs = -1;
    private long endMs = -1;
    /**
     * Margin in ms kept from the window end when seeking and from the cursor when picking
     * highlight times.
     */
    public static final long PLAYER_SEEK_SHIFT_MS = 100;
    public static final int FRAME_WIDTH_RATE = 3;

    public FrameVideoDecoration(MediaFile mediaFile) {
        super(mediaFile, true);
        int rectColor = ResourceUtils.getResources().getColor(R.color.edit_video_frame_color);
        int shadowColor = ResourceUtils.getResources().getColor(R.color.edit_video_frame_shadow_color);
        int colorUsedLine = ResourceUtils.getResources().getColor(R.color.used_line_color);
        this.size = ResourceUtils.getDimensionPixelSize(R.dimen.timeline_thumbnail_size);
        this.usedLineStrokeSize = ResourceUtils.getDimensionPixelSize(R.dimen.used_line_size);
        this.usedLineMargin = ResourceUtils.getDimensionPixelSize(R.dimen.used_line_margin);
        this.usedPartIconMargin = ResourceUtils.getDimensionPixelSize(R.dimen.used_part_icon_margin);
        // Half the frame height, with the stroke included. halfFrameWidth is half the frame width: with
        // size 60, halfFrameWidth = 60 * 3 / 2 = 90, so the frame is 180 px wide.
        this.halfFrameHeight = (size + frameStrokeSize) / 2;
        this.halfFrameWidth = size * FRAME_WIDTH_RATE / 2;

        paintFrame.setStyle(Paint.Style.STROKE);
        paintFrame.setStrokeWidth(frameStrokeSize);
        paintFrame.setColor(rectColor);

        paintShadow.setStyle(Paint.Style.FILL_AND_STROKE);
        paintShadow.setColor(shadowColor);

        paintUsedLine.setAntiAlias(true);
        paintUsedLine.setStyle(Paint.Style.FILL_AND_STROKE);
        paintUsedLine.setColor(colorUsedLine);

        usedPartIconDrawable = ViewUtils.getDrawable(R.drawable.ic_used);
        usedPartIconWidth = usedPartIconDrawable.getIntrinsicWidth();
        usedPartIconHeight = usedPartIconDrawable.getIntrinsicHeight();
    }

    @Override
    public void setMediaFile(MediaFile mediaFile, List<Range<Long>> usedPartsMs) {
        setMediaFile(mediaFile);
        this.usedPartsMs = usedPartsMs;
    }

    @Override
    public boolean updateTime(long timeMs) {
        // Returns false when the time is unchanged, and then nothing is reset.
        if (this.partPositionMs == timeMs) {
            return false;
        }
        this.partPositionMs = timeMs;
        // Clearing fullPositionMs makes the next calcStartEndMs rebuild it from the new
        // partPositionMs instead of keeping the old absolute time; clearing cursorPositionX drops
        // the old stored x.
        this.fullPositionMs = -1;
        this.cursorPositionX = -1;
        return true;
    }

    @Override
    public boolean updateTime(long timeMs, long durationMs) {
        // Also replaces the window length; a change in either value counts as an update.
        if (this.partPositionMs == timeMs && this.frameDurationMs == durationMs) {
            return false;
        }
        this.partPositionMs = timeMs;
        this.frameDurationMs = durationMs;
        this.fullPositionMs = -1;
        this.cursorPositionX = -1;
        return true;
    }

    public long getPartPositionMs() {
        return partPositionMs;
    }

    @Override
    public long getSeekPositionMs() {
        // Keeps the seek at least PLAYER_SEEK_SHIFT_MS before the window end: with a 3000 ms
        // window a cursor at 2950 gives 2900.
        return Math.min(getPartPositionMs(), getLastSeekPositionMs());
    }

    public long getLastSeekPositionMs() {
        return getEndMs() - getStartMs() - PLAYER_SEEK_SHIFT_MS;
    }

    @Override
    public int getItemSize() {
        return size;
    }

    @Override
    public long getFullPositionMs() {
        return fullPositionMs;
    }

    @Override
    public long getStartMs() {
        return startMs;
    }

    @Override
    public long getEndMs() {
        return endMs;
    }

    public int getHalfFrameWidth() {
        return halfFrameWidth;
    }

    public int getFrameStrokeSize() {
        return frameStrokeSize;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView recyclerView, RecyclerView.State state) {
        // Nothing is offset until a layout manager is attached and the parent has been measured,
        // since the insets depend on its size.
        if (recyclerView.getLayoutManager() == null) {
            return;
        }
        if (recyclerView.getHeight() == 0 || recyclerView.getWidth() == 0) {
            return;
        }
        int parentWidth = recyclerView.getWidth();

        //leftRightMargin - margin to item (left, center, right)
        int pos = recyclerView.getChildAdapterPosition(view);
        int count = recyclerView.getAdapter().getItemCount();
        boolean isStart = pos == 0;
        boolean isEnd = pos == count - 1;

        int bottom = recyclerView.getHeight() - recyclerView.getPaddingBottom();
        int top = recyclerView.getPaddingTop();
        int centerX = parentWidth / 2;
        // Shifts the centre down by half of timeTicksMargin; onDrawOver and drawUsedParts use the
        // same formula, so the items, frame and used lines share one centre.
        int centerY = (bottom + top + timeTicksMargin) / 2;
        int horizontalCenterOffset = size / 2;

        // These are vertical bounds, size/2 above and below centerY. The first item is pushed
        // right so its left edge meets the frame's left edge, and the last item gets the same on
        // the right. With a parent 1080 wide and halfFrameWidth 90, both insets are 450.
        int left = centerY - horizontalCenterOffset;
        int right = centerY + horizontalCenterOffset;
        int horizontalOffset = 0;
        if (isStart) {
            horizontalOffset = centerX - halfFrameWidth;
        } else if (isEnd) {
            horizontalOffset = parentWidth - (centerX + halfFrameWidth);
        }
        // With a single item both isStart and isEnd hold, so both sides get the start inset
        // centerX - halfFrameWidth.
        outRect.set(isStart ? horizontalOffset : 0, left, isEnd ? horizontalOffset : 0, right);
    }


    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
        // The window must be recomputed before the cursor and used parts are drawn, since both
        // read startMs and endMs and scrolling moves the centre time.
        calcStartEndMs(parent);

        if (partPositionMs > -1) {
            // The centre line's left edge is taken as the x that the window's midpoint maps to.
            Rect rect = getCenterLineRect(parent);
            drawCursor(c, parent, rect.left, rect.top, rect.bottom);
        }

        // startMs above -1 shows calcStartEndMs has succeeded, which is also what sets
        // realFrameDurationMs read by drawUsedParts.
        if (startMs > -1 && !ArrayUtils.isEmpty(usedPartsMs)) {
            drawUsedParts(c, parent, usedPartsMs);
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);

        RecyclerView.ViewHolder startHolder = RecyclerViewHelper.getStartHolder(parent);
        RecyclerView.ViewHolder endHolder = RecyclerViewHelper.getEndHolder(parent);
        if (startHolder == null || endHolder == null) {
            return;
        }

        // Compares positions so the shadows run outward from the frame whichever of the two
        // holders lies on the left.
        boolean startLeft = startHolder.itemView.getLeft() < endHolder.itemView.getLeft();
        RecyclerView.ViewHolder leftView = startLeft ? startHolder : endHolder;
        RecyclerView.ViewHolder rightView = startLeft ? endHolder : startHolder;

        // Shadows reach only the outer edges of these two items, so space beyond the strip's ends
        // stays unshaded.
        final int shadowLeft = leftView.itemView.getLeft();
        final int shadowRight = rightView.itemView.getRight();

        int bottom = parent.getHeight() - parent.getPaddingBottom();
        int top = parent.getPaddingTop();

        int parentWidth = parent.getWidth();
        int centerX = parentWidth / 2;
        int centerY = (bottom + top + timeTicksMargin) / 2;
        // The frame is widened by half a stroke on each side, so its stroke lies outside the 2 *
        // halfFrameWidth area. The shadows stop at the stroke's outer edge.
        c.drawRect(shadowLeft, centerY - halfFrameHeight, centerX - halfFrameWidth - frameStrokeSize / 2f, centerY + halfFrameHeight, paintShadow);
        c.drawRect(centerX + halfFrameWidth + frameStrokeSize / 2f, centerY - halfFrameHeight, shadowRight, centerY + halfFrameHeight, paintShadow);
        c.drawRoundRect(
                centerX - halfFrameWidth - frameStrokeSize / 2f,
                centerY - halfFrameHeight,
                centerX + halfFrameWidth + frameStrokeSize / 2f,
                centerY + halfFrameHeight,
                frameCornersRadius,
                frameCornersRadius,
                paintFrame);
        super.onDrawOver(c, parent, state);
    }

    @Override
    protected int getHighlightsCenter(RecyclerView parent) {
        // Uses the cursor x from the last drawCursor when there is one, so highlights centre on
        // the cursor instead of the base class position.
        return cursorPositionX == -1 ?
                super.getHighlightsCenter(parent) :
                cursorPositionX;
    }

    /**
     * drawCursor calls super.drawVertLine directly and so bypasses this empty override; any other
     * call draws nothing.
     */
    @Override
    protected void drawVertLine(Canvas c, RecyclerView parent, int centreX, int top, int bottom) {
        //draws by drawCursor
    }

    protected void drawCursor(Canvas c, RecyclerView parent, int centreX, int top, int bottom) {
        long timeMs = partPositionMs;
        SegmentFrameThumbnailAdapter adapter = Executor.getIfCast(parent.getAdapter(), SegmentFrameThumbnailAdapter.class);
        // endMs > startMs guards the division in timeMsToX; the cursor is drawn only for a
        // SegmentFrameThumbnailAdapter that reports a frame duration.
        if (timeMs != -1 && adapter != null && adapter.hasFrameDuration() && endMs > startMs) {
            int x = timeMsToX(timeMs, centreX);
            Rect rect = getRectOfHighlight(x);
            // Stores the centre of the highlight rectangle found at x, or x itself when there is
            // none; the line is still drawn at x.
            this.cursorPositionX = Executor.getIfExists(rect, Rect::centerX, x);
            if (this.cursorPositionX == -1) {
                return;
            }

            super.drawVertLine(c, parent, x, top, bottom);
        }
    }

    protected int timeMsToX(long timeMs, int center) {
        // partPositionMs is relative to startMs and is spread linearly across the frame. For
        // example, halfFrameWidth 90, a 3000 ms window and 1000 ms give center - 30. Only the right edge
        // is clamped.
        int x = center - halfFrameWidth + (int) (2 * halfFrameWidth * timeMs / (endMs - startMs));
        return Math.min(x, center + halfFrameWidth);
    }

    /**
     * Maps the horizontal centre to a media time: whole frames before the item under it plus the
     * fraction of that item the centre has passed. With frame duration 1000 ms, the centre 30 px
     * into item 4 of width 120 gives 4000 + 250 = 4250. Returns -1 when no visible item covers the
     * centre.
     */
    protected long calcCenterMs(RecyclerView parent, FrameThumbnailAdapter adapter) {
        int center = getCenterX(parent);
        RecyclerView.ViewHolder holder = ArrayUtils.getIf(RecyclerViewHelper.getViewHolders(parent),
                e -> e.itemView.getLeft() <= center && center <= e.itemView.getRight());
        if (holder == null) {
            return -1;
        }
        int left = holder.itemView.getLeft();
        int right = holder.itemView.getRight();
        int width = right - left;
        int position = holder.getAdapterPosition();
        long durationMs = adapter.getFrameDuration() * position;
        long shiftMs = (long) ((float) (adapter.getFrameDuration() * (center - left)) / width);
        return durationMs + shiftMs;
    }

    public void calcStartEndMs(RecyclerView parent) {
        // Without a cursor time or a window length there is no window to place, and startMs and
        // endMs keep their old values.
        if (partPositionMs < 0 || frameDurationMs <= 0) {
            return;
        }
        FrameThumbnailAdapter adapter = Executor.getIfCast(parent.getAdapter(), FrameThumbnailAdapter.class);
        if (adapter == null || adapter.getFrameDuration() <= 0 ) {
            return;
        }

        long centerMs = calcCenterMs(parent, adapter);
        if (centerMs < 0) {
            return;
        }

        long oldStartMs = startMs;
        long oldEndMs = endMs;
        // Example: frameDurationMs 2000 at speed rate 1.5 gives 3000; a centre of 5000 then gives
        // 3500 to 6500, and a centre of 1000 gives 0 to 3000, because the start is clamped at zero
        // while the length is kept.
        realFrameDurationMs = (long) (frameDurationMs * adapter.getSpeedRate());
        startMs = Math.max(0, centerMs - realFrameDurationMs / 2);
        endMs = startMs + realFrameDurationMs;

        // An existing absolute time is kept as the window slides: on an old edge it follows that
        // edge, outside the new window it is clamped to the nearer edge, and partPositionMs is
        // recomputed from it. Moving from 3500–6500 to 4000–7000, 6500 becomes 7000 and 3800
        // becomes 4000 with partPositionMs 0.
        if (fullPositionMs > 0) {
            if (fullPositionMs == oldStartMs) {
                fullPositionMs = startMs;
            } else if (fullPositionMs == oldEndMs) {
                fullPositionMs = endMs;
            } else if (fullPositionMs < startMs) {
                fullPositionMs = startMs;
            } else if (fullPositionMs > endMs) {
                fullPositionMs = endMs;
            }
            partPositionMs = fullPositionMs - startMs;
        } else {
            fullPositionMs = startMs + partPositionMs;
        }
    }

    @Override
    protected Long findNearestTime(RecyclerView parent, int dx, boolean forward) {
        // Ignores dx: forward takes the largest time below fullPositionMs - PLAYER_SEEK_SHIFT_MS,
        // backward the smallest above fullPositionMs + PLAYER_SEEK_SHIFT_MS. With the cursor at
        // 5000 and times 1000, 4800, 4950 and 7000, forward gives 4800 and backward 7000; 4950
        // lies within the margin and is never chosen.
        if (highlightTimes.size() > 0) {
            return (forward ?
                    ArrayUtils.max(getHighlightTimes(forward), Long::compare) :
                    ArrayUtils.min(getHighlightTimes(forward), Long::compare));
        } else {
            return null;
        }
    }

    @Override
    protected Collection<Long> getHighlightTimes(boolean forward) {
        Collection<Long> h = super.getHighlightTimes(forward);

        // While fullPositionMs is -1 no time is filtered out.
        return fullPositionMs > -1 ?
                ArrayUtils.filteredArray(h, n -> forward ?
                        n < fullPositionMs - PLAYER_SEEK_SHIFT_MS :
                        n > fullPositionMs + PLAYER_SEEK_SHIFT_MS) :
                h;
    }

    protected void drawUsedParts(Canvas c, RecyclerView parent, List<Range<Long>> usedPartsMs) {
        int parentWidth = parent.getWidth();
        FrameThumbnailAdapter adapter = Executor.getIfCast(parent.getAdapter(), FrameThumbnailAdapter.class);
        if (adapter == null || adapter.getFrameDuration() <= 0) {
            return;
        }

        // The visible span is centred on centerMs rather than on the window, which differs from it
        // near the media start where startMs is clamped at zero.
        long centerMs = calcCenterMs(parent, adapter);
        if (centerMs < 0) {
            return;
        }

        int center = (parent.getHeight() - parent.getPaddingBottom() + parent.getPaddingTop() + timeTicksMargin) / 2;
        // The line's y sits below the frame's bottom edge by a full frame stroke, a line stroke
        // and the margin.
        int top = center + halfFrameHeight + frameStrokeSize + usedLineStrokeSize + usedLineMargin;
        // The frame width 2 * halfFrameWidth shows realFrameDurationMs, so the whole parent shows
        // proportionally more. For example, 6000 ms over 180 px in a 1080 px parent is 36000 ms.
        // These locals cover the screen, not the frame window.
        long visibleDurationMs = (long) ((float) (realFrameDurationMs * parentWidth) / (2 * halfFrameWidth));
        long visibleHalfDurationMs = visibleDurationMs / 2;
        long startMs = centerMs - visibleHalfDurationMs;
        long endMs = centerMs + visibleHalfDurationMs;
        Range<Long> visibleRangeMs = new Range<>(startMs, endMs);
        for (Range<Long> r : usedPartsMs) {
            // A range is drawn only when one of its ends lies in the visible span; a range that
            // reaches past both screen edges is skipped.
            if (!(visibleRangeMs.contains(r.getLower()) || visibleRangeMs.contains(r.getUpper()))) {
                continue;
            }

            long startUsedMs = r.getLower();
            long endUsedMs = r.getUpper();
            // Times map linearly onto the parent width: with a span 36000 ms wide starting at 2000
            // and a parent of 1080 px, 11000 ms lands at 9000 * 1080 / 36000 = 270. Ends outside
            // the span give x below 0 or beyond the width.
            int startUsedX = (int) ((startUsedMs - startMs) * parentWidth / (float)visibleDurationMs);
            int endUsedX = (int) ((endUsedMs - startMs) * parentWidth / (float)visibleDurationMs);
            drawUsedPartLine(c, startUsedX, endUsedX, top);
            // The icon sits at the range start, usedPartIconMargin below the line.
            drawUsedIcon(c, startUsedX, top + usedPartIconMargin);
        }


    }

    @Override
    protected float getBiasY() {
        return 0.25f;
    }

    protected void drawUsedPartLine(Canvas c, int startX, int endX, int top) {
        // The straight part is inset 1.5 strokes from each end, and each end gets a half-oval cap
        // 1.5 strokes wide and one stroke high, so the caps meet the line exactly. With stroke 4
        // and startX 100, the line starts at 106 and the left cap spans 100 to 106.
        Path path = new Path();
        path.moveTo(startX + usedLineStrokeSize + usedLineStrokeSize / 2f, top);
        path.lineTo(endX - usedLineStrokeSize - usedLineStrokeSize / 2f, top);
        paintUsedLine.setStrokeWidth(usedLineStrokeSize);

        c.drawPath(path, paintUsedLine);

        // A thin stroke keeps FILL_AND_STROKE from growing the caps past their oval bounds; the
        // width is set again before the line on the next call.
        paintUsedLine.setStrokeWidth(1);
        // Sweeping 180 degrees from 90 fills the oval's left half; from 270, on the next line, the
        // right half.
        c.drawArc(startX, top - usedLineStrokeSize / 2f, startX + 3 * usedLineStrokeSize, top + usedLineStrokeSize / 2f, 90, 180, true, paintUsedLine);
        c.drawArc(endX - 3 * usedLineStrokeSize, top - usedLineStrokeSize / 2f, endX, top + usedLineStrokeSize / 2f, 270, 180, true, paintUsedLine);
    }

    private void drawUsedIcon(Canvas canvas, int left, int top) {
        usedPartIconDrawable.setBounds(left, top, left + usedPartIconWidth, top + usedPartIconHeight);
        usedPartIconDrawable.draw(canvas);
    }
}
