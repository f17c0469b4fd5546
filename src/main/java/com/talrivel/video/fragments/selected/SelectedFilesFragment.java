/*
 * Shows one tab of pickable media files: a three-column grid of sectioned files filled by a
 * content loader, with an empty-state group when the load returns nothing. A shared
 * SelectedAdapter holds the selection, either handed in through setSelectedAdapter or taken from
 * the host activity, and the fragment observes it so every selection change redraws the sections.
 * The loader restarts on resume, on MediaContentChangedEvent and whenever the Realm MediaFile
 * query changes, and onLoadFinished pushes sections and files into the adapters. The tab type and
 * single-file mode travel in the arguments and in saved state.
 */
package com.talrivel.video.fragments.selected;

import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talrivel.video.R;
import com.talrivel.video.activities.selected.SelectedFilesFragmentActivity;
import com.talrivel.video.data.RealmChangeListener;
import com.talrivel.video.data.models.GroupsAndContents;
import com.talrivel.video.data.models.SelectedFileType;
import com.talrivel.video.data.models.SelectedMediaFileItem;
import com.talrivel.video.db.entyties.IMediaFile;
import com.talrivel.video.db.entyties.MediaFile;
import com.talrivel.video.events.MediaContentChangedEvent;
import com.talrivel.video.fragments.BaseFragment;
import com.talrivel.video.loaders.ContentLoader;
import com.talrivel.video.loaders.ContentLoaderCallback;
import com.talrivel.video.loaders.ContentLoaderInfo;
import com.talrivel.video.loaders.ContentLoaderManager;
import com.talrivel.video.loaders.MediaFilesListLoader;
import com.talrivel.video.loaders.MediaFilesLoader;
import com.talrivel.video.services.MediaController;
import com.talrivel.video.snackbar.SnackbarController;
import com.talrivel.video.views.FabImageView;
import com.talrivel.video.views.adapters.FilesAdapter;
import com.talrivel.video.views.adapters.FilesSectionedAdapter;
import com.talrivel.video.views.adapters.SelectedAdapter;
import com.utils.ArrayUtils;
import com.utils.FileHelper;
import com.utils.PackageUtils;
import com.utils.VideoScaleType;
import com.utils.ViewUtils;
import com.utils.executor.EventsController;
import com.utils.executor.Executor;

import io.reactivex.rxjava3.core.Observable;

import java.util.List;

public class SelectedFilesFragment extends BaseFragment {

    /**
     * Columns in the grid; section headers take all of them and each file takes one.
     */
    private static final int SPAN_COUNT = 3;

    /**
     * Keys shared by the arguments bundle and the saved-state bundle, both read by onRestore.
     */
    private static final String PARAM_TYPE = "PARAM_TYPE";
    private static final String PARAM_SINGLE_FILE_MODE = "PARAM_SINGLE";

    /**
     * Read once when the class loads and truncated from the dimension's float pixel value.
     */
    private static final int HEADER_PADDING = (int) PackageUtils.getResources().getDimension(R.dimen.selected_files_header_padding);
    private static final int ITEMS_PADDING = (int) PackageUtils.getResources().getDimension(R.dimen.selected_files_items_padding);

    private SelectedFileType currentType;
    private boolean singleFileMode;

    /**
     * Restarts the loader whenever the watched MediaFile results change; it gets its query in
     * onCreateView and is released in onDestroyView.
     */
    private final RealmChangeListener<MediaFile> changeListener = new RealmChangeListener<>(this::restartLoader);

