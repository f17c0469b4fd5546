/*
 * Expands every row currently held by a RecyclerView at once, from the collapsed width to that
 * row's own max width, working outward from a centre adapter position. Each frame computes the new
 * widths and resizes each holder's expand view. It also moves the item views sideways by offsets
 * that build up from the centre outward, so neighbours make room for the growing rows. The anchor
 * type decides whether the centre row's growth pushes the rows on its left, on its right, or on
 * both sides. Holders are kept from recycling during the run and are released on end or cancel.
 */
package com.talrivel.video.recyclerview.dragndrop.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.talrivel.video.recyclerview.dragndrop.holder.UserTouchHolder;
import com.talrivel.video.recyclerview.dragndrop.itemtouchhelper.ItemTouchHelperAdapter;
import com.talrivel.video.recyclerview.dragndrop.list.RecyclerViewHelper;
import com.utils.ArrayUtils;
import com.utils.executor.Executor;

import java.util.List;
import java.util.Map;

public class RecyclerViewItemsAnimator {
    private final RecyclerView recyclerView;
    private final int collapsedSize;
    /**
     * Adapter position to expand around; expandItems clamps it into the range of rows it finds, so
     * the field can change.
     */
    private int centerPos;
    private final AnimationAnchorType anchorType;

    public RecyclerViewItemsAnimator(int centerPos, AnimationAnchorType anchorType, RecyclerView recyclerView, int collapsedSize) {
        this.centerPos = centerPos;
        this.anchorType = anchorType;
        this.recyclerView = recyclerView;
        this.collapsedSize = collapsedSize;
    }

    public void expandItems() {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(ExpandableItemHelper.DURATION_EXPAND_COLLAPSE);
        int collapsedWidth = collapsedSize;
        // Every holder is cast to UserTouchHolder, so any other holder type in the list throws
        // ClassCastException.
        List<UserTouchHolder> holders = ArrayUtils.convert(RecyclerViewHelper.getViewHolders(recyclerView),holder->(UserTouchHolder)holder);
        // With no holders, no animator starts and onFinish is never reached.
        if(holders.size() == 0) {
            return;
        }
        // Keeping the holders from recycling stops the captured references from being rebound to
        // other positions mid-animation; finishAnimation restores it.
        ArrayUtils.forEach(holders, holder->holder.setIsRecyclable(false));

        Map<Integer,UserTouchHolder> touchHolderByPos = ArrayUtils.convert(holders,RecyclerView.ViewHolder::getAdapterPosition,holder->holder);
        // Every row starts at the collapsed width. After each frame this map holds the last width
        // applied, so the next frame works only with the change since then.
        Map<Integer,Integer> widthByIndex = ArrayUtils.convert(holders,RecyclerView.ViewHolder::getAdapterPosition,holder -> collapsedWidth);

        //get start & end index in recycle view
        int startPosition = holders.get(0).getAdapterPosition();
        // The first and last holders in the list mark the range; the loops below only visit
        // positions between them.
        int endPosition = holders.get(holders.size() - 1).getAdapterPosition();

        //set position to expand relative to
        if(centerPos < startPosition) {
            // With rows 4 to 9 and centerPos 2, the centre becomes 4; with centerPos 12 it becomes
            // 9.
            centerPos = startPosition;
        } else if(centerPos > endPosition) {
            centerPos = endPosition;
        }

        // This is the number of steps needed to reach the farther end. With rows 4 to 9 and centre
        // 6 it is max(2,3) = 3, so the loop visits distances 0 to 3.
        int lengthMax = Math.max(Math.abs(startPosition - centerPos),Math.abs(endPosition - centerPos));

        //for each update calculates new widths and offsets of TouchHolders on the left and on the right from the center index
        animator.addUpdateListener(valueAnimator -> {
            // Fraction runs from 0 to 1, so a row with collapsed width 100 and max width 300 is
            // 200 wide at 0.5.
            float fraction = valueAnimator.getAnimatedFraction();
            // Offsets are rebuilt every frame from per-frame width changes, because
            // View.offsetLeftAndRight moves a view by a relative amount rather than to a fixed
            // place.
            OffsetInfo offsets = new OffsetInfo();
            for(int i = 0;i <= lengthMax; i++) {
                if(i == 0) {
                    int pos = centerPos;
                    UserTouchHolder viewHolder = touchHolderByPos.get(pos);
                    int width = (int)((viewHolder.getMaxWidth() - collapsedWidth)*fraction)+collapsedWidth;
                    // The centre row's growth this frame seeds the left and right offsets through
                    // the anchor type.
                    int diffLen = width - widthByIndex.get(pos);
                    offsets = createOffsetByCenterView(diffLen, anchorType);
                    setWidthAndOffset(viewHolder,width,offsets.leftOffset);
                    widthByIndex.put(pos,width);
                } else {
                    int leftPos = centerPos - i;
                    // Left rows are visited nearest first. Each row's own growth is subtracted
                    // before its offset is applied, so its right edge stays against the row nearer
                    // the centre.
                    if(leftPos >= startPosition && touchHolderByPos.get(leftPos) != null) {
                        UserTouchHolder viewHolder = touchHolderByPos.get(leftPos);
                        // A view with no parent is not laid out, so it is only marked not
                        // collapsed instead of being resized.
                        if(viewHolder.getItemView().getParent() != null) {
                            int width = (int) ((viewHolder.getMaxWidth() - collapsedWidth) * fraction) + collapsedWidth;

                            int diffLen = width - widthByIndex.get(leftPos);

                            offsets.shiftLeft(diffLen);
                            setWidthAndOffset(viewHolder, width, offsets.leftOffset);
                            widthByIndex.put(leftPos, width);
                        } else {
                            //view is detached from its parent, so we just mark it as not collapsed
                            viewHolder.setCollapsed(false);
                        }
                    }

                    int rightPos = centerPos + i;
                    // Right rows take the current offset before adding their own growth, because
                    // their left edge only has to clear the rows nearer the centre.
                    if(rightPos <= endPosition) {
                        UserTouchHolder viewHolder = touchHolderByPos.get(rightPos);
                        if(viewHolder != null) {
                            if (viewHolder.getItemView().getParent() != null) {
                                int width = (int) ((viewHolder.getMaxWidth() - collapsedWidth) * fraction) + collapsedWidth;

                                int diffLen = width - widthByIndex.get(rightPos);
                                setWidthAndOffset(viewHolder, width, offsets.rightOffset);
                                offsets.shiftRight(diffLen);
                                widthByIndex.put(rightPos, width);
                            } else {
                                //view is detached from its parent, so we just mark it as not collapsed
                                viewHolder.setCollapsed(false);
                            }
                        }
                    }
                }
            }
        });
        //adds call back when animation is end
        animator.addListener(new AnimatorListenerAdapter() {
            // Cancel and end both run onFinish, so the holders become recyclable again however the
            // animation stops.
            @Override
            public void onAnimationCancel(Animator animation) {
                onFinish(holders);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                onFinish(holders);
            }
        });
        animator.start();
    }

