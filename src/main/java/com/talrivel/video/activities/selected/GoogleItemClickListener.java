/*
 * Handles taps in the Google Photos selected-files list of a GooglePhotosSelectedFilesFragment.
 * Item taps toggle selection in the adapter. Header taps select or clear everything when the
 * adapter holds more than one entry, and the header icon sends the parent albums fragment back. A
 * long press, or the highlights button, on a video item either launches the download screen
 * through downloadLauncher, if the item is not yet downloaded, or opens its highlights through
 * ItemClickListener's shared transition.
 */
package com.talrivel.video.activities.selected;

import android.app.Activity;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.recyclerview.widget.RecyclerView;

import com.talrivel.video.R;
import com.talrivel.video.fragments.selected.GooglePhotosSelectedAlbumsFragment;
import com.talrivel.video.fragments.selected.GooglePhotosSelectedFilesFragment;
import com.talrivel.video.fragments.selected.RecyclerHeaderItemClickListener;
import com.talrivel.video.fragments.selected.UIModel;
import com.talrivel.video.photos.domain.entity.MediaItem;
import com.talrivel.video.views.VideoFileView;
import com.utils.executor.Executor;

public class GoogleItemClickListener implements RecyclerHeaderItemClickListener.OnItemClickListener {
    private final GooglePhotosSelectedFilesFragment fragment;
    private final RecyclerView recyclerView;
    private final ActivityResultLauncher<DownloadFilesActivity.DownloadParams> downloadLauncher;
    private final GooglePhotosSelectedFilesFragment.Adapter adapter;


    public GoogleItemClickListener(GooglePhotosSelectedFilesFragment fragment,
                                      RecyclerView recyclerView,
                                      GooglePhotosSelectedFilesFragment.Adapter adapter,
                                      ActivityResultLauncher<DownloadFilesActivity.DownloadParams> downloadLauncher) {
        this.fragment = fragment;
        this.recyclerView = recyclerView;
        this.adapter = adapter;
        this.downloadLauncher = downloadLauncher;
    }

    @Override
    public void onItemClick(View clickableView, int position) {
        adapter.selected(position);
    }

    @Override
    public void onHeaderItemClick(View clickableView, int position) {
        // With one entry or none, header taps do nothing. Otherwise the header's own selected
        // state decides whether to clear all or select all.
        if (adapter.getItemCount() > 1) {
            if( adapter.isSelected(position)){
                adapter.clearAllSelected();
            }else {
                adapter.selectedAll();
            }
        }
    }

    @Override
    public void onHeaderItemIconClick(View clickableView, View icon, int position) {
        // The parent fragment must be a GooglePhotosSelectedAlbumsFragment, or this cast throws.
        GooglePhotosSelectedAlbumsFragment albumsFragment = (GooglePhotosSelectedAlbumsFragment)fragment.getParentFragment();
        albumsFragment.onBackPressed();
    }

    @Override
    public void onItemLongClick(View clickableView, int position) {
        UIModel item = adapter.getItemData(position);
        // Header rows carry no MediaItem, so this returns before the cast below.
        if( item.getViewType() == UIModel.VIEW_TYPE_HEADER ){
            return;
        }
        final MediaItem mediaItem = (MediaItem) item.getData();
        // Only video rows react; other view types ignore the long press.
        if( item.getViewType() == UIModel.VIEW_TYPE_VIDEO_MEDIA){
            if( !mediaItem.isDownloaded() ) {
                // Builds a one-item DownloadParams from the item's frame ratio. The result comes
                // back to whoever registered downloadLauncher.
                downloadLauncher.launch(new DownloadFilesActivity.DownloadParams(R.string.timeline_title, mediaItem, mediaItem.getFrameRatio()));
            }else{
                Executor.doInUIThreadIfExistsAsync(clickableView.getContext(), context -> {
                    // getMediaFileLink() is passed as the media file id, and the clicked row must
                    // be a VideoFileView.
                    ItemClickListener.openHighlightsForItem((Activity) context, recyclerView, (VideoFileView)clickableView, position, mediaItem.getMediaFileLink());
                });
            }
        }
    }

    @Override
    public boolean onChildItemClick(View holder, View child, int position) {
        // The highlights button reuses the long-press path. True is returned only for that button,
        // so other child clicks stay unhandled.
        if (child.getId() == R.id.btn_highlights) {
            onItemLongClick(holder, position);
            return true;
        }
        return false;
    }


}
