/*
 * Draws time labels and dots for a timeline beside a tick line: above it, and also below it unless
 * topOnly is set. It also converts between center-line x and time. Label text bounds are measured
 * once per distinct string and cached. The width of a default label plus three dot sizes sets the
 * minimum spacing between labels. Margins and tick spacing come from the ITimeLabelDecoration
 * passed in, which onDestroy clears.
 */
package com.talrivel.video.views.timeline;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talrivel.video.R;
import com.talrivel.video.recyclerview.dragndrop.list.RecyclerViewHelper;
import com.utils.ConvertUtils;
import com.utils.PackageUtils;
import com.utils.ResourceUtils;
import com.utils.ViewUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TimeTicksFactory {

    /**
     * Sample label whose measured width sizes the minimum label spacing.
     */
    private static final String TIME_LABEL = "00:00";

    /**
     * Holds one entry per distinct label text, kept for the object's lifetime.
     */
    private final Map<String, Size> labelsSizeMap = new HashMap<>(16);

    private final TextPaint paintTimeLabel;
    private final int dotSize;
    private final boolean topOnly;
    private ITimeLabelDecoration timeLabelDecoration;

    public TimeTicksFactory(@NonNull final ITimeLabelDecoration timeLabelDecoration,
                            final boolean topOnly) {
        this.timeLabelDecoration = timeLabelDecoration;
        this.topOnly = topOnly;
        this.paintTimeLabel = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        ViewUtils.setTextAppearance(PackageUtils.getAppContext(), paintTimeLabel, R.style.time_label);
        paintTimeLabel.setFakeBoldText(false);
        paintTimeLabel.setStyle(Paint.Style.FILL);
        dotSize = ResourceUtils.getResources().getDimensionPixelSize(R.dimen.timeline_thumbnail_divider_dot);
    }

    public void drawTimeLabels(@NonNull final Canvas canvas,
                               @NonNull final RecyclerView recyclerView,
                               @NonNull final List<Integer> timeTickCoords,
                               final int top,
                               final int bottom) {
        /* Draw labels */
        final long startMs = 0; //milliseconds from start
        // Times start at 0 and advance by the decoration's per-tick ms.
        final int ticksLinesDistancePx = timeLabelDecoration.getTicksLinesDistancePx(recyclerView);
        long ms = startMs;

        final long ticksLinesDistanceMs = timeLabelDecoration.getTickLinesDistanceMs(recyclerView, ticksLinesDistancePx);
        // Passed in place of bottom to the label and dot calls.
        final int paddingBottomMinusLabelTop = recyclerView.getHeight() - recyclerView.getPaddingBottom() - timeLabelDecoration.getTimeTicksMargin();
        // Every tick gets a label only when the spacing exceeds five minimum label distances;
        // otherwise even ticks get labels and odd ticks get dots. Example: a 49 px minimum gives a
        // 245 px threshold, so 300 px spacing labels every tick, while 100 px spacing labels ticks
        // 0, 2 and 4.
        final boolean labelsFitsOnScreen = ticksLinesDistancePx > getMinTimeLabelsDistancePx() * 5;

        for (int i = 0; i < timeTickCoords.size(); i++, ms += ticksLinesDistanceMs) {
            final int x = timeTickCoords.get(i);
            if (labelsFitsOnScreen || i % 2 == 0) { //draw label on even ticks or when labels fit
                drawLabel(canvas, ms, x, top, paddingBottomMinusLabelTop);
            } else { //label doesn't fit
                drawDot(canvas, x, top, paddingBottomMinusLabelTop);
            }
        }
    }

    public void drawLabel(@NonNull final Canvas canvas,
                          final long ms,
                          final int x,
                          final int top,
                          final int bottom) {
        final String label = ConvertUtils.formatDuration(ms);
        final Size labelSize = getLabelSize(label);
        final int labelWidth = labelSize.getWidth();
        final int labelHeight = labelSize.getHeight();
        // Centers the label on x. textY is a baseline chosen to center the text in the margin
        // above top: top 40, margin 20 and text height 10 give baseline 35.
        final float labelX = x - (labelWidth >> 1) - 1;
        final float textY = top - ((timeLabelDecoration.getTimeTicksMargin() - labelHeight) >> 1);
        canvas.drawText(label, labelX, textY, paintTimeLabel);
        if (!topOnly) { //draw second time label
            // Mirrors the top label below bottom; the height is added because drawText places text
            // by its baseline.
            final float bottomTextY = bottom + labelHeight + ((timeLabelDecoration.getTimeTicksMargin() - labelHeight) >> 1);
            canvas.drawText(label, labelX, bottomTextY, paintTimeLabel);
        }
    }

    public void drawDot(@NonNull final Canvas canvas, final int x, final int top, final int bottom) {
        // Dot of radius dotSize, centered in the margin above top.
        canvas.drawCircle(x, top - (timeLabelDecoration.getTimeTicksMargin() >> 1),
                dotSize, paintTimeLabel);
        if (!topOnly) { //draw second dot
            canvas.drawCircle(x, bottom + (timeLabelDecoration.getTimeTicksMargin() >> 1),
                    dotSize, paintTimeLabel);
        }
    }

    @NonNull
    protected Size getLabelSize(@NonNull final String label) {
        // Measured with paintTimeLabel on first use, then reused.
        Size labelSize = labelsSizeMap.get(label);
        if (labelSize == null) {
            final Rect rect = new Rect();
            paintTimeLabel.getTextBounds(label, 0, label.length(), rect);
            labelSize = new Size(rect.width(), rect.height());
            labelsSizeMap.put(label, labelSize);
        }
        return labelSize;
    }

    @NonNull
    protected Size getDefaultLabelSize() {
        return getLabelSize(TIME_LABEL);
    }

    public int getMinTimeLabelsDistancePx() {
        // Example: a 40 px default label and 3 px dots give 49 px.
        return (getDefaultLabelSize().getWidth() + (dotSize * 3));
    }

    /**
     * Calculates center line x position -> then maps it to duration ms
     *
     * @param timelineItemDecoration - Timeline decoration
     * @param recyclerView           - Timeline recyclerview
     * @return Duration center line position in milliseconds, or -1 if the edge holders are absent
     */
    public long getCenterLineTimeMs(@NonNull final TimelineItemDecoration timelineItemDecoration,
                                    @NonNull final RecyclerView recyclerView) {
        final RecyclerView.ViewHolder holderStart = RecyclerViewHelper.getStartHolder(recyclerView);
        final RecyclerView.ViewHolder holderEnd = RecyclerViewHelper.getEndHolder(recyclerView);

        // Returns -1 when either edge holder is absent.
        if (holderStart == null || holderEnd == null) return -1;

        // holderMin is the holder with the smaller left, or the end holder on a tie.
        final boolean left = holderStart.itemView.getLeft() >= holderEnd.itemView.getLeft();
        final RecyclerView.ViewHolder holderMin = left ? holderEnd : holderStart;

        final int ticksLinesStart = timelineItemDecoration.calcTickLinesStartX(recyclerView, holderMin);
        final int centerLinePositionX = timelineItemDecoration.getCenterX(recyclerView);
        // Pixels from the tick start to the center line, floored at 0, are multiplied by msInPx,
        // truncated, then rounded to tens: 3 px at 12.5 gives 37.5, then 37, then 40.
        final long centerLineInPx = (long) (timelineItemDecoration.msInPx(recyclerView) * Math.max(centerLinePositionX - ticksLinesStart, 0));
        final float roundDecimals = centerLineInPx / 10.0f; //round to tens of milliseconds

        return Math.round(roundDecimals) * 10L; //todo recheck
    }

    public int timeMsToX(@NonNull final TimelineItemDecoration timelineItemDecoration,
                         @NonNull final RecyclerView recyclerView,
                         final long timeValue) {
        // Divides by the same msInPx scale, truncating: 6000 ms at 25 gives 240.
        return (int) (timeValue / timelineItemDecoration.msInPx(recyclerView));
    }

    public void onDestroy() {
        // The draw methods dereference the decoration, so they must not run after this.
        timeLabelDecoration = null;
    }

    public static long calcMaxStartTimePositionMs(final long durationMs,
                                                  final long targetDurationMs) {
        // Leaves a 1000 ms margin: 10000 and 4000 give 5000. The result is negative when the
        // target plus 1000 exceeds the duration.
        return durationMs - targetDurationMs - 1000;
    }

    public static long calcMaxTargetDurationMs(final long durationMs,
                                               final long startTimeMs) {
        // Same 1000 ms margin: 10000 and 3000 give 6000.
        return durationMs - startTimeMs - 1000;
    }

    public interface ITimeLabelDecoration {
        /**
         * Height of the band beside the tick line in which labels and dots are centered.
         */
        int getTimeTicksMargin();

        long getTickLinesDistanceMs(@NonNull final RecyclerView recyclerView,
                                    int ticksLinesDistancePx);

        int getTicksLinesDistancePx(@NonNull final RecyclerView recyclerView);
    }

    public interface ITimeCursorDecoration {
        int getItemSize();

        long getStartMs();
    }
}
