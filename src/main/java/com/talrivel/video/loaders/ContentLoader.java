/*
 * Base class for the app's loaders. Subclasses supply doLoadInBackground; any Throwable it throws
 * is logged and passed to the attached ContentLoaderInfo's callback on the UI thread. The load
 * then returns null, which that info's onLoadFinished skips.
 */
package com.talrivel.video.loaders;

import androidx.loader.content.AsyncTaskLoader;

import com.utils.Log;
import com.utils.PackageUtils;
import com.utils.executor.Executor;

@SuppressWarnings("UnusedReturnValue")
public abstract class ContentLoader<T, D> extends AsyncTaskLoader<D> {

    private static final long UPDATE_THROTTLE = 500L;

    private final String TAG = Log.getTag(getClass());

    private ContentLoaderInfo<T, D> loaderInfo;

    {
        // Keeps at least 500 ms between the end of one background load and the scheduling of the
        // next, so bursts of change notifications collapse into fewer loads.
        setUpdateThrottle(UPDATE_THROTTLE);
    }

    public ContentLoader() {
        super(PackageUtils.getAppContext());
    }

    @Override
    public final D loadInBackground() {
        try {
            return doLoadInBackground();
        } catch (Throwable t) {
            Log.e(TAG, t);
            onError(t);
            return null;
        }
    }

    private void onError(final Throwable e) {
        Executor.doIfExists(getLoaderInfo().getCallback(), callback -> Executor.runInUIThread(() -> callback.onError(getLoaderInfo(), e)));
    }

    public abstract D doLoadInBackground() throws Throwable;

    public void setLoaderInfo(ContentLoaderInfo<T, D> info) {
        this.loaderInfo = info;
    }

    public ContentLoaderInfo<T, D> getLoaderInfo() {
        return loaderInfo;
    }
}
