/*
 * Draws a divider once per frame between each pair of on-screen neighbours where a leading entry
 * is followed by a non-leading one. Adjacent children are checked to be consecutive adapter
 * positions. The line is centred in the gap between them and spans the first child's height.
 */
package com.talrivel.video.views.effects;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.talrivel.video.data.models.effects.IBaseEffect;
import com.talrivel.video.data.models.effects.MyMusicEffects;
import com.talrivel.video.data.models.effects.NoMusicEffects;
import com.utils.executor.Executor;

import java.util.List;

/**
 * Draws a vertical line on the music list between the leading entries (no music, my music) and
 * the genres, in the middle of the gap that the list's spacing leaves there.
 */
public class VerticalDivider extends RecyclerView.ItemDecoration {

    /**
     * With no drawable set, onDraw draws nothing.
     */
    @Nullable
    private Drawable divider;

    public void setDivider(@Nullable Drawable divider) {
        this.divider = divider;
    }

    private static boolean isLeading(IBaseEffect effect) {
        return effect instanceof NoMusicEffects || effect instanceof MyMusicEffects;
    }

    @Override
    public void onDraw(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Read into a local once so the null check and the drawing use the same drawable.
        Drawable divider = this.divider;
        EffectsAdapter adapter = Executor.getIfCast(parent.getAdapter(), EffectsAdapter.class);
        if (divider == null || adapter == null) {
            return;
        }
        List<IBaseEffect> effects = adapter.getEffects();
        // Each child is paired with the next one, so the loop stops one child before the end.
        for (int i = 0; i < parent.getChildCount() - 1; i++) {
            View child = parent.getChildAt(i);
            View next = parent.getChildAt(i + 1);
            int position = parent.getChildAdapterPosition(child);
            int nextPosition = parent.getChildAdapterPosition(next);
            // Children that are not consecutive adapter positions (for example during animations
            // or removals), or positions beyond the entries, are skipped.
            if (position < 0 || nextPosition != position + 1 || nextPosition >= effects.size()) {
                continue;
            }
            if (isLeading(effects.get(position)) && !isLeading(effects.get(nextPosition))) {
                // A drawable with no intrinsic width (0 or -1) is still drawn 1 px wide.
                int width = Math.max(divider.getIntrinsicWidth(), 1);
                // For example, a child ending at 200 and a neighbour starting at 216 give x = 208.
                // A width of 2 then gives bounds from 207 to 209.
                int x = (child.getRight() + next.getLeft()) / 2;
                divider.setBounds(x - width / 2, child.getTop(), x - width / 2 + width, child.getBottom());
                divider.draw(canvas);
            }
        }
    }
}
