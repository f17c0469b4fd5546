/*
 * Drives a logo that appears over a shadow layer and later disappears, through the states HIDDEN,
 * SHOWING, SHOWN and HIDDING, guarded by stateObj. show and hideOnStop decide under the lock
 * whether to start work, answer at once or defer, while the view changes run through Executor on
 * the UI thread. Showing fades the shadow in, then slides and fades the logo in and starts its
 * playback. Hiding waits for the logo's current lap, slides and fades it out, then fades the
 * shadow out. aniLogoView and aniLogoShadow must be bound, as ShadowAniLogoView_.onViewChanged
 * does, before any of this runs.
 */
package com.talrivel.video.views.logo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talrivel.video.R;
import com.utils.Log;
import com.utils.animations.AnimateUtils;
import com.utils.executor.Executor;

import java.util.ArrayList;
import java.util.List;

public class ShadowAniLogoView extends FrameLayout
{
    private static final String TAG = "ShadowAniLogoView";

    /**
     * Vertical offset the logo slides from when shown and back to when hidden; it stays 0 unless
     * set, and ShadowAniLogoView_ reads it from a dimension resource.
     */
    protected float translationY;

    /**
     * Holds the one show or hide set that may be running; each new set cancels the previous one
     * first, so show and hide animations never run at the same time.
     */
    protected AnimatorSet currentAnimatorSet;

    protected View aniLogoShadow;
    protected AniLogoView aniLogoView;

    /**
     * Lock for state; setState, isHidden, show and hideOnStop all read or write state while
     * holding it.
     */
    private final Object stateObj = new Object();

    /**
     * Defaults to true when the attribute is absent, and only reaches aniLogoView in onInit.
     */
    private boolean repeatInfinitely = true;

    /**
     * Starts HIDDEN so the first call to show always runs the full show sequence.
     */
    protected AniLogo.State state = AniLogo.State.HIDDEN;

    // Hide requested while showing; run once the show animation has finished
    private Runnable onLapStopped;

    // Bumped by each new show so that a hide chain still in progress stops at its next step
    private volatile int showGeneration;

    public ShadowAniLogoView(final Context context)
    {
        this(context, null);
    }

    public ShadowAniLogoView(final Context context, final AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ShadowAniLogoView(final Context context, final AttributeSet attrs, final int defStyle)
    {
        this(context, attrs, defStyle, 0);
    }

    public ShadowAniLogoView(final Context context, final AttributeSet attrs, final int defStyleAttr,
                             final int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);

        init(context, attrs);
    }

    /**
     * Runs from the constructor, before the child views exist, so it only stores the attribute
     * value. Index 0 is the first attribute of the ShadowAniLogoView styleable, and the TypedArray
     * is recycled even if reading throws.
     */
    protected void init(final Context context, final AttributeSet attrs)
    {
        if (attrs != null)
        {
            final TypedArray typedArray =
                    context.getTheme().obtainStyledAttributes(attrs, R.styleable.ShadowAniLogoView, 0, 0);
            try
            {
                repeatInfinitely = typedArray.getBoolean(0, repeatInfinitely);
            }
            finally
            {
                typedArray.recycle();
            }
        }
    }

    /**
     * Must run after aniLogoView is assigned, because it dereferences it; ShadowAniLogoView_ calls
     * it from onViewChanged after binding both children.
     */
    protected void onInit()
    {
        log("onInit");

        aniLogoView.setRepeatInfinitely(repeatInfinitely);
    }

    protected void setState(@NonNull final AniLogo.State state)
    {
        synchronized (stateObj)
        {
            log("setState - " + state.name());

            this.state = state;
        }
    }

    /**
     * HIDDEN is set when the logo's hide set ends, so this can be true while the shadow is still
     * fading out.
     */
    public boolean isHidden()
    {
        synchronized (stateObj)
        {
            return state == AniLogo.State.HIDDEN;
        }
    }

    public void show()
    {
        show(null);
    }

    /**
     * From HIDDEN or HIDDING the show starts, and the generation bump makes any hide chain in
     * progress drop its remaining steps. In SHOWN the callback is posted at once. In SHOWING the
     * call is ignored and onShown never runs.
     */
    public void show(@Nullable final Runnable onShown)
    {
        synchronized (stateObj)
        {
            log("show on state - " + state.name());

            switch (state)
            {
                case HIDDEN:
                case HIDDING:
                {
                    state = AniLogo.State.SHOWING;

                    showGeneration++;

                    internalShow(onShown);
                }

                break;

                case SHOWN:
                {
                    if (onShown != null)
                    {
                        Executor.runInUIThreadAsync(onShown);
                    }
                }

                break;

                case SHOWING:
                default:
                    break;
            }

        }
    }

