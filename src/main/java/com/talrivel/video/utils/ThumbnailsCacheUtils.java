package com.talrivel.video.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.talrivel.video.controllers.media.metadata.MetaDataReaderManager;
import com.utils.ConvertUtils;
import com.utils.FileUtils;
import com.utils.PackageUtils;
import com.utils.VideoResolution;
import com.utils.VideoScaleType;
import com.utils.executor.EventsController;
import com.utils.executor.Executor;
import com.utils.executor.IBroadcastEvent;

import java.io.File;

/**
 * Thumbnails of images and video frames, made once and kept in the app's cache folder. A load
 * sends OnThumbnailLoaded when the thumbnail is there. The thumbnails of a film's preview are kept
 * apart, as they are only needed until the film is made.
 */
public class ThumbnailsCacheUtils {
    /**
     * The size of the film's first frame under the logo.
     */
    public static final VideoResolution LOGO_THUMBNAIL_RESOLUTION = VideoResolution.HD_720p;
    /**
     * Frame times are rounded down to this step, so that nearby positions share a thumbnail.
     */
    private static final long THUMBNAIL_TIME_STEP_US = 500_000;
    /**
     * A thumbnail URI may name the frame to take, in milliseconds, as this query parameter.
     */
    private static final String PARAM_TIME = "time";

    /**
     * A thumbnail is ready: of the uri (as requested) at timeUs (as requested), in thumbnailFile.
     */
    public static class OnThumbnailLoaded implements IBroadcastEvent {
        public final Uri uri;
        public final long timeUs;
        public final File thumbnailFile;
        private final Bitmap bitmap;

        OnThumbnailLoaded(Uri uri, long timeUs, File thumbnailFile, Bitmap bitmap) {
            this.uri = uri;
            this.timeUs = timeUs;
            this.thumbnailFile = thumbnailFile;
            this.bitmap = bitmap;
        }

        /**
         * The thumbnail just made, or the one read from the cache file; null if neither is there.
         */
        public Bitmap getBitmap() {
            return bitmap != null ? bitmap : BitmapFactory.decodeFile(thumbnailFile.getPath());
        }
    }

    private static File getCacheFolder() {
        return new File(PackageUtils.getAppContext().getCacheDir(), "thumbnails");
    }

    private static File getPreviewCacheFolder() {
        return new File(getCacheFolder(), "preview");
    }

    private static File getFolder(File parent, String name) {
        File folder = new File(parent, name);
        FileUtils.createFolder(folder);
        return folder;
    }

    private static String getName(Uri uri) {
        return String.valueOf(Math.abs(uri.toString().hashCode()));
    }

    public static long getThumbnailTime(long timeUs) {
        return timeUs / THUMBNAIL_TIME_STEP_US * THUMBNAIL_TIME_STEP_US;
    }

    public static File getThumbnailFile(Uri uri, int size, VideoScaleType scaleType) {
        return getThumbnailFile(uri, 0, size, false, scaleType);
    }

    private static File getThumbnailFile(Uri uri, long timeUs, int size, boolean exactly, VideoScaleType scaleType) {
        File folder = getFolder(getCacheFolder(), size + "_" + scaleType.name().toLowerCase());
        return ImageUtils.getPreviewFile(folder, getName(uri) + "_" + timeUs + (exactly ? "_x" : ""));
    }

    /**
     * The file of a film's first frame with the logo drawn on it.
     */
    public static File getLogoThumbnailFile(Uri videoUri, VideoScaleType scaleType) {
        File folder = getFolder(getCacheFolder(), "logo_" + scaleType.name().toLowerCase());
        return ImageUtils.getPreviewFile(folder, getName(videoUri));
    }

    /**
     * The folder for a film's preview thumbnails of a size; removed by cleanPreviewCache.
     */
    public static File getPreviewThumbnailsFolder(int size, VideoScaleType scaleType) {
        return getFolder(getPreviewCacheFolder(), size + "_" + scaleType.name().toLowerCase());
    }

    public static void cleanPreviewCache() {
        FileUtils.deleteFolder(getPreviewCacheFolder());
    }

    public static void loadThumbnail(Uri uri, int size, VideoScaleType scaleType) {
        loadThumbnail(uri, 0, size, false, scaleType);
    }

    public static void loadThumbnail(Uri uri, long timeUs, int size, VideoScaleType scaleType) {
        loadThumbnail(uri, timeUs, size, false, scaleType);
    }

    /**
     * Makes the thumbnail in the background unless it is cached, then sends OnThumbnailLoaded. With
     * exactly, a video frame is taken at the time itself rather than at the nearest key frame.
     */
    public static void loadThumbnail(Uri uri, long timeUs, int size, boolean exactly, VideoScaleType scaleType) {
        Executor.runInBackground(() -> createThumbnail(uri, timeUs, size, exactly, scaleType, true));
    }

    /**
     * Makes the thumbnail unless it is cached, without telling anyone.
     */
    public static void createThumbnailIfNotExists(Uri uri, long timeUs, int size, VideoScaleType scaleType) {
        Executor.runInBackground(() -> createThumbnail(uri, timeUs, size, false, scaleType, false));
    }

    private static void createThumbnail(Uri uri, long timeUs, int size, boolean exactly, VideoScaleType scaleType, boolean notify) {
        File file = getThumbnailFile(uri, timeUs, size, exactly, scaleType);
        long frameUs = timeUs;
        Uri mediaUri = uri;
        String time = uri.getQueryParameter(PARAM_TIME);
        if (time != null) {
            mediaUri = uri.buildUpon().clearQuery().build();
            if (frameUs == 0) {
                frameUs = ConvertUtils.msToUs(ConvertUtils.strToLong(time, 0L));
            }
        }
        MetaDataReaderManager.createPreview(mediaUri, file, frameUs, size, exactly, scaleType, notify
                ? (thumbnailFile, bitmap) -> EventsController.sendEvent(new OnThumbnailLoaded(uri, timeUs, thumbnailFile, bitmap))
                : null);
    }
}
