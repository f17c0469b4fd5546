/*
 * Builds a ValueAnimator that steps an item view's layout width from a start value to an end value
 * over the shared duration, writing each frame's width into the view's MarginLayoutParams. Its
 * update listener also stores a horizontal translation shift on the holder. Only the item whose
 * adapter position equals the options' centerIndex gets a nonzero shift; every other item gets
 * zero.
 */
package com.talrivel.video.recyclerview.dragndrop.animation;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class LayoutWidthAnimator {
    public static Animator ofWidth(ExpandableItem item, int widthStart, int widthEnd, AnimationOptions animationOptions) {
        ValueAnimator animator = ValueAnimator.ofInt(widthStart,widthEnd);
        animator.setDuration(ExpandableItemHelper.DURATION_EXPAND_COLLAPSE);
        animator.addUpdateListener(new LayoutWidthUpdateListener(item,widthStart,widthEnd,animationOptions));
        return animator;
    }

    static class LayoutWidthUpdateListener implements ValueAnimator.AnimatorUpdateListener {
        private final View view;
        private final RecyclerView.ViewHolder holder;
        private final float maxShift;
        private final int position;
        private final int start;
        private final int end;
        private final AnimationOptions animationOptions;

        public LayoutWidthUpdateListener(ExpandableItem item, int start, int end, AnimationOptions animationOptions) {
            this.animationOptions = animationOptions;
            this.holder = item.getViewHolder();
            // Position is read once here, so the centre check uses where the item was when the
            // animation was built, not its position in later frames.
            this.position = item.getViewHolder().getAdapterPosition();
            this.view = item.getItemView();
            // maxShift scales the total width change by where the user touched: start 300, end 100
            // and touchFraction 0.25 give 200*0.25 = 50.
            this.maxShift = Math.abs(start - end)*item.getTouchFraction();
            this.start = start;
            this.end = end;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            int width = (int) animation.getAnimatedValue();
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            params.width = width;
            if(holder instanceof ExpandableItem) {
                int shift = calcTranslation(width);
                ((ExpandableItem) holder).setTranslationShift(shift);
            }
            // The new width takes effect only when the params are set back on the view, which
            // happens once per frame.
            view.setLayoutParams(params);
        }

        protected int calcTranslation(int width) {
            if(position == animationOptions.centerIndex) {
                // The shift grows linearly from 0 at the start width to maxShift at the end width:
                // with start 300, end 100 and maxShift 50, a width of 200 gives 50*100/200 = 25.
                return (int) (maxShift*(start - width)/(start - end));
            }
            return 0;
        }
    }
}
