/*
 * Feeds a RecyclerView's touch events to a GestureDetectorCompat and turns the detected taps and
 * long presses into row-level calls on an OnItemClickListener. On a tap, the handler finds the row
 * under the point and its adapter position, then chooses between a header, a header's icon, a
 * child view or the whole row. The listener's answer from onChildItemClick decides whether the
 * search among children stops. Scrolling and the rows' own touch handling go on unchanged.
 */
package com.talrivel.video.fragments.selected;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.view.GestureDetectorCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.talrivel.video.views.HeaderView;

import java.util.ArrayList;
import java.util.List;

/**
 * Reports taps and long presses on the rows of a list whose section headers are HeaderViews. A
 * tap on a header goes to its icon or to the header; a tap on a file first goes to the views
 * under the finger, deepest first, and to the file only if none of them takes it. It never
 * intercepts the touch.
 */
public class RecyclerHeaderItemClickListener implements RecyclerView.OnItemTouchListener {

    private final GestureDetectorCompat gestureDetector;

    public RecyclerHeaderItemClickListener(@NonNull RecyclerView recyclerView, @NonNull OnItemClickListener listener) {
        gestureDetector = new GestureDetectorCompat(recyclerView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // findChildViewUnder takes coordinates relative to the RecyclerView. The hit tests
                // below use raw screen coordinates because they compare against
                // getLocationOnScreen.
                View item = recyclerView.findChildViewUnder(e.getX(), e.getY());
                int position = item != null ? recyclerView.getChildAdapterPosition(item) : RecyclerView.NO_POSITION;
                // A row that has no adapter position, such as one being removed, reports nothing.
                if (position == RecyclerView.NO_POSITION) {
                    return false;
                }
                if (item instanceof HeaderView) {
                    View icon = ((HeaderView) item).getIconView();
                    // The icon must be both shown and under the finger; a tap anywhere else on the
                    // header, including where a hidden icon sits, is a header click.
                    if (icon != null && icon.isShown() && isUnder(icon, e.getRawX(), e.getRawY())) {
                        listener.onHeaderItemIconClick(item, icon, position);
                    } else {
                        listener.onHeaderItemClick(item, position);
                    }
                    return true;
                }
                if (item instanceof ViewGroup) {
                    List<View> children = new ArrayList<>();
                    getViewsUnder((ViewGroup) item, e.getRawX(), e.getRawY(), children);
                    // The children come deepest first and, among siblings, in child index order;
                    // the first one the listener accepts ends the tap, and onItemClick is then
                    // skipped.
                    for (View child : children) {
                        if (listener.onChildItemClick(item, child, position)) {
                            return true;
                        }
                    }
                }
                // This is reached when the row is not a ViewGroup, when nothing is under the
                // point, or when every child declined.
                listener.onItemClick(item, position);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View item = recyclerView.findChildViewUnder(e.getX(), e.getY());
                // Headers never get long presses.
                if (item == null || item instanceof HeaderView) {
                    return;
                }
                int position = recyclerView.getChildAdapterPosition(item);
                if (position != RecyclerView.NO_POSITION) {
                    listener.onItemLongClick(item, position);
                }
            }
        });
        // Every tap counts, however quickly it follows the last one.
        gestureDetector.setOnDoubleTapListener(null);
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView recyclerView, @NonNull MotionEvent e) {
        // While the list is disabled the detector sees no events, so nothing is reported.
        if (recyclerView.isEnabled()) {
            gestureDetector.onTouchEvent(e);
        }
        // Returning false keeps the gesture with the RecyclerView, so the empty onTouchEvent below
        // is never handed this listener's events.
        return false;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView recyclerView, @NonNull MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    private static boolean isUnder(View view, float rawX, float rawY) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Both edges count as inside: a view at (100, 200) sized 50x30 covers x from 100 to 150
        // and y from 200 to 230.
        return rawX >= location[0] && rawX <= location[0] + view.getWidth()
                && rawY >= location[1] && rawY <= location[1] + view.getHeight();
    }

    /**
     * The shown descendants under the point, deeper ones first.
     */
    private static void getViewsUnder(ViewGroup parent, float rawX, float rawY, List<View> result) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // Only shown children under the point are descended into, so a hidden or missed
            // container hides its whole subtree.
            if (child.isShown() && isUnder(child, rawX, rawY)) {
                if (child instanceof ViewGroup) {
                    getViewsUnder((ViewGroup) child, rawX, rawY, result);
                }
                // A child is added after its own descendants, which gives the deepest-first order:
                // a card holding a button holding an icon yields icon, button, card.
                result.add(child);
            }
        }
    }

    /**
     * Each position passed here is the adapter position taken at the time of the gesture.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onHeaderItemClick(View view, int position);

        void onHeaderItemIconClick(View item, View icon, int position);

        void onItemLongClick(View view, int position);

        /**
         * True when the child took the click.
         */
        boolean onChildItemClick(View holder, View child, int position);
    }
}
