/*
 * Static helpers that slide and fade views with property animators on translationY, translationX
 * and alpha, toggling visibility through ViewUtils at animation start or end. Show methods make
 * the view visible when the animation starts. Hide methods hide it when the animation ends and
 * then reset the animated properties to their rest values, so the next animation starts from the
 * laid-out position. slideViews runs up to three translations together as one AnimatorSet and
 * posts the caller's callbacks through Executor around it.
 */
package com.utils.animations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import com.utils.ArrayUtils;
import com.utils.ViewUtils;
import com.utils.executor.Executor;

import java.util.ArrayList;
import java.util.List;

public class TranslateUtils {

    /**
     * Durations are in milliseconds; ANIMATION_SLIDE_FAB_DP is a distance in dp, converted to
     * pixels in slideViews.
     */
    public static final int ANIMATION_SLIDE_DURATION = 500;
    public static final int ANIMATION_SLIDE_ALPHA_DURATION = 200;
    public static final int ANIMATION_SLIDE_FAB_DP = 56;
    public static final int ANIMATION_SLIDE_SCREEN_DURATION = 1000;

    public static void hideTranslatedToBottom(final View v) {
        float from = 0;
        // Travel is the view's height plus its bottom margin, so 100 px with a 16 px margin slides
        // 116 px down, just past its bottom edge. The layout params must be MarginLayoutParams or
        // the cast throws ClassCastException.
        float to = v.getHeight() + ((ViewGroup.MarginLayoutParams) v.getLayoutParams()).bottomMargin;
        ObjectAnimator anim = ObjectAnimator.ofFloat(v, "translationY", from, to);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setDuration(ANIMATION_SLIDE_DURATION);
        anim.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animator) {
                ViewUtils.setVisibleNoGone(v, false);
                // Translation is reset after hiding so a later show or layout starts from the
                // view's real position.
                v.setTranslationY(0);
            }
        });
        anim.start();
    }

    public static void hideTranslatedAndAlpha(final View v, float heightDiff) {
        float from = 0;
        float to = heightDiff;

        AnimatorSet set = new AnimatorSet();

        ObjectAnimator translate = ObjectAnimator.ofFloat(v, "translationY", from, to);
        translate.setDuration(ANIMATION_SLIDE_ALPHA_DURATION);
        translate.setInterpolator(new DecelerateInterpolator());
        ObjectAnimator alpha = ObjectAnimator.ofFloat(v, "alpha", 1f, 0.0f);
        alpha.setDuration(ANIMATION_SLIDE_ALPHA_DURATION);
        alpha.setInterpolator(new DecelerateInterpolator());
        // The translation by heightDiff and the fade from 1 to 0 run in parallel for the same 200
        // ms.
        set.playTogether(translate, alpha);
        set.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animator) {
                ViewUtils.setVisible(v, false);
                v.setTranslationY(0);
                // Both properties are restored to rest values once the view is hidden, so
                // showTranslatedAndAlpha or a direct setVisible starts from a normal state.
                v.setAlpha(1);
            }
        });
        set.start();
    }

    public static void showTranslatedFromBottom(final View v) {
        final float from = v.getHeight() + ((ViewGroup.MarginLayoutParams) v.getLayoutParams()).bottomMargin;
        float to = 0;
        ObjectAnimator anim = ObjectAnimator.ofFloat(v, "translationY", from, to);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setDuration(ANIMATION_SLIDE_DURATION);
        anim.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animator) {
                // The offset is applied before the view becomes visible so it does not flash at
                // its resting position before the first animated frame.
                v.setTranslationY(from);
                ViewUtils.setVisible(v, true);
            }
        });
        anim.start();
    }

    /**
     * Reverse of hideTranslatedAndAlpha: the view rises from heightDiff to 0 while fading in from
     * 0 to 1.
     */
    public static void showTranslatedAndAlpha(final View v, float heightDiff) {
        float from = heightDiff;
        float to = 0;
        AnimatorSet set = new AnimatorSet();
        ObjectAnimator translate = ObjectAnimator.ofFloat(v, "translationY", from, to);
        translate.setDuration(ANIMATION_SLIDE_ALPHA_DURATION);
        translate.setInterpolator(new DecelerateInterpolator());
        ObjectAnimator alpha = ObjectAnimator.ofFloat(v, "alpha", 0.0f, 1f);
        alpha.setDuration(ANIMATION_SLIDE_ALPHA_DURATION);
        alpha.setInterpolator(new DecelerateInterpolator());
        set.playTogether(translate, alpha);
        set.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animator) {
                ViewUtils.setVisible(v, true);
            }
        });
        set.start();
    }

    /**
     * viewToHide moves left from 0 to -deltaX while viewToAppear enters from +deltaX to 0, and
     * viewToGone rises from below by 56 dp plus its bottom margin. A null view adds no animator,
     * and all present animators share the 1000 ms duration.
     */
    public static void slideViews(View viewToHide, View viewToAppear, View viewToGone, float deltaX, Runnable beforeShow, Runnable afterCollapse) {
        int fabHeight = ViewUtils.dpToPx(ANIMATION_SLIDE_FAB_DP);

        AnimatorSet set = new AnimatorSet();
        List<Animator> animations = new ArrayList<>(3);
        if (viewToHide != null) {
            ObjectAnimator hide = ObjectAnimator.ofFloat(viewToHide, "translationX", 0, -deltaX);
            hide.setDuration(ANIMATION_SLIDE_SCREEN_DURATION);
            animations.add(hide);
        }
        if (viewToGone != null) {
            float h = fabHeight + ((ViewGroup.MarginLayoutParams) viewToGone.getLayoutParams()).bottomMargin;
            ObjectAnimator gone = ObjectAnimator.ofFloat(viewToGone, "translationY", h, 0);
            gone.setDuration(ANIMATION_SLIDE_SCREEN_DURATION);
            animations.add(gone);
        }
        if (viewToAppear != null) {
            ObjectAnimator appear = ObjectAnimator.ofFloat(viewToAppear, "translationX", deltaX, 0);
            appear.setDuration(ANIMATION_SLIDE_SCREEN_DURATION);
            animations.add(appear);
        }
        set.playTogether(ArrayUtils.toArray(animations));
        set.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animator) {
                // Visibility for the entering views and beforeShow are issued when the set starts.
                // When it ends, viewToHide is hidden, its translationX is reset to 0, and
                // afterCollapse is issued.
                ViewUtils.setVisible(viewToAppear, true);
                ViewUtils.setVisible(viewToGone, true);
                Executor.runInUIThreadIfExistsAsync(beforeShow);

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                ViewUtils.setVisible(viewToHide, false);
                Executor.doIfExists(viewToHide, view -> {
                    view.setTranslationX(0);
                });
                Executor.runInUIThreadIfExistsAsync(afterCollapse);
            }
        });
        set.start();
    }
}
