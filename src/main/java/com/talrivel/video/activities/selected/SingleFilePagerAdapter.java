/*
 * Feeds the selection pager base class a fixed SelectedAdapterParams built inline and passes the
 * given SelectedAdapter through to it unchanged.
 */
package com.talrivel.video.activities.selected;

import androidx.fragment.app.FragmentManager;

import com.talrivel.video.data.models.SelectedFileType;
import com.talrivel.video.views.adapters.SelectedAdapter;

/**
 * The single-file mode pager: one untitled page that lists the files passed to the picker.
 */
class SingleFilePagerAdapter extends SelectedFilePagerAdapter {

    SingleFilePagerAdapter(FragmentManager fm, SelectedAdapter selectedAdapter) {
        super(fm, new SelectedAdapterParams() {
            @Override
            public int getPageCount() {
                return 1;
            }

            @Override
            public SelectedFileType getTypeOfPosition(int position) {
                // The position is ignored, so any index the base class asks about maps to the ALL
                // filter and the one page shows every file type.
                return SelectedFileType.ALL;
            }

            @Override
            public String getTitle(int position) {
                return "";
            }
        }, selectedAdapter);
    }
}
