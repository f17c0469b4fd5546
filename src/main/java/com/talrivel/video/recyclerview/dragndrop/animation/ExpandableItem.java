package com.talrivel.video.recyclerview.dragndrop.animation;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A list item that collapses to a small width while another item is dragged and expands back
 * afterwards. The expand view carries the full width; the min-width view keeps the collapsed one.
 */
public interface ExpandableItem {

    View getItemView();

    RecyclerView.ViewHolder getViewHolder();

    /**
     * Where the last touch went down, as a share of the item's width (0 at the left edge).
     */
    float getTouchFraction();

    /**
     * How far the item has to move right so the point under the finger stays under it while the
     * item collapses.
     */
    void setTranslationShift(int shift);

    int getTranslationShift();

    /**
     * The start x of a drag corrected by the shift.
     */
    float updateStartX(float startX, int shift);

    void setCollapsed(boolean collapsed);

    boolean isCollapsed();

    /**
     * Collapses every item of the list.
     */
    void collapseAll();

    int getMinWidth();

    int getMaxWidth();

    View getExpandView();

    View getMinWidthView();

    /**
     * Whether the item can be picked up and dragged.
     */
    boolean allowSelect();

    /**
     * Whether a dragged item can be dropped on this one.
     */
    boolean canBeTarget();
}
