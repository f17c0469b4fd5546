package com.talrivel.video.views.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.talrivel.video.R;
import com.talrivel.video.data.models.SelectedMediaFileItem;
import com.talrivel.video.db.entyties.IMediaFile;
import com.talrivel.video.views.IMediaFileView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The picker's selection, in the order the files were chosen, shared by all its pages. Observers
 * hear of every change. In single-file mode a new selection replaces the previous one.
 */
public class SelectedAdapter extends BaseAdapter {

    private final boolean singleFileMode;
    private final List<IMediaFile> items = new ArrayList<>();
    /**
     * What came with the last selection: the first highlight (ms) of each chosen file that has
     * highlights.
     */
    private List<Long> addData;

    public SelectedAdapter(boolean singleFileMode) {
        this.singleFileMode = singleFileMode;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public IMediaFile getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).hashCode();
    }

    /**
     * One row of the selection strip: an item_selected_file view bound to the file.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null
                ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(R.layout.item_selected_file, parent, false);
        if (view instanceof IMediaFileView) {
            SelectedMediaFileItem item = new SelectedMediaFileItem(getItem(position));
            item.setSelected(true);
            ((IMediaFileView) view).bind(item);
        }
        return view;
    }

    /**
     * A copy, in selection order.
     */
    public List<IMediaFile> getItems() {
        return new ArrayList<>(items);
    }

    public void setSelectedFiles(Collection<IMediaFile> files) {
        items.clear();
        addUnique(files);
        notifyDataSetChanged();
    }

    public boolean isSelected(IMediaFile file) {
        return items.contains(file);
    }

    public void setSelected(List<IMediaFile> files, boolean selected) {
        setSelected(files, selected, null);
    }

    public void setSelected(List<IMediaFile> files, boolean selected, List<Long> addData) {
        if (selected) {
            if (singleFileMode) {
                items.clear();
            }
            addUnique(files);
            this.addData = addData;
        } else {
            items.removeAll(files);
            if (items.isEmpty()) {
                this.addData = null;
            }
        }
        notifyDataSetChanged();
    }

    public void removeSelectedFiles(List<IMediaFile> files) {
        setSelected(files, false);
    }

    public Object getAddData() {
        return addData;
    }

    private void addUnique(Collection<IMediaFile> files) {
        for (IMediaFile file : files) {
            if (!items.contains(file)) {
                items.add(file);
            }
        }
    }
}
