/*
 * Animates a view's layout height between zero and its natural height to show or hide it,
 * optionally relayouting a parent and notifying a listener when it finishes. Each static start
 * overload builds a fresh instance through initAnimation and then calls expand or collapse. The
 * starts method runs one instance per view and shares a CountHolder among them, so the parent
 * layout request and listener fire once, after the last collapse ends. Both directions drive
 * slideAnimator, which rewrites the height layout parameter on every frame.
 */
package com.utils.animations;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

public class CollapseAndHideAnimation {
    /**
     * Called with the animation instance once an expand or collapse finishes.
     */
    public interface IExpandCollapseAnimationListener {
        void onFinish(CollapseAndHideAnimation view);
    }


    private View view;
    private long mDuration;
    private ViewGroup parentView;
    /**
     * Shared across the views of one starts call and null for single-view starts, in which case
     * collapse treats every end as the last.
     */
    private CountHolder mCountHolder;
    private IExpandCollapseAnimationListener mExpandCollapseAnimationListener;

    private static CollapseAndHideAnimation initAnimation(View view, long duration, ViewGroup parentView, CountHolder holder, IExpandCollapseAnimationListener expandCollapseAnimationListener) {
        CollapseAndHideAnimation result = new CollapseAndHideAnimation();
        result.mDuration = duration;
        result.view = view;
        result.parentView = parentView;
        result.mCountHolder = holder;
        result.mExpandCollapseAnimationListener = expandCollapseAnimationListener;
        return result;
    }

    public static void start(View view, boolean isExpand, long duration, ViewGroup parentView) {
        CollapseAndHideAnimation animation = initAnimation(view, duration, parentView, null, null);
        if (isExpand) {
            animation.expand();
        } else {
            animation.collapse();
        }
    }

    public static void start(View view, boolean isExpand, long duration, IExpandCollapseAnimationListener expandCollapseAnimationListener) {
        CollapseAndHideAnimation animation = initAnimation(view, duration, null, null, expandCollapseAnimationListener);
        if (isExpand) {
            animation.expand();
        } else {
            animation.collapse();
        }
    }

    public static void start(View view, boolean isExpand, long duration) {
        CollapseAndHideAnimation animation = initAnimation(view, duration, null, null, null);
        if (isExpand) {
            animation.expand();
        } else {
            animation.collapse();
        }
    }

    /**
     * One CountHolder sized to the array counts collapse ends: three views give false, false,
     * true, so only the third ending requests parent layout. Expand does not consult the holder.
     */
    public static void starts(View[] viewGroups, boolean isExpand, long duration, ViewGroup parenView) {
        CountHolder mCountHolder = new CountHolder(viewGroups.length);
        for (View view : viewGroups) {
            CollapseAndHideAnimation animation = initAnimation(view, duration, parenView, mCountHolder, null);
            if (isExpand) {
                animation.expand();
            } else {
                animation.collapse();
            }
        }
    }

    private void expand() {
        view.setVisibility(View.VISIBLE);
        // UNSPECIFIED specs let the view measure at its full unconstrained content height, which
        // becomes the target. The view is made VISIBLE first so it takes part in layout while
        // growing from 0, and the height parameter stays at the measured pixel value afterwards.
        final int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        view.measure(widthSpec, heightSpec);

        ValueAnimator mAnimator = slideAnimator(0, view.getMeasuredHeight());
        if (mExpandCollapseAnimationListener != null) {
            // The end listener is attached only when a callback was supplied.
            mAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (mExpandCollapseAnimationListener != null) {
                        mExpandCollapseAnimationListener.onFinish(CollapseAndHideAnimation.this);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }
        mAnimator.start();
    }

    private void collapse() {
        // The current on-screen height is the start point, and it is restored after the end so the
        // view keeps that height if it is made visible again.
        int finalHeight = view.getHeight();
        ValueAnimator mAnimator = slideAnimator(finalHeight, 0);

        mAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationEnd(Animator animator) {
                //Height=0, but it set visibility to GONE
                view.setVisibility(View.GONE);
                // Visibility goes GONE before the height is restored so the view never reappears
                // at full size. With a shared holder, only the last view to finish triggers the
                // parent requestLayout and the callback.
                if (mCountHolder == null || mCountHolder.wasLast()) {
                    if (parentView != null) {
                        parentView.requestLayout();
                    }
                    if (mExpandCollapseAnimationListener != null) {
                        mExpandCollapseAnimationListener.onFinish(CollapseAndHideAnimation.this);
                    }
                }
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.height = finalHeight;
                view.setLayoutParams(layoutParams);
            }

            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        mAnimator.start();
    }

    private ValueAnimator slideAnimator(int start, int end) {

        // Interpolates integers from start to end over mDuration milliseconds. Each update writes
        // the value into the height layout parameter, and setLayoutParams triggers a new layout
        // pass.
        ValueAnimator animator = ValueAnimator.ofInt(start, end);
        animator.setDuration(mDuration);

        animator.addUpdateListener(valueAnimator -> {
            int value = (Integer) valueAnimator.getAnimatedValue();

            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.height = value;
            view.setLayoutParams(layoutParams);
        });
        return animator;
    }

    private static class CountHolder {
        private int mCount;

        public CountHolder(int count) {
            mCount = count;
        }

        /**
         * Synchronized so concurrent decrements are not lost; it returns true only for the call
         * that brings the count to zero.
         */
        public synchronized boolean wasLast() {
            mCount--;
            return mCount == 0;
        }
    }
}
