/*
 * Drives drag-and-drop reordering in a RecyclerView by answering the touch helper's callbacks and
 * forwarding events to an ItemTouchHelperAdapter. A move is accepted only between holders of the
 * same view type whose target allows it. Accepted moves, dismissals, child-moving and
 * moved-out-of-place events go to the adapter through Executor.doSafe. Holders implementing
 * ItemTouchHelperViewHolder are told when they are selected, when clearing starts and when it
 * ends, but only while they still have an adapter position. A swiped item fades with distance, and
 * edge auto-scroll runs at a tenth of the default speed.
 */
package com.talrivel.video.recyclerview.dragndrop.itemtouchhelper;

import android.graphics.Canvas;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talrivel.video.recyclerview.dragndrop.animation.ExpandableItem;
import com.utils.executor.Executor;
import com.utils.runnable.ObjRunnable2;

public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {

    public static final float ALPHA_FULL = 1.0f;

    /**
     * Receives every accepted move, dismissal and child-moving event, and is set once in the
     * constructor.
     */
    private final ItemTouchHelperAdapter mAdapter;

    public SimpleItemTouchHelperCallback(ItemTouchHelperAdapter adapter){
        mAdapter = adapter;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Drag in all four directions (up | down | left | right), no swipe
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            final int swipeFlags = 0;
            final int dragFlags = 15;
            return makeMovementFlags(dragFlags, swipeFlags);
        } else {
            final int dragFlags = 15;
            final int swipeFlags = 0;
            return makeMovementFlags(dragFlags, swipeFlags);
        }


    }

    @Override
    public boolean onMove(RecyclerView recyclerView,
                          RecyclerView.ViewHolder source,
                          RecyclerView.ViewHolder target) {
        // Returning false leaves the dragged item where it is, so items are only reordered among
        // holders of the same view type.
        if (source.getItemViewType() != target.getItemViewType()) {
            return false;
        }
        // An ExpandableItem target can veto the drop through canBeTarget, and a vetoed target
        // reports no move to the adapter.
        if (target instanceof ExpandableItem) {
            if (!((ExpandableItem) target).canBeTarget()) {
                return false;
            }
        }
        Executor.doSafe(() -> {
            mAdapter.onItemMove(source, target);
        });
        // Returns true once the adapter call has been issued, so the helper treats the swap as
        // performed.
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // Dismissal is forwarded by adapter position only, so a holder that has already lost its
        // position is ignored.
        doIfHasPosition(viewHolder, (h, position) -> {
            mAdapter.onItemDismiss(position);
        });
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public void onChildDraw (Canvas c, RecyclerView recyclerView,
                             RecyclerView.ViewHolder viewHolder, float dX, float dY,
                             int actionState, boolean isCurrentlyActive) {
        // 1 is the swipe action state
        if (actionState != 1)
            super.onChildDraw (c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        else {
            float translationX = dX;
            // Opacity falls linearly with swipe distance in either direction: on a 400 px wide
            // item, dX = -100 gives alphaWidth 0.25 and alpha 0.75, and a full-width swipe reaches
            // 0.
            float alpha = Math.abs(dX);
            final float alphaWidth = (1.0f * alpha / viewHolder.itemView.getWidth());
            alpha = ALPHA_FULL - alphaWidth;
            viewHolder.itemView.setAlpha(alpha);
            viewHolder.itemView.setTranslationX(translationX);
        }
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // We only want the active item (0 is the idle action state)
        if (actionState != 0) {
            // Only holders of this interface are notified, and only while they still have an
            // adapter position.
            if (viewHolder instanceof ItemTouchHelperViewHolder) {
                doIfHasPosition(viewHolder, (h, position) -> {
                    ((ItemTouchHelperViewHolder) h).onItemSelected();
                });
            }
        }

        // The superclass is called after the notification, for the idle state as well as active
        // ones.
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearViewStarted(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearViewStarted(recyclerView, viewHolder);

        if (viewHolder instanceof ItemTouchHelperViewHolder) {
            doIfHasPosition(viewHolder, (h ,position) -> {
                // Tell the view holder it's starting to restore the idle state
                ((ItemTouchHelperViewHolder) h).onItemClearStarted();
            });
        }
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Alpha is restored here because onChildDraw lowers it during a swipe, and the view may
        // later be rebound to another item.
        viewHolder.itemView.setAlpha(ALPHA_FULL);

        if (viewHolder instanceof ItemTouchHelperViewHolder) {
            doIfHasPosition(viewHolder, (h, position) -> {
                // Tell the view holder it's time to restore the idle state
                ((ItemTouchHelperViewHolder) h).onItemClear();
            });
        }
    }

    @Override
    public void onChildMoving(final RecyclerView.ViewHolder viewHolder) {
        Executor.doSafe(()->{
            mAdapter.onChildMoving(viewHolder);
        });
    }


    @Override
    public void onChildMovedOutOfPlace(final RecyclerView.ViewHolder viewHolder) {
        // Holders that are not expandable produce no adapter notification for this event.
        if (viewHolder instanceof ExpandableItem) {
            Executor.doSafe(()->{
                ((ExpandableItem) viewHolder).collapseAll();
                // The adapter is notified only after the item's children have been collapsed.
                mAdapter.onChildMovedOutOfPlace(viewHolder);
            });
        }
    }

    @Override
    public boolean allowSelectChild(RecyclerView.ViewHolder viewHolder) {
        // Expandable holders decide whether they may be picked up, and all other holders always
        // can.
        if (viewHolder instanceof ExpandableItem) {
            return ((ExpandableItem) viewHolder).allowSelect();
        }
        return true;
    }

    @Override
    public int interpolateOutOfBoundsScroll(RecyclerView recyclerView,
                                            int viewSize,
                                            int viewSizeOutOfBounds,
                                            int totalSize,
                                            long msSinceStartScroll) {
        int scrollSpeed = super.interpolateOutOfBoundsScroll(recyclerView, viewSize, viewSizeOutOfBounds, totalSize, msSinceStartScroll);
        final int minScroll = 1;
        // Speeds beyond ±1 are divided by ten with integer truncation, so 25 becomes 2, -37
        // becomes -3 and 5 becomes 0, while -1, 0 and 1 pass unchanged.
        return Math.abs(scrollSpeed) > minScroll ? scrollSpeed / 10 : scrollSpeed;
    }

    /**
     * Runs the callback inside Executor.doSafe with the holder and its current adapter position.
     * It is skipped when getAdapterPosition returns -1, which RecyclerView uses when the holder
     * has no position, for example after removal or while adapter updates are pending.
     */
    protected <T extends RecyclerView.ViewHolder> void doIfHasPosition(T holder, ObjRunnable2<T, Integer> callback) {
        Executor.doSafe(() -> {
            int position = holder.getAdapterPosition();
            if (position > -1) {
                callback.run(holder, position);
            }
        });
    }
}
