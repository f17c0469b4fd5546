package com.talrivel.video.views.viewpager;

import androidx.viewpager.widget.ViewPager;

/**
 * A page change listener that does nothing; override only what is needed.
 */
public class PageChangeListener implements ViewPager.OnPageChangeListener {

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
