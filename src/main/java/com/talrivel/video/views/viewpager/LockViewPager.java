/*
 * Gates the pager's touch handling on swipeDirection. With NONE, both touch methods return false
 * without reaching the ViewPager code, so no drag ever starts. With ALL, they defer to the
 * ViewPager code unchanged.
 */
package com.talrivel.video.views.viewpager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose swiping by the user can be switched off; paging from code still works.
 */
public class LockViewPager extends ViewPager {

    public enum SwipeDirection {
        ALL,
        NONE
    }

    private SwipeDirection swipeDirection = SwipeDirection.ALL;

    public LockViewPager(Context context) {
        super(context);
    }

    public LockViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeDirection(SwipeDirection swipeDirection) {
        this.swipeDirection = swipeDirection;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The && short-circuits, so under NONE the ViewPager's own intercept logic is never run
        // for the event.
        return swipeDirection != SwipeDirection.NONE && super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false here also tells the parent the event was not consumed.
        return swipeDirection != SwipeDirection.NONE && super.onTouchEvent(ev);
    }
}
