/*
 * Keeps a registry of ContentLoaderInfo objects keyed first by LoaderManager and then by loader
 * URI. Managers are held weakly, so an entry disappears once its manager is collected. startLoader
 * is the entry point: on the UI thread it finds or creates the info for a URI and stores the
 * callback and args. It then initializes a new loader or restarts the existing one, forcing a load
 * in both cases. notifyContentChanged restarts every registered info for a URI across all
 * LoaderManagers, which is how loaders refresh when data changes.
 */
package com.talrivel.video.loaders;

import android.net.Uri;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.utils.Log;
import com.utils.UriUtils;
import com.utils.executor.Executor;

import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

@Deprecated
@SuppressWarnings("WeakerAccess")
public class ContentLoaderManager {

    private static final String TAG = "ContentLoaderManager";
    private static final String LOADER_SCHEMA = "loader";
    /**
     * WeakHashMap is not thread safe, so every access goes through a synchronized block on this
     * map; the inner maps are concurrent.
     */
    private static final WeakHashMap<LoaderManager, LoadersMap> sLoaders = new WeakHashMap<>();

    private static class LoadersMap extends ConcurrentHashMap<Uri, ContentLoaderInfo<?, ?>> {
    }

    public static Uri getLoaderUri(String name) {
        return UriUtils.createUri(LOADER_SCHEMA, null, name);
    }

    private static <T, D> ContentLoaderInfo<T, D> getLoaderInfo(LoaderManager loaderManager, Uri loaderUri) {
        ContentLoaderInfo<T, D> contentLoaderInfo = findLoaderInfo(loaderManager, loaderUri);
        // Creates and registers an info on the first use of a URI, so later calls with the same
        // manager and URI share one info and one loader id.
        return contentLoaderInfo == null ? registerLoader(loaderManager, loaderUri) : contentLoaderInfo;
    }

    private static LoadersMap getLoadersMap(LoaderManager loaderManager) {
        synchronized (sLoaders) {
            LoadersMap loadersMap = sLoaders.get(loaderManager);
            if (loadersMap == null) {
                sLoaders.put(loaderManager, loadersMap = new LoadersMap());
            }
            return loadersMap;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T, D> ContentLoaderInfo<T, D> findLoaderInfo(LoaderManager loaderManager, Uri loaderUri) {
        return (ContentLoaderInfo<T, D>) Executor.getIfExists(getLoadersMap(loaderManager), loadersMap -> {
            return loadersMap.get(loaderUri);
        });
    }

    private static <T, D> ContentLoaderInfo<T, D> registerLoader(LoaderManager loaderManager, Uri loaderUri) {
        ContentLoaderInfo<T, D> loaderInfo = new ContentLoaderInfo<>(loaderManager, loaderUri);
        getLoadersMap(loaderManager).put(loaderUri, loaderInfo);
        return loaderInfo;
    }

    public static void unregisterLoader(LoaderManager loaderManager, Uri loaderUri) {
        getLoadersMap(loaderManager).remove(loaderUri);
    }

    public static <T, D> void startLoader(LoaderManager loaderManager, Uri uri, T args, ContentLoaderCallback<T, D> callback) {
        Executor.runInUIThread(() -> {
            Log.i(TAG, "startLoader: ", uri);
            @SuppressWarnings("unchecked") final ContentLoaderInfo<T, D> loaderInfo = getLoaderInfo(loaderManager, uri);
            loaderInfo.setCallback(callback);
            loaderInfo.setArgs(args);

            // The LoaderManager knows loaders by the info's numeric id. An existing loader means
            // this URI was already started on this manager, so it is restarted and picks up the
            // new args stored on the info; otherwise it is initialized.
            Loader<D> loader = loaderManager.getLoader(loaderInfo.getLoaderId());
            if (loader == null) {
                onInit(loaderInfo);
            } else {
                onChange(loaderInfo);
            }
        });
    }

    public static void notifyContentChanged(Uri uri) {
        Executor.runInBackground(() -> {
            synchronized (sLoaders) {
                for (LoadersMap loadersMap : sLoaders.values()) {
                    // A URI missing from a manager's map is skipped; every manager that registered
                    // it gets a restart.
                    Executor.doIfExists(loadersMap.get(uri), ContentLoaderManager::onChange);
                }
            }
        });
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static <T, D> void onInit(final ContentLoaderInfo<T, D> loaderInfo) {
        Executor.runInUIThread(() -> {
            // Does nothing if the LoaderManager has been collected since registration.
            Executor.doIfExists(loaderInfo.getLoaderManager(),
                    loaderManager -> {
                        Log.i(TAG, "Init loader: ", loaderInfo);
                        loaderManager.initLoader(loaderInfo.getLoaderId(),
                                null,
                                (LoaderManager.LoaderCallbacks) loaderInfo.getNativeLoaderCallback())
                                .forceLoad();
                    });
        });
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static <T, D> void onChange(final ContentLoaderInfo<T, D> loaderInfo) {
        Executor.runInUIThread(() -> {
            Executor.doIfExists(loaderInfo.getLoaderManager(),
                    loaderManager -> {
                        Log.i(TAG, "Restart loader: ", loaderInfo);
                        loaderManager.restartLoader(loaderInfo.getLoaderId(),
                                null,
                                (LoaderManager.LoaderCallbacks) loaderInfo.getNativeLoaderCallback())
                                .forceLoad();
                    });
        });
    }
}
