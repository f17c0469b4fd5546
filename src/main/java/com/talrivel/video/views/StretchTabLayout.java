/*
 * TabLayout that, after the normal measure, spreads spare width across the tabs in proportion to
 * their measured widths. Each tab's minimum width is raised by the same factor, so together they
 * fill the container.
 */
package com.talrivel.video.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;

public class StretchTabLayout extends TabLayout {

    public StretchTabLayout(Context context) {
        super(context);
    }

    public StretchTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StretchTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // An empty layout or a strip with no tabs is left as measured.
        if (getChildCount() == 0) return;

        // The first child is treated as the container holding the tab views.
        ViewGroup viewGroup = (ViewGroup) getChildAt(0);
        int childCount = viewGroup.getChildCount();
        if (childCount == 0) return;

        int[] tabMinWidth = new int[childCount];

        int totalMinWidth = 0;
        for (int i = 0; i < childCount; i++) {
            int minWidth = viewGroup.getChildAt(i).getMeasuredWidth();
            tabMinWidth[i] = minWidth;
            totalMinWidth += minWidth;
        }

        int containerWidth = getMeasuredWidth();
        // Only stretches when the tabs are narrower than the container. Example: container 1000,
        // tabs 200 and 300 (total 500) become minimums 400 and 600. Integer division can leave a
        // pixel or two unfilled.
        if (totalMinWidth > 0 && totalMinWidth < containerWidth) {
            for (int i = 0; i < childCount; i++) {
                viewGroup.getChildAt(i).setMinimumWidth(tabMinWidth[i] * containerWidth / totalMinWidth);
            }
        }
    }
}
