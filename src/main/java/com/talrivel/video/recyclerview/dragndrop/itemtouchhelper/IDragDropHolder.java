package com.talrivel.video.recyclerview.dragndrop.itemtouchhelper;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The adapter side of a drag: which position is being dragged (-1 for none) and the list it
 * belongs to.
 */
public interface IDragDropHolder {

    int getDragIndex();

    void setDragIndex(int index);

    RecyclerView getRecyclerView();

    /**
     * The items changed; whoever shows them should refresh.
     */
    void onUpdated();
}
