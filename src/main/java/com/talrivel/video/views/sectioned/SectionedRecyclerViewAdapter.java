/*
 * Maps flat list positions onto the sections in insertion order. getItemCount sums each section's
 * rows, while getItemViewType and onBindViewHolder walk the sections until the running start plus
 * a section's total passes the position. A view type packs the owning section's base with a
 * header-or-row offset, and onCreateViewHolder splits it again to inflate that section's layout
 * and ask the section for a holder. addSection fills the sections map and the base map together.
 */
package com.talrivel.video.views.sectioned;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Adapter that lists its sections one after the other, in the order they were added, each keyed by
 * a tag. Each section that is added gets view types of its own, so the rows of a rebuilt section
 * get holders of their own, not the ones its earlier section set up.
 */
public class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Each section owns VIEW_TYPE_QTY consecutive view types: base + VIEW_TYPE_HEADER for its
     * header and base + VIEW_TYPE_ITEM for its content rows.
     */
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_ITEM = 1;
    private static final int VIEW_TYPE_QTY = 2;

    private final LinkedHashMap<String, Section> sections = new LinkedHashMap<>();
    private final Map<String, Integer> sectionViewTypes = new HashMap<>();
    /**
     * Counts every addSection call, replacements of a tag included, so a re-added tag gets a fresh
     * base: the third call gets base 4.
     */
    private int addedSections;

    public void addSection(@NonNull String tag, @NonNull Section section) {
        sections.put(tag, section);
        sectionViewTypes.put(tag, addedSections++ * VIEW_TYPE_QTY);
    }

    @Nullable
    public Section getSection(@NonNull String tag) {
        return sections.get(tag);
    }

    /**
     * The sections by tag, in list order; changes to the map change the list.
     */
    @NonNull
    public Map<String, Section> getSectionsMap() {
        return sections;
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (Section section : sections.values()) {
            count += section.getSectionItemsTotal();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int start = 0;
        for (Map.Entry<String, Section> entry : sections.entrySet()) {
            Section section = entry.getValue();
            int total = section.getSectionItemsTotal();
            if (position < start + total) {
                // Example: section A with a header and 3 rows takes positions 0 to 3 at base 0,
                // then B without a header at base 2; position 0 gives 0, position 3 gives 1,
                // position 4 gives 3.
                int base = sectionViewTypes.get(entry.getKey());
                return section.hasHeader() && position == start ? base + VIEW_TYPE_HEADER : base + VIEW_TYPE_ITEM;
            }
            start += total;
        }
        // Reached when the position is not below getItemCount.
        throw new IndexOutOfBoundsException("Invalid position " + position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Removes the header-or-row offset: type 3 gives base 2, which is then matched against
        // each tag's base.
        int base = viewType - viewType % VIEW_TYPE_QTY;
        for (Map.Entry<String, Integer> entry : sectionViewTypes.entrySet()) {
            Section section = sections.get(entry.getKey());
            // A tag removed through getSectionsMap keeps its base in sectionViewTypes, so the null
            // check skips a section that is gone.
            if (entry.getValue() == base && section != null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                if (viewType % VIEW_TYPE_QTY == VIEW_TYPE_HEADER) {
                    View view = inflater.inflate(section.getHeaderResourceId(), parent, false);
                    return section.getHeaderViewHolder(view);
                } else {
                    View view = inflater.inflate(section.getItemResourceId(), parent, false);
                    return section.getItemViewHolder(view);
                }
            }
        }
        throw new IllegalArgumentException("Invalid view type " + viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int start = 0;
        for (Section section : sections.values()) {
            int total = section.getSectionItemsTotal();
            if (position < start + total) {
                if (section.hasHeader()) {
                    if (position == start) {
                        section.onBindHeaderViewHolder(holder);
                    } else {
                        // The header takes the section's first row, so content indices shift by
                        // one: in A, position 2 binds content row 1.
                        section.onBindItemViewHolder(holder, position - start - 1);
                    }
                } else {
                    section.onBindItemViewHolder(holder, position - start);
                }
                return;
            }
            start += total;
        }
        throw new IndexOutOfBoundsException("Invalid position " + position);
    }
}
