package com.utils.animations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.transition.Transition;
import android.util.Property;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.utils.runnable.ObjRunnable;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * View animations used across the screens. Everything here runs on the UI thread; end callbacks
 * may be null. Fades change alpha only and leave visibility to the caller, except replaceView,
 * which also swaps the visibility of the two views.
 */
public final class AnimateUtils {

    /** How long a ripple takes to show on a view. */
    public static final long RIPPLE_DURATION = 300L;
    /** Duration used where a caller passes -1. */
    private static final long DEFAULT_DURATION = 200L;
    /** Duration of the window transitions after speedUpTransition. */
    private static final long SPEED_UP_TRANSITION_DURATION = 150L;

    /**
     * The margins a view had before its first collapse, so that expandFromMargins can restore
     * them. Keys are held weakly.
     */
    private static final Map<View, int[]> sMarginsBeforeCollapse = new WeakHashMap<>();

    /**
     * An Animator.AnimatorListener whose methods do nothing.
     */
    public static class SimpleAnimatorListener extends AnimatorListenerAdapter {
    }

    /**
     * A Transition.TransitionListener whose methods do nothing.
     */
    public static class TransitionAdapter extends com.utils.animations.TransitionAdapter {
    }

    private AnimateUtils() {
    }

    private static void runIfExists(Runnable runnable) {
        if (runnable != null) {
            runnable.run();
        }
    }

    /**
     * Animates the drawable's alpha from its current value to 255 (show) or 0 (hide).
     */
    public static void fade(Drawable drawable, boolean show, long ms) {
        start(ObjectAnimator.ofInt(drawable, "alpha", show ? 255 : 0), ms, 0L, null);
    }

    public static void fade(View view, boolean show, long ms, long delayMs) {
        fade(view, show, 1f, ms, delayMs, null);
    }

    public static void fade(View view, boolean show, long ms, long delayMs, Runnable onEnd) {
        fade(view, show, 1f, ms, delayMs, onEnd);
    }

    /**
     * After delayMs, animates the view's alpha from its current value to maxAlpha (show) or 0
     * (hide) over ms, then runs onEnd. A later animation of the view's alpha cancels this one, and
     * the cancelled one's onEnd does not run.
     */
    public static void fade(View view, boolean show, float maxAlpha, long ms, long delayMs, Runnable onEnd) {
        start(ObjectAnimator.ofFloat(view, View.ALPHA, show ? maxAlpha : 0f), ms, delayMs, onEnd);
    }

