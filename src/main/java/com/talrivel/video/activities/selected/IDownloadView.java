package com.talrivel.video.activities.selected;

/**
 * The screen that shows a download's progress.
 */
public interface IDownloadView {
    /**
     * Percent of the current file.
     */
    void notifyProgress(int value);

    /**
     * Before each file: how many are done out of all.
     */
    void notifyCount(int downloaded, int count);

    /**
     * The download stopped on an error after the given number of files.
     */
    void notifyError(int downloaded, int count);

    /**
     * The thumbnail of the file being downloaded.
     */
    void updateThumbnail(String url);
}
