package com.talrivel.video.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatSeekBar;

import com.talrivel.video.R;
import com.talrivel.video.data.models.templates.SpeedMarker;
import com.utils.ViewUtils;

/**
 * Seek bar that shows its value in a bubble over the thumb. With markers set, each step of the bar
 * is one marker: a dot is drawn for each, the selected one stands out, and the bubble shows the
 * marker's name instead of the number.
 */
public class BubbleSeekBar extends AppCompatSeekBar {

    private final Paint bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect textBounds = new Rect();
    private final RectF bubbleRect = new RectF();
    private final int bubblePadding = ViewUtils.dpToPx(6);
    private final int markerRadius = ViewUtils.dpToPx(3);

    /**
     * Marker names by their step on the bar; empty when the bar has plain values.
     */
    private String[] markers = new String[0];
    private int selectedMarker = -1;

    public BubbleSeekBar(Context context) {
        this(context, null);
    }

    public BubbleSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, androidx.appcompat.R.attr.seekBarStyle);
    }

    public BubbleSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        int color = ViewUtils.getColor(context, R.color.edit_video_frame_color);
        bubblePaint.setColor(color);
        selectedMarkerPaint.setColor(color);
        markerPaint.setColor(ViewUtils.getColor(context, R.color.timeline_tick_color));
        textPaint.setColor(ViewUtils.getColor(context, R.color.player_background));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(ViewUtils.dpToPx(12));
    }

    /**
     * One marker per step: the bar runs from 0 to the last marker.
     */
    public void setMarkers(@NonNull String[] names) {
        markers = names.clone();
        selectedMarker = -1;
        setMax(Math.max(markers.length - 1, 0));
        invalidate();
    }

    public void selectMarker(@NonNull SpeedMarker marker) {
        setProgress((float) marker.getPos());
        setSelectedMarkerIfInRange(marker.getPos());
    }

    /**
     * Selects the marker at this step, when the bar has one there; otherwise the selection stays.
     */
    public void setSelectedMarkerIfInRange(float progress) {
        int step = Math.round(progress);
        if (step >= 0 && step < markers.length && step != selectedMarker) {
            selectedMarker = step;
            invalidate();
        }
    }

    public void setProgress(float progress) {
        setProgress(Math.round(progress));
    }

    protected String getBubbleText() {
        int progress = getProgress();
        return (progress >= 0 && progress < markers.length) ? markers[progress] : String.valueOf(progress);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int left = getPaddingLeft();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2;
        if (markers.length > 1) {
            for (int i = 0; i < markers.length; i++) {
                float x = left + width * i / (float) (markers.length - 1);
                canvas.drawCircle(x, centerY, markerRadius, i == selectedMarker ? selectedMarkerPaint : markerPaint);
            }
        }
        // The bubble sits in the top padding, over the thumb.
        float thumbX = getMax() > 0 ? left + width * getProgress() / (float) getMax() : left;
        String text = getBubbleText();
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        float bottom = Math.max(getPaddingTop() - bubblePadding, textBounds.height() + 2 * bubblePadding);
        bubbleRect.set(thumbX - textBounds.width() / 2f - bubblePadding, bottom - textBounds.height() - 2 * bubblePadding,
                thumbX + textBounds.width() / 2f + bubblePadding, bottom);
        canvas.drawRoundRect(bubbleRect, bubblePadding, bubblePadding, bubblePaint);
        canvas.drawText(text, thumbX, bubbleRect.bottom - bubblePadding, textPaint);
    }
}
