package com.talrivel.video.views.viewpager;

import android.content.Context;
import android.view.animation.DecelerateInterpolator;

import androidx.viewpager.widget.ViewPager;

/**
 * Scrolls a ViewPager from page to page always in the same time, however far the pages are.
 */
public class FixedSpeedScroller extends ScrollerWrapper {

    private static final int DURATION = 300;

    public FixedSpeedScroller(Context context) {
        super(context, new DecelerateInterpolator());
    }

    public static void wrap(ViewPager viewPager) {
        wrap(viewPager, FixedSpeedScroller::new);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, DURATION);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, DURATION);
    }
}
