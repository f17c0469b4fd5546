/*
 * Builds, in doLoadInBackground, a flat GroupsAndContents from the file URIs in the host
 * activity's intent, in the intent's order. For each URI it asks Executor.getIfNotExists to choose
 * between MediaFileProcessor's copied lookup and a MediaContentUtils lookup, then wraps the
 * MediaFile in a SelectedMediaFileItem.
 */
package com.talrivel.video.loaders;

import android.app.Activity;
import android.net.Uri;

import com.talrivel.video.activities.selected.SelectedFilesManager;
import com.talrivel.video.controllers.media.MediaContentUtils;
import com.talrivel.video.data.models.GroupsAndContents;
import com.talrivel.video.data.models.SelectedFileType;
import com.talrivel.video.data.models.SelectedMediaFileItem;
import com.talrivel.video.db.entyties.MediaFile;
import com.talrivel.video.db.processors.MediaFileProcessor;
import com.utils.executor.Executor;

import java.lang.ref.WeakReference;
import java.util.Collection;

/**
 * The single-file mode list: the files passed to the picker's activity, as one list without
 * sections. A file that cannot be resolved is left out.
 */
public class MediaFilesListLoader extends ContentLoader<SelectedFileType, GroupsAndContents> {

    /**
     * The reference is weak so the loader does not keep the activity alive; once the activity is
     * gone the result is empty.
     */
    private final WeakReference<Activity> activity;

    public MediaFilesListLoader(Activity activity) {
        this.activity = new WeakReference<>(activity);
    }

    @Override
    public GroupsAndContents doLoadInBackground() throws Throwable {
        GroupsAndContents result = new GroupsAndContents();
        Activity host = activity.get();
        // files is null when the activity is gone or when the intent yields no list, and the
        // loader then returns an empty result, not null.
        Collection<Uri> files = host != null ? SelectedFilesManager.getParamSelectedFiles(host.getIntent()) : null;
        if (files != null) {
            for (Uri uri : files) {
                // getMediaFileCopied runs for every URI, while the MediaContentUtils lookup is
                // wrapped in a lambda, so it runs only if getIfNotExists calls it.
                MediaFile mediaFile = Executor.getIfNotExists(MediaFileProcessor.getMediaFileCopied(uri), () -> MediaContentUtils.getMediaFile(uri));
                if (mediaFile != null) {
                    result.getMediaFiles().add(new SelectedMediaFileItem(mediaFile));
                }
            }
        }
        return result;
    }
}
