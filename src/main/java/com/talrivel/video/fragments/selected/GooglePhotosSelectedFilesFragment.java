/*
 * Lists one album's photos and videos in a three-column grid, with a full-width header row first.
 * The items come from a view model scoped to this fragment, loaded once by album id; the selection
 * lives in the SelectedAdapter taken from the parent GooglePhotosSelectedAlbumsFragment, and any
 * change there redraws the grid. Touches go through RecyclerHeaderItemClickListener to a
 * GoogleItemClickListener, which gets the adapter and the download launcher. When downloads come
 * back, the local file of each result is merged into the listed item with the same image URI. The
 * fragment must be a child of GooglePhotosSelectedAlbumsFragment, as onViewCreated casts its
 * parent to that type.
 */
package com.talrivel.video.fragments.selected;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talrivel.video.R;
import com.talrivel.video.activities.selected.DownloadContractResult;
import com.talrivel.video.activities.selected.DownloadFilesActivity;
import com.talrivel.video.activities.selected.GoogleItemClickListener;
import com.talrivel.video.data.models.SelectedMediaFileItem;
import com.talrivel.video.db.entyties.IMediaFile;
import com.talrivel.video.photos.domain.entity.MediaItem;
import com.talrivel.video.views.HeaderView;
import com.talrivel.video.views.IMediaFileView;
import com.talrivel.video.views.adapters.SelectedAdapter;
import com.utils.PackageUtils;
import com.utils.executor.Executor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The photos and videos of one Google Photos album, under a header row that selects them all and
 * leads back to the albums. Selection goes to the picker's shared SelectedAdapter.
 */
public class GooglePhotosSelectedFilesFragment extends Fragment {

    /**
     * Used by the grid, the header's span and the item decoration, so all three agree on the
     * column count.
     */
    private static final int SPAN_COUNT = 3;
    private static final String PARAM_ALBUM_ID = "PARAM_ALBUM_ID";
    private static final String PARAM_ALBUM_TITLE = "PARAM_ALBUM_TITLE";

    /**
     * Read once when the class loads; the cast drops any fraction, so 7.5 pixels becomes 7.
     */
    private static final int ITEMS_PADDING = (int) PackageUtils.getResources().getDimension(R.dimen.selected_files_items_padding);
    private static final int HEADER_PADDING = (int) PackageUtils.getResources().getDimension(R.dimen.selected_files_header_padding);

    /**
     * Outlives the views; onDestroyView detaches it.
     */
    private final Adapter adapter = new Adapter();

    /**
     * A downloaded video comes back as a copy; its local file is copied into the listed item,
     * which is also the one in the selection.
     */
    private final ActivityResultLauncher<DownloadFilesActivity.DownloadParams> downloadLauncher =
            registerForActivityResult(new DownloadContractResult(), files -> {
                if (files != null) {
                    for (MediaItem file : files) {
                        // The results are separate objects from the listed ones, so they are
                        // matched by image URI; every listed item with that URI gets the path and
                        // link. With f results and m rows this does f times m checks.
                        for (UIModel model : adapter.models) {
                            if (model.getData() instanceof MediaItem && Objects.equals(((MediaItem) model.getData()).getImageUri(), file.getImageUri())) {
                                ((MediaItem) model.getData()).setImagePath(file.getImagePath());
                                ((MediaItem) model.getData()).setMediaFileLink(file.getMediaFileLink());
                            }
                        }
                    }
                    // Redraws all rows, so the downloaded items show their local files.
                    adapter.notifyDataSetChanged();
                }
            });

