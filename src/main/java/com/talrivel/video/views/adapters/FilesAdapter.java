/*
 * Lists media files as image or video rows, chosen by MIME type, while selection state lives in an
 * optional SelectedAdapter. Item views report taps through selectListener, which forwards to
 * setSelected and on to the SelectedAdapter. The adapter observes that SelectedAdapter and rebinds
 * every row on any change. Each bind copies the current selected flag into the item before the
 * view binds it.
 */
package com.talrivel.video.views.adapters;

import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.talrivel.video.core.MediaInfo;
import com.talrivel.video.data.models.SelectedMediaFileItem;
import com.talrivel.video.db.entyties.IMediaFile;
import com.talrivel.video.db.entyties.MediaFile;
import com.talrivel.video.views.IMediaFileView;
import com.talrivel.video.views.ISelectedView;
import com.talrivel.video.views.SelectListener;
import com.talrivel.video.views.VideoFileView;
import com.utils.ArrayUtils;
import com.utils.VideoScaleType;

import io.reactivex.rxjava3.core.Observable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import static com.utils.executor.Executor.doIfCast;
import static com.utils.executor.Executor.doIfExists;
import static com.utils.executor.Executor.getIfExists;

public class FilesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int VIDEO_VIEW_TYPE = 1;
    private static final int IMAGE_VIEW_TYPE = 2;

    /**
     * Replaced wholesale by addContents; the item objects themselves are mutated on bind.
     */
    private final List<SelectedMediaFileItem> data = new ArrayList<>();
    private final int imageResId;
    private final int videoResId;
    @Nullable
    private SelectedAdapter selectedAdapter;
    private VideoScaleType videoScaleType;

    /**
     * Any change or invalidation of the selection rebinds all rows.
     */
    private final DataSetObserver selectedObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetChanged();
        }
    };

    /**
     * Only views implementing IMediaFileView can report a selection, and only when they hold an
     * item.
     */
    private final SelectListener selectListener = (view, isSelected) -> {
        if (view instanceof IMediaFileView) {
            doIfExists(((IMediaFileView) view).getSelectedMediaFileItem(), mediaFileItem -> setSelected(mediaFileItem, isSelected));
        }
    };

    public FilesAdapter(int mediaResId, int videoResId) {
        this.imageResId = mediaResId;
        this.videoResId = videoResId;

        setHasStableIds(true);
    }

    public void setSelectedAdapter(@Nullable SelectedAdapter selectedAdapter) {
        // The identity check avoids registering the same observer twice; the old adapter is
        // unregistered first so it stops triggering rebinds here.
        if (this.selectedAdapter == selectedAdapter) {
            return;
        }

        if (this.selectedAdapter != null) {
            this.selectedAdapter.unregisterDataSetObserver(selectedObserver);
        }

        this.selectedAdapter = selectedAdapter;

        if (selectedAdapter != null) {
            selectedAdapter.registerDataSetObserver(selectedObserver);
        }
    }

    @Override
    public long getItemId(int position) {
        // Equal items, or items whose hashes collide, get the same id.
        return data.get(position).hashCode();
    }

    public SelectedMediaFileItem getItem(int position) {
        return data.get(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (viewType) {
            case VIDEO_VIEW_TYPE:
                // The scale type is read when a holder is created, so setVideoScaleType affects
                // only holders made afterwards.
                return new VideoViewHolder(inflater.inflate(videoResId, parent, false), videoScaleType);
            case IMAGE_VIEW_TYPE:
                return new ImageViewHolder(inflater.inflate(imageResId, parent, false));
            default:
                throw new IllegalArgumentException("Bad viewType: " + viewType);
        }
    }

    public void setSelected(SelectedMediaFileItem selectedFileItem, boolean isSelected) {
        setSelected(ArrayUtils.toArrayList(selectedFileItem), isSelected);
    }

    public void setSelected(final List<SelectedMediaFileItem> selectedMediaFileItems, boolean isSelected) {
        // With no SelectedAdapter nothing happens. Otherwise two lists are built synchronously:
        // every item's media file, and the first highlight of each MediaFile whose add-info has
        // highlights. For example, one MediaFile with highlights plus one other IMediaFile give
        // two files and one highlight.
        doIfExists(selectedAdapter, selectedAdapter -> selectedAdapter.setSelected(
                Observable.fromIterable(selectedMediaFileItems)
                        .map(SelectedMediaFileItem::getMediaFile)
                        .toList()
                        .blockingGet(),
                isSelected,
                Observable.fromIterable(selectedMediaFileItems)
                        .filter(selectedItem -> selectedItem.getMediaFile() instanceof MediaFile)
                        .map(SelectedMediaFileItem::getMediaFile)
                        .cast(MediaFile.class)
                        .filter(mediaFile -> mediaFile.getAddInfo() != null && mediaFile.getAddInfo().hasHighlights())
                        .map(mediaFile -> mediaFile.getAddInfo().getHighlights().first())
                        .toList()
                        .blockingGet()));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        SelectedMediaFileItem item = data.get(position);
        // Refreshed before bind so the view shows the current state; with no SelectedAdapter the
        // flag is false.
        item.setSelected(isSelected(item.getMediaFile()));
        View view = holder.itemView;

        if (view instanceof ISelectedView) {
            ((ISelectedView) view).setSelectListener(selectListener);
        }

        if (view instanceof IMediaFileView) {
            ((IMediaFileView) view).bind(item);
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Only IMAGE and VIDEO are accepted; any other MIME type throws, so addContents must carry
        // only such files.
        String mimeType = data.get(position).getMediaFile().getMimeType();
        MediaInfo.MediaType type = MediaInfo.getMediaType(mimeType);

        if (type == MediaInfo.MediaType.IMAGE) {
            return IMAGE_VIEW_TYPE;
        }

        if (type == MediaInfo.MediaType.VIDEO) {
            return VIDEO_VIEW_TYPE;
        }

        throw new IllegalArgumentException("Bad media file info: " + mimeType);
    }

    public void addContents(Collection<SelectedMediaFileItem> contents) {
        data.clear();
        data.addAll(contents);
        notifyDataSetChanged();
    }

    public boolean isSelected(IMediaFile mediaFile) {
        return getIfExists(selectedAdapter,
                adapter -> adapter.isSelected(mediaFile),
                false);
    }

    @Nullable
    public SelectedAdapter getSelectedAdapter() {
        return selectedAdapter;
    }

    public void setVideoScaleType(VideoScaleType videoScaleType) {
        this.videoScaleType = videoScaleType;
    }

    private static class ImageViewHolder extends RecyclerView.ViewHolder {
        ImageViewHolder(View itemView) {
            super(itemView);
        }
    }

    private static class VideoViewHolder extends RecyclerView.ViewHolder {
        VideoViewHolder(View itemView, VideoScaleType videoScaleType) {
            super(itemView);
            // Applied only when the inflated view is a VideoFileView.
            doIfCast(itemView, VideoFileView.class, videoFileView -> videoFileView.setVideoScaleType(videoScaleType));
        }
    }
}