    /**
     * Starts the animator, cancelling any running one on the same target property. onEnd runs only
     * if the animator was not cancelled.
     */
    private static void start(ObjectAnimator animator, long ms, long delayMs, Runnable onEnd) {
        animator.setDuration(ms);
        animator.setStartDelay(delayMs);
        animator.setAutoCancel(true);
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled) runIfExists(onEnd);
            }
        });
        animator.start();
    }

    /**
     * Fades every non-null view; onEnd runs once, after the last of them has finished.
     */
    public static void fadeViews(boolean show, long ms, Runnable onEnd, View... views) {
        int count = 0;
        for (View view : views) {
            if (view != null) count++;
        }
        if (count == 0) {
            runIfExists(onEnd);
            return;
        }
        int[] left = {count};
        for (View view : views) {
            if (view != null) {
                fade(view, show, ms, 0L, () -> {
                    if (--left[0] == 0) runIfExists(onEnd);
                });
            }
        }
    }

    public static void replaceView(View from, View to, long ms) {
        replaceView(from, to, ms, null, null);
    }

    /**
     * Fades `from` out over the first half of ms, then makes it GONE (with its alpha back at 1)
     * and runs onSwap, then shows `to` and fades it in from transparent over the second half,
     * then runs onEnd.
     */
    public static void replaceView(View from, View to, long ms, Runnable onSwap, Runnable onEnd) {
        long half = ms / 2;
        fade(from, false, half, 0L, () -> {
            from.setVisibility(View.GONE);
            from.setAlpha(1f);
            runIfExists(onSwap);
            to.setAlpha(0f);
            to.setVisibility(View.VISIBLE);
            fade(to, true, ms - half, 0L, onEnd);
        });
    }

    /**
     * Fades the view out over the first half of ms, runs atMiddle (for example to swap its
     * content), fades it back to opaque over the second half and runs onEnd.
     */
    public static void blink(View view, long ms, Runnable atMiddle, Runnable onEnd) {
        long half = ms / 2;
        fade(view, false, half, 0L, () -> {
            runIfExists(atMiddle);
            fade(view, true, ms - half, 0L, onEnd);
        });
    }

    /**
     * Interpolates the image matrix, value by value, from the current one to `to`. onUpdate gets
     * each intermediate matrix; at the end the matrix equals `to` and onEnd gets it.
     */
    public static void animateMatrix(ImageView imageView, Matrix to, long ms,
                                     ObjRunnable<Matrix> onUpdate, ObjRunnable<Matrix> onEnd) {
        float[] start = new float[9];
        float[] end = new float[9];
        new Matrix(imageView.getImageMatrix()).getValues(start);
        to.getValues(end);
        float[] values = new float[9];
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(ms);
        animator.addUpdateListener(a -> {
            float f = a.getAnimatedFraction();
            for (int i = 0; i < 9; i++) {
                values[i] = start[i] + (end[i] - start[i]) * f;
            }
            Matrix matrix = new Matrix();
            matrix.setValues(values);
            imageView.setImageMatrix(matrix);
            if (onUpdate != null) onUpdate.run(matrix);
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                Matrix matrix = new Matrix(to);
                imageView.setImageMatrix(matrix);
                if (onEnd != null) onEnd.run(matrix);
            }
        });
        animator.start();
    }

    /**
     * Animates the image's colour filter from one colour to another. A null colour means no
     * filter: the animation runs from or to the other colour made transparent, and ends with the
     * filter cleared.
     */
    public static void changeColorFilter(ImageView imageView, Integer from, Integer to, long ms, Runnable onEnd) {
        int start = from != null ? from : to != null ? to & 0x00ffffff : 0;
        int end = to != null ? to : start & 0x00ffffff;
        ValueAnimator animator = ValueAnimator.ofArgb(start, end);
        animator.setDuration(ms);
        animator.addUpdateListener(a -> imageView.setColorFilter((Integer) a.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (to != null) {
                    imageView.setColorFilter(to);
                } else {
                    imageView.clearColorFilter();
                }
                runIfExists(onEnd);
            }
        });
        animator.start();
    }

    /**
     * Grows the view's margins so that its content keeps the given width / height ratio: the
     * horizontal margins when the view is wider than that, else the vertical ones. ms of -1 takes
     * the default duration.
     */
    public static void collapseToRatio(View view, float ratio, long ms, Runnable onEnd) {
        int width = view.getWidth();
        int height = view.getHeight();
        int dx = 0;
        int dy = 0;
        if (width > height * ratio) {
            dx = width - Math.round(height * ratio);
        } else {
            dy = height - Math.round(width / ratio);
        }
        collapseBy(view, dx, dy, ms < 0 ? DEFAULT_DURATION : ms, onEnd);
    }

    /**
     * Grows the view's left and right margins equally until it is `width` wide.
     */
    public static void collapseToHzMargins(View view, int width, long ms, Runnable onEnd) {
        collapseBy(view, view.getWidth() - width, 0, ms, onEnd);
    }

    public static void expandFromMargins(View view, Runnable onEnd) {
        expandFromMargins(view, DEFAULT_DURATION, onEnd);
    }

    /**
     * Animates the view's margins back to the ones it had before it was first collapsed.
     */
    public static void expandFromMargins(View view, long ms, Runnable onEnd) {
        int[] original = sMarginsBeforeCollapse.remove(view);
        animateMargins(view, original != null ? original : margins(view), ms, onEnd);
    }

    private static void collapseBy(View view, int dx, int dy, long ms, Runnable onEnd) {
        int[] current = margins(view);
        if (!sMarginsBeforeCollapse.containsKey(view)) {
            sMarginsBeforeCollapse.put(view, current);
        }
        int[] target = {
                current[0] + dx / 2,
                current[1] + dy / 2,
                current[2] + dx - dx / 2,
                current[3] + dy - dy / 2};
        animateMargins(view, target, ms, onEnd);
    }

    /** Left, top, right, bottom. */
    private static int[] margins(View view) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        return new int[]{lp.leftMargin, lp.topMargin, lp.rightMargin, lp.bottomMargin};
    }

    private static void animateMargins(View view, int[] target, long ms, Runnable onEnd) {
        int[] start = margins(view);
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(ms);
        animator.addUpdateListener(a -> {
            float f = a.getAnimatedFraction();
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            lp.setMargins(
                    Math.round(start[0] + (target[0] - start[0]) * f),
                    Math.round(start[1] + (target[1] - start[1]) * f),
                    Math.round(start[2] + (target[2] - start[2]) * f),
                    Math.round(start[3] + (target[3] - start[3]) * f));
            view.setLayoutParams(lp);
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                runIfExists(onEnd);
            }
        });
        animator.start();
    }

    /**
     * Shows the view by sliding it in from the right by its width and right margin, or slides it
     * out that way and then makes it INVISIBLE with its translation reset.
     */
    public static void translateAndShowHorz(View view, boolean show, long ms) {
        float distance = view.getWidth() + ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).rightMargin;
        translate(view, View.TRANSLATION_X, distance, show, ms);
    }

    /**
     * Shows the view by sliding it down from above by its height and top margin, or slides it up
     * that way and then makes it INVISIBLE with its translation reset.
     */
    public static void translateFromTop(View view, boolean show, long ms) {
        float distance = -(view.getHeight() + ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin);
        translate(view, View.TRANSLATION_Y, distance, show, ms);
    }

    /**
     * A hidden view starts from the hidden offset; a visible one moves on from where it is.
     */
    private static void translate(View view, Property<View, Float> translation, float hiddenOffset, boolean show, long ms) {
        if (show) {
            if (view.getVisibility() != View.VISIBLE) {
                translation.set(view, hiddenOffset);
                view.setVisibility(View.VISIBLE);
            }
            start(ObjectAnimator.ofFloat(view, translation, 0f), ms, 0L, null);
        } else {
            start(ObjectAnimator.ofFloat(view, translation, hiddenOffset), ms, 0L, () -> {
                view.setVisibility(View.INVISIBLE);
                translation.set(view, 0f);
            });
        }
    }

    /**
     * Shows the view pressed for RIPPLE_DURATION, then releases it and runs onEnd.
     */
    public static void togglePressedState(View view, Runnable onEnd) {
        view.setPressed(true);
        view.postDelayed(() -> {
            view.setPressed(false);
            runIfExists(onEnd);
        }, RIPPLE_DURATION);
    }

    /**
     * Shortens the activity window's enter and return transitions, shared-element ones included.
     */
    public static void speedUpTransition(Activity activity) {
        Window window = activity.getWindow();
        Transition[] transitions = {
                window.getSharedElementEnterTransition(),
                window.getSharedElementReturnTransition(),
                window.getEnterTransition(),
                window.getReturnTransition()};
        for (Transition transition : transitions) {
            if (transition != null) {
                transition.setDuration(SPEED_UP_TRANSITION_DURATION);
            }
        }
    }
}
