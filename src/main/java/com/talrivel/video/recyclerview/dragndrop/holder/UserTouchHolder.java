/*
 * Base RecyclerView holder for rows that can be dragged and that can collapse to a smaller width
 * and expand again. It reads and writes a drag index kept by the adapter, which must implement
 * IDragDropHolder. A broadcast CloseEvent makes each registered holder collapse itself with
 * animation on the UI thread. When a collapsed row is released after a drag, a
 * RecyclerViewItemsAnimator expands all rows around it. A touch listener records where along the
 * row the press landed, which sets how far the row shifts while collapsing.
 */
package com.talrivel.video.recyclerview.dragndrop.holder;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.talrivel.video.recyclerview.IRecyclableObject;
import com.talrivel.video.recyclerview.dragndrop.animation.AnimationAnchorType;
import com.talrivel.video.recyclerview.dragndrop.animation.AnimationOptions;
import com.talrivel.video.recyclerview.dragndrop.animation.ExpandableItem;
import com.talrivel.video.recyclerview.dragndrop.animation.ExpandableItemHelper;
import com.talrivel.video.recyclerview.dragndrop.animation.RecyclerViewItemsAnimator;
import com.talrivel.video.recyclerview.dragndrop.event.CloseEvent;
import com.talrivel.video.recyclerview.dragndrop.itemtouchhelper.IDragDropHolder;
import com.talrivel.video.recyclerview.dragndrop.itemtouchhelper.ItemTouchHelperViewHolder;
import com.talrivel.video.recyclerview.dragndrop.list.RecyclerViewHelper;
import com.utils.executor.EventsController;
import com.utils.executor.Executor;
import com.utils.executor.IEventHolder;

