package com.talrivel.video.views.adapters;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talrivel.video.recyclerview.IRecyclableObject;
import com.utils.executor.Executor;

/**
 * Adapter that knows the list it is attached to and lets each recycled holder release what it
 * holds (holders that are IRecyclableObject).
 */
public abstract class ReleasableRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /**
     * The list this adapter is attached to, or null while it is not attached.
     */
    protected RecyclerView recyclerView;

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        // Only the list it is attached to clears the reference.
        if (this.recyclerView == recyclerView) {
            this.recyclerView = null;
        }
        super.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public void onViewRecycled(@NonNull VH holder) {
        // setAdapter(null) and swapping adapters recycle every view too, so holders are released
        // when the list lets the adapter go as well.
        Executor.doIfCast(holder, IRecyclableObject.class, IRecyclableObject::onRecycle);
        super.onViewRecycled(holder);
    }
}
