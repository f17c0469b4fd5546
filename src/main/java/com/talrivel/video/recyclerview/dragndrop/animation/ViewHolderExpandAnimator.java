/*
 * Builds the animator that expands or collapses a single item. The width runs between
 * options.collapsedSize and the item's max width, with the direction set by options.isExpanding.
 * Two listeners are attached. One keeps the holder from recycling while the animation runs. The
 * other sets the item view's layout params to WRAP_CONTENT width and MATCH_PARENT height when the
 * animation ends, replacing the fixed pixel widths the frames wrote.
 */
package com.talrivel.video.recyclerview.dragndrop.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class ViewHolderExpandAnimator {

    public static Animator ofItemViewWidth(ExpandableItem item, AnimationOptions options) {
        int widthMax = item.getMaxWidth();
        // With collapsedSize 100 and max width 300, expanding runs 100 to 300 and collapsing runs
        // 300 to 100.
        int widthStart = options.isExpanding ? options.collapsedSize : widthMax;
        int widthEnd = !options.isExpanding ? options.collapsedSize : widthMax;

        Animator animator = LayoutWidthAnimator.ofWidth(item,widthStart,widthEnd,options);
        animator.addListener(new ViewHolderAnimatorListener(item.getViewHolder()));
        animator.addListener(new LayoutParamsAnimatorListener(item.getItemView(),ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT));
        return animator;
    }

    public static class LayoutParamsAnimatorListener extends AnimatorListenerAdapter {
        private View view;
        private int paramsWidth;
        private int paramsHeight;

        public LayoutParamsAnimatorListener(View view, int paramsWidth, int paramsHeight) {
            this.view = view;
            this.paramsWidth = paramsWidth;
            this.paramsHeight = paramsHeight;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = paramsWidth;
            params.height = paramsHeight;
            view.setLayoutParams(params);
        }
    }

    public static class ViewHolderAnimatorListener extends AnimatorListenerAdapter {
        private RecyclerView.ViewHolder holder;
        /**
         * Android follows a cancel with an end callback. The held flag makes sure the holder is
         * released only once and never before the animation has started.
         */
        private boolean held;

        public ViewHolderAnimatorListener(RecyclerView.ViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onAnimationStart(Animator animation) {
            holder.setIsRecyclable(false);
            held = true;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (held) {
                held = false;
                holder.setIsRecyclable(true);
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            if (held) {
                held = false;
                holder.setIsRecyclable(true);
            }
        }
    }
}
