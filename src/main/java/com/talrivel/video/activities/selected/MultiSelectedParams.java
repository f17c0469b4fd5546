/*
 * Supplies pager settings for the multi-type selection screen: the page count, the
 * SelectedFileType for each page and each page's title.
 */
package com.talrivel.video.activities.selected;

import com.talrivel.video.R;
import com.talrivel.video.data.models.SelectedFileType;
import com.utils.PackageUtils;

public class MultiSelectedParams implements SelectedAdapterParams {

    @Override
    public int getPageCount() {
        // One page fewer than there are enum constants; for example, 5 constants give 4 pages.
        return SelectedFileType.values().length -1;
    }

    @Override
    public SelectedFileType getTypeOfPosition(int position) {
        // valueOf here takes an int position, not the enum's built-in String lookup.
        return SelectedFileType.valueOf(position);
    }

    @Override
    public String getTitle(int position) {
        SelectedFileType type = getTypeOfPosition(position);
        switch (type){
            case VIDEOS:
                return PackageUtils.getString(R.string.tab_videos);
            case PHOTOS:
                return PackageUtils.getString(R.string.tab_photos);
            case ALL:
                return PackageUtils.getString(R.string.tab_all);
            case GOOGLE:
                return PackageUtils.getString(R.string.tab_google);
            // Any type without a case gets an empty tab title.
            default:
                return "";
        }
    }
}
