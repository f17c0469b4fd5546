package com.talrivel.video.views.viewpager;

import androidx.viewpager.widget.ViewPager;

/**
 * A page change listener that does nothing; override only what is needed.
 * onPageChangingFinished tells when a change of page has come to rest: after the scroll to the new
 * page has settled, or at once when the page is set without scrolling.
 */
public class PageChangeListener implements ViewPager.OnPageChangeListener {

    private int restingPage = -1;
    private int selectedPage = -1;
    private int scrollState = ViewPager.SCROLL_STATE_IDLE;

    /**
     * @param prevPage the page the pager rested on before, -1 if this listener saw none
     * @param newPage  the page the pager rests on now
     */
    public void onPageChangingFinished(int prevPage, int newPage) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        selectedPage = position;
        if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
            notifyIfChanged();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        scrollState = state;
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            notifyIfChanged();
        }
    }

    private void notifyIfChanged() {
        if (selectedPage != -1 && selectedPage != restingPage) {
            int prevPage = restingPage;
            restingPage = selectedPage;
            onPageChangingFinished(prevPage, selectedPage);
        }
    }
}
