/*
 * A Section whose header always uses item_section_header while its items use the layout the
 * subclass passes in. HeaderItem holds the header's title view. ContentItem is the holder for a
 * content row that contains a nested RecyclerView, looked up by the id the caller supplies.
 */
package com.talrivel.video.views;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talrivel.video.R;
import com.talrivel.video.views.sectioned.Section;

/**
 * A section with a title row (item_section_header) above its content.
 */
public abstract class SectionWithHeader extends Section {

    public SectionWithHeader(@LayoutRes int itemResourceId) {
        // The header layout is fixed here, so subclasses choose only the item layout.
        super(R.layout.item_section_header, itemResourceId);
    }

    @Override
    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        return new HeaderItem(view);
    }

    public static class HeaderItem extends RecyclerView.ViewHolder {
        public final TextView headerTitle;

        public HeaderItem(@NonNull View view) {
            super(view);
            // The title is null if item_section_header has no view with this id.
            headerTitle = view.findViewById(R.id.headerTitle);
        }
    }

    /**
     * A content row that holds a list of its own.
     */
    public static class ContentItem extends RecyclerView.ViewHolder {
        private final RecyclerView recyclerView;

        public ContentItem(@NonNull View view, @IdRes int recyclerViewId) {
            super(view);
            // This is null when the row's layout has no view with the given id.
            recyclerView = view.findViewById(recyclerViewId);
        }

        public RecyclerView getRecyclerView() {
            return recyclerView;
        }
    }
}
