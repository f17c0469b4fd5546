/*
 * Bundles a media item's URI and MIME type with the media type derived from that MIME type, so the
 * readers and their cache receive one value; every constructor funnels into the URI-and-MIME-type
 * one.
 */
package com.talrivel.video.controllers.media.metadata;

import android.net.Uri;

import com.talrivel.video.core.MediaInfo;
import com.talrivel.video.db.entyties.MediaFile;
import com.utils.FileUtils;

import java.io.File;

public class MetaDataInfo {
    public Uri uri;
    public String mimeType;
    public MediaInfo.MediaType mediaType;

    public MetaDataInfo(Uri uri, String mimeType) {
        this.mimeType = mimeType;
        // Derived once here; assigning mimeType later through the public field leaves mediaType as
        // it was.
        this.mediaType = MediaInfo.getMediaType(mimeType);
        this.uri = uri;
    }

    public MetaDataInfo(File file) {
        this(Uri.fromFile(file), FileUtils.getMimeType(file));
    }

    public MetaDataInfo(MediaFile mediaFile) {
        this(mediaFile.getUri(), mediaFile.getMimeType());
    }

    public MetaDataInfo(MediaInfo mediaInfo) {
        this(mediaInfo.getUri(), mediaInfo.getMimeType());
    }

    public Uri getUri() {
        return uri;
    }

    public String getMimeType() {
        return mimeType;
    }

    public MediaInfo.MediaType getMediaType() {
        return mediaType;
    }
}
