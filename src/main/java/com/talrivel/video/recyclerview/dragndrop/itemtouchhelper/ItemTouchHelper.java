package com.talrivel.video.recyclerview.dragndrop.itemtouchhelper;

import android.graphics.Canvas;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.talrivel.video.recyclerview.dragndrop.animation.ExpandableItem;

import java.util.List;

/**
 * The list's ItemTouchHelper with four more hooks on its callback: an item that may refuse to be
 * picked up, each draw of the dragged item, the first time it leaves its slot, and the moment it
 * is let go (before it settles back). While the items collapse under a drag, the dragged item is
 * kept under the finger by its translation shift.
 */
public class ItemTouchHelper extends androidx.recyclerview.widget.ItemTouchHelper {

    private final CallbackWrapper wrapper;

    public ItemTouchHelper(@NonNull Callback callback) {
        this(new CallbackWrapper(callback));
    }

    private ItemTouchHelper(CallbackWrapper wrapper) {
        super(wrapper);
        this.wrapper = wrapper;
    }

    @Override
    public void attachToRecyclerView(@Nullable RecyclerView recyclerView) {
        wrapper.recyclerView = recyclerView;
        super.attachToRecyclerView(recyclerView);
    }

    public abstract static class Callback extends androidx.recyclerview.widget.ItemTouchHelper.Callback {

        /**
         * The dragged item was let go and starts to settle back; it is still drawn where it was
         * dropped.
         */
        public void clearViewStarted(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        }

        /**
         * The dragged item is drawn at a new place.
         */
        public void onChildMoving(RecyclerView.ViewHolder viewHolder) {
        }

        /**
         * The dragged item moved out of its slot, once per drag.
         */
        public void onChildMovedOutOfPlace(RecyclerView.ViewHolder viewHolder) {
        }

        /**
         * False keeps the item from being picked up.
         */
        public boolean allowSelectChild(RecyclerView.ViewHolder viewHolder) {
            return true;
        }
    }

    /**
     * Hands every call to the callback and adds the hooks around them.
     */
    private static class CallbackWrapper extends androidx.recyclerview.widget.ItemTouchHelper.Callback {

        private final Callback callback;
        private RecyclerView recyclerView;

        private RecyclerView.ViewHolder dragged;
        private boolean movedOutOfPlace;

        CallbackWrapper(Callback callback) {
            this.callback = callback;
        }

        /**
         * Runs clearViewStarted once for the item being dragged, if any.
         */
        private void releaseDragged() {
            RecyclerView.ViewHolder released = dragged;
            if (released != null) {
                dragged = null;
                callback.clearViewStarted(recyclerView, released);
            }
        }

        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            return callback.allowSelectChild(viewHolder) ? callback.getMovementFlags(recyclerView, viewHolder) : 0;
        }

        @Override
        public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
            if (actionState == ACTION_STATE_IDLE) {
                releaseDragged();
            } else if (actionState == ACTION_STATE_DRAG && viewHolder != null) {
                dragged = viewHolder;
                movedOutOfPlace = false;
            }
            callback.onSelectedChanged(viewHolder, actionState);
        }

        @Override
        public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            // A detached item is cleared before the selection changes; it is let go first.
            if (viewHolder == dragged) {
                releaseDragged();
            }
            callback.clearView(recyclerView, viewHolder);
        }

        @Override
        public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                                float dX, float dY, int actionState, boolean isCurrentlyActive) {
            if (actionState == ACTION_STATE_DRAG && isCurrentlyActive && viewHolder == dragged) {
                // Out of place once it has moved as far as a move onto a neighbour needs.
                float threshold = callback.getMoveThreshold(viewHolder);
                if (!movedOutOfPlace
                        && (Math.abs(dX) >= viewHolder.itemView.getWidth() * threshold
                        || Math.abs(dY) >= viewHolder.itemView.getHeight() * threshold)) {
                    movedOutOfPlace = true;
                    callback.onChildMovedOutOfPlace(viewHolder);
                }
                callback.onChildMoving(viewHolder);

                if (viewHolder instanceof ExpandableItem) {
                    dX += ((ExpandableItem) viewHolder).getTranslationShift();
                }
            }
            callback.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
            return callback.onMove(recyclerView, viewHolder, target);
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
            callback.onSwiped(viewHolder, direction);
        }

        @Override
        public int convertToAbsoluteDirection(int flags, int layoutDirection) {
            return callback.convertToAbsoluteDirection(flags, layoutDirection);
        }

        @Override
        public boolean canDropOver(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder current, @NonNull RecyclerView.ViewHolder target) {
            return callback.canDropOver(recyclerView, current, target);
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return callback.isLongPressDragEnabled();
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return callback.isItemViewSwipeEnabled();
        }

        @Override
        public int getBoundingBoxMargin() {
            return callback.getBoundingBoxMargin();
        }

        @Override
        public float getSwipeThreshold(@NonNull RecyclerView.ViewHolder viewHolder) {
            return callback.getSwipeThreshold(viewHolder);
        }

        @Override
        public float getMoveThreshold(@NonNull RecyclerView.ViewHolder viewHolder) {
            return callback.getMoveThreshold(viewHolder);
        }

        @Override
        public float getSwipeEscapeVelocity(float defaultValue) {
            return callback.getSwipeEscapeVelocity(defaultValue);
        }

        @Override
        public float getSwipeVelocityThreshold(float defaultValue) {
            return callback.getSwipeVelocityThreshold(defaultValue);
        }

        @Override
        public RecyclerView.ViewHolder chooseDropTarget(@NonNull RecyclerView.ViewHolder selected, @NonNull List<RecyclerView.ViewHolder> dropTargets, int curX, int curY) {
            return callback.chooseDropTarget(selected, dropTargets, curX, curY);
        }

        @Override
        public void onMoved(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, int fromPos,
                            @NonNull RecyclerView.ViewHolder target, int toPos, int x, int y) {
            callback.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);
        }

        @Override
        public void onChildDrawOver(@NonNull Canvas c, @NonNull RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                    float dX, float dY, int actionState, boolean isCurrentlyActive) {
            callback.onChildDrawOver(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }

        @Override
        public long getAnimationDuration(@NonNull RecyclerView recyclerView, int animationType, float animateDx, float animateDy) {
            return callback.getAnimationDuration(recyclerView, animationType, animateDx, animateDy);
        }

        @Override
        public int interpolateOutOfBoundsScroll(@NonNull RecyclerView recyclerView, int viewSize, int viewSizeOutOfBounds,
                                                int totalSize, long msSinceStartScroll) {
            return callback.interpolateOutOfBoundsScroll(recyclerView, viewSize, viewSizeOutOfBounds, totalSize, msSinceStartScroll);
        }
    }
}
