package com.talrivel.video.views.holder;

import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Finds the timeline item under the centre line and where the line crosses it.
 */
public class HoldersHelper {

    /**
     * The holder whose item, widened by half the padding on each side, holds x = centerX. The gap
     * between two items belongs half to each of them, so a centre line in a gap still finds one.
     * Null when no laid-out item is there.
     */
    @Nullable
    public static RecyclerView.ViewHolder getCenterViewHolder(RecyclerView recyclerView, int centerX, int padding) {
        final int halfPadding = padding / 2;
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            int left = child.getLeft() - halfPadding;
            int right = child.getRight() + halfPadding;
            if (left <= centerX && centerX <= right) {
                return recyclerView.getChildViewHolder(child);
            }
        }
        return null;
    }

    /**
     * The share (0..1) of the holder's item that lies left of x = centerX. An item that is not
     * measured yet counts as thumbSize wide. For example, an item from 100 to 300 with the centre
     * at 150 gives 0.25; a centre in the gap before or after the item gives 0 or 1.
     */
    public static float getViewHolderCenterPartX(RecyclerView.ViewHolder holder, int centerX, int thumbSize, int itemCount, RecyclerView recyclerView) {
        View itemView = holder.itemView;
        int width = itemView.getWidth() > 0 ? itemView.getWidth() : thumbSize;
        if (width <= 0) {
            return 0f;
        }
        float part = (centerX - itemView.getLeft()) / (float) width;
        return Math.max(0f, Math.min(1f, part));
    }
}
