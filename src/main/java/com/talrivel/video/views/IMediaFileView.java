package com.talrivel.video.views;

import com.talrivel.video.data.models.SelectedMediaFileItem;

/**
 * A view that shows one file of a picker list.
 */
public interface IMediaFileView {
    void bind(SelectedMediaFileItem selectedMediaFileItem);

    SelectedMediaFileItem getSelectedMediaFileItem();
}
