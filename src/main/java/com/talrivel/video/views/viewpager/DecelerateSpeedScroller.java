/*
 * Makes every page scroll last durationMs, eased by a DecelerateInterpolator. Both startScroll
 * overloads drop any requested duration and pass durationMs on. wrap gives ScrollerWrapper a
 * factory that builds this scroller for a given context.
 */
package com.talrivel.video.views.viewpager;

import android.content.Context;
import android.view.animation.DecelerateInterpolator;

import androidx.viewpager.widget.ViewPager;

/**
 * Scrolls a ViewPager from page to page in a given time, slowing down towards the end.
 */
public class DecelerateSpeedScroller extends ScrollerWrapper {

    private final int durationMs;

    public DecelerateSpeedScroller(Context context, int durationMs) {
        super(context, new DecelerateInterpolator());
        this.durationMs = durationMs;
    }

    public static void wrap(ViewPager viewPager, int durationMs) {
        wrap(viewPager, context -> new DecelerateSpeedScroller(context, durationMs));
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, durationMs);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, durationMs);
    }
}