    /**
     * Registered on the shared selection, so a change made anywhere, even outside this page,
     * redraws both the rows and the header's all-selected mark.
     */
    private final DataSetObserver selectedObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            adapter.notifyDataSetChanged();
        }
    };

    private RecyclerView recyclerView;
    /**
     * Kept so onDestroyView can remove the same listener.
     */
    private RecyclerHeaderItemClickListener touchListener;

    /**
     * The album id and title go into the arguments, so they survive recreation; onViewCreated
     * reads them back.
     */
    public static GooglePhotosSelectedFilesFragment newInstance(String albumId, String albumTitle) {
        GooglePhotosSelectedFilesFragment fragment = new GooglePhotosSelectedFilesFragment();
        Bundle args = new Bundle();
        args.putString(PARAM_ALBUM_ID, albumId);
        args.putString(PARAM_ALBUM_TITLE, albumTitle);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fr_google_files, container, false);
        recyclerView = result.findViewById(R.id.google_files_list);
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), SPAN_COUNT);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The header spans the whole row, every item one cell: seven items give a header
                // row, then rows of 3, 3 and 1.
                return adapter.getItemViewType(position) == UIModel.VIEW_TYPE_HEADER ? SPAN_COUNT : 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new ItemDecoration(SPAN_COUNT, ITEMS_PADDING, HEADER_PADDING));
        recyclerView.setAdapter(adapter);
        // The click listener gets this adapter and the download launcher, so it can toggle
        // selection and start downloads.
        touchListener = new RecyclerHeaderItemClickListener(recyclerView, new GoogleItemClickListener(this, recyclerView, adapter, downloadLauncher));
        recyclerView.addOnItemTouchListener(touchListener);
        return result;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must be set before setMediaItems runs, as the header model copies the title when the
        // list is built.
        adapter.title = requireArguments().getString(PARAM_ALBUM_TITLE);
        // requireParentFragment fails without a parent, and the cast fails for any other parent
        // type.
        adapter.selectedAdapter = ((GooglePhotosSelectedAlbumsFragment) requireParentFragment()).getSelectedAdapter();
        // Paired with the unregister in onDestroyView, so each view has one observer at a time.
        Executor.doIfExists(adapter.selectedAdapter, selected -> selected.registerDataSetObserver(selectedObserver));
        GooglePhotosViewModel viewModel = new ViewModelProvider(this).get(GooglePhotosViewModel.class);
        viewModel.getMediaItems().observe(getViewLifecycleOwner(), adapter::setMediaItems);
        // Loads only when this view model has no items yet; a recreated view reuses the list it
        // has.
        if (viewModel.getMediaItems().getValue() == null) {
            viewModel.loadMediaItems(requireArguments().getString(PARAM_ALBUM_ID));
        }
    }

    @Override
    public void onDestroyView() {
        // Undoes the registration of onViewCreated before the views go.
        Executor.doIfExists(adapter.selectedAdapter, selected -> selected.unregisterDataSetObserver(selectedObserver));
        recyclerView.removeOnItemTouchListener(touchListener);
        // Clearing the adapter and both fields lets a fragment that waits on the back stack drop
        // its old view.
        recyclerView.setAdapter(null);
        recyclerView = null;
        touchListener = null;
        super.onDestroyView();
    }

    /**
     * The header row (position 0) and a row per item.
     */
    public static class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Row models: the header at index 0, then one per item, once setMediaItems has run; empty
         * before that.
         */
        private final List<UIModel> models = new ArrayList<>();
        private String title;
        private SelectedAdapter selectedAdapter;

        void setMediaItems(List<MediaItem> items) {
            models.clear();
            // The header row carries the title as its data; it is rebuilt with every new list.
            models.add(new UIModel(UIModel.VIEW_TYPE_HEADER, title));
            for (MediaItem item : items) {
                models.add(new UIModel(item.isVideo() ? UIModel.VIEW_TYPE_VIDEO_MEDIA : UIModel.VIEW_TYPE_IMAGE_MEDIA, item));
            }
            notifyDataSetChanged();
        }

        public UIModel getItemData(int position) {
            return models.get(position);
        }

        /**
         * The header counts as selected when every item is.
         */
        public boolean isSelected(int position) {
            // With no shared selection, no row counts as selected.
            if (selectedAdapter == null) {
                return false;
            }
            if (models.get(position).getViewType() != UIModel.VIEW_TYPE_HEADER) {
                // Item rows are read as MediaItem.
                return selectedAdapter.isSelected((MediaItem) models.get(position).getData());
            }
            List<IMediaFile> items = getMediaItems();
            for (IMediaFile item : items) {
                if (!selectedAdapter.isSelected(item)) {
                    return false;
                }
            }
            // An empty album has no selected header; with three items all selected, this gives
            // true.
            return !items.isEmpty();
        }

        /**
         * Selects the item at the position, or unselects it if it was selected.
         */
        public void selected(int position) {
            Executor.doIfExists(selectedAdapter, selected -> {
                List<IMediaFile> item = new ArrayList<>();
                item.add((MediaItem) models.get(position).getData());
                // Reads the state before the change: a selected item is passed with false, an
                // unselected one with true.
                selected.setSelected(item, !isSelected(position));
            });
        }

        public void selectedAll() {
            // All items of the album go in one call.
            Executor.doIfExists(selectedAdapter, selected -> selected.setSelected(getMediaItems(), true));
        }

        public void clearAllSelected() {
            Executor.doIfExists(selectedAdapter, selected -> selected.setSelected(getMediaItems(), false));
        }

        /**
         * A new list, in row order, of every MediaItem row; the header is skipped as its data is
         * the title.
         */
        private List<IMediaFile> getMediaItems() {
            List<IMediaFile> items = new ArrayList<>();
            for (UIModel model : models) {
                if (model.getData() instanceof MediaItem) {
                    items.add((MediaItem) model.getData());
                }
            }
            return items;
        }

        @Override
        public int getItemViewType(int position) {
            return models.get(position).getViewType();
        }

        @Override
        public int getItemCount() {
            return models.size();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Any view type other than header or video gets the image layout.
            int layout = viewType == UIModel.VIEW_TYPE_HEADER ? R.layout.item_files_header
                    : viewType == UIModel.VIEW_TYPE_VIDEO_MEDIA ? R.layout.item_video_file
                    : R.layout.item_image_file;
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            UIModel model = models.get(position);
            // Chooses by the class of the inflated view; a row whose view is neither type gets
            // nothing bound.
            if (holder.itemView instanceof HeaderView) {
                HeaderView header = (HeaderView) holder.itemView;
                header.setTitle((String) model.getData());
                header.setIcon(R.drawable.ic_back);
                header.setSelected(isSelected(position));
            } else if (holder.itemView instanceof IMediaFileView) {
                // A new wrapper is made on each bind, carrying the current selection flag for the
                // view.
                SelectedMediaFileItem item = new SelectedMediaFileItem((MediaItem) model.getData());
                item.setSelected(isSelected(position));
                ((IMediaFileView) holder.itemView).bind(item);
            }
        }
    }
}
