package com.talrivel.video.fragments.selected;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Even gaps between the cells of a grid, and a wider padding around rows that fill the whole
 * width (section headers).
 */
public class ItemDecoration extends RecyclerView.ItemDecoration {

    private final int spanCount;
    private final int itemsPadding;
    private final int headerPadding;

    public ItemDecoration(int spanCount, int itemsPadding, int headerPadding) {
        this.spanCount = spanCount;
        this.itemsPadding = itemsPadding;
        this.headerPadding = headerPadding;
    }

    /**
     * A cell in column c of n gets c*p/n on its left and p-(c+1)*p/n on its right, so every gap
     * between two cells is p wide and the outer edges get none.
     */
    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (!(view.getLayoutParams() instanceof GridLayoutManager.LayoutParams)) {
            return;
        }
        GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams) view.getLayoutParams();
        if (params.getSpanSize() == spanCount) {
            outRect.set(headerPadding, headerPadding, headerPadding, headerPadding);
            return;
        }
        int column = params.getSpanIndex();
        outRect.left = column * itemsPadding / spanCount;
        outRect.right = itemsPadding - (column + 1) * itemsPadding / spanCount;
        outRect.bottom = itemsPadding;
    }
}