    /**
     * Both callbacks redraw the whole sectioned list, so changes to the shared selection show up
     * in this tab.
     */
    private final DataSetObserver selectedObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            Executor.doIfExists(sectionsAdapter, RecyclerView.Adapter::notifyDataSetChanged);
        }

        @Override
        public void onInvalidated() {
            Executor.doIfExists(sectionsAdapter, RecyclerView.Adapter::notifyDataSetChanged);
        }
    };

    private RecyclerView recyclerView;
    private FabImageView btnAction;
    private RecyclerHeaderItemClickListener touchListener;
    private Group groupNoFiles;
    private AppCompatTextView textDesc;
    private AppCompatImageView imageNoFiles;
    private View addFromDevice;

    private FilesAdapter filesAdapter;
    private SelectedAdapter selectedAdapter;
    private FilesSectionedAdapter sectionsAdapter;
    /**
     * Set in onDestroyView when the observer was taken off an existing adapter, so onCreateView
     * can put it back on the same adapter when the view is rebuilt.
     */
    private boolean observerReleased;

    /**
     * The type is stored by ordinal; onCreateView reads the arguments through onRestore only when
     * saved state gave no type.
     */
    public static SelectedFilesFragment newInstance(final SelectedFileType currentType, final boolean singleFileMode) {
        SelectedFilesFragment fragment = new SelectedFilesFragment();
        Bundle args = new Bundle();
        args.putInt(PARAM_TYPE, currentType.ordinal());
        args.putBoolean(PARAM_SINGLE_FILE_MODE, singleFileMode);
        fragment.setArguments(args);
        return fragment;
    }

    public SelectedFilesFragment() {
    }

    /**
     * The observer is registered on the new adapter here, so the pending re-registration flag is
     * cleared.
     */
    public void setSelectedAdapter(SelectedAdapter adapter) {
        observerReleased = false;
        selectedAdapter = adapter;
        if (selectedAdapter != null) {
            selectedAdapter.registerDataSetObserver(selectedObserver);
        }
    }

    /**
     * Falls back to the host activity's adapter when none was set, registering the observer only
     * at that moment; the result can still be null if the host supplies none.
     */
    public SelectedAdapter getSelectedAdapter() {
        if (selectedAdapter == null) {
            selectedAdapter = Executor.getIfCast(getActivity(), SelectedFilesFragmentActivity.class, SelectedFilesFragmentActivity::getSelectedAdapter);
            if (selectedAdapter != null) {
                selectedAdapter.registerDataSetObserver(selectedObserver);
            }
        }
        return selectedAdapter;
    }

    private final ContentLoaderCallback<SelectedFileType, GroupsAndContents> mediaFilesLoaderCallback = new ContentLoaderCallback<SelectedFileType, GroupsAndContents>() {
        @Override
        public ContentLoader<SelectedFileType, GroupsAndContents> onCreateLoader(ContentLoaderInfo<SelectedFileType, GroupsAndContents> info) {
            // Single-file mode uses a list loader built from the activity; otherwise the loader is
            // built from the request's args.
            return singleFileMode ? new MediaFilesListLoader(getActivity()) : new MediaFilesLoader(info.getArgs());
        }

        @Override
        public void onLoadFinished(ContentLoaderInfo<SelectedFileType, GroupsAndContents> info, GroupsAndContents data) {
            // Both flags are read before the adapters are refilled, so removedItems means the grid
            // held files before this load.
            boolean hasFiles = !data.getMediaFiles().isEmpty();
            // Example: a load that empties a filled grid gives removedItems true and hasFiles
            // false, so the empty state appears after 200 ms; every other load switches at once.
            boolean removedItems = filesAdapter.getItemCount() > 0;

            sectionsAdapter.addSections(data.getSections());
            filesAdapter.addContents(data.getMediaFiles());
            sectionsAdapter.notifyDataSetChanged();

            // Delay the empty state a little when the list has just become empty
            Executor.runInUIThread(() -> showFiles(hasFiles), removedItems && !hasFiles ? 200 : 0);
        }

        @Override
        public void onError(ContentLoaderInfo<SelectedFileType, GroupsAndContents> contentLoaderInfo, Throwable throwable) {
        }
    };

    /**
     * Saved state wins, and the arguments are read only when it gave no type; currentType must be
     * set after this, or the switches in getNoFilesTextId and getNoCustomFoldersResId throw a
     * NullPointerException.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        onRestore(savedInstanceState);
        if (currentType == null) {
            onRestore(getArguments());
        }

        // Watches every MediaFile row asynchronously; any change reaches restartLoader through
        // changeListener.
        changeListener.updateData(realm.where(MediaFile.class).findAllAsync());
        View result = inflater.inflate(R.layout.fr_selected_files, container, false);
        recyclerView = result.findViewById(R.id.selected_files_list);
        groupNoFiles = result.findViewById(R.id.groupNoFiles);
        ViewUtils.setVisible(groupNoFiles, false);
        textDesc = result.findViewById(R.id.textDesc);
        ViewUtils.setText(textDesc, getNoFilesTextId());
        imageNoFiles = result.findViewById(R.id.imageNoFiles);
        ViewUtils.setImageResource(imageNoFiles, getNoCustomFoldersResId());
        btnAction = result.findViewById(R.id.btnAction);
        btnAction.setOnClickListener(this::launchCamera);

        // The device tab has no camera button, so it is also removed from the empty-state group;
        // otherwise showing the group would make the button visible again.
        if (currentType == SelectedFileType.DEVICE) {
            groupNoFiles.setReferencedIds(ArrayUtils.removeInt(groupNoFiles.getReferencedIds(), btnAction.getId()));
            ViewUtils.setVisible(btnAction, false);
        }

        addFromDevice = result.findViewById(R.id.text_add_from_device);
        // The add-from-device link appears only in the device tab.
        addFromDevice.setVisibility(currentType == SelectedFileType.DEVICE ? View.VISIBLE : View.GONE);
        addFromDevice.setOnClickListener(this::addFromDevice);

        filesAdapter = new FilesAdapter(R.layout.item_image_file, R.layout.item_video_file);
        // After a view rebuild, the observer goes back on the adapter it was removed from in
        // onDestroyView.
        if (observerReleased) {
            selectedAdapter.registerDataSetObserver(selectedObserver);
            observerReleased = false;
        }
        // This may fetch the adapter from the activity and register the observer for the first
        // time.
        filesAdapter.setSelectedAdapter(getSelectedAdapter());
        filesAdapter.setVideoScaleType(VideoScaleType.MAX_SIZE);

        sectionsAdapter = new FilesSectionedAdapter(currentType, filesAdapter, singleFileMode);

        recyclerView.setAdapter(sectionsAdapter);
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), SPAN_COUNT);
        // Headers spanning all three columns make each section start on a new row.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return sectionsAdapter.isSectionHeaderPosition(position) ? SPAN_COUNT : 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        recyclerView.addItemDecoration(new ItemDecoration(SPAN_COUNT, ITEMS_PADDING, HEADER_PADDING));
        // The click listener receives the selectedAdapter field as it stands after
        // getSelectedAdapter, which may be null.
        touchListener = new RecyclerHeaderItemClickListener(recyclerView,
                new ItemClickListener(recyclerView, sectionsAdapter, selectedAdapter, singleFileMode, currentType));
        recyclerView.addOnItemTouchListener(touchListener);

        // In the device tab, files carried by a MediaContentScannedEvent are marked selected; the
        // handler reads the adapter from the passed fragment instead of capturing this one.
        if (currentType == SelectedFileType.DEVICE) {
            EventsController.onReceiveEvent(this, MediaController.MediaContentScannedEvent.class,
                    (event, fragment) -> Executor.doIfExists(fragment.selectedAdapter, adapter -> {
                        if (!ArrayUtils.isEmpty(event.getMediaFiles())) {
                            // Converts the event's files synchronously into the IMediaFile list
                            // that setSelected takes.
                            List<IMediaFile> mediaFiles = Observable.fromIterable(event.getMediaFiles()).cast(IMediaFile.class).toList().blockingGet();
                            adapter.setSelected(mediaFiles, true);
                        }
                    }));
        }

        return result;
    }

    /**
     * Takes the files out of the selection, then deletes from the database in the background only
     * those that are MediaFile instances; the snackbar listing them is shown from the removal's
     * callback.
     */
    public static void removeFromList(final SelectedAdapter adapter, final RecyclerView recyclerView, final List<SelectedMediaFileItem> files) {
        final List<IMediaFile> mediaFiles = ArrayUtils.convert(files, SelectedMediaFileItem::getMediaFile);
        Executor.doIfExists(adapter, selected -> selected.removeSelectedFiles(mediaFiles));
        final List<MediaFile> removedFiles = Observable.fromIterable(mediaFiles).filter(file -> file instanceof MediaFile).cast(MediaFile.class).toList().blockingGet();
        MediaController.removeMediaFilesFromDbAsync(removedFiles, () -> SnackbarController.showItemsRemoved(recyclerView, removedFiles));
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Any media content change restarts the loader for this fragment.
        EventsController.onReceiveEvent(this, MediaContentChangedEvent.class, (event, fr) -> fr.restartLoader()).resume();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads each time the fragment resumes, so the grid reflects changes made while it was
        // away.
        restartLoader();
    }

    @Override
    public void onSaveInstanceState(@NonNull final Bundle outState) {
        super.onSaveInstanceState(outState);
        // currentType must be non-null here; the ordinal is turned back into a type by onRestore.
        outState.putInt(PARAM_TYPE, currentType.ordinal());
        outState.putBoolean(PARAM_SINGLE_FILE_MODE, singleFileMode);
    }

    @Override
    public void onViewStateRestored(@Nullable final Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        onRestore(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Records whether an adapter existed so that onCreateView can re-register the observer on
        // it.
        Executor.doIfExists(getSelectedAdapter(), selectedAdapter -> selectedAdapter.unregisterDataSetObserver(selectedObserver));
        observerReleased = selectedAdapter != null;
        // The Realm listener and the touch listener are both released before the view goes away.
        changeListener.release();
        recyclerView.removeOnItemTouchListener(touchListener);
        super.onDestroyView();
    }

    /**
     * A missing or negative type leaves currentType unchanged, but singleFileMode is always
     * overwritten when a bundle is given, becoming false if the key is absent.
     */
    private void onRestore(final Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            int type = savedInstanceState.getInt(PARAM_TYPE, -1);
            if (type >= 0) {
                currentType = SelectedFileType.valueOf(type);
            }
            singleFileMode = savedInstanceState.getBoolean(PARAM_SINGLE_FILE_MODE, false);
        }
    }

    /**
     * The empty-state group and the grid always take opposite visibility; the grid uses
     * setVisibleNoGone rather than setVisible.
     */
    private void showFiles(final boolean has) {
        ViewUtils.setVisible(groupNoFiles, !has);
        ViewUtils.setVisibleNoGone(recyclerView, has);
    }

    @StringRes
    private int getNoFilesTextId() {
        // Picks the empty-state message for the tab; an unlisted type throws.
        switch (currentType) {
            case VIDEOS:
                return R.string.select_files_no_video;
            case PHOTOS:
                return R.string.select_files_no_photos;
            case ALL:
                return R.string.select_files_no_all;
            case DEVICE:
                return R.string.select_files_no_folders;
            default:
                throw new IllegalStateException("Unknown type " + currentType.name());
        }
    }

    @DrawableRes
    private int getNoCustomFoldersResId() {
        // The video, photo and all tabs share one placeholder, and the device tab gets its own
        // add-from-device image.
        switch (currentType) {
            case VIDEOS:
                return R.drawable.placeholder_home_no_media;
            case PHOTOS:
                return R.drawable.placeholder_home_no_media;
            case ALL:
                return R.drawable.placeholder_home_no_media;
            case DEVICE:
                return R.drawable.placeholder_home_add_from_device;
            default:
                throw new IllegalStateException("Unknown type " + currentType.name());
        }
    }

    /**
     * Posted to the UI thread because callers include Realm and event callbacks; the loader URI
     * and its args both come from currentType.
     */
    private void restartLoader() {
        Executor.runInUIThread(this, fr -> ContentLoaderManager.startLoader(fr.getLoaderManager(), MediaFilesLoader.getLoaderUri(currentType), currentType, mediaFilesLoaderCallback));
    }

    private void launchCamera(View view) {
        // Falls back to false when no activity is available; a false result shows the toast.
        boolean launched = Executor.getIfExists(getActivity(), PackageUtils::launchCamera, false);
        if (!launched) {
            ViewUtils.showToast(R.string.unable_camera_launch);
        }
    }

    private void addFromDevice(View view) {
        // Opens the file picker with the add-from-device title, but only while an activity is
        // attached.
        Executor.doIfExists(getActivity(), activity -> FileHelper.selectFiles(activity, activity.getString(R.string.select_files_add_from_device)));
    }

    /**
     * MediaController.addFiles runs on a background thread, off the UI thread.
     */
    public void onFilesSelected(final List<Uri> uris) {
        Executor.runInBackground(() -> MediaController.addFiles(uris));
    }
}
