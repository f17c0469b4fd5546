package com.talrivel.video.views.sectioned;

import android.view.View;

import androidx.annotation.LayoutRes;
import androidx.recyclerview.widget.RecyclerView;

/**
 * One section of a SectionedRecyclerViewAdapter: an optional header row followed by the
 * section's content rows, each row inflated from the section's layouts.
 */
public abstract class Section {

    public interface OnClickListener {
        void onClick(View view, Section section, int position);
    }

    public interface OnLongClickListener {
        void onLongClick(View view, Section section, int position);
    }

    @LayoutRes
    private final int headerResourceId;
    @LayoutRes
    private final int itemResourceId;

    /**
     * @param headerResourceId the header row's layout, 0 for a section without header
     * @param itemResourceId   the layout of each content row
     */
    protected Section(@LayoutRes int headerResourceId, @LayoutRes int itemResourceId) {
        this.headerResourceId = headerResourceId;
        this.itemResourceId = itemResourceId;
    }

    public boolean hasHeader() {
        return headerResourceId != 0;
    }

    @LayoutRes
    public int getHeaderResourceId() {
        return headerResourceId;
    }

    @LayoutRes
    public int getItemResourceId() {
        return itemResourceId;
    }

    /**
     * The number of content rows, not counting the header.
     */
    public abstract int getContentItemsTotal();

    /**
     * The number of rows the section takes in the list, header included.
     */
    public final int getSectionItemsTotal() {
        return getContentItemsTotal() + (hasHeader() ? 1 : 0);
    }

    /**
     * Sections with a header give its holder here.
     */
    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        throw new UnsupportedOperationException("Section has no header holder");
    }

    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
    }

    public abstract RecyclerView.ViewHolder getItemViewHolder(View view);

    /**
     * @param position the row's position among the section's content rows
     */
    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);
}
