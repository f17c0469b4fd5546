/*
 * A ShadowAniLogoView that builds its own children from R.layout.view_shadow_ani_logo and wires
 * them in. Each constructor runs init_ after the base constructor, which reads translationY and
 * registers this view with its own OnViewChangedNotifier. onFinishInflate inflates the layout once
 * and notifies, which calls onViewChanged to bind aniLogoView and aniLogoShadow and then onInit.
 * The build methods construct the view and call onFinishInflate themselves, so a view created in
 * code comes back ready.
 */
package com.talrivel.video.views.logo;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;

import com.talrivel.video.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ShadowAniLogoView_
        extends ShadowAniLogoView
        implements HasViews, OnViewChangedListener
{
    /**
     * Set on the first onFinishInflate, so a later call does not inflate the layout again and add
     * a second set of children.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public ShadowAniLogoView_(final Context context)
    {
        super(context);
        init_();
    }

    public ShadowAniLogoView_(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        init_();
    }

    public ShadowAniLogoView_(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
        init_();
    }

    public ShadowAniLogoView_(final Context context, final AttributeSet attrs, final int defStyleAttr,
                              final int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        init_();
    }

    public static ShadowAniLogoView build(final Context context)
    {
        final ShadowAniLogoView_ instance = new ShadowAniLogoView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate()
    {
        if (!alreadyInflated_)
        {
            alreadyInflated_ = true;
            // Inflating with this as the parent attaches the children to this FrameLayout, which
            // lets the lookups in onViewChanged find them.
            inflate(getContext(), R.layout.view_shadow_ani_logo, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_()
    {
        // registerOnViewChangedListener registers with whichever notifier is current, so this
        // instance's notifier is swapped in for the call and the previous one is restored after
        // it.
        final OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        final Resources resources_ = getContext().getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Replaces the base default of 0 before any show, because the show and hide animators read
        // translationY each time they are built.
        translationY = resources_.getDimension(R.dimen.animation_view_translation_y);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(final int id)
    {
        // Unchecked cast to the caller's type; a view of another class fails with
        // ClassCastException where the result is assigned.
        return (T)findViewById(id);
    }

    public static ShadowAniLogoView build(final Context context, final AttributeSet attrs)
    {
        ShadowAniLogoView_ instance = new ShadowAniLogoView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static ShadowAniLogoView build(final Context context, final AttributeSet attrs, final int defStyle)
    {
        ShadowAniLogoView_ instance = new ShadowAniLogoView_(context, attrs, defStyle);
        instance.onFinishInflate();
        return instance;
    }

    public static ShadowAniLogoView build(final Context context, final AttributeSet attrs, final int defStyleAttr,
                                          final int defStyleRes)
    {
        ShadowAniLogoView_ instance = new ShadowAniLogoView_(context, attrs, defStyleAttr, defStyleRes);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(final HasViews hasViews)
    {
        // Both children are bound before onInit, which dereferences aniLogoView.
        aniLogoView = hasViews.internalFindViewById(R.id.aniLogoView);
        aniLogoShadow = hasViews.internalFindViewById(R.id.aniLogoShadow);
        onInit();
    }
}
