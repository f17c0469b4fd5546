package com.talrivel.video.recyclerview.dragndrop.itemtouchhelper;

import androidx.recyclerview.widget.RecyclerView;

/**
 * What the adapter is told while its items are dragged.
 */
public interface ItemTouchHelperAdapter {

    /**
     * The dragged item moved over another one.
     *
     * @return true when the move was applied
     */
    boolean onItemMove(RecyclerView.ViewHolder fromViewHolder, RecyclerView.ViewHolder toViewHolder);

    void onItemDismiss(int position);

    /**
     * The dragged item was drawn at a new place.
     */
    void onChildMoving(RecyclerView.ViewHolder holder);

    /**
     * The dragged item left its slot for the first time in this drag.
     */
    void onChildMovedOutOfPlace(RecyclerView.ViewHolder holder);

    /**
     * The items have expanded back after the drop.
     */
    void onChildExpandFinished();
}
