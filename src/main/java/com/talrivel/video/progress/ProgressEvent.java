/*
 * Broadcasts the download progress of one resource uri. Progress is stored as ints, exposed as
 * longs, and offered as fraction and percent values computed by ProgressUtils.
 */
package com.talrivel.video.progress;

import android.net.Uri;

import com.talrivel.video.utils.ProgressUtils;
import com.utils.executor.IBroadcastEvent;

public class ProgressEvent implements IBroadcastEvent {
    private Uri uri;
    private int total;
    private int progress;

    public ProgressEvent(Uri uri, int progress, int total) {
        this.uri = uri;
        this.progress = progress;
        this.total = total;
    }

    public Uri getUri() {
        return uri;
    }

    public long getProgress() {
        return progress;
    }

    public long getTotal() {
        return total;
    }

    public float getFloatProgress() {
        return ProgressUtils.getFloatProgress(progress, total);
    }

    public int getPercentProgress() {
        // The percent comes from the float fraction rather than directly from the ints.
        float progress = getFloatProgress();
        return ProgressUtils.getProgress(progress);
    }
}