    /**
     * Calls aniLogoView.stop first, then follows the same path as hideOnStop.
     */
    public void hide()
    {
        aniLogoView.stop();

        hideOnStop();
    }

    public void hideOnStop()
    {
        hideOnStop(null);
    }

    /**
     * In HIDDEN the callback is posted at once, and in SHOWN hiding starts now. In SHOWING the
     * hide is deferred through onLapStopped, and a second call during the same show replaces the
     * first, dropping its callback. In HIDDING the call and its callback are ignored.
     */
    public void hideOnStop(@Nullable final Runnable onHidden)
    {
        synchronized (stateObj)
        {
            log("hideOnStop on state - " + state.name());

            switch (state)
            {
                case HIDDEN:
                {
                    if (onHidden != null)
                    {
                        Executor.runInUIThreadAsync(onHidden);
                    }
                }

                break;

                case SHOWN:
                {
                    state = AniLogo.State.HIDDING;

                    internalHideOnStop(onHidden);
                }

                break;

                case SHOWING:
                {
                    onLapStopped = () ->
                    {
                        // Runs from showAndPlayLogo's end listener once the first lap after
                        // showing finishes, so the state only moves to HIDDING at that point.
                        state = AniLogo.State.HIDDING;

                        internalHideOnStop(onHidden);
                    };
                }

                break;

                case HIDDING:
                default:
                    break;
            }
        }
    }

    /**
     * Both alphas are zeroed first, so the sequence starts from invisible even when it interrupts
     * a hide midway. The shadow becomes clickable, then fades in over
     * AniLogoFactory.getFramesDuration(15) with no delay, and the logo set starts only when that
     * fade completes.
     */
    public void internalShow(@Nullable final Runnable onShown)
    {
        Executor.runInUIThread(() ->
        {
            log("internalShow");

            aniLogoShadow.setAlpha(0);

            aniLogoView.setAlpha(0);

            aniLogoShadow.setClickable(true);

            AnimateUtils.fade(aniLogoShadow, true,
                    AniLogoFactory.getFramesDuration(100 - 85), 0, () ->
                    {
                        showAndPlayLogo(onShown);
                    });
        });
    }

    /**
     * The generation is captured on the calling thread before posting, so a show issued at any
     * later moment invalidates this chain. It is checked twice, after the lap ends and after the
     * shadow fade, because either wait can span a new show. The alphas are forced to 1 so the
     * fade-out starts from fully visible.
     */
    protected void internalHideOnStop(@Nullable final Runnable onHidden)
    {
        final int generation = showGeneration;

        Executor.runInUIThread(() ->
        {
            log("internalHideOnStop");

            aniLogoShadow.setAlpha(1f);

            aniLogoView.setAlpha(1f);

            aniLogoView.stopOnLapFinished(() ->
            {
                if (generation != showGeneration)
                {
                    return;
                }

                hideLogo(() ->
                {
                    AnimateUtils.fade(aniLogoShadow, false,
                            AniLogoFactory.getFramesDuration(100 - 85), 0, () ->
                            {
                                if (generation != showGeneration)
                                {
                                    return;
                                }

                                // The shadow stops being clickable only once fully faded, matching
                                // setClickable(true) in internalShow.
                                aniLogoShadow.setClickable(false);

                                if (onHidden != null)
                                {
                                    onHidden.run();
                                }
                            });
                });
            });
        });
    }

