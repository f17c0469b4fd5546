package com.talrivel.video;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A user's finger for the screens' tests: a tap is a down and an up at the same point, sent
 * through the view's own touch dispatch (lists hear their taps in item touch listeners).
 */
public final class Taps {
    private Taps() {
    }

    /**
     * Taps the middle of the item at this position of a laid-out list.
     */
    public static void tapItem(RecyclerView list, int position) {
        View item = list.getLayoutManager().findViewByPosition(position);
        tap(list, item.getLeft() + item.getWidth() / 2f, item.getTop() + item.getHeight() / 2f);
    }

    /**
     * Taps the middle of a view inside a laid-out list item; x and y are the list's, the raw
     * coordinates those of the screen.
     */
    public static void tapInList(RecyclerView list, View target) {
        int[] listOnScreen = new int[2];
        int[] targetOnScreen = new int[2];
        list.getLocationOnScreen(listOnScreen);
        target.getLocationOnScreen(targetOnScreen);
        float rawX = targetOnScreen[0] + target.getWidth() / 2f;
        float rawY = targetOnScreen[1] + target.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(time, time, action, rawX, rawY, 0);
            event.offsetLocation(-listOnScreen[0], -listOnScreen[1]);
            list.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    public static void tap(View view, float x, float y) {
        long time = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }
}
