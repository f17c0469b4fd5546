/*
 * Wraps RatingBarView so its layout and bindings are set up automatically. Each constructor
 * registers this view as a listener on its own notifier. onFinishInflate inflates view_rating_bar
 * into the view once and fires that notifier, which calls onViewChanged. onViewChanged assigns the
 * parent's view fields, attaches click handlers and finally calls onInitView. The build factories
 * construct an instance and call onFinishInflate themselves, because a view made in code gets no
 * inflation callback.
 */
package com.talrivel.video.views.ratingbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.talrivel.video.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * RatingBarView that inflates view_rating_bar into itself, binds its views and clicks, then runs
 * onInitView.
 */
public final class RatingBarView_ extends RatingBarView
        implements HasViews, OnViewChangedListener {

    /**
     * Guards the one-time inflation across repeated onFinishInflate calls.
     */
    private boolean alreadyInflated_ = false;

    /**
     * Holds only this view's listener, which is registered in init_.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public RatingBarView_(final Context context) {
        super(context);
        init_();
    }

    public RatingBarView_(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public RatingBarView_(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    public RatingBarView_(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init_();
    }

    /**
     * A view made in code is never inflated from XML, so onFinishInflate is called here to inflate
     * and bind it.
     */
    public static RatingBarView build(final Context context) {
        RatingBarView_ instance = new RatingBarView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        // build() calls onFinishInflate itself, and XML inflation calls it again; the layout is
        // inflated and bound only once.
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // Inflating with this view as parent attaches the layout's children directly to it.
            inflate(getContext(), R.layout.view_rating_bar, this);
            // Fires onViewChanged, which binds fields and clicks, before the base class finishes
            // inflating.
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // The static current notifier is swapped for this view's own so that registration lands
        // there. The previous one is then restored so that any other view being set up keeps its
        // notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked; the caller's expected type must match the view found.
        return (T) findViewById(id);
    }

    public static RatingBarView build(final Context context, final AttributeSet attrs) {
        RatingBarView_ instance = new RatingBarView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static RatingBarView build(final Context context, final AttributeSet attrs, final int defStyle) {
        RatingBarView_ instance = new RatingBarView_(context, attrs, defStyle);
        instance.onFinishInflate();
        return instance;
    }

    public static RatingBarView build(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes) {
        RatingBarView_ instance = new RatingBarView_(context, attrs, defStyle, defStyleRes);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each field is looked up by id in the inflated layout and becomes null when the layout
        // lacks that id.
        btnNegative = hasViews.internalFindViewById(R.id.btnNegative);
        btnPositive = hasViews.internalFindViewById(R.id.btnPositive);
        frame1 = hasViews.internalFindViewById(R.id.frame1);
        frame2 = hasViews.internalFindViewById(R.id.frame2);
        imageSmile = hasViews.internalFindViewById(R.id.imageSmile);
        jamRatingBar = hasViews.internalFindViewById(R.id.jamRatingBar);
        text21 = hasViews.internalFindViewById(R.id.text21);
        text22 = hasViews.internalFindViewById(R.id.text22);
        View view_imageCancel = hasViews.internalFindViewById(R.id.imageCancel);

        // The null checks let a layout without one of these views still bind the rest.
        if (view_imageCancel != null) {
            view_imageCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicks are passed to the parent's handlers, so the behaviour lives in
                    // RatingBarView.
                    RatingBarView_.this.imageCancelClicked();
                }
            });
        }
        if (btnPositive != null) {
            btnPositive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RatingBarView_.this.btnPositiveClicked();
                }
            });
        }
        if (btnNegative != null) {
            btnNegative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RatingBarView_.this.btnNegativeClicked();
                }
            });
        }
        // Runs after every field and click is bound.
        onInitView();
    }
}
