/*
 * Spaces the items of a RecyclerView row by giving each item the same padding on both sides,
 * except that position 0 gets no left padding and the last item no right padding. Changing the
 * padding notifies the adapter of a data change so the offsets are recomputed.
 */
package com.talrivel.video.views.effects;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

class EffectDecoration extends RecyclerView.ItemDecoration {
    private int padding;
    private RecyclerView.Adapter adapter;

    public EffectDecoration(RecyclerView.Adapter adapter, int padding) {
        this.adapter = adapter;
        this.padding = padding;
    }

    public void setPadding(int padding) {
        if (this.padding != padding) {
            this.padding = padding;
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int itemPosition = parent.getChildAdapterPosition(view);
        int itemCount = state.getItemCount();

        int left = padding;
        int right = padding;
        int top = 0;
        int bottom = 0;

        // A one-item list takes this first branch, so its only item keeps its right padding.
        if (itemPosition == 0) {
            left = 0;
        } else if (itemCount > 0 && itemPosition == itemCount - 1) {
            right = 0;
        }
        outRect.set(left, top, right, bottom);
    }
}
