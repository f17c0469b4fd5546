/*
 * Draws a video trim timeline on a RecyclerView of thumbnails. Underneath the items it draws time
 * ticks with alternating labels and dots. On top it draws a rounded trim frame with the outside
 * shaded, a playback cursor and two drag arrows at the frame edges. The frame rect is built once
 * in getItemOffsets, after updateTime(startMs, endMs) has supplied an end, and only then does
 * onDrawOver draw it. changeFrameSize moves one frame edge in pixels, recomputes startMs and endMs
 * from the edges and reports the moved edge's time to the listener. onDrawOver writes the arrows'
 * screen bounds into lArrow and rArrow, which ResizeFrameController hit-tests to start a drag.
 */
package com.talrivel.video.views.timeline;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Range;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talrivel.video.R;
import com.talrivel.video.db.entyties.MediaFile;
import com.talrivel.video.recyclerview.dragndrop.list.RecyclerViewHelper;
import com.talrivel.video.views.adapters.ManualSegmentFrameThumbnailAdapter;
import com.utils.ResourceUtils;
import com.utils.ViewUtils;
import com.utils.executor.Executor;

import java.util.List;

@SuppressWarnings("WeakerAccess")
public class ManualFrameVideoDecoration extends HighlightsItemDecoration
        implements TimeTicksFactory.ITimeCursorDecoration, TimeTicksFactory.ITimeLabelDecoration,
        IDecoration {

    private final Paint paintFrame = new Paint(Paint.ANTI_ALIAS_FLAG); //stroke paint
    /**
     * Fills the strip areas left and right of the frame in onDrawOver.
     */
    private final Paint paintShadow = new Paint(); //fill and stroke paint
    private final Paint paintTrim = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Blurred glow drawn around the frame before the shading and the outline.
     */
    private final Paint trimShadow = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Null until a drag moves an edge; then true or false names that edge, and drawCursor pins the
     * cursor to startMs or endMs. A new part position in updateTime resets it to null.
     */
    private Boolean changeLeftArrow;
    private long partPositionMs = -1;
    private int cursorPositionX = -1;
    private long startMs;
    /**
     * An endMs of -1 means no range yet, which keeps getItemOffsets from building the frame.
     */
    private long endMs = -1;

    /**
     * Set once the frame has been placed from startMs and endMs and never cleared here, so later
     * range updates do not move the frame.
     */
    private boolean init; //flag of initialize
    /**
     * When false the outline uses paintFrame and no arrows are drawn, so lArrow and rArrow keep
     * their last bounds.
     */
    private boolean showTrim = true;
    /**
     * Trim frame in RecyclerView pixels; after each drag its left and right edges are the source
     * of startMs and endMs.
     */
    private final Rect frameRect;
    private final RectF frameRectF;

    private final ChangeVideoSizeListener videoSizeListener;
    private final int frameStrokeSize;
    private final int frameCornersRadius;
    private final boolean showHighlights;

    /**
     * Arrow screen bounds as last drawn, shared live with the touch controller.
     */
    private final Rect lArrow;
    private final Rect rArrow;

    private final Drawable rightArrow;
    private final Drawable leftArrow;

    protected final TimeTicksFactory timeTicksFactory;

    public ManualFrameVideoDecoration(@NonNull final ChangeVideoSizeListener videoSizeListener, final boolean showHighlights) {
        super(null, true);
        this.videoSizeListener = videoSizeListener;
        this.showHighlights = showHighlights;
        this.frameRect = new Rect();
        this.frameRectF = new RectF();
        this.lArrow = new Rect();
        this.rArrow = new Rect();
        this.rightArrow = ViewUtils.getDrawable(R.drawable.arrow_right);
        this.leftArrow = ViewUtils.getDrawable(R.drawable.arrow_left);
        this.frameStrokeSize = ResourceUtils.getDimensionPixelSize(R.dimen.edit_media_frame_stroke_size);
        this.frameCornersRadius = ResourceUtils.getDimensionPixelSize(R.dimen.edit_media_frame_corners_radius);
        final int frameColor = ResourceUtils.getResources().getColor(R.color.edit_video_frame_color);
        final int shadowColor = ResourceUtils.getResources().getColor(R.color.edit_video_frame_shadow_color);
        // topOnly is true, so labels and dots go only above the tick line.
        this.timeTicksFactory = new TimeTicksFactory(this, true);

        trimShadow.setColor(ViewUtils.getColor(R.color.black_25));
        // OUTER blur paints only outside the shape, giving a 4 dp glow around the frame.
        trimShadow.setMaskFilter(new BlurMaskFilter(ViewUtils.dpToPx(4), BlurMaskFilter.Blur.OUTER));
        paintTrim.setStyle(Paint.Style.STROKE);
        paintTrim.setStrokeWidth(ViewUtils.dpToPx(2));
        paintTrim.setColor(Color.WHITE);

        paintFrame.setStyle(Paint.Style.STROKE);
        paintFrame.setStrokeWidth(frameStrokeSize);
        paintFrame.setColor(frameColor);

        paintShadow.setStyle(Paint.Style.FILL_AND_STROKE);
        paintShadow.setColor(shadowColor);
    }

    public void setShowTrim(final boolean showTrim) {
        this.showTrim = showTrim;
    }

    /**
     * @return - Arrow bounds
     */
    public android.graphics.Rect getLArrow() {
        // Returns the live rect that drawArrow overwrites, not a copy.
        return lArrow;
    }

    public android.graphics.Rect getRArrow() {
        return rArrow;
    }

    @Override
    public boolean updateTime(final long partPositionMs) {
        // Returns true only when the position changed; a change also drops the edge pin, so the
        // cursor follows startMs plus this offset again.
        if (this.partPositionMs != partPositionMs) {
            changeLeftArrow = null;
            this.partPositionMs = partPositionMs;
            cursorPositionX = -1; /* Clear to recalculate */
            return true;
        }
        return false;
    }

    @Override
    public boolean updateTime(final long startMs, final long endMs) {
        // Stores the range unchecked and always reports a change.
        this.startMs = startMs;
        this.endMs = endMs;
        return true;
    }

    @Override
    public void setMediaFile(final MediaFile file, final List<Range<Long>> list) {
        // The range list is not used; only the file is passed on.
        setMediaFile(file);
    }

    /**
     * @param changeLeftArrow - if change left position
     */
    public void changeFrameSize(@NonNull final RecyclerView recyclerView, final int dx, final boolean changeLeftArrow) {
        // Pixel bounds the frame edges may not cross.
        final int left = FramesController.getLeft(recyclerView);
        final int right = FramesController.getRight(recyclerView);
        int xl = 0;
        int xr = 0;
        this.changeLeftArrow = changeLeftArrow;
        // Only one edge moves per call, by dx.
        if (changeLeftArrow) xl = dx;
        else xr = dx;

        /* Check padding from left and right - can't change frame size */
        final int rectFl = frameRect.left + xl;
        final int rectFr = frameRect.right + xr;

        // Clamp to the bounds. Example: with a left bound of 50, a frame left of 100 and dx of
        // -80, the edge would reach 20, so xl becomes -50 and the edge stops at 50.
        if (rectFl < left) {
            xl = left - frameRect.left;
        } else if (rectFr > right) {
            xr = right - frameRect.right;
        } else {
            /* Check left border and right vertexes frame size */
            final int dr = rectFr - rightArrow.getIntrinsicWidth();
            final int dl = rectFl + leftArrow.getIntrinsicWidth();
            if (dr - dl <= 0) xr = xl = 0;
        }

        /* Change frame size and inform user about changes */
        frameRect.set(frameRect.left + xl, frameRect.top, frameRect.right + xr, frameRect.bottom);
        // Runs after the rect update, so the times match the new edges.
        calcStartEndMs(recyclerView);
        if (videoSizeListener != null) {
            // Reports the moved edge: the left edge's time for a left drag, the right edge's
            // otherwise.
            long millis = FramesController.pxToMs(recyclerView, frameRect.left);
            if (!changeLeftArrow) {
                millis = FramesController.pxToMs(recyclerView, frameRect.right);
            }
            videoSizeListener.onChanging(changeLeftArrow, millis);
        }
    }

    /*
     *  Thumb items size
     */
    @Override
    public int getItemSize() {
        // Read from resources on each call; it sets the frame height and the item insets.
        return ResourceUtils.getDimensionPixelSize(R.dimen.timeline_thumbnail_size);
    }

    public long getStartMs() {
        return startMs;
    }

    public long getEndMs() {
        return endMs;
    }

    public Rect getFrameRect() {
        // Returns a copy, so callers cannot move the frame.
        return new Rect(frameRect);
    }

    public long getSeekPositionMs() {
        return 0;
    }

    public long getFullPositionMs() {
        return 0;
    }

    public int getTimeTicksMargin() {
        return timeTicksMargin;
    }

    protected int getMinTimeLabelsDistancePx() {
        return timeTicksFactory.getMinTimeLabelsDistancePx();
    }

    /**
     * Calculates the time ticks center line rect
     *
     * @param recyclerView timeline
     * @return zero-width rect of the center line
     */
    protected android.graphics.Rect getCenterLineRect(@NonNull final RecyclerView recyclerView) {
        // x is the RecyclerView left plus the external padding; bottom is clamped to the content
        // bottom. Example: padding top 8, margin 20 and tick height 40 give 28..68; with height 60
        // and padding bottom 4, bottom is cut to 56.
        final int start = recyclerView.getLeft() + FramesController.getExternalPadding();
        final int top = recyclerView.getPaddingTop() + timeTicksMargin;
        final int maxBottom = recyclerView.getHeight() - recyclerView.getPaddingBottom();
        int bottom = top + timeTickHeight;

        if (bottom > maxBottom) {
            bottom = maxBottom;
        }
        return new android.graphics.Rect(start, top, start, bottom);
    }

    @Override
    public void getItemOffsets(@NonNull final android.graphics.Rect outRect, @NonNull final View view, @NonNull final RecyclerView parent, @NonNull final RecyclerView.State state) {
        // Nothing is measured, and the frame is not built, until a layout manager is attached and
        // the view has a size.
        if (parent.getLayoutManager() == null) {
            return;
        }
        if (parent.getHeight() == 0 || parent.getWidth() == 0) {
            return;
        }
        final int viewLeft;
        final int viewRight;
        final int viewTop;
        final int viewBottom;

        final float centerY = FramesController.getCenterY(parent);

        /* Initialize from positions items and trim frame */
        if (!init && startMs != -1 && endMs != -1) {
            // The frame is built only when both times map to a positive x; otherwise this retries
            // on the next offsets pass.
            final int left = (int) FramesController.msToPx(parent, startMs);
            final int right = (int) FramesController.msToPx(parent, endMs);
            if (left > 0 && right > 0) {
                final float offset = getItemSize() / 2f;
                frameRect.set(left, (int) (centerY - offset), right, (int) (centerY + offset));

                init = true;
            }
        }

        final int position = parent.getChildAdapterPosition(view);
        final int count = parent.getAdapter().getItemCount();
        // Only the first item gets a start inset and only the last an end inset of the external
        // padding.
        final boolean isFirst = position == 0, isLast = position == count - 1;
        final float offset = getItemSize() / 2f;

        viewLeft = 0;
        viewRight = 0;
        // Top and bottom insets come from the center line plus or minus half the item size.
        viewTop = (int) (centerY - offset);
        viewBottom = (int) (centerY + offset);

        final int paddingInPx = FramesController.getExternalPadding();
        int start = 0;
        int end = 0;
        if (isFirst) start = paddingInPx;
        if (isLast) end = paddingInPx;
        outRect.set(start + viewLeft, viewTop, end + viewRight, viewBottom);
    }

    @Override
    public void onDraw(@NonNull final Canvas canvas,
                       @NonNull final RecyclerView recyclerView,
                       @NonNull final RecyclerView.State state) {
        final int left = FramesController.getLeft(recyclerView);
        final int right = FramesController.getRight(recyclerView);
        final android.graphics.Rect centerRect = getCenterLineRect(recyclerView);

        final int frameTickRate = FramesController.getTickDistance(recyclerView);
        final int minDistance = getMinTimeLabelsDistancePx();
        // Ticks use the controller's spacing but are never closer than the minimum label distance.
        // Example: rate 40 and minimum 60 give a tick every 60 px, labels every 120 px and dots
        // between them.
        final int ticksDistance = Math.max(minDistance, frameTickRate);

        int i = 0;

        for (int x = left; x <= right; x += ticksDistance, i++) {
            if (x >= left) {
                drawTimeTick(canvas, x, centerRect.top, centerRect.bottom);
            }
            if (i % 2 == 0) {
                final long timeMs = FramesController.pxToMs(recyclerView, x);
                timeTicksFactory.drawLabel(canvas, timeMs, x, centerRect.top, centerRect.bottom);
            } else {
                timeTicksFactory.drawDot(canvas, x, centerRect.top, centerRect.bottom);
            }
        }

        // Highlights are computed in this pass and drawn in onDrawOver.
        if (showHighlights) {
            calcHighlights(recyclerView);
        }
    }

    @Override
    public void onDrawOver(@NonNull final Canvas canvas,
                           @NonNull final RecyclerView recyclerView,
                           @NonNull final RecyclerView.State state) {
        final RecyclerView.ViewHolder leftHolder = RecyclerViewHelper.getStartHolder(recyclerView);
        final RecyclerView.ViewHolder rightHolder = RecyclerViewHelper.getEndHolder(recyclerView);

        if (leftHolder == null || rightHolder == null) {
            //both edge holders are needed to place the shadow areas
            return;
        }

        // Orders the edge holders by x, so minL is the strip's left end and maxL its right end.
        final boolean left = leftHolder.itemView.getLeft() < rightHolder.itemView.getLeft();
        final RecyclerView.ViewHolder holderMin = left ? leftHolder : rightHolder;
        final RecyclerView.ViewHolder holderMax = left ? rightHolder : leftHolder;
        final int minL = holderMin.itemView.getLeft();
        final int maxL = holderMax.itemView.getRight();

        // Nothing frame-related is drawn until getItemOffsets has placed the frame.
        if (init) {
            final float fl = frameRect.left;
            final float fr = frameRect.right;
            final float ft = frameRect.top;
            final float fb = frameRect.bottom;

            frameRectF.set(frameRect); //todo remove frameRectf
            // Draw order matters: the glow goes first, then the shading outside the frame, then
            // the cursor, then the outline and arrows on top.
            canvas.drawRoundRect(frameRectF, frameCornersRadius, frameCornersRadius, trimShadow);

            canvas.drawRect(minL, ft, fl, fb, paintShadow); //left
            canvas.drawRect(fr, ft, maxL, fb, paintShadow); //right

            {
                // save and restore keep any canvas state set while drawing the cursor from
                // affecting the outline.
                canvas.save(); // сохраняем текущие холст.
                // отобразить курсор
                final android.graphics.Rect centerRect = getCenterLineRect(recyclerView);
                drawCursor(canvas, recyclerView, centerRect.top, centerRect.bottom);
                canvas.restore(); // освобождаем текущий холст.
            }

            // рисуем "триммер"
            canvas.drawRoundRect(fl, ft - frameStrokeSize / 2f, fr, fb + frameStrokeSize / 2f,
                    frameCornersRadius, frameCornersRadius, showTrim ? paintTrim : paintFrame);
            // Drawing the arrows also refreshes lArrow and rArrow, so hit-testing follows the
            // frame as last drawn.
            if (showTrim) {
                // рисуем стрелки для "триммера"
                drawArrow(canvas, lArrow, leftArrow, fl + frameStrokeSize / 4f, ft);
                drawArrow(canvas, rArrow, rightArrow, fr - rightArrow.getIntrinsicWidth() - frameStrokeSize / 4f, ft);
            }
        }
        if (showHighlights) {
            drawHighlights(canvas, recyclerView);
        }
    }

    protected void drawCursor(@NonNull final Canvas canvas,
                              @NonNull final RecyclerView recyclerView,
                              final int top,
                              final int bottom) {
        final long startPositionMs = partPositionMs;
        final ManualSegmentFrameThumbnailAdapter actualAdapter = Executor.getIfCast(recyclerView.getAdapter(), ManualSegmentFrameThumbnailAdapter.class);

        // No cursor is drawn unless the adapter is a ManualSegmentFrameThumbnailAdapter that
        // reports a frame duration.
        if (actualAdapter == null || !actualAdapter.hasFrameDuration()) return;

        // Without an edge pin the cursor sits at startMs plus the part position; during a drag it
        // follows the moved edge.
        if (changeLeftArrow == null) {
            cursorPositionX = (int) FramesController.msToPx(recyclerView, (startMs + startPositionMs));
        } else {
            cursorPositionX = (int) FramesController.msToPx(recyclerView, changeLeftArrow ? startMs : endMs);
        }

        if (cursorPositionX != -1) {
            super.drawVertLine(canvas, recyclerView, cursorPositionX, top, bottom);
        }
    }

    @Override
    public long getTickLinesDistanceMs(@NonNull final RecyclerView recyclerView,
                                       final int ticksLinesDistancePx) {
        return 0; //todo clear
    }

    @Override
    public int getTicksLinesDistancePx(@NonNull final RecyclerView recyclerView) {
        return 0; //todo clear
    }

    private void drawArrow(@NonNull final Canvas canvas,
                           @NonNull final android.graphics.Rect arrow,
                           @NonNull final Drawable drawable,
                           final float x,
                           final float y) {
        // Records the screen bounds for hit-testing, truncating x and y to whole pixels.
        arrow.set((int) x, (int) y, (int) x + drawable.getIntrinsicWidth(), (int) (drawable.getIntrinsicHeight() + y));
        // The drawable is bounded at the origin and the canvas is translated, so it lands at the
        // fractional x, y; restore undoes the translate.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        canvas.save();
        canvas.translate(x, y);
        drawable.draw(canvas);
        canvas.restore();
    }

    protected void calcStartEndMs(@NonNull final RecyclerView recyclerView) {
        // Keeps the previous times when the frame has no positive width.
        if (frameRect.right > frameRect.left) {
            startMs = FramesController.pxToMs(recyclerView, frameRect.left);
            endMs = FramesController.pxToMs(recyclerView, frameRect.right);
        }
    }

    /**
     * Called on each edge move with which edge moved and its new time in ms.
     */
    public interface ChangeVideoSizeListener {
        void onChanging(final boolean changeLeftArrow, final long valueMs);
    }
}
