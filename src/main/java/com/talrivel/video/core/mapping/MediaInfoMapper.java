package com.talrivel.video.core.mapping;

import android.net.Uri;

import com.talrivel.video.R;
import com.talrivel.video.controllers.media.MediaContentUtils;
import com.talrivel.video.core.MediaInfo;
import com.talrivel.video.db.entyties.MediaFile;
import com.talrivel.video.db.processors.MediaFileProcessor;
import com.talrivel.video.loaders.ResourceLoader;
import com.talrivel.video.loaders.ResourceType;
import com.utils.FileUtils;
import com.utils.UriUtils;
import com.utils.executor.Executor;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Turns content URIs, files and library entries into MediaInfo.
 */
public class MediaInfoMapper {

    /**
     * One MediaInfo per URI, in order. A file that is gone, an item the media library and the
     * content provider do not know, and an item of unknown type are left out.
     */
    public static ArrayList<MediaInfo> createMediaInfos(Collection<Uri> uris) {
        ArrayList<MediaInfo> mediaInfos = new ArrayList<>(uris.size());
        for (Uri uri : uris) {
            Executor.doIfExists(createMediaInfo(uri), mediaInfos::add);
        }
        return mediaInfos;
    }

    private static MediaInfo createMediaInfo(Uri uri) {
        if (UriUtils.isFile(uri) && !FileUtils.checkFile(new File(uri.getPath()))) {
            return null;
        }
        return createMediaInfo(Executor.getIfNotExists(MediaFileProcessor.getMediaFileCopied(uri),
                () -> MediaContentUtils.getMediaFile(uri)));
    }

    /**
     * Null for a missing file.
     */
    public static MediaInfo createMediaInfo(File file) {
        return file != null && FileUtils.checkFile(file) ? new MediaInfo(file) : null;
    }

    /**
     * Null for no entry or an entry of unknown type.
     */
    public static MediaInfo createMediaInfo(MediaFile mediaFile) {
        return mediaFile != null && mediaFile.getMediaType() != MediaInfo.MediaType.UNKNOWN ? new MediaInfo(mediaFile) : null;
    }

    /**
     * The blank clip as loaded into the resources folder, or null while it is not there.
     */
    public static MediaInfo createBlankInfo() {
        return createMediaInfo(ResourceLoader.getResourceFile(UriUtils.fromResource(R.raw.blank), ResourceType.VIDEO_RESOURCE));
    }
}
