/*
 * Shows a sign-in prompt until the view model reports a signed-in account, then a list of the
 * user's albums, loaded once per view model. Tapping an album puts a
 * GooglePhotosSelectedFilesFragment into a child container and onto the child back stack, and
 * tells the activity (when it implements INavigation) that a back stack now exists; onBackPressed
 * pops it and reports that again. The child files page reads the shared selection through
 * getSelectedAdapter, so that adapter must be set, or reachable through the activity, before an
 * album opens.
 */
package com.talrivel.video.fragments.selected;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talrivel.video.R;
import com.talrivel.video.activities.selected.SelectedFilesFragmentActivity;
import com.talrivel.video.fragments.BaseFragment;
import com.talrivel.video.photos.domain.entity.Album;
import com.talrivel.video.utils.GlideUtils;
import com.talrivel.video.views.adapters.SelectedAdapter;
import com.utils.ResourceUtils;
import com.utils.ViewUtils;
import com.utils.executor.Executor;

import java.util.ArrayList;
import java.util.List;

/**
 * The picker's Google page: the sign-in prompt, then the user's Google Photos albums. An album
 * opens its files on top (GooglePhotosSelectedFilesFragment), which back closes again.
 */
public class GooglePhotosSelectedAlbumsFragment extends BaseFragment implements IBackPressed, IBackStackFragment {

    /**
     * Set by setSelectedAdapter, or looked up lazily from the activity; the child files fragment
     * reads it through getSelectedAdapter.
     */
    private SelectedAdapter selectedAdapter;
    /**
     * Assigned in onViewCreated; the sign-in click handler reads it only when clicked, which is
     * after that.
     */
    private GooglePhotosViewModel viewModel;

    private View signInView;
    private RecyclerView albumsList;
    private TextView message;
    /**
     * Outlives the views, so onDestroyView detaches it from the RecyclerView.
     */
    private final AlbumsAdapter albumsAdapter = new AlbumsAdapter();

    public void setSelectedAdapter(SelectedAdapter adapter) {
        selectedAdapter = adapter;
    }

    /**
     * Taken from the activity when none was set (after the page was restored).
     */
    public SelectedAdapter getSelectedAdapter() {
        if (selectedAdapter == null) {
            // Asks the host activity only when it is a SelectedFilesFragmentActivity; a found
            // adapter is kept in the field, so later calls skip the lookup.
            selectedAdapter = Executor.getIfCast(getActivity(), SelectedFilesFragmentActivity.class, SelectedFilesFragmentActivity::getSelectedAdapter);
        }
        return selectedAdapter;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fr_google_albums, container, false);
        signInView = result.findViewById(R.id.google_sign_in);
        albumsList = result.findViewById(R.id.google_albums_list);
        message = result.findViewById(R.id.google_albums_message);
        albumsList.setLayoutManager(new LinearLayoutManager(getContext()));
        albumsList.setAdapter(albumsAdapter);
        result.findViewById(R.id.btn_google_sign_in).setOnClickListener(view -> viewModel.signIn());
        return result;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Scoped to this fragment, so albums and sign-in state survive a recreated view or a
        // configuration change.
        viewModel = new ViewModelProvider(this).get(GooglePhotosViewModel.class);
        viewModel.getSignedIn().observe(getViewLifecycleOwner(), signedIn -> {
            ViewUtils.setVisible(signInView, !signedIn);
            ViewUtils.setVisible(albumsList, signedIn);
            // LiveData hands the current value to a new observer, so an account that already has a
            // token loads albums at once; the null check stops a second load when the view is
            // recreated.
            if (signedIn && viewModel.getAlbums().getValue() == null) {
                viewModel.loadAlbums();
            }
        });
        viewModel.getAlbums().observe(getViewLifecycleOwner(), albums -> {
            albumsAdapter.setAlbums(albums);
            // An empty list shows the no-albums text; a non-empty one passes null, which hides the
            // message.
            showMessage(albums.isEmpty() ? ResourceUtils.getString(R.string.google_photos_no_albums) : null);
        });
        // Any stored failure, of the sign-in or a load, shows the same load-error text; as the
        // last value is kept, a recreated view shows it again.
        viewModel.getError().observe(getViewLifecycleOwner(), throwable -> showMessage(ResourceUtils.getString(R.string.google_photos_load_error)));
    }

    @Override
    public void onDestroyView() {
        // The adapter lives as long as the fragment, so it is detached here to let the old
        // RecyclerView go.
        albumsList.setAdapter(null);
        super.onDestroyView();
    }

    private void showMessage(String text) {
        ViewUtils.setText(message, text);
        // Null text hides the view, so callers clear the message by passing null.
        ViewUtils.setVisible(message, text != null);
    }

    private void openAlbum(Album album) {
        getChildFragmentManager().beginTransaction()
                .replace(R.id.google_files_container, GooglePhotosSelectedFilesFragment.newInstance(album.getId(), album.getTitle()))
                .addToBackStack(album.getId())
                .commit();
        // Lets the activity know that back should now come to this page first.
        changeBackStack(true);
    }

    /**
     * Closes an open album.
     */
    @Override
    public boolean onBackPressed() {
        // True only while an album is open; the pop closes it and back is consumed.
        if (hasFragmentsObBackStack()) {
            getChildFragmentManager().popBackStack();
            changeBackStack(false);
            return true;
        }
        return false;
    }

    @Override
    public boolean hasFragmentsObBackStack() {
        // getChildFragmentManager fails on a fragment that is not attached, hence the isAdded
        // check first.
        return isAdded() && getChildFragmentManager().getBackStackEntryCount() > 0;
    }

    private void changeBackStack(boolean backStack) {
        Executor.doIfCast(getActivity(), INavigation.class, navigation -> navigation.changeBackStack(backStack));
    }

    private class AlbumsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Holds its own copy, so later changes to the caller's list do not reach the adapter.
         */
        private final List<Album> albums = new ArrayList<>();

        void setAlbums(List<Album> list) {
            albums.clear();
            albums.addAll(list);
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // ViewHolder is abstract, so an empty anonymous subclass is made.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_google_album, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            Album album = albums.get(position);
            View view = holder.itemView;
            ViewUtils.setText(view.findViewById(R.id.album_title), album.getTitle());
            ViewUtils.setText(view.findViewById(R.id.album_count), ResourceUtils.getString(R.string.google_photos_items, album.getMediaItemsCount()));
            AppCompatImageView cover = view.findViewById(R.id.album_cover);
            // Rows are reused, so the old cover is cleared first; otherwise an album with no cover
            // URL would keep another album's image.
            cover.setImageDrawable(null);
            Executor.doIfExists(album.getCoverUrl(), url -> GlideUtils.loadImage(cover, Uri.parse(url)));
            // Set on each bind so a reused row opens the album it now shows.
            view.setOnClickListener(v -> openAlbum(album));
        }

        @Override
        public int getItemCount() {
            return albums.size();
        }
    }
}
