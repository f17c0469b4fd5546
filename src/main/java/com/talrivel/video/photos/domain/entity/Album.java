package com.talrivel.video.photos.domain.entity;

/**
 * An album of the user's Google Photos library.
 */
public class Album {

    private String id;
    private String title;
    private int mediaItemsCount;
    private String coverPhotoBaseUrl;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getMediaItemsCount() {
        return mediaItemsCount;
    }

    /**
     * A picture of the album's cover, at most 256 px a side; null for an empty album.
     */
    public String getCoverUrl() {
        return coverPhotoBaseUrl != null ? coverPhotoBaseUrl + "=w256-h256" : null;
    }
}
