package com.talrivel.video.recyclerview;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.annotation.DimenRes;
import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.utils.ViewUtils;

/**
 * Spacing of the suggestion cards in their horizontal list. Small cards are spaced evenly. A large
 * card (the only suggestions, no films yet) is centred in the list and set on the same spot as the
 * home screen's placeholder image and outline: a square of the placeholder size whose centre lies
 * at the guideline's fraction of the content layout's height.
 */
public class SuggestionsDecoration extends RecyclerView.ItemDecoration {

    private final boolean isLarge;
    private final int space;
    private final int spaceLarge;
    private final int placeholderImageSize;
    private final float guidelineBias;
    @IdRes
    private final int rootLayoutId;
    @IdRes
    private final int contentLayoutId;

    public SuggestionsDecoration(@NonNull RecyclerView recyclerView,
                                 boolean isLarge,
                                 @DimenRes int spaceRes,
                                 @DimenRes int spaceLargeRes,
                                 @DimenRes int placeholderImageSizeRes,
                                 @DimenRes int guidelineBiasRes,
                                 @IdRes int rootLayoutId,
                                 @IdRes int contentLayoutId) {
        Context context = recyclerView.getContext();
        this.isLarge = isLarge;
        this.space = ViewUtils.getDimension(context, spaceRes);
        this.spaceLarge = ViewUtils.getDimension(context, spaceLargeRes);
        this.placeholderImageSize = ViewUtils.getDimension(context, placeholderImageSizeRes);
        this.guidelineBias = ViewUtils.getDimensionAsFloat(context, guidelineBiasRes);
        this.rootLayoutId = rootLayoutId;
        this.contentLayoutId = contentLayoutId;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        int last = state.getItemCount() - 1;

        if (!isLarge) {
            outRect.left = position == 0 ? space : 0;
            outRect.right = space;
            return;
        }

        // The list's width is the layout manager's, which is known while it measures its rows.
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        int listWidth = layoutManager != null ? layoutManager.getWidth() : parent.getWidth();
        ViewGroup.LayoutParams params = view.getLayoutParams();
        int itemWidth = params.width > 0 ? params.width : view.getMeasuredWidth();
        int itemHeight = params.height > 0 ? params.height : view.getMeasuredHeight();

        int sideSpace = Math.max(0, (listWidth - itemWidth) / 2);
        outRect.left = position == 0 ? sideSpace : spaceLarge;
        outRect.right = position == last ? sideSpace : 0;

        View contentLayout = findContentLayout(parent);
        if (contentLayout != null) {
            // The outline's top, then the card centred in the outline, in the content layout's
            // coordinates; the list's own distance from the content layout's top is taken off.
            int outlineTop = Math.round(contentLayout.getHeight() * guidelineBias) - placeholderImageSize / 2;
            int cardTop = outlineTop + (placeholderImageSize - itemHeight) / 2;
            outRect.top = Math.max(0, cardTop - getTopIn(parent, contentLayout));
        }
    }

    private View findContentLayout(@NonNull RecyclerView parent) {
        View rootLayout = parent.getRootView().findViewById(rootLayoutId);
        return rootLayout != null ? rootLayout.findViewById(contentLayoutId) : null;
    }

    /**
     * The view's top in the ancestor's coordinates, from the tops of the views between them.
     */
    private static int getTopIn(@NonNull View view, @NonNull View ancestor) {
        int top = 0;
        View current = view;
        while (current != ancestor) {
            top += current.getTop();
            ViewParent viewParent = current.getParent();
            if (!(viewParent instanceof View)) {
                return 0;
            }
            current = (View) viewParent;
        }
        return top;
    }
}
