/*
 * Routes metadata reads and preview requests to the handler for each media type. Reads go through
 * one shared value cache whose creator picks the image, video or audio reader from the key's media
 * type. Preview requests first resolve the URI to a MediaFile, then hand images to ImageUtils and
 * videos to VideoMetaDataReader; the callback is passed along unchanged.
 */
package com.talrivel.video.controllers.media.metadata;

import android.net.Uri;

import com.talrivel.video.controllers.media.MediaContentUtils;
import com.talrivel.video.core.MediaInfo;
import com.talrivel.video.db.entyties.MediaFile;
import com.talrivel.video.db.entyties.MetaData;
import com.talrivel.video.db.processors.MediaFileProcessor;
import com.talrivel.video.utils.ImageUtils;
import com.utils.Log;
import com.utils.VideoScaleType;
import com.utils.executor.Executor;
import com.utils.executor.ValueCache;
import com.utils.runnable.ObjRunnable;

import java.io.File;

public class MetaDataReaderManager {
    private static final String TAG = Log.getTag(MetaDataReaderManager.class);

    private static final ValueCache<MetaDataInfo, MetaData> metaDataCache = new ValueCache<MetaDataInfo, MetaData>(1024,
            fileInfo -> {
                switch (fileInfo.getMediaType()) {
                    case IMAGE:
                        return ImageMetaDataReader.getInstance().read(fileInfo);
                    case VIDEO:
                        return VideoMetaDataReader.getInstance().read(fileInfo);
                    case AUDIO:
                        return AudioMetaDataReader.getInstance().read(fileInfo);
                }
                throw new IllegalStateException("File not supported: " + fileInfo);
            })
            .asyncCreate(true);

    public static MetaData read(MediaInfo mediaInfo) {
        // Builds the key from the MediaInfo URI and MIME type, the same pair the MediaInfo
        // constructor of MetaDataInfo would use.
        return metaDataCache.get(new MetaDataInfo(mediaInfo.getUri(), mediaInfo.getMimeType()));
    }

    public static MetaData read(File file) {
        return metaDataCache.get(new MetaDataInfo(file));
    }

    public static MetaData read(MediaFile mediaFile) {
        return metaDataCache.get(new MetaDataInfo(mediaFile));
    }

    /**
     * The read and successRunnable both run on the background thread, not the caller's; a read
     * that throws never reaches successRunnable.
     */
    public static void readAsync(MediaFile mediaFile, ObjRunnable<MetaData> successRunnable) {
        Executor.runInBackgroundAsync(() -> {
            MetaData metadata = read(mediaFile);
            successRunnable.run(metadata);
        });
    }

    public static void createPreview(Uri videoUri, File previewFile, long previewPositionUs, int size, boolean closest,
                                     VideoScaleType videoScaleType, VideoMetaDataReader.OnSuccess successCallback) {

        MediaFile mediaFile = getMediaFile(videoUri);

        MediaInfo.MediaType mediaType = MediaInfo.getMediaType(mediaFile.getMimeType());
        // Only images and videos get a preview; for any other media type nothing runs and
        // successCallback is never called.
        switch (mediaType) {
            case IMAGE:
                ImageUtils.createImagePreview(videoUri, previewFile, size, size, videoScaleType, successCallback);
                break;
            case VIDEO:
                createVideoPreview(new MediaInfo(mediaFile), previewFile, previewPositionUs, size, closest, videoScaleType, successCallback);
                break;
        }
    }

    private static void createVideoPreview(MediaInfo mediaInfo, File previewFile, long previewPositionUs, int size, boolean closest,
                                           VideoScaleType videoScaleType, VideoMetaDataReader.OnSuccess successCallback) {

        // size is passed as both width and height, so the requested preview box is square.
        VideoMetaDataReader.getInstance().createVideoPreview_v2(
                mediaInfo, previewFile, previewPositionUs, size, size, closest, videoScaleType, successCallback
        );
    }

    private static MediaFile getMediaFile(final Uri videoUri) {
        // A copied MediaFile record is preferred; the content lookup is used only when none exists
        // for this URI.
        MediaFile mediaFile = MediaFileProcessor.getMediaFileCopied(videoUri);
        if (mediaFile == null) {
            mediaFile = MediaContentUtils.getMediaFile(videoUri);
        }
        return mediaFile;
    }

    /**
     * Drops video preview tasks still queued on the frame worker; a task already running still
     * finishes.
     */
    public static void stopPreviewRequests() {
        VideoMetaDataReader.getInstance().stopRequests();
    }

}
