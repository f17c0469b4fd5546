package com.talrivel.video.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image that takes clicks only while enabled for it, and then only inside the circle inscribed in
 * its bounds, so a round picture is not clicked through its corners.
 */
public class CircleClickImageView extends AppCompatImageView {

    private boolean enableClickOnCircle = false;

    public CircleClickImageView(Context context) {
        super(context);
    }

    public CircleClickImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleClickImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setEnableClickOnCircle(boolean enable) {
        enableClickOnCircle = enable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!enableClickOnCircle) {
            return false;
        }
        // A touch that starts outside the circle is not taken, so no click follows from it.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && !isInCircle(event.getX(), event.getY())) {
            return false;
        }
        return super.onTouchEvent(event);
    }

    private boolean isInCircle(float x, float y) {
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        float dx = x - getWidth() / 2f;
        float dy = y - getHeight() / 2f;
        return dx * dx + dy * dy <= radius * radius;
    }
}
