package com.talrivel.video.activities.selected;

import com.talrivel.video.data.models.SelectedFileType;

/**
 * The pages of the picker: how many, which file type each shows and its tab title.
 */
public interface SelectedAdapterParams {
    int getPageCount();

    SelectedFileType getTypeOfPosition(int position);

    String getTitle(int position);
}
