package com.talrivel.video.db.entyties;

import android.net.Uri;

/**
 * A media item the user can pick: a stored MediaFile, or an item from another source.
 */
public interface IMediaFile {

    Uri getUri();

    String getName();

    String getMimeType();

    long getDuration();

    boolean hasHighlights();
}
