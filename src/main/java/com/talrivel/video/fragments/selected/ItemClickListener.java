/*
 * Adds a one-off tip to the activity-level click handling of the file grid. After the base class
 * handles the tap, the video tab outside single-file mode asks TipsController to point tip tips4_1
 * at the tapped item's highlights button. The context comes from the RecyclerView and is cast to
 * SelectedFilesFragmentActivity, so the list must be hosted by that activity.
 */
package com.talrivel.video.fragments.selected;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.talrivel.video.R;
import com.talrivel.video.activities.selected.SelectedFilesFragmentActivity;
import com.talrivel.video.data.models.SelectedFileType;
import com.talrivel.video.views.adapters.FilesSectionedAdapter;
import com.talrivel.video.views.adapters.SelectedAdapter;
import com.talrivel.video.views.tips.TipsController;

public class ItemClickListener extends com.talrivel.video.activities.selected.ItemClickListener {

    /**
     * Kept from the RecyclerView so the tip can reach the hosting activity's tips view.
     */
    private final Context context;
    private final boolean singleFileMode;
    private final SelectedFileType currentType;

    public ItemClickListener(final RecyclerView recyclerView,
                             final FilesSectionedAdapter sectionsAdapter,
                             final SelectedAdapter selectedAdapter,
                             final boolean singleFileMode,
                             final SelectedFileType currentType) {
        super(recyclerView, sectionsAdapter, selectedAdapter, singleFileMode);
        this.context = recyclerView.getContext();
        this.currentType = currentType;
        this.singleFileMode = singleFileMode;
    }

    @Override
    public void onItemClick(final View view, final int position) {
        // The base handling runs first, so the tip appears after the tap has had its normal
        // effect.
        super.onItemClick(view, position);
        // No tip in the photo, all or device tabs, and none when only one file may be picked.
        if (currentType == SelectedFileType.VIDEOS && !singleFileMode) {
            TipsController.tryShowTips(((SelectedFilesFragmentActivity)context).getTipsView(),
                    view.findViewById(R.id.btn_highlights),
                    TipsController.tips4_1(),
                    null,
                    false);
        }
    }
}
