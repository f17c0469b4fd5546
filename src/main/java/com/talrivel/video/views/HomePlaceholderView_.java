/*
 * Builds a HomePlaceholderView whose layout is inflated into the view itself and whose fields are
 * then bound from that layout. Each constructor registers the instance with its own
 * OnViewChangedNotifier. onFinishInflate then inflates view_home_placeholder once and has that
 * notifier call onViewChanged. onViewChanged looks up seven child views by id, attaches the two
 * click listeners and finally calls onInitHomePlaceholder. The build factories construct an
 * instance and call onFinishInflate at once, so a view made in code ends up in the same state as
 * one inflated from XML.
 */
package com.talrivel.video.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.talrivel.video.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * HomePlaceholderView that inflates view_home_placeholder into itself, binds its views and the
 * clicks of the action button and the image, then runs onInitHomePlaceholder.
 */
public final class HomePlaceholderView_ extends HomePlaceholderView
        implements HasViews, OnViewChangedListener {

    /**
     * Set by the first onFinishInflate, so any later call skips the inflate and the rebinding and
     * only reaches the superclass call.
     */
    private boolean alreadyInflated_ = false;

    /**
     * This notifier has only this view registered with it, so notifyViewChanged binds this
     * instance's fields and no other view's.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public HomePlaceholderView_(final Context context) {
        super(context);
        init_();
    }

    public HomePlaceholderView_(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public HomePlaceholderView_(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    public HomePlaceholderView_(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init_();
    }

    /**
     * Factory for creating the view from code, where no inflater will call onFinishInflate.
     */
    public static HomePlaceholderView build(final Context context) {
        HomePlaceholderView_ instance = new HomePlaceholderView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        // build() calls onFinishInflate itself, and XML inflation calls it again; the layout is
        // inflated and bound only once.
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // Inflates with this view as the root, so the layout's views become children of this
            // view and are found by internalFindViewById.
            inflate(getContext(), R.layout.view_home_placeholder, this);
            // Must follow the inflate, because onViewChanged looks up the children that were just
            // added.
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // registerOnViewChangedListener adds to whichever notifier is current. The current one is
        // swapped for this instance's own, and the previous one is put back afterwards so that
        // listeners of any view being built around it are not lost.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Searches this view's own tree. The unchecked cast means an id of the wrong view type
        // fails with a ClassCastException at the caller's assignment.
        return (T) findViewById(id);
    }

    public static HomePlaceholderView build(final Context context, final AttributeSet attrs) {
        HomePlaceholderView_ instance = new HomePlaceholderView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static HomePlaceholderView build(final Context context, final AttributeSet attrs, final int defStyle) {
        HomePlaceholderView_ instance = new HomePlaceholderView_(context, attrs, defStyle);
        instance.onFinishInflate();
        return instance;
    }

    public static HomePlaceholderView build(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes) {
        HomePlaceholderView_ instance = new HomePlaceholderView_(context, attrs, defStyle, defStyleRes);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // These are superclass fields. An id missing from the layout leaves its field null.
        layoutSlider = hasViews.internalFindViewById(R.id.layoutSlider);
        layoutPlaceholder = hasViews.internalFindViewById(R.id.layoutPlaceholder);
        textHintWhite = hasViews.internalFindViewById(R.id.textHintWhite);
        image = hasViews.internalFindViewById(R.id.image);
        viewPager = hasViews.internalFindViewById(R.id.viewPager);
        btnAction = hasViews.internalFindViewById(R.id.btnAction);
        progressGradient = hasViews.internalFindViewById(R.id.progressGradient);

        // The null checks let a layout without the button or the image still bind; that view then
        // simply gets no listener.
        if (btnAction != null) {
            btnAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HomePlaceholderView_.this.btnActionClicked();
                }
            });
        }
        if (image != null) {
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HomePlaceholderView_.this.imageClicked();
                }
            });
        }
        // Runs after every field and click is bound.
        onInitHomePlaceholder();
    }
}
