package com.talrivel.video.recyclerview.dragndrop.itemtouchhelper;

/**
 * What a holder is told about its own drag.
 */
public interface ItemTouchHelperViewHolder {

    /**
     * The item was picked up.
     */
    void onItemSelected();

    /**
     * The item was let go; it is still where it was dropped.
     */
    void onItemClearStarted();

    /**
     * The item has settled back into the list.
     */
    void onItemClear();

    /**
     * The drag state of the holder has been reset.
     */
    void onClearFinished();
}
