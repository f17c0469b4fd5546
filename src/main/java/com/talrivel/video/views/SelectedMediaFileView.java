package com.talrivel.video.views;

import android.content.Context;
import android.util.AttributeSet;

import com.talrivel.video.core.MediaInfo;
import com.talrivel.video.data.models.SelectedMediaFileItem;
import com.talrivel.video.db.entyties.MediaFile;

/**
 * A file card bound to a picker item, or to a segment's source at a given time.
 */
public abstract class SelectedMediaFileView extends SelectedFileView {

    private SelectedMediaFileItem selectedMediaFileItem;

    public SelectedMediaFileView(Context context) {
        super(context);
    }

    public SelectedMediaFileView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SelectedMediaFileView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Shows the item's selected state and its thumbnail: a library file from the thumbnail cache,
     * any other file (a Google Photos item) from its web address.
     */
    @Override
    public void bind(SelectedMediaFileItem selectedMediaFileItem) {
        this.selectedMediaFileItem = selectedMediaFileItem;
        setSelected(selectedMediaFileItem.isSelected());
        if (selectedMediaFileItem.getMediaFile() instanceof MediaFile) {
            loadThumbnail(selectedMediaFileItem.getMediaFile().getUri());
        } else {
            loadThumbnailFromWeb(selectedMediaFileItem.getMediaFile().getUri());
        }
    }

    @Override
    public SelectedMediaFileItem getSelectedMediaFileItem() {
        return selectedMediaFileItem;
    }

    /**
     * Shows the frame of the source at positionMs.
     */
    public void bind(MediaInfo mediaInfo, long positionMs) {
        loadThumbnail(mediaInfo.getUri(), positionMs * 1000L);
    }
}
