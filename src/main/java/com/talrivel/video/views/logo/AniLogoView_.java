/*
 * Inflates the view_ani_logo layout into an AniLogoView, binds the seven shape image views by id,
 * and then calls onInit. Each constructor registers the instance with its own
 * OnViewChangedNotifier. onFinishInflate inflates the layout once and fires that notifier, which
 * leads to onViewChanged. The build methods call onFinishInflate themselves, because a view
 * created in code does not receive that call from a layout inflater.
 */
package com.talrivel.video.views.logo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.talrivel.video.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AniLogoView_ extends AniLogoView
        implements HasViews, OnViewChangedListener {

    /**
     * Keeps the layout from being inflated twice when onFinishInflate is called by both build and
     * the framework.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public AniLogoView_(final Context context) {
        super(context);
        init_();
    }

    public AniLogoView_(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public AniLogoView_(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    public AniLogoView_(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init_();
    }

    public static AniLogoView build(final Context context) {
    	  AniLogoView_ instance = new AniLogoView_(context);
          // Inflates and binds the views at once, so the returned view is ready to animate.
          instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.view_ani_logo, this);
            // Binding happens here, after the layout's children exist, by way of onViewChanged.
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // The instance's own notifier is swapped in only while registering, so this instance
        // registers with it. The previously active notifier is then restored.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked, so the requested type must match the view the layout holds for
        // that id.
        return (T) findViewById(id);
    }

    public static AniLogoView build(Context context, AttributeSet attrs) {
        AniLogoView_ instance = new AniLogoView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static AniLogoView build(Context context, AttributeSet attrs, int defStyle) {
        AniLogoView_ instance = new AniLogoView_(context, attrs, defStyle);
        instance.onFinishInflate();
        return instance;
    }

    public static AniLogoView build(Context context, AttributeSet attrs, int defStyle, int defStyle2) {
        AniLogoView_ instance = new AniLogoView_(context, attrs, defStyle, defStyle2);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // These casts must match the image view types in the layout.
        shapeJa = (AppCompatImageView) hasViews.internalFindViewById(R.id.shapeJa);
        shapeM1 = (AppCompatImageView) hasViews.internalFindViewById(R.id.shapeM1);
        shapeM2 = (AppCompatImageView) hasViews.internalFindViewById(R.id.shapeM2);
        shapeV1 = (AppCompatImageView) hasViews.internalFindViewById(R.id.shapeV1);
        shapeV2 = (AppCompatImageView) hasViews.internalFindViewById(R.id.shapeV2);
        shapeI = (AppCompatImageView) hasViews.internalFindViewById(R.id.shapeI);
        shapeDeo = (AppCompatImageView) hasViews.internalFindViewById(R.id.shapeDeo);
        // Runs last because onInit may start the animation, which needs every shape field to be
        // set.
        onInit();
    }
}
