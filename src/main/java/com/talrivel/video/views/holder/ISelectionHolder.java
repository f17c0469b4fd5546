package com.talrivel.video.views.holder;

/**
 * Follows the drag of a timeline item: picked up, let go (still where it was dropped), settled.
 */
public interface ISelectionHolder {

    void onItemSelected(TimelineThumbnailHolder holder);

    void onItemClearStarted(TimelineThumbnailHolder holder);

    void onItemCleared(TimelineThumbnailHolder holder);
}
