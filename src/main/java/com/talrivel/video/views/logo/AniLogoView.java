/*
 * Shows the logo as seven image children inside a FrameLayout and slides each one horizontally.
 * Every step from the factory table becomes a translationX animator whose start delay chains it
 * after the previous step of the same shape. All animators go into one AnimatorSet played
 * together, and that set is one lap. Two atomic flags track state: waitForPlaying marks a pending
 * delayed start and isPlaying marks a started lap. At each lap end the view stops on request,
 * repeats after a pause that is longer every third lap, or finishes. Lifecycle hooks pause and
 * resume the animation, and detaching from the window stops it and drops the set and listeners.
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

import androidx.appcompat.widget.AppCompatImageView;

import com.talrivel.video.R;
import com.utils.ArrayUtils;
import com.utils.Log;
import com.utils.executor.Executor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class AniLogoView extends FrameLayout implements AniLogo {

    private static final String TAG = Log.getTag(AniLogoView.class, Log.Level.ERROR);

    protected AppCompatImageView shapeJa;
    protected AppCompatImageView shapeM1;
    protected AppCompatImageView shapeM2;
    protected AppCompatImageView shapeV1;
    protected AppCompatImageView shapeV2;
    protected AppCompatImageView shapeI;
    protected AppCompatImageView shapeDeo;

    protected AnimatorSet animatorSet = null;
    protected AniLogoFactory aniLogoFactory;
    /**
     * Set by play() when a lap starts and cleared when a lap ends without repeating, on a
     * stop-at-lap request, or by stop().
     */
    protected final AtomicBoolean isPlaying = new AtomicBoolean(false);
    /**
     * True between play(delay) and the moment the delayed play() actually starts the set.
     */
    protected final AtomicBoolean waitForPlaying = new AtomicBoolean(false);

    private boolean startOnAttach = false;
    private long startOnAttachDelay = 0;
    private ILapListener lapListener;
    private IFinishListener finishListener;
    private boolean repeatInfinitely = false;
    /**
     * Marks that onStop halted a running logo, so that only that case is resumed by onStart.
     */
    private boolean stoppedViaLifecycle = false;
    private boolean stopOnLapFinished = false;
    private ILapListener stopOnLapListener;
    private static final int LONG_END_DELAY_ITERATION = 3;
    /**
     * Counts lap ends since play() or since the last long pause; needLongEndDelay reads and resets
     * it.
     */
    private int iterationCounter = 0;

    interface IFinishListener {
        void onFinish();
    }

    public AniLogoView(final Context context) {
        this(context, null);
    }

    public AniLogoView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AniLogoView(final Context context, final AttributeSet attrs, final int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public AniLogoView(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init(context, attrs);
    }

    /**
     * Attributes missing from XML keep the field defaults. Creating the factory also updates the
     * shared static density scale.
     */
    protected void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AniLogoView, 0, 0);
            try {
                this.startOnAttach = a.getBoolean(R.styleable.AniLogoView_startOnAttach, this.startOnAttach);
                this.startOnAttachDelay = a.getInt(R.styleable.AniLogoView_startOnAttachDelay, (int) this.startOnAttachDelay);
                this.repeatInfinitely = a.getBoolean(R.styleable.AniLogoView_repeatInfinitely, this.repeatInfinitely);
            } finally {
                a.recycle();
            }
        }

        this.aniLogoFactory = AniLogoFactory.getInstance(context);
    }

    /**
     * AniLogoView_ calls this after the shape views are bound, so an automatic start never
     * animates unbound views.
     */
    protected void onInit() {
        log("onInit");
        if (startOnAttach) {
            log("startOnAttach " + startOnAttachDelay);
            play(startOnAttachDelay);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        log("onDetachedFromWindow");
        // stop() runs before animatorSet is cleared so it can still cancel the running set. A
        // later play() then builds a fresh set.
        stop();
        this.stopOnLapListener = null;
        this.finishListener = null;
        this.lapListener = null;
        this.animatorSet = null;
        super.onDetachedFromWindow();
        log("onDetachedFromWindow - done");
    }

    @Override
    public void onStop() {
        // An idle logo is not flagged, so onStart will not start one that was never playing.
        // Clearing waitForPlaying cancels a pending delayed start, because the scheduled task
        // checks that flag.
        if (isRunning()) {
            waitForPlaying.set(false);
            this.stoppedViaLifecycle = true;
            stop();
        }
    }

    @Override
    public void onStart() {
        if (stoppedViaLifecycle) {
            stoppedViaLifecycle = false;
            // Resumes at once without the attach delay. The lap starts over because stop()
            // discarded the previous set.
            play();
        }
    }

    @Override
    public boolean isStoppedViaLifecycle() {
        return stoppedViaLifecycle;
    }

    @Override
    public void setRepeatInfinitely(boolean repeatInfinitely) {
        this.repeatInfinitely = repeatInfinitely;
    }

    public boolean isRunning() {
        // A pending delayed start already counts as running.
        return waitForPlaying.get() || (animatorSet != null && isPlaying.get());
    }

    public void animate(boolean shouldPlay) {
        if (shouldPlay) {
            play();
        } else {
            stop();
        }
    }

    @Override
    public void stopOnLapFinished(AniLogo.ILapListener ifinishListener) {
        log("stopOnLapFinished");
        // When idle, the listener is called synchronously and right away. Otherwise the request
        // waits for the next lap end, and a second call replaces the listener.
        if (!isRunning()) {
            log("stopOnLapFinished - not running");
            if (ifinishListener != null) {
                ifinishListener.onLapFinish();
            }
        } else {
            stopOnLapFinished = true;
            this.stopOnLapListener = ifinishListener;
            log("stopOnLapFinished - set stopOnLapFinished");
        }
    }

    protected void hideNow() {
        log("hideNow");
        stop();
        setVisibility(View.GONE);
        log("hideNow - done");
    }

    @Override
    public void play(long startDelayMs) {
        log("play - " + startDelayMs);
        // Only the first call while a start is pending schedules one, and later delays are
        // ignored. The task rechecks the flag so that onStop can cancel it.
        if (waitForPlaying.compareAndSet(false, true)) {
            Executor.runInUIThreadAsync(() -> {
                if (waitForPlaying.get()) {
                    play();
                }
            }, startDelayMs);
        }
    }

    @Override
    public void play() {
        log("play");
        // Calls made during a lap are no-ops. Each real start resets the lap counter, so the long
        // pause always comes after the third lap of this run.
        if (isPlaying.compareAndSet(false, true)) {
            iterationCounter = 0;
            log("play - start");
            // The set is reused across plays until stop() or detaching clears it, so the end
            // listener is attached only once.
            if (animatorSet == null) {
                log("play - create animatorSet");
                animatorSet = createAnimatorSet(getAnimators());
                animatorSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Android's AnimatorSet.cancel() also delivers onAnimationEnd, so this
                        // code runs for laps that stop() cancelled as well.
                        iterationCounter++;
                        log("play - onAnimationEnd (iterationCounter=" + iterationCounter + ")");
                        if (stopOnLapFinished) {
                            log("play - onAnimationEnd - stopOnLapFinished");
                            stopOnLapFinished = false;
                            isPlaying.set(false);
                            if (stopOnLapListener != null) {
                                // The listener runs after the 300 ms long end delay and is then
                                // cleared, so it fires once per request.
                                Executor.runInUIThreadAsyncIfExists(stopOnLapListener, listener -> {
                                    listener.onLapFinish();
                                    stopOnLapListener = null;
                                    log("play - onAnimationEnd - stopOnLapFinished - done");
                                }, AniLogoFactory.getEndDelay(true));
                            }
                        } else if (repeatInfinitely) {
                            log("play - onAnimationEnd - repeatInfinitely");
                            if (lapListener != null) {
                                lapListener.onLapFinish();
                            }
                            // The pause between laps is 30 ms, or 300 ms when needLongEndDelay
                            // reports a third lap. Laps 3, 6, 9 and so on therefore get the long
                            // pause.
                            Executor.runInUIThreadAsyncIfExists(animatorSet, set -> {
                                // A set that stop() cancelled and nulled fails this identity
                                // check, so a cancelled lap is not restarted.
                                if (set == animatorSet) {
                                    set.start();
                                }
                            }, AniLogoFactory.getEndDelay(needLongEndDelay()));
                        } else {
                            log("play - onAnimationEnd - stop");
                            // The set is kept, so the next play() replays it from the start. The
                            // finish callback comes 300 ms later.
                            isPlaying.set(false);
                            Executor.runInUIThreadAsyncIfExists(finishListener, IFinishListener::onFinish, AniLogoFactory.getEndDelay(true));
                        }
                    }
                });
            }
            animatorSet.start();
            // The flag is cleared only after start(), so isRunning stays true through the handover
            // from pending to playing.
            waitForPlaying.set(false);
            log("play - start - done");
        }
    }

    @Override
    public void stop() {
        log("stop");
        if (animatorSet != null) {
            // A set that finished without repeating is not running, so it is kept for reuse rather
            // than discarded. Child animators are cancelled before the set itself.
            if (isRunning()) {
                log("stop - isRunning");
                for (Animator animator : animatorSet.getChildAnimations()) {
                    animator.cancel();
                }
                animatorSet.cancel();
                animatorSet = null;
                log("stop - isRunning - done");
            }
        }
        isPlaying.set(false);
    }

    protected AnimatorSet createAnimatorSet(List<ObjectAnimator> animators) {
        final AnimatorSet animatorSet = new AnimatorSet();
        // The animators start together, and the order of steps comes only from each animator's
        // start delay.
        animatorSet.playTogether(ArrayUtils.toArray(animators));
        return animatorSet;
    }

    protected List<ObjectAnimator> getAnimators() {

        // Shapes are handled in enum order. The capacity equals the number of steps in the table,
        // which is 24.
        final List<ObjectAnimator> animators = new ArrayList<>(aniLogoFactory.getTransitionsCount());
        final AniLogoFactory.Shape[] shapes = AniLogoFactory.Shape.values();

        for (AniLogoFactory.Shape shape : shapes) {
            addAnimations(animators, aniLogoFactory.getInfos(shape));
        }
        return animators;
    }

    /**
     * Every Shape constant needs a case here, or building the animators throws.
     */
    protected View getView(AniLogoFactory.Shape shape) {
        switch (shape) {
            case JA:
                return shapeJa;
            case M1:
                return shapeM1;
            case M2:
                return shapeM2;
            case V1:
                return shapeV1;
            case V2:
                return shapeV2;
            case I:
                return shapeI;
            case DEO:
                return shapeDeo;
            default:
                throw new IllegalArgumentException("No view for " + shape.name());
        }
    }

    /**
     * Each step animates from where the previous one ended and starts once the earlier steps'
     * durations have passed, so the steps run back to back. For JA at scale 1, the first step goes
     * from 0 to -10.5 over 600 ms with no delay, and the second from -10.5 to 0 over 600 ms after
     * 600 ms. Only the plain duration is used here, so extra frames have no effect on these
     * animators.
     */
    protected void addAnimations(List<ObjectAnimator> animators, List<AniLogoFactory.TransitionInfo> infos) {
        long delay = 0;
        float x = 0;

        for (AniLogoFactory.TransitionInfo info : infos) {
            final float x2 = x + info.getX();
            final ObjectAnimator animator = ObjectAnimator.ofFloat(getView(info.getShape()), "translationX", x, x2);
            animator.setDuration(info.getDuration());
            animator.setStartDelay(delay);
            animators.add(animator);
            delay += info.getDuration();
            x = x2;
        }
    }

    protected void log(String msg) {
        Log.d(TAG, msg);
    }

    // Every LONG_END_DELAY_ITERATION laps a longer pause is made and the counter restarts.
    protected boolean needLongEndDelay() {
        // Called once per lap end in repeat mode. At a count of 3 it returns true and restarts the
        // count.
        if (iterationCounter >= LONG_END_DELAY_ITERATION) {
            iterationCounter = 0;
            return true;
        }
        return false;
    }
}
