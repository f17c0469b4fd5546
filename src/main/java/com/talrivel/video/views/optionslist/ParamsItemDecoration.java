/*
 * Gives every item of a RecyclerView the same insets, resolved once from two dimension resources.
 */
package com.talrivel.video.views.optionslist;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.DimenRes;
import androidx.recyclerview.widget.RecyclerView;

import com.utils.ViewUtils;

public class ParamsItemDecoration extends RecyclerView.ItemDecoration
{
    private int padding;
    private int space;

    public ParamsItemDecoration(final Context context, @DimenRes final int paddingRes,
                                @DimenRes final int spaceRes)
    {
        this.padding = ViewUtils.getDimension(context, paddingRes);
        this.space = ViewUtils.getDimension(context, spaceRes);
    }

    @Override
    public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent,
                               final RecyclerView.State state)
    {
        // padding goes on the left and right and space on the top and bottom. In the horizontal
        // options list, two neighbours therefore sit 2×padding apart.
        outRect.set(padding, space, padding, space);
    }
}
