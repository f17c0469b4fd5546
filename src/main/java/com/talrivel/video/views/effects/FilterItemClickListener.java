/*
 * Reports single taps on RecyclerView items without consuming any touch: once the gesture detector
 * confirms a tap over an item, each shown descendant under the touch point is offered to
 * onChildItemClick, and onItemClick fires only if none accepts it. onInterceptTouchEvent always
 * returns false, so the RecyclerView keeps scrolling normally and onTouchEvent here is never
 * called.
 */
package com.talrivel.video.views.effects;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.GestureDetectorCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class FilterItemClickListener implements RecyclerView.OnItemTouchListener {
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
        boolean onChildItemClick(View parent, View child, int position);
    }

    private OnItemClickListener mListener;
    private GestureDetectorCompat mGestureDetector;

    public FilterItemClickListener(Context context, final OnItemClickListener listener) {
        mListener = listener;
        // Returning true from onSingleTapUp makes the detector report true on the finger-up event
        // of a tap, which is what triggers the click handling.
        mGestureDetector = new GestureDetectorCompat(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }

        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
        View childView = view.findChildViewUnder(e.getX(), e.getY());
        if(childView!=null && mListener!=null && mGestureDetector.onTouchEvent(e)) {
            int position = view.getChildAdapterPosition(childView);

            // check child view hierarchy items tap
            List<View> viewHierarchy = new ArrayList<>();
            // Item views must be ViewGroups for this cast to succeed.
            getViewHierarchyUnderChild((ViewGroup) childView, e.getRawX(), e.getRawY(), viewHierarchy);
            for(int i = 0; i < viewHierarchy.size(); i++) {
                if(mListener.onChildItemClick(childView, viewHierarchy.get(i), position)) {
                    return false;
                }
            }

            // no child handled the tap, report it as an item click
            mListener.onItemClick(childView, position);
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    private void getViewHierarchyUnderChild(ViewGroup viewGroup, float rawX, float rawY, List<View> viewList) {
        int [] location = new int[2];

        // Walks the tree depth first and inserts each hit at index 0, so a nested view ends up
        // before its container. Example: the item holds A, A holds B, and both are hit: A gives
        // [A], then B gives [B, A].
        for (int i = 0, count = viewGroup.getChildCount(); i < count; i++) {
            final View childView = viewGroup.getChildAt(i);
            // Screen coordinates match the event's raw coordinates; the edges count as inside.
            childView.getLocationOnScreen(location);

            final int childViewLeftX = location[0];
            final int childViewRightX = childViewLeftX + childView.getWidth();

            final int childViewTopY = location[1];
            final int childViewBottomY = childViewTopY + childView.getHeight();

            if(childView.isShown() &&
                    rawX >= childViewLeftX && rawX <= childViewRightX &&
                    rawY >= childViewTopY && rawY <= childViewBottomY ) {
                viewList.add(0, childView);
            }

            if (childView instanceof ViewGroup) {
                getViewHierarchyUnderChild((ViewGroup) childView, rawX, rawY, viewList);
            }
        }
    }
}
