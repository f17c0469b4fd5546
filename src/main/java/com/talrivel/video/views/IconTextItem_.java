/*
 * A subclass of IconTextItem that inflates view_icon_text_item into itself, binds the icon and
 * title children and then calls onInit, following the AndroidAnnotations
 * HasViews/OnViewChangedNotifier protocol. The static build methods construct an instance and call
 * onFinishInflate, so views created in code get the same inflation that XML inflation triggers.
 */
package com.talrivel.video.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.talrivel.video.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class IconTextItem_ extends IconTextItem
        implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Set on the first onFinishInflate so that XML inflation followed by a build() call inflates
     * the layout only once.
     */
    private boolean alreadyInflated_ = false;

    public IconTextItem_(Context context) {
        super(context);
        init_();
    }

    public IconTextItem_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public IconTextItem_(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init_();
    }

    public IconTextItem_(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init_();
    }

    public static IconTextItem build(Context context) {
        IconTextItem_ view = new IconTextItem_(context);
        view.onFinishInflate();
        return view;
    }

    public static IconTextItem build(Context context, AttributeSet attrs) {
        IconTextItem_ view = new IconTextItem_(context, attrs);
        view.onFinishInflate();
        return view;
    }

    public static IconTextItem build(Context context, AttributeSet attrs, int defStyleAttr) {
        IconTextItem_ view = new IconTextItem_(context, attrs, defStyleAttr);
        view.onFinishInflate();
        return view;
    }

    public static IconTextItem build(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        IconTextItem_ view = new IconTextItem_(context, attrs, defStyleAttr, defStyleRes);
        view.onFinishInflate();
        return view;
    }

    private void init_() {
        // Makes this instance's notifier current just long enough to register the view as its
        // listener, then restores the previous one so that other instances being built are not
        // affected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.view_icon_text_item, this);
            // The notifier calls onViewChanged, which binds the children only after the layout has
            // been added to this view.
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        icon = (AppCompatImageView) hasViews.internalFindViewById(R.id.icon);
        title = (AppCompatTextView) hasViews.internalFindViewById(R.id.title);
        // onInit runs only after both icon and title have been assigned.
        onInit();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }
}
