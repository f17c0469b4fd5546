package com.talrivel.video.data.models;

/**
 * The kinds of files a picker page lists. The order is the tab order, and the last constant gets
 * no tab (see MultiSelectedParams).
 */
public enum SelectedFileType {
    VIDEOS,
    PHOTOS,
    ALL,
    GOOGLE,
    DEVICE;

    /**
     * The constant whose ordinal is the given value.
     */
    public static SelectedFileType valueOf(int ordinal) {
        return values()[ordinal];
    }
}
