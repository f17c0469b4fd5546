package com.talrivel.video.photos.domain.entity;

import android.net.Uri;

import com.talrivel.video.core.MediaInfo;
import com.talrivel.video.db.entyties.IMediaFile;
import com.talrivel.video.db.entyties.MediaFile;
import com.talrivel.video.db.processors.MediaFileProcessor;
import com.utils.executor.Executor;

import java.io.Serializable;

/**
 * A photo or video of the user's Google Photos library. Once downloaded it also points at its
 * local copy (imagePath) and at that copy's library entry (mediaFileLink), and stands for the
 * local file from then on.
 */
public class MediaItem implements IMediaFile, Serializable {

    private String id;
    private String filename;
    private String mimeType;
    private String baseUrl;
    private MediaMetadata mediaMetadata;

    private String imagePath;
    private int mediaFileLink;

    /**
     * The item's address on the server; it stays the same for the item, so it tells items apart.
     */
    public Uri getImageUri() {
        return Uri.parse(baseUrl);
    }

    /**
     * A picture of the item, at most 512 px a side.
     */
    public String getImageUrl() {
        return baseUrl + "=w512-h512";
    }

    /**
     * The bytes of the original file.
     */
    public String getDownloadUrl() {
        return baseUrl + (isVideo() ? "=dv" : "=d");
    }

    public String getFilename() {
        return filename;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public int getMediaFileLink() {
        return mediaFileLink;
    }

    public void setMediaFileLink(int mediaFileLink) {
        this.mediaFileLink = mediaFileLink;
    }

    public boolean isDownloaded() {
        return imagePath != null;
    }

    public boolean isVideo() {
        return MediaInfo.getMediaType(mimeType) == MediaInfo.MediaType.VIDEO;
    }

    /**
     * Width over height, 1 when the size is unknown.
     */
    public float getFrameRatio() {
        return mediaMetadata != null && mediaMetadata.height > 0 ? (float) mediaMetadata.width / mediaMetadata.height : 1f;
    }

    /**
     * The local copy once downloaded, else the item's picture on the server.
     */
    @Override
    public Uri getUri() {
        return Uri.parse(isDownloaded() ? imagePath : getImageUrl());
    }

    @Override
    public String getName() {
        return filename;
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    /**
     * Known only for the local copy.
     */
    @Override
    public long getDuration() {
        return Executor.getIfExists(getLocalFile(), MediaFile::getDuration, 0L);
    }

    @Override
    public boolean hasHighlights() {
        return Executor.getIfExists(getLocalFile(), MediaFile::hasHighlights, false);
    }

    private MediaFile getLocalFile() {
        return isDownloaded() ? MediaFileProcessor.getMediaFile(mediaFileLink) : null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MediaItem && id.equals(((MediaItem) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    /**
     * What the server tells of the file.
     */
    public static class MediaMetadata implements Serializable {
        private int width;
        private int height;
    }
}
