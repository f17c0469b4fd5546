package com.talrivel.video.loaders;

/**
 * Receives a ContentLoader's lifecycle: creation, result on the UI thread, and errors.
 */
public interface ContentLoaderCallback<T, D> {
    ContentLoader<T, D> onCreateLoader(ContentLoaderInfo<T, D> loaderInfo);

    void onLoadFinished(ContentLoaderInfo<T, D> loaderInfo, D data);

    void onError(ContentLoaderInfo<T, D> loaderInfo, Throwable throwable);
}