    /**
     * The end listener makes the logo visible for good, starts playback and switches to SHOWN. It
     * then runs the caller's callback, then any deferred hide.
     */
    protected void showAndPlayLogo(@Nullable final Runnable onFinish)
    {
        log("showAndPlayLogo");

        // Cancelling an AnimatorSet still delivers onAnimationEnd to its listeners. A previous show
        // set's state change and callback therefore run before the new set starts; a cancelled
        // hide set skips them.
        if (currentAnimatorSet != null)
        {
            currentAnimatorSet.cancel();

            log("showAndPlayLogo - cancelled prev");
        }

        currentAnimatorSet = new AnimatorSet();

        currentAnimatorSet.playTogether(getShowLogoAnimators());

        currentAnimatorSet.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(final Animator animation)
            {
                log("showAndPlayLogo - onAnimationEnd");

                // Forced to 1 because onAnimationEnd also fires on cancel, when the alpha animator
                // may have stopped partway.
                aniLogoView.setAlpha(1);

                aniLogoView.play();

                setState(AniLogo.State.SHOWN);

                if (onFinish != null)
                {
                    onFinish.run();
                }

                // The field is read again inside the lap callback, so the hide that runs is the
                // latest one deferred, and it is cleared only after it has run.
                if (onLapStopped != null)
                {
                    log("showAndPlayLogo - onAnimationEnd - stopOnLapFinished");

                    aniLogoView.stopOnLapFinished(() ->
                    {
                        onLapStopped.run();

                        onLapStopped = null;
                    });
                }
            }
        });

        currentAnimatorSet.start();

        log("showAndPlayLogo - done");
    }

    /**
     * Both animators start together with D = getFramesDuration(5). The logo rises from
     * translationY to 0 over D, and its alpha reaches 1 at D/2. If D were 200, the fade would end
     * at 100 and the slide at 200.
     */
    protected List<Animator> getShowLogoAnimators()
    {
        final List<Animator> animators = new ArrayList<>(2);

        final long totalDuration = AniLogoFactory.getFramesDuration(5);

        final ObjectAnimator logoTranslation =
                ObjectAnimator.ofFloat(aniLogoView, "translationY",
                        new float[]{translationY, 0});
        logoTranslation.setDuration(totalDuration);
        animators.add(logoTranslation);

        final ObjectAnimator logoAlpha =
                ObjectAnimator.ofFloat(aniLogoView, "alpha", new float[]{0f, 1f});
        logoAlpha.setDuration(totalDuration / 2);
        animators.add(logoAlpha);

        return animators;
    }

    /**
     * Unlike the show set, this listener tracks cancellation and then skips the state change and
     * onFinish. A show that cancels a running hide therefore keeps its SHOWING state, and the hide
     * chain ends there.
     */
    protected void hideLogo(@NonNull final Runnable onFinish)
    {
        log("hideLogo");

        if (currentAnimatorSet != null)
        {
            currentAnimatorSet.cancel();

            log("hideLogo - cancel prev");
        }

        currentAnimatorSet = new AnimatorSet();

        currentAnimatorSet.playTogether(getHideLogoAnimators());

        currentAnimatorSet.addListener(new AnimatorListenerAdapter()
        {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(final Animator animation)
            {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(final Animator animation)
            {
                log("hideLogo - onAnimationEnd");

                if (cancelled)
                {
                    return;
                }

                setState(AniLogo.State.HIDDEN);

                onFinish.run();
            }
        });

        currentAnimatorSet.start();

        log("hideLogo - done");
    }

    /**
     * Mirrors the show set: the logo slides from 0 to translationY over D, while the fade waits
     * D/2 and lasts D/2. Both end together at D, and the logo stays opaque for the first half of
     * the slide.
     */
    protected List<Animator> getHideLogoAnimators()
    {
        final List<Animator> animators = new ArrayList<>(2);

        final long totalDuration = AniLogoFactory.getFramesDuration(5);

        final ObjectAnimator logoTranslation =
                ObjectAnimator.ofFloat(aniLogoView, "translationY",
                        new float[]{0, translationY});
        logoTranslation.setDuration(totalDuration);
        animators.add(logoTranslation);

        final ObjectAnimator logoAlpha =
                ObjectAnimator.ofFloat(aniLogoView, "alpha", new float[]{1f, 0f});
        logoAlpha.setStartDelay(totalDuration / 2);
        logoAlpha.setDuration(totalDuration / 2);
        animators.add(logoAlpha);

        return animators;
    }

    protected void log(final String msg)
    {
        Log.d(TAG, msg);
    }

    /**
     * The lifecycle calls go straight to aniLogoView, so they need the children bound first.
     */
    public void onStop()
    {
        aniLogoView.onStop();
    }

    public void onStart()
    {
        aniLogoView.onStart();
    }

    public boolean isStoppedViaLifecycle()
    {
        return aniLogoView.isStoppedViaLifecycle();
    }
}
