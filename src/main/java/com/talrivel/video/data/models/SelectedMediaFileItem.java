package com.talrivel.video.data.models;

import com.talrivel.video.db.entyties.IMediaFile;

/**
 * One file of a picker grid with its selected flag. Equal files give equal items, so the hash code
 * serves as the grid's stable id.
 */
public class SelectedMediaFileItem {

    private final IMediaFile mediaFile;
    private boolean selected;

    public SelectedMediaFileItem(IMediaFile mediaFile) {
        this.mediaFile = mediaFile;
    }

    public IMediaFile getMediaFile() {
        return mediaFile;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SelectedMediaFileItem && mediaFile.equals(((SelectedMediaFileItem) o).mediaFile);
    }

    @Override
    public int hashCode() {
        return mediaFile.hashCode();
    }
}
