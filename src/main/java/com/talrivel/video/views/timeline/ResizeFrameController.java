/*
 * Turns drags on the trim arrows of a ManualFrameVideoDecoration into frame resizes. A down event
 * inside an arrow's last drawn bounds is intercepted, and RecyclerView then routes the rest of the
 * gesture to onTouchEvent. Each move there passes the x delta to changeFrameSize and redraws, and
 * an up or cancel ends the drag.
 */
package com.talrivel.video.views.timeline;

import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class ResizeFrameController extends GestureDetector.SimpleOnGestureListener
        implements RecyclerView.OnItemTouchListener {

    private final ManualFrameVideoDecoration decoration;
    private final RecyclerView recyclerView;
    private float lastX;
    /**
     * At most one of these is true; both are set on down and cleared by reset.
     */
    private boolean rArrowEnabled, lArrowEnabled;
    private boolean enabledTrim = true;

    public ResizeFrameController(@NonNull final RecyclerView recyclerView,
                                 @NonNull final ManualFrameVideoDecoration decoration) {
        this.decoration = decoration;
        this.recyclerView = recyclerView;
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull final RecyclerView rv, @NonNull final MotionEvent e) {
        // While trim is disabled every event is ignored, so no drag can start.
        if (!enabledTrim) return false;
        final int x = (int) e.getX();
        final int y = (int) e.getY();

        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            // The left arrow is tested first, so it wins where both bounds contain the point.
            if (decoration.getLArrow().contains(x, y)) { //if this left corner of frame
                lastX = x;
                lArrowEnabled = true;
                rArrowEnabled = false;
                return true;
            } else if (decoration.getRArrow().contains(x, y)) {  //if this right corner of frame
                lastX = x;
                rArrowEnabled = true;
                lArrowEnabled = false;
                return true;
            }
        } else if (e.getAction() == MotionEvent.ACTION_CANCEL || e.getAction() == MotionEvent.ACTION_UP) {
            reset();
        }

        return false;
    }

    @Override
    public void onTouchEvent(@NonNull final RecyclerView rv, @NonNull final MotionEvent e) {
        if (!enabledTrim) return;
        final int x = (int) e.getX();

        if (e.getAction() == MotionEvent.ACTION_MOVE && (lArrowEnabled || rArrowEnabled)) {
            // The delta is measured from the previous event, not from the down point: lastX 200
            // and x 212 give 12.
            final float dX = x - lastX;
            decoration.changeFrameSize(rv, (int) dX, lArrowEnabled);
            rv.invalidate(); //redraw

            lastX = x;

        } else if (e.getAction() == MotionEvent.ACTION_CANCEL || e.getAction() == MotionEvent.ACTION_UP) {
            reset();
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(final boolean disallowIntercept) {
    }

    /**
     * Keeps the decoration's drawing and this controller's touch handling in step.
     */
    public void showTrim(final boolean show) {
        decoration.setShowTrim(show);
        enabledTrim = show;
        recyclerView.invalidate();
    }

    private void reset() {
        // Redraws only when a drag was active.
        if (lArrowEnabled || rArrowEnabled) {
            lastX = 0;
            rArrowEnabled = lArrowEnabled = false;
            recyclerView.invalidate();
        }
    }

}