public abstract class UserTouchHolder extends RecyclerView.ViewHolder
        implements ItemTouchHelperViewHolder, ExpandableItem, IRecyclableObject {
    protected IDragDropHolder dragDropHolder;
    protected IEventHolder closeEvent;
    private boolean isCollapsed = false;
    /**
     * Press X as a fraction of the row width; it is 0 when nothing has been recorded or the row
     * had no width.
     */
    private float touchFraction;
    private int translationShiftX;
    /**
     * Starts as LEFT and is replaced on release by the anchor found for this row; closeSelf passes
     * the current value.
     */
    private AnimationAnchorType anchorType = AnimationAnchorType.LEFT;
    private int maxWidth;
    private int minWidth;

    public UserTouchHolder(RecyclerView.Adapter adapter, View itemView, int initWidth) {
        super(itemView);
        this.dragDropHolder = Executor.getIfCastOrThrow(adapter, IDragDropHolder.class);
        // Both widths start at initWidth until they are set separately.
        this.maxWidth = this.minWidth = initWidth;
    }

    /**
     * Close current item view
     * @param animate if true view will be collapsed by animation, otherwise it will be just collapsed with no animation
     */
    protected void closeSelf(boolean animate) {
        isCollapsed = true;
        // The drag index is passed as the centre index, so only the dragged row gets a translation
        // shift while collapsing.
        ExpandableItemHelper.closeW(this, animate, new AnimationOptions(dragDropHolder.getDragIndex(), false, anchorType, getCollapsedSize()));
    }

    /**
     * Registers the close event and the touch listener of the touch view
     */
    public void bind(int position) {
        // The event is registered once per binding life; onRecycle clears closeEvent so the next
        // bind registers again. The handler calls closeSelf through runInUIThread because it
        // changes views.
        if(closeEvent == null) {
            EventsController.register(closeEvent = EventsController.createEvent(this, CloseEvent.class, (event, model) -> Executor.runInUIThread(()->model.closeSelf(true)),true).resume());
        }
        getTouchView().setOnTouchListener((view, event) -> {
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                // A press at x 75 on a 300-wide row gives 0.25; a zero width gives 0 rather than
                // dividing by zero.
                touchFraction = itemView.getWidth() > 0 ? event.getX()/itemView.getWidth() : 0;
            }
            // Returning false leaves the touch to the view's other handlers.
            return false;
        });
    }

    public void setMinWidth(int initWidth) {
        this.minWidth = initWidth;
    }

    public void setMaxWidth(int width) {
        this.maxWidth = width;
    }

    protected void bindWidth() {
        ViewGroup.LayoutParams minWidthViewParams = getMinWidthView().getLayoutParams();
        // Params are set only when the width differs, so an unchanged bind requests no new layout.
        if(minWidthViewParams.width != getMinWidth()) {
            minWidthViewParams.width = getMinWidth();
            getMinWidthView().setLayoutParams(minWidthViewParams);
        }
        ViewGroup.LayoutParams expandViewParams = getExpandView().getLayoutParams();
        if(expandViewParams.width != getMaxWidth()) {
            expandViewParams.width = getMaxWidth();
            getExpandView().setLayoutParams(expandViewParams);
        }
        int indexDrag = dragDropHolder.getDragIndex();
        // While a row is being dragged, the expand view stays hidden so rebound rows match the
        // collapsed ones; otherwise the row is marked expanded and shown.
        if(indexDrag > -1) {
            ExpandableItemHelper.hideExpandedView(this);
        } else {
            isCollapsed = false;
            ExpandableItemHelper.showExpandedView(this);
        }
    }

    @Override
    public View getItemView() {
        return itemView;
    }

    @Override
    public float getTouchFraction() {
        return touchFraction;
    }

    @Override
    public void setTranslationShift(int shift) {
        this.translationShiftX = shift;
    }

    @Override
    public int getTranslationShift() {
        return translationShiftX;
    }

    @Override
    public float updateStartX(float startX, int shift) {
        // A collapsed row keeps startX; an expanded row subtracts the shift.
        return isCollapsed ? startX : (startX - shift);
    }

    @Override
    public void setCollapsed(boolean collapsed) {
        this.isCollapsed = collapsed;
    }

    @Override
    public boolean isCollapsed() {
        return isCollapsed;
    }

    @Override
    public void collapseAll() {
        EventsController.sendEvent(new CloseEvent());
    }

    @Override
    public int getMinWidth() {
        return minWidth;
    }

    @Override
    public int getMaxWidth() {
        return maxWidth;
    }

    @Override
    public void onItemSelected() {
        // Selecting this row records its position as the drag index.
        dragDropHolder.setDragIndex(getAdapterPosition());
    }

    @Override
    public void onItemClearStarted() {
    }

    @Override
    public void onItemClear() {
        // Clearing the drag index first means rows bound from here on show their expand view.
        dragDropHolder.setDragIndex(-1);
        onClearFinished();
        // Expansion runs only if this row was collapsed, centred on its current position with the
        // anchor chosen for it.
        if(isCollapsed) {
            int centerPos = getAdapterPosition();
            anchorType = RecyclerViewHelper.findAnchorTypeByItem(dragDropHolder.getRecyclerView(),centerPos, getCollapsedSize());
            new RecyclerViewItemsAnimator(centerPos,anchorType,dragDropHolder.getRecyclerView(),getCollapsedSize()).expandItems();
        }
    }

    @Override
    public void onClearFinished() {
        touchFraction = 0.0f;
        translationShiftX = 0;
    }

    @Override
    public void onRecycle() {
       // Clearing closeEvent after unregistering lets the next bind register a fresh event.
       EventsController.unregister(closeEvent);
       EventsController.unregisterHolder(this);
       closeEvent = null;
    }

    public void finishAnimation() {
        setCollapsed(false);
        onClearFinished();
        // Undoes the setIsRecyclable(false) applied by RecyclerViewItemsAnimator.
        setIsRecyclable(true);
    }

    public abstract View getTouchView();

    public abstract int getCollapsedSize();

    @Override
    public abstract View getExpandView();

    @Override
    public abstract View getMinWidthView();

    @Override
    public boolean allowSelect() {
        return false;
    }

    @Override
    public RecyclerView.ViewHolder getViewHolder() {
        return this;
    }

    @Override
    public boolean canBeTarget() {
        return false;
    }
}
