/*
 * Loads the media files for one selection type and groups them for display. For DEVICE, files from
 * custom folders are grouped by path; every other type groups its files by date.
 */
package com.talrivel.video.loaders;

import android.net.Uri;

import com.talrivel.video.data.models.GroupsAndContents;
import com.talrivel.video.data.models.SelectedFileType;
import com.talrivel.video.db.entyties.MediaFile;
import com.talrivel.video.db.processors.MediaFileProcessor;
import com.talrivel.video.fragments.selected.GroupedContentController;

import java.util.ArrayList;
import java.util.List;

public class MediaFilesLoader extends ContentLoader<SelectedFileType, GroupsAndContents> {

    private static final Uri LOADER_URI = ContentLoaderManager.getLoaderUri("media_files");

    private final SelectedFileType type;

    /**
     * Each type gets its own URI by appending its lower-case name; for example, VIDEOS adds the
     * segment videos, so each type is registered as a separate loader.
     */
    public static Uri getLoaderUri(SelectedFileType type) {
        return LOADER_URI.buildUpon().appendPath(type.name().toLowerCase()).build();
    }

    public MediaFilesLoader(SelectedFileType type) {
        this.type = type;
    }

    @Override
    public GroupsAndContents doLoadInBackground() throws Throwable {
        // Stays an empty list if the type matches no case.
        List<MediaFile> mediaFiles = new ArrayList<>();
        switch (type) {
            case VIDEOS:
                mediaFiles = MediaFileProcessor.videos().get();
                break;
            case PHOTOS:
                mediaFiles = MediaFileProcessor.pictures().get();
                break;
            case ALL:
                mediaFiles = MediaFileProcessor.allMedia().get();
                break;
            case DEVICE:
                mediaFiles = MediaFileProcessor.allMedia().fromCustomFolders().get();
                break;
        }
        return type == SelectedFileType.DEVICE
                ? GroupedContentController.groupByPath(mediaFiles)
                : GroupedContentController.groupByDate(mediaFiles);
    }
}