    /**
     * Finishes all animations on each holder
     */
    protected void onFinish(List<UserTouchHolder> holders) {
        // finishAnimation clears each holder's collapsed flag and shift and lets it recycle.
        // onChildExpandFinished is called only if the adapter implements ItemTouchHelperAdapter.
        ArrayUtils.forEach(holders,UserTouchHolder::finishAnimation);
        //notify adapter that expanding is finished
        Executor.doIfCast(recyclerView.getAdapter(), ItemTouchHelperAdapter.class, ItemTouchHelperAdapter::onChildExpandFinished);
    }

    /**
     * Generates offsets for neighbour views
     */
    protected OffsetInfo createOffsetByCenterView(int rightOffset, AnimationAnchorType anchorType) {
        // The parameter is the centre row's growth. CENTER splits it between both sides with
        // integer division, so 7 gives left -3 and right 3. LEFT pushes only the right rows and
        // RIGHT only the left rows.
        OffsetInfo offsetInfo = new OffsetInfo();
        switch (anchorType) {
            case CENTER:
                offsetInfo.leftOffset = -rightOffset/2;
                offsetInfo.rightOffset = rightOffset/2;
                break;
            case LEFT:
                offsetInfo.rightOffset = rightOffset;
                break;
            case RIGHT:
                offsetInfo.leftOffset = -rightOffset;
                break;
        }
        return offsetInfo;
    }

    /**
     * Changes width of the expand view and offsets the item view horizontally
     */
    protected void setWidthAndOffset(ExpandableItem item, int width, int translation) {
        View translationView = item.getExpandView();
        // A collapse may have hidden the expand view, so it is made visible before it is resized.
        if(translationView.getVisibility() != View.VISIBLE) {
            translationView.setVisibility(View.VISIBLE);
        }
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) translationView.getLayoutParams();
        params.width = width;
        translationView.setLayoutParams(params);
        // The shift moves the whole item view, relative to its current left edge.
        item.getItemView().offsetLeftAndRight(translation);
    }

    /**
     * Running offsets for one frame: leftOffset for rows left of the centre, rightOffset for rows
     * right of it.
     */
    class OffsetInfo {
        public int leftOffset = 0;
        public int rightOffset = 0;

        public void shiftLeft(int diffLen) {
            leftOffset -= diffLen;
        }

        public void shiftRight(int diffLen) {
            rightOffset += diffLen;
        }
    }
}
