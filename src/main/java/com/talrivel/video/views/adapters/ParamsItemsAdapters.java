package com.talrivel.video.views.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talrivel.video.R;
import com.utils.ArrayUtils;
import com.utils.executor.Executor;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The ParamsItemsAdapters class is a RecyclerView Adapter for special parameters.
 * @param <T> - The object type of the items in the items adapter.
 */
public abstract class ParamsItemsAdapters<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * -1 means no item has been measured yet. centerItemRef holds an item whose centering waits
     * for that width.
     */
    private final AtomicInteger itemWidth = new AtomicInteger(-1);
    private final AtomicReference<T> centerItemRef = new AtomicReference<>();
    private RecyclerView recyclerView;

    public ParamsItemsAdapters(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    /**
     * Returns The amount of items in the adapter.
     * @return - The number of items in the adapter.
     */
    @Override
    public abstract int getItemCount();

    /**
     * Creates view holder.
     * @param parent   - The parent to which the view holder is attached.
     * @param viewType - The type of the view to be created.
     * @return - The newly created ViewHolder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new ParamsItemsAdapters.ItemViewHolder(inflater.inflate(R.layout.item_param_view, parent, false));
    }

    /**
     * Binds data to the view holder.
     * @param holder   The view holder to bind.
     * @param position The position of the item in the list.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only the first measured holder sets the width. The check is repeated inside because
        // several holders can be bound before any size callback runs.
        if (itemWidth.get() < 0) {
            Executor.runOnViewSize(holder.itemView, v -> {
                if (itemWidth.get() < 0) {
                    itemWidth.set(v.getWidth());
                    // The deferred scrollToCenter runs once and is then cleared, so a later
                    // measurement cannot repeat it.
                    Executor.doIfExists(centerItemRef.get(), this::scrollToCenter);
                    centerItemRef.set(null);
                }
            });
        }
    }

    /**
     * Clears data from the adapter.
     */
    public void clear() {
        clearData();
        notifyDataSetChanged();
    }

    /**
     * Notifies all items of changes.
     */
    public void notifyAllItems() {
        // Each position is notified on its own instead of through notifyDataSetChanged.
        for (int i = 0; i < getItemCount(); i++) {
            notifyItemChanged(i);
        }
    }

    /**
     * Retrieves an item from the adapter's data set.
     * @param position The position of the item in the data set.
     * @return The item at the specified position.
     */
    public abstract T getItem(int position);

    /**
     * Clears data from the adapter.
     */
    protected abstract void clearData();

    /**
     * The ItemViewHolder class is the view holder for items in the adapter.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public ItemViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Finds the first item in the adapter's data set that matches a condition.
     * @param findFirstCondition A condition that items must meet to be matched.
     */
    protected void findFirst(ArrayUtils.FilterIterable<T> findFirstCondition) {
        // The search stops at the first item whose condition returns true. All the work happens
        // inside the condition, and nothing is returned.
        for (int i = 0; i < getItemCount(); i++) {
            T item = getItem(i);
            if (findFirstCondition.isAccept(item, i)) {
                break;
            }
        }
    }

    /**
     * Scrolls to the specified item.
     * @param item The item to scroll to.
     */
    public void scrollTo(T item) {
        findFirst((t, index)->{
            // Items are matched by identity, not equals(), so an equal but distinct object is
            // never found.
            if (t == item) {
                recyclerView.scrollToPosition(index);
                return true;
            }
            return false;
        });
    }

    /**
     * Scrolls the RecyclerView to center an item.
     * @param item The item to be centered.
     */
    public void scrollToCenter(T item) {
        findFirst((t, index)->{
            if (t == item) {
                int width = itemWidth.get();
                if (width > 0) {
                    // Only a LinearLayoutManager supports scrolling with an offset. With any other
                    // manager nothing happens.
                    Executor.doIfCast(recyclerView.getLayoutManager(), LinearLayoutManager.class, llm -> {
                        int offsetWidth = recyclerView.getWidth() - recyclerView.getPaddingLeft() - recyclerView.getPaddingRight();
                        // The offset puts the item in the middle of the padded area. Width 1080,
                        // no padding and item width 200 give (1080 - 200) / 2 = 440.
                        int scrollOffset = (offsetWidth - width) / 2;
                        llm.scrollToPositionWithOffset(index, scrollOffset);
                    });
                } else {
                    // The width is still unknown, so the item is remembered and brought into view
                    // with a plain scroll. When a holder is measured, the bind callback centers
                    // it.
                    centerItemRef.set(item);
                    recyclerView.scrollToPosition(index);
                }
                return true;
            }
            return false;
        });
    }
}
