/*
 * Turns horizontal drags into a whole-degree angle that is clamped to plus or minus MAX_ANGLE. It
 * also draws a ruler whose ticks slide so that the current degree lines up with a fixed centre
 * line. Each drag is measured from where the finger went down and from the angle at that moment,
 * not from the previous move, so rounding never builds up over many move events. Only angle
 * changes made by touch reach the listener; setAngle changes the angle silently.
 */
package com.talrivel.video.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import com.talrivel.video.R;
import com.utils.ViewUtils;

/**
 * Ruler for the fine angle of a photo, from -MAX_ANGLE to MAX_ANGLE degrees. Dragging it sideways
 * turns the angle one degree per ruler step; the value under the centre mark is the angle.
 */
public class AngleEditView extends View {

    public static final int MAX_ANGLE = 45;

    public interface OnAngleChangeListener {
        void onAngleChanged(int angle);
    }

    private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Width of one degree on the ruler, and also how far the finger must move to change the angle
     * by one.
     */
    private final int stepPx = ViewUtils.dpToPx(8);
    private final int tickWidth = ViewUtils.dpToPx(1);

    /**
     * Always stays within -MAX_ANGLE to MAX_ANGLE, because both setAngle and the drag handler pass
     * through clamp.
     */
    private int angle;
    /**
     * The finger's x and the angle at ACTION_DOWN; every later ACTION_MOVE is computed against
     * these two values.
     */
    private float downX;
    private int downAngle;
    @Nullable
    private OnAngleChangeListener angleChangeListener;

    public AngleEditView(Context context) {
        this(context, null);
    }

    public AngleEditView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AngleEditView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        tickPaint.setColor(ViewUtils.getColor(context, R.color.angle_edit_view_color));
        tickPaint.setStrokeWidth(tickWidth);
        centerPaint.setColor(ViewUtils.getColor(context, R.color.edit_video_frame_color));
        centerPaint.setStrokeWidth(tickWidth * 2);
        textPaint.setColor(ViewUtils.getColor(context, R.color.angle_edit_view_color));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(ViewUtils.dpToPx(12));
    }

    public int getAngle() {
        return angle;
    }

    /**
     * Moves the ruler without telling the listener.
     */
    public void setAngle(int angle) {
        this.angle = clamp(angle);
        invalidate();
    }

    public void setAngleChangeListener(@Nullable OnAngleChangeListener angleChangeListener) {
        this.angleChangeListener = angleChangeListener;
    }

    private static int clamp(int angle) {
        return Math.max(-MAX_ANGLE, Math.min(MAX_ANGLE, angle));
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downAngle = angle;
                // Stops a scrolling parent from taking over the sideways drag partway through.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE: {
                // The ruler follows the finger, so dragging to the right brings lower values under
                // the centre mark.
                int newAngle = clamp(downAngle - Math.round((event.getX() - downX) / stepPx));
                // The redraw and the listener fire only when the rounded degree changes. For
                // example, with stepPx at 8 px and a start angle of 10, a finger 20 px to the
                // right rounds 2.5 up to 3 and gives 7.
                if (newAngle != angle) {
                    angle = newAngle;
                    invalidate();
                    if (angleChangeListener != null) {
                        angleChangeListener.onAngleChanged(angle);
                    }
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
                // Lifting the finger after a drag also counts as a click.
                performClick();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerX = getWidth() / 2f;
        float bottom = getHeight() - getPaddingBottom();
        float textHeight = textPaint.getTextSize();
        // A line of text plus a 4 dp gap sits above the ruler. Ticks grow upward from the bottom
        // padding edge.
        float rulerTop = getPaddingTop() + textHeight + ViewUtils.dpToPx(4);
        float rulerHeight = bottom - rulerTop;
        for (int degree = -MAX_ANGLE; degree <= MAX_ANGLE; degree++) {
            // Degree d sits (d - angle) steps from the centre. With the angle at 10, the 0 tick is
            // 10 steps to the left, and 10 is under the centre line.
            float x = centerX + (degree - angle) * stepPx;
            if (x < 0 || x > getWidth()) {
                continue;
            }
            // Ticks are full height at multiples of 15, two thirds at other multiples of 5, and
            // one third otherwise. The % operator also gives 0 for negative multiples, for example
            // -30 % 15.
            float height = degree % 15 == 0 ? rulerHeight : degree % 5 == 0 ? rulerHeight * 2 / 3 : rulerHeight / 3;
            canvas.drawLine(x, bottom - height, x, bottom, tickPaint);
        }
        canvas.drawLine(centerX, rulerTop, centerX, bottom, centerPaint);
        canvas.drawText(angle + "\u00B0", centerX, getPaddingTop() + textHeight, textPaint);
    }
}
