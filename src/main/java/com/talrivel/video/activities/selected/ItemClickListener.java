/*
 * Handles taps in the sectioned selected-files list. Item and header taps toggle their view's
 * selection state, and header toggles are off in single-file mode. The header icon removes the
 * section's items through SelectedFilesFragment.removeFromList on the UI thread. A long press or
 * the highlights button on a video calls openHighlightsForItem, which scrolls the item fully into
 * view, collapses it to its frame, fades its mask color and runs a shared-element transition into
 * HighlightsActivity that restores the view on return.
 */
package com.talrivel.video.activities.selected;

import android.app.Activity;
import android.app.SharedElementCallback;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.talrivel.video.R;
import com.talrivel.video.activities.previewvideo.highlights.HighlightsActivity;
import com.talrivel.video.core.MediaInfo;
import com.talrivel.video.db.entyties.MediaFile;
import com.talrivel.video.fragments.selected.RecyclerHeaderItemClickListener;
import com.talrivel.video.fragments.selected.SelectedFilesFragment;
import com.talrivel.video.recyclerview.dragndrop.list.RecyclerViewHelper;
import com.talrivel.video.views.HeaderView;
import com.talrivel.video.views.SelectedFileView;
import com.talrivel.video.views.VideoFileView;
import com.talrivel.video.views.adapters.FilesSectionedAdapter;
import com.talrivel.video.views.adapters.SelectedAdapter;
import com.utils.ViewUtils;
import com.utils.animations.AnimateUtils;
import com.utils.executor.Executor;

import java.util.List;

public class ItemClickListener implements RecyclerHeaderItemClickListener.OnItemClickListener{
    private final RecyclerView recyclerView;
    private final FilesSectionedAdapter sectionedAdapter;
    private final SelectedAdapter selectedAdapter;
    private final boolean singleFileMode;

    public ItemClickListener(final RecyclerView recyclerView,
                             final FilesSectionedAdapter sectionedAdapter,
                             final SelectedAdapter selectedAdapter,
                             final boolean singleFileMode) {
        this.recyclerView = recyclerView;
        this.sectionedAdapter = sectionedAdapter;
        this.selectedAdapter = selectedAdapter;
        this.singleFileMode = singleFileMode;
    }

    @Override
    public void onItemClick(View clickableView, int position) {
        // Every item row must be a SelectedFileView for this cast to hold.
        SelectedFileView selectedFileView = (SelectedFileView)clickableView;
        selectedFileView.toggleSelected();
    }

    @Override
    public void onHeaderItemClick(View clickableView, int position) {
        if( singleFileMode ){
            return;
        }
        HeaderView header = (HeaderView)clickableView;
        header.toggleSelected();
    }

    @Override
    public void onHeaderItemIconClick(View clickableView, View icon, int position) {
        HeaderView headerView = (HeaderView)clickableView;

        // The section's item list is read now, before the removal is posted to the UI thread.
        List removeList = headerView.getSection().getItems();
        Executor.runInUIThreadAsync(() -> {
            SelectedFilesFragment.removeFromList(selectedAdapter, recyclerView, removeList);
        });
    }

    @Override
    public void onItemLongClick(final View clickableView, int position) {
        MediaFile mediaFile = (MediaFile)sectionedAdapter.getItem( position).getMediaFile();
        if( mediaFile.getMediaType() == MediaInfo.MediaType.VIDEO ){
            // The id is read before the async hop, so the lambda uses the item as it was at the
            // long press.
            final int mediaFileId = mediaFile.getId();
            Executor.doInUIThreadIfExistsAsync(clickableView.getContext(), context -> {
                openHighlightsForItem((Activity) context, recyclerView, (VideoFileView)clickableView, position, mediaFileId);
            });
        }
    }

    @Override
    public boolean onChildItemClick(View holder, View child, int position) {
        // Returns true only for the highlights button, after reusing the long-press path.
        if (child.getId() == R.id.btn_highlights) {
            onItemLongClick(holder, position);
            return true;
        }
        return false;
    }

    /**
     * Waits until the row at position is fully visible, collapses the view to its frame (which
     * yields the ratio), then fades the mask from the current selection color to none over 100 ms.
     * Only after that is the view hidden and the exit transition callback installed.
     */
    public static void openHighlightsForItem(Activity activity,
                                             RecyclerView recyclerView,
                                             VideoFileView videoFileView,
                                             int position,
                                             int mediaFileId) {
        RecyclerViewHelper.runOnItemFullyVisible(recyclerView, position,
                () -> videoFileView.collapseToFrame(ratio -> {
                    Integer currMaskColor = videoFileView.getCurrentSelectionColor();
                    AnimateUtils.changeColorFilter(videoFileView.getImageView(), currMaskColor, null, 100L, () -> {
                        ViewUtils.setVisibleNoGone(videoFileView, false);
                        activity.setExitSharedElementCallback(new SharedElementCallback() {
                            @Override
                            public void onSharedElementEnd(List<String> sharedElementNames, List<View> sharedElements, List<View> sharedElementSnapshots) {
                                // The callback clears itself so the restore runs once. It shows
                                // the row again, expands the image back from its margins, fades
                                // the mask back to the saved color over 100 ms, then expands the
                                // frame.
                                activity.setExitSharedElementCallback(null);
                                ViewUtils.setVisibleNoGone(videoFileView, true);
                                ViewUtils.setVisibleNoGone(videoFileView.getImageView(), true);
                                AnimateUtils.expandFromMargins(videoFileView.getImageView(), () -> {
                                    AnimateUtils.changeColorFilter(videoFileView.getImageView(), null, currMaskColor, 100L, videoFileView::expandFromFrame);
                                });
                            }
                        });

                        // HighlightsActivity starts only after the image has collapsed to the
                        // ratio, with the image as the shared element and the ratio as a float.
                        AnimateUtils.collapseToRatio(videoFileView.getImageView(), ratio, -1L, () -> {
                            HighlightsActivity.start(activity, videoFileView.getImageView(), ratio.floatValue(), mediaFileId);
                        });
                    });
                }));
    }
}
