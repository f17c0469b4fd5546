/*
 * Holds, as LiveData, the sign-in state, the albums, the items of one album and the last failure.
 * Each load runs a repository Single through RxUtils.asyncSingle and stores the result or the
 * error with setValue, which LiveData allows only on the main thread. Those subscriptions go into
 * one CompositeDisposable, which onCleared clears. downloadFiles is not in that set: it stops when
 * the given lifecycle is destroyed.
 */
package com.talrivel.video.fragments.selected;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.talrivel.video.activities.selected.IDownloadView;
import com.talrivel.video.photos.RepositoryProviders;
import com.talrivel.video.photos.data.AccountRepository;
import com.talrivel.video.photos.data.PhotosRepository;
import com.talrivel.video.photos.domain.entity.Album;
import com.talrivel.video.photos.domain.entity.MediaItem;
import com.talrivel.video.photos.domain.utils.RxUtils;
import com.utils.Log;
import com.utils.executor.Executor;
import com.utils.runnable.ObjRunnable;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;

/**
 * Google Photos for the picker's Google pages and the download screen: sign-in, albums, the items
 * of an album, and downloads.
 */
public class GooglePhotosViewModel extends ViewModel {

    private static final String TAG = Log.getTag(GooglePhotosViewModel.class);

    private final AccountRepository accountRepository = RepositoryProviders.getAccountRepository();
    private final PhotosRepository photosRepository = RepositoryProviders.getPhotosRepository();
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Starts from whether a token is stored, so the first observer already knows whether to show
     * sign-in.
     */
    private final MutableLiveData<Boolean> signedIn = new MutableLiveData<>(accountRepository.hasAuthToken());
    private final MutableLiveData<List<Album>> albums = new MutableLiveData<>();
    private final MutableLiveData<List<MediaItem>> mediaItems = new MutableLiveData<>();
    /**
     * Shared by every load; a later success does not clear it.
     */
    private final MutableLiveData<Throwable> error = new MutableLiveData<>();

    public LiveData<Boolean> getSignedIn() {
        return signedIn;
    }

    public LiveData<List<Album>> getAlbums() {
        return albums;
    }

    public LiveData<List<MediaItem>> getMediaItems() {
        return mediaItems;
    }

    /**
     * The last failure of a sign-in or a load.
     */
    public LiveData<Throwable> getError() {
        return error;
    }

    public void signIn() {
        // The result of the sign-in is ignored; a success only sets the state to true, and nothing
        // here sets it back to false.
        load(accountRepository.signIn(), email -> signedIn.setValue(true));
    }

    public void loadAlbums() {
        load(photosRepository.getAlbums(), albums::setValue);
    }

    public void loadMediaItems(String albumId) {
        load(photosRepository.getMediaItems(albumId), mediaItems::setValue);
    }

    private <T> void load(Single<T> single, ObjRunnable<T> onSuccess) {
        // Added to the set, so onCleared cancels loads that are still running.
        disposables.add(single.compose(RxUtils.asyncSingle()).subscribe(onSuccess::run, throwable -> {
            Log.e(TAG, throwable);
            error.setValue(throwable);
        }));
    }

    /**
     * Downloads the items one after another, skipping those already downloaded, and tells the
     * view the count, thumbnail and percent of each. onDone gets the items, now pointing at their
     * local files. On an error the view hears how many were done; a new call then goes on from
     * there. Everything stops when the lifecycle is destroyed.
     */
    public void downloadFiles(List<MediaItem> items, ObjRunnable<List<MediaItem>> onDone, IDownloadView view, Lifecycle lifecycle) {
        // Taken once, so items added to the list later do not change the total shown.
        final int count = items.size();
        // Written on the download thread and read in the error callback.
        final AtomicInteger downloaded = new AtomicInteger();
        // The lifecycle observer is made before the subscription exists, so it reads the
        // disposable through this holder, filled just below.
        final AtomicReference<Disposable> download = new AtomicReference<>();
        final LifecycleEventObserver lifecycleObserver = new LifecycleEventObserver() {
            @Override
            public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    // Disposing calls the emitter's cancellable, which cancels the HTTP call in
                    // progress.
                    Executor.doIfExists(download.get(), Disposable::dispose);
                    lifecycle.removeObserver(this);
                }
            }
        };
        lifecycle.addObserver(lifecycleObserver);
        download.set(Single.<List<MediaItem>>create(emitter -> {
            // Holds the HTTP call of the current download, handed over by the repository, so
            // cancelling can reach it.
            AtomicReference<Call> call = new AtomicReference<>();
            emitter.setCancellable(() -> Executor.doIfExists(call.get(), Call::cancel));
            try {
                for (MediaItem item : items) {
                    // Checked between items, so after disposal no further item starts and nothing
                    // is emitted.
                    if (emitter.isDisposed()) {
                        return;
                    }
                    // Copied to a local for the UI lambda; it is the count before this item, so
                    // for the third of five the view gets 2 of 5.
                    int done = downloaded.get();
                    Executor.runInUIThread(() -> {
                        view.notifyCount(done, count);
                        view.updateThumbnail(item.getImageUrl());
                        view.notifyProgress(0);
                    });
                    if (!item.isDownloaded()) {
                        photosRepository.download(item, call::set, percent -> Executor.runInUIThread(() -> view.notifyProgress(percent)));
                    }
                    // Skipped items count too, so the count reaches the total when the loop ends.
                    downloaded.incrementAndGet();
                }
                // Emits the same list it was given, its items now updated by the downloads.
                emitter.onSuccess(items);
            } catch (Throwable throwable) {
                // tryOnError drops an error that comes after disposal, instead of sending it to
                // the global RxJava error handler.
                emitter.tryOnError(throwable);
            }
        }).compose(RxUtils.asyncSingle()).subscribe(result -> {
            // Removed on success and on error alike, so the observer does not outlive the
            // download.
            lifecycle.removeObserver(lifecycleObserver);
            onDone.run(result);
        }, throwable -> {
            Log.e(TAG, throwable);
            lifecycle.removeObserver(lifecycleObserver);
            // Reports the items done before the failure: a failure on the third of five gives 2 of
            // 5.
            view.notifyError(downloaded.get(), count);
        }));
    }

    @Override
    protected void onCleared() {
        // Ends only the loads in the set; a download is ended by its lifecycle.
        disposables.clear();
    }
}
