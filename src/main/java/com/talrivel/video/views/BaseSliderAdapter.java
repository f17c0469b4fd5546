/*
 * Supplies ViewPager pages built from one shared layout. Each page is inflated, filled by the
 * subclass and added to the pager. The page view is also the key object the pager keeps, so
 * destroyItem removes it directly and isViewFromObject compares by identity.
 */
package com.talrivel.video.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.talrivel.video.R;

/**
 * Pages of an image with a hint below it; subclasses fill each page.
 */
public abstract class BaseSliderAdapter extends PagerAdapter {

    private final LayoutInflater inflater;

    public BaseSliderAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    protected abstract void bindPage(int position, ViewGroup view);

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // Inflated with attachToRoot false, because the page is added to the container only after
        // bindPage has filled it.
        ViewGroup page = (ViewGroup) inflater.inflate(R.layout.item_slider_page, container, false);
        bindPage(position, page);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
