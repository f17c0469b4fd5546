/*
 * Shows or hides an item's expand view, either at once or around a width animation built from the
 * given options. closeW shows the view first so the animation is visible, then hides it once the
 * animation stops.
 */
package com.talrivel.video.recyclerview.dragndrop.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.utils.ViewUtils;

public class ExpandableItemHelper {
    /**
     * Duration in milliseconds, shared by the single-item width animation and the whole-list
     * expand animation.
     */
    public final static long DURATION_EXPAND_COLLAPSE = 300;

    public static void closeW(ExpandableItem item, boolean animate, AnimationOptions options) {
        if(animate) {
            showExpandedView(item);
            Animator animator = ViewHolderExpandAnimator.ofItemViewWidth(item,options);
            // Both end and cancel hide the expand view, so it is hidden however the animation
            // stops.
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    hideExpandedView(item);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    hideExpandedView(item);
                }
            });
            animator.start();
        } else {
            hideExpandedView(item);
        }
    }

    public static void hideExpandedView(ExpandableItem item) {
        ViewUtils.setVisible(item.getExpandView(),false);
    }

    public static void showExpandedView(ExpandableItem item) {
        ViewUtils.setVisible(item.getExpandView(),true);
    }
}
