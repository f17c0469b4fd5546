/*
 * Holds the per-URI state for one loader: a process-unique id, the arguments for the next load,
 * and weak references to the LoaderManager, the caller's callback and the last loaded data. Its
 * nativeLoaderCallback is what the LoaderManager actually talks to. It asks the caller's callback
 * for the ContentLoader and links the two, forwards non-null results, and drops the args once a
 * load finishes or is reset. Because the references are weak, a result that nothing else holds may
 * be collected, and getLoaderData then returns null.
 */
package com.talrivel.video.loaders;

import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.utils.Log;
import com.utils.executor.Executor;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressWarnings("WeakerAccess")
public class ContentLoaderInfo<T, D> {

    private static final String TAG = "ContentLoaderInfo";

    /**
     * Starts at 1 and is shared by all instances, so each info gets an id that no other info in
     * the process has; this id is the key the LoaderManager uses.
     */
    private final static AtomicInteger counter = new AtomicInteger(1);

    private final int loaderId;
    private final Uri loaderUri;
    private T args;
    private final WeakReference<LoaderManager> loaderManagerRef;
    private WeakReference<ContentLoaderCallback<T, D>> callbackRef;
    private WeakReference<D> loaderDataRef = new WeakReference<>(null);

    private final LoaderManager.LoaderCallbacks<D> nativeLoaderCallback = new LoaderManager.LoaderCallbacks<D>() {

        @NonNull
        @Override
        public Loader<D> onCreateLoader(int id, Bundle args) {
            Log.i(TAG, "createLoader: ", getLoaderUri());

            @SuppressWarnings("unchecked")
            final ContentLoader<T, D> contentLoader = Executor.getIfExists(getCallback(), callback -> {
                final ContentLoader<T, D> loader = callback.onCreateLoader(ContentLoaderInfo.this);

                // Linking the info into the loader lets ContentLoader.onError reach this same
                // callback when a load fails.
                loader.setLoaderInfo(ContentLoaderInfo.this);

                return loader;
            });
            return contentLoader;
        }

        @Override
        public void onLoadFinished(@NonNull Loader<D> loader, D data) {
            // Null means the load failed and was already reported through onError, so only real
            // data is stored and passed on.
            if (data != null) {
                Log.i(TAG, "onLoadFinished: ", getLoaderUri());
                setLoaderDataRef(data);
                Executor.doIfExists(getCallback(), callback -> callback.onLoadFinished(ContentLoaderInfo.this, data));
            }
            release();
        }

        @Override
        public void onLoaderReset(@NonNull Loader<D> loader) {
            Log.i(TAG, "onLoaderReset: ", getLoaderUri());
            release();
            setLoaderDataRef(null);
        }
    };

    ContentLoaderInfo(LoaderManager loaderManager, Uri loaderUri) {
        this.loaderId = counter.getAndIncrement();
        this.loaderUri = loaderUri;
        loaderManagerRef = new WeakReference<>(loaderManager);
    }

    void release() {
        args = null;
    }

    @Override
    public String toString() {
        return "ContentLoaderInfo{" +
                "loaderId=" + loaderId +
                ", loaderUri=" + loaderUri +
                '}';
    }

    public void setLoaderDataRef(D o) {
        if (o != null) {
            loaderDataRef = new WeakReference<>(o);
        } else {
            loaderDataRef.clear();
        }
    }

    public D getLoaderData() {
        return loaderDataRef.get();
    }

    public int getLoaderId() {
        return loaderId;
    }

    public Uri getLoaderUri() {
        return loaderUri;
    }

    LoaderManager getLoaderManager() {
        return loaderManagerRef.get();
    }

    public T getArgs() {
        return args;
    }

    public void setArgs(T args) {
        this.args = args;
    }

    public ContentLoaderCallback<T, D> getCallback() {
        return Executor.getIfExists(callbackRef, Reference::get);
    }

    void setCallback(ContentLoaderCallback<T, D> callback) {
        this.callbackRef = new WeakReference<>(callback);
    }

    public LoaderManager.LoaderCallbacks<D> getNativeLoaderCallback() {
        return nativeLoaderCallback;
    }
}
