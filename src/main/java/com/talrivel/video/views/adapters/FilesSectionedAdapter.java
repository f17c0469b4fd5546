/*
 * Wraps a files adapter and places one header row before each section's files in the same list.
 * Every position-based call checks whether the position is a header. If it is not, the call
 * subtracts the headers before it and hands the resulting files position to the files adapter for
 * the view type, id, holder or binding. Header positions and sections are rebuilt together by
 * addSections, and the item count adds one row per section to the files adapter's count. So the
 * sections' item counts must match the files adapter's contents.
 */
package com.talrivel.video.views.adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talrivel.video.R;
import com.talrivel.video.data.models.GroupsAndContents;
import com.talrivel.video.data.models.SelectedFileType;
import com.talrivel.video.data.models.SelectedMediaFileItem;
import com.talrivel.video.views.HeaderView;

import java.util.ArrayList;
import java.util.List;

/**
 * Puts a header row before each section of a FilesAdapter's files. Positions of this adapter
 * count the headers; the files adapter's positions do not.
 */
public class FilesSectionedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * File view types are shifted up by one, so 0 stays free for headers as long as the files
     * adapter never returns a negative type.
     */
    private static final int HEADER_VIEW_TYPE = 0;

    private final SelectedFileType type;
    private final FilesAdapter filesAdapter;
    private final boolean singleFileMode;
    private final List<GroupsAndContents.Section> sections = new ArrayList<>();
    /**
     * Adapter position of each section's header, ascending.
     */
    private final List<Integer> headerPositions = new ArrayList<>();

    public FilesSectionedAdapter(SelectedFileType type, FilesAdapter filesAdapter, boolean singleFileMode) {
        this.type = type;
        this.filesAdapter = filesAdapter;
        this.singleFileMode = singleFileMode;
        setHasStableIds(true);
        // A full change of the files adapter refreshes this whole list, headers included, because
        // header positions depend on the file counts.
        filesAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Replaces the sections. Their items must be the files adapter's contents, in order.
     */
    public void addSections(List<GroupsAndContents.Section> newSections) {
        // No notification is sent here, so the caller must refresh the list after replacing
        // sections.
        sections.clear();
        headerPositions.clear();
        int position = 0;
        for (GroupsAndContents.Section section : newSections) {
            sections.add(section);
            headerPositions.add(position);
            // Each header takes one row plus its section's files. For example, sections of 2 and 3
            // files give headers at 0 and 3, files at 1, 2, 4, 5 and 6, and a count of 7.
            position += section.getItems().size() + 1;
        }
    }

    public boolean isSectionHeaderPosition(int position) {
        return headerPositions.contains(position);
    }

    public SelectedMediaFileItem getItem(int position) {
        return filesAdapter.getItem(toFilesPosition(position));
    }

    /**
     * The files adapter position of a file row: its position less the headers before it.
     */
    private int toFilesPosition(int position) {
        // Only headers strictly before the position are counted. With headers at 0 and 3, position
        // 4 has two before it and maps to files position 2. A header position itself gives no
        // meaningful result, so callers test for headers first.
        int headers = 0;
        for (int headerPosition : headerPositions) {
            if (headerPosition < position) {
                headers++;
            }
        }
        return position - headers;
    }

    @Override
    public int getItemCount() {
        return filesAdapter.getItemCount() + sections.size();
    }

    @Override
    public int getItemViewType(int position) {
        return isSectionHeaderPosition(position)
                ? HEADER_VIEW_TYPE
                : filesAdapter.getItemViewType(toFilesPosition(position)) + 1;
    }

    @Override
    public long getItemId(int position) {
        // Header ids count down from Long.MAX_VALUE, one per section (section 0 gives MAX_VALUE,
        // section 1 gives MAX_VALUE - 1), to keep them apart from the file ids.
        int section = headerPositions.indexOf(position);
        return section >= 0 ? Long.MAX_VALUE - section : filesAdapter.getItemId(toFilesPosition(position));
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == HEADER_VIEW_TYPE) {
            return new HeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_files_header, parent, false));
        }
        // Subtracting one undoes the shift from getItemViewType before the files adapter sees the
        // type.
        return filesAdapter.onCreateViewHolder(parent, viewType - 1);
    }

    /**
     * A header shows as selected when every file of its section is; a header tap (re)selects the
     * whole section. Only the device page offers the remove icon.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The index into headerPositions is also the section index, because addSections fills both
        // lists in step.
        int section = headerPositions.indexOf(position);
        if (section < 0) {
            filesAdapter.onBindViewHolder(holder, toFilesPosition(position));
            return;
        }
        GroupsAndContents.Section data = sections.get(section);
        HeaderView headerView = (HeaderView) holder.itemView;
        headerView.setSection(data);
        headerView.setIcon(type == SelectedFileType.DEVICE ? R.drawable.ic_remove : 0);
        // In single-file mode, or for a section with no files, the header never shows as selected;
        // otherwise one unselected file clears it.
        boolean allSelected = !singleFileMode && !data.getItems().isEmpty();
        for (SelectedMediaFileItem item : data.getItems()) {
            allSelected &= filesAdapter.isSelected(item.getMediaFile());
        }
        headerView.setSelected(allSelected);
        // The listener captures this section's files, so a recycled header rebinds it for its new
        // section.
        headerView.setSelectListener((view, isSelected) -> filesAdapter.setSelected(data.getItems(), isSelected));
    }

    private static class HeaderViewHolder extends RecyclerView.ViewHolder {
        HeaderViewHolder(@NonNull android.view.View itemView) {
            super(itemView);
        }
    }
}
