/*
 * Describes one media item by its URI, a media type and a mime type, deriving one type from the
 * other depending on the constructor. Duration and other details come from a MediaFile that is
 * loaded on first use and cached. That field is transient, so after deserialization it is loaded
 * again. Preview length is chosen per media type from that duration, and equality rests only on
 * the type and the URI.
 */
package com.talrivel.video.core;

import android.net.Uri;

import com.talrivel.video.controllers.media.MediaContentUtils;
import com.talrivel.video.controllers.media.metadata.MetaDataReaderManager;
import com.talrivel.video.db.entyties.MediaFile;
import com.talrivel.video.db.entyties.MetaData;
import com.talrivel.video.db.processors.MediaFileProcessor;
import com.utils.FileUtils;
import com.utils.StringUtils;
import com.utils.UriUtils;
import com.utils.executor.Executor;

import java.io.File;
import java.io.Serializable;
import java.util.Objects;

public class MediaInfo implements Serializable {

    /**
     * Both limits are in milliseconds and are used only by getPreviewDurationMs.
     */
    private static final long MIN_PREVIEW_DURATION_MS = 3000;
    private static final long MAX_IMAGE_PREVIEW_DURATION_MS = 5000;
    private final MediaType mediaType;
    private final Uri uri;
    private final String mimeType;
    private transient MediaFile mediaFile;

    /**
     * The mime type here is only the prefix for the type, such as "video/".
     */
    public MediaInfo(MediaType mediaType, File file) {
        this.mimeType = getMimeType(mediaType);
        this.mediaType = mediaType;
        this.uri = Uri.fromFile(file);
    }

    /**
     * The type comes from the mime prefix; an empty mime type or one of another family gives
     * UNKNOWN.
     */
    public MediaInfo(Uri uri, String mimeType) {
        this.mimeType = mimeType;
        this.mediaType = getMediaType(mimeType);
        this.uri = uri;
    }

    public MediaInfo(File file) {
        this(Uri.fromFile(file), FileUtils.getMimeType(file));
    }

    /**
     * Keeps the given MediaFile, so no lookup happens later.
     */
    public MediaInfo(MediaFile mediaFile) {
        this(mediaFile.getUri(), mediaFile.getMimeType());
        this.mediaFile = mediaFile;
    }

    /**
     * Only file URIs are checked on disk; any other scheme counts as present.
     */
    public boolean checkMedia() {
        if (UriUtils.isFile(getUri())) {
            return FileUtils.checkFile(new File(getUri().getPath()));
        } else {
            return true;
        }
    }

    public MediaType getMediaType() {
        return this.mediaType;
    }

    public Uri getUri() {
        return this.uri;
    }

    /**
     * Falls back to 0 when no duration is available, so an unknown length reads as 0.
     */
    public long getDurationMs() {
        return Executor.getIfExists(getMetaData(),
                MetaData::getDurationMs,
                0L);
    }

    /**
     * A stored copy for the URI is used when one exists; otherwise a MediaFile is built from the
     * content and its metadata is read, and the result can be null.
     */
    private MediaFile loadOrCreateMediaFile() {
        return Executor.getIfNotExists(MediaFileProcessor.getMediaFileCopied(getUri())
                , () -> {
                    MediaFile mediaFile = MediaContentUtils.getMediaFile(getUri());
                    if (mediaFile != null) mediaFile.setMetaData(MetaDataReaderManager.read(mediaFile));
                    return mediaFile;
                });
    }

    /**
     * With no MediaFile a new empty MetaData is returned, so callers here never get null from this
     * step.
     */
    public MetaData getMetaData() {
        MediaFile mediaFile = getMediaFile();
        if (mediaFile != null) {
            return mediaFile.getMetaData();
        } else {
            return new MetaData();
        }
    }

    public MediaFile getMediaFile() {
        // A null result is not cached, so the load is tried again on each call until it succeeds.
        if (this.mediaFile == null) {
            this.mediaFile = loadOrCreateMediaFile();
        }
        return mediaFile;
    }

    public long getPreviewDurationMs() {
        // Video longer than 3000 ms previews 80% of its length, but never less than 3000 ms: 10000
        // gives 8000, while 3500 gives 2800, raised to 3000. Shorter video and all audio use the
        // full length, images a fixed 5000 ms, and UNKNOWN 0.
        switch (getMediaType()) {
            case VIDEO:
                long durationMs = getDurationMs();
                return durationMs > MIN_PREVIEW_DURATION_MS
                        ? Math.max(MIN_PREVIEW_DURATION_MS, (long) (durationMs * 0.8f))
                        : durationMs;
            case IMAGE:
                return MAX_IMAGE_PREVIEW_DURATION_MS;
            case AUDIO:
                return getDurationMs();
        }
        return 0;
    }

    public boolean isImage() {
        return getMediaType() == MediaType.IMAGE;
    }

    public boolean isVideo() {
        return getMediaType() == MediaType.VIDEO;
    }

    public boolean isVideoOrImage() {
        switch (getMediaType()) {
            case VIDEO:
            case IMAGE:
                return true;
        }
        return false;
    }

    public boolean isAudio() {
        return getMediaType() == MediaType.AUDIO;
    }

    public String getMimeType() {
        return this.mimeType;
    }

    @Override
    public String toString() {
        return "MediaInfo{" +
                "mediaType=" + mediaType +
                ", uri=" + uri +
                ", mediaFile=" + mediaFile +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        // mimeType and the cached MediaFile take no part, matching hashCode.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MediaInfo mediaInfo = (MediaInfo) o;
        return mediaType == mediaInfo.mediaType &&
                Objects.equals(uri, mediaInfo.getUri());
    }

    @Override
    public int hashCode() {
        return Objects.hash(mediaType, uri);
    }

    public static MediaType getMediaType(String mimeType) {
        if (StringUtils.isNotEmpty(mimeType)) {
            if (mimeType.startsWith("video/")) {
                return MediaType.VIDEO;
            } else if (mimeType.startsWith("image/")) {
                return MediaType.IMAGE;
            } else if (mimeType.startsWith("audio/")) {
                return MediaType.AUDIO;
            }
        }
        return MediaType.UNKNOWN;
    }

    public static String getMimeType(MediaType mediaType) {
        switch (mediaType) {
            case VIDEO:
                return "video/";
            case IMAGE:
                return "image/";
            case AUDIO:
                return "audio/";
        }
        return "*/";
    }

    public enum MediaType {
        UNKNOWN,
        VIDEO,
        IMAGE,
        AUDIO
    }
}
