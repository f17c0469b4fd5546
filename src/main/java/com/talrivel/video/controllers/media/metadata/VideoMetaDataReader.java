/*
 * Reads video metadata and builds preview frames with Android's MediaMetadataRetriever, plus a
 * frame-extractor path for previews. Two helpers open the URI, run a task and release the
 * retriever while holding a permit from a shared semaphore: doWithRetriever queues work on one
 * worker thread, getWithRetriever runs on the caller's thread. The v2 preview path asks a cached
 * VideoFrameExtractor first and falls back to the retriever when it fails or PreviewController is
 * active. Each delivered frame is scaled into the requested box and converted to RGB 565.
 */
package com.talrivel.video.controllers.media.metadata;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Build;

import com.talrivel.video.controllers.location.GeolocationHelper;
import com.talrivel.video.core.MediaInfo;
import com.talrivel.video.db.entyties.MetaData;
import com.talrivel.video.preview.PreviewController;
import com.talrivel.video.utils.ImageUtils;
import com.utils.ConvertUtils;
import com.utils.FileUtils;
import com.utils.Log;
import com.utils.ObjectUtils;
import com.utils.PackageUtils;
import com.utils.StringUtils;
import com.utils.UriUtils;
import com.utils.VideoScaleType;
import com.utils.executor.Executor;
import com.utils.executor.SuspendValue;
import com.utils.executor.ValueCache;
import com.utils.runnable.ObjCallable;
import com.utils.runnable.ObjRunnable;

import java.io.File;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class VideoMetaDataReader implements MetaDataReader {
    private static final String TAG = Log.getTag(VideoMetaDataReader.class);

    public static final int VIDEO_THUMBNAIL_SIZE = 360;
    private static final VideoMetaDataReader instance = new VideoMetaDataReader();
    public static final int MAX_THREADS_SIZE = 4;

    /**
     * Caps open retrievers at four across the worker thread and any threads calling
     * getWithRetriever directly; further callers block in acquire until a permit is returned.
     */
    private final Semaphore videoRetrieverLock = new Semaphore(MAX_THREADS_SIZE);

    /**
     * Supplier for a scheduled executor whose thread is named FrameExtractor; core and maximum
     * pool size are both 1, so queued retriever tasks run one at a time in submission order.
     */
    private final SuspendValue<ScheduledThreadPoolExecutor> sExecutor = new SuspendValue<>(
            () -> {
                ScheduledThreadPoolExecutor scheduledExecutor = new ScheduledThreadPoolExecutor(1, runnable -> new Thread(runnable, "FrameExtractor"));
                scheduledExecutor.setKeepAliveTime(60, TimeUnit.SECONDS);
                scheduledExecutor.setMaximumPoolSize(1);
                return scheduledExecutor;
            }
    );

    /**
     * Keyed by FrameInfo, so requests for the same MediaInfo at the same scale factor share one
     * extractor.
     */
    private final ValueCache<FrameInfo, VideoFrameExtractor> videoFrameExtractorCreator =
            new ValueCache<FrameInfo, VideoFrameExtractor>(16,
                    frameInfo -> {
                        VideoFrameExtractor videoFrameExtractor = new VideoFrameExtractor(frameInfo.file);
                        videoFrameExtractor.setScaleFactor(frameInfo.scaleFactor);
                        return videoFrameExtractor;
                    })
                    .asyncCreate(false);


    public static VideoMetaDataReader getInstance() {
        return instance;
    }

    public void stopRequests() {
        // Clearing the queue discards pending tasks without running them, so neither their
        // readTask nor their onError runs and their callbacks never fire.
        sExecutor.get().getQueue().clear();
    }

    private void doWithRetriever(MetaDataInfo fileInfo, ObjRunnable<MediaMetadataRetriever> readTask) {
        doWithRetriever(fileInfo, readTask, null);
    }

    /**
     * onError runs only when opening the source or readTask throws; an interrupted acquire returns
     * before any callback, and a failure in release after readTask finished is only logged.
     */
    private void doWithRetriever(MetaDataInfo fileInfo, ObjRunnable<MediaMetadataRetriever> readTask, Runnable onError) {
        sExecutor.get().execute(() -> {
            try {
                videoRetrieverLock.acquire();
            } catch (Throwable e) {
                Log.e(TAG, e);
                return;
            }
            // Set right after readTask returns so that a later failure from release does not
            // trigger onError for a task that already delivered its result.
            boolean taskDone = false;
            try {
                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                try {
                    // File URIs are opened by path; any other URI goes through the app context so
                    // content URIs resolve through the content resolver.
                    if (UriUtils.isFile(fileInfo.getUri())) {
                        mediaMetadataRetriever.setDataSource(fileInfo.getUri().getPath());
                    } else {
                        mediaMetadataRetriever.setDataSource(PackageUtils.getAppContext(), fileInfo.getUri());
                    }
                    readTask.run(mediaMetadataRetriever);
                    taskDone = true;
                } finally {
                    mediaMetadataRetriever.release();
                }
            } catch (Throwable e) {
                Log.e(TAG, e);
                if (!taskDone && onError != null) {
                    onError.run();
                }
            } finally {
                // Released in finally on every path past acquire, failures included, so a file
                // that cannot be read does not keep one of the four permits.
                try {
                    videoRetrieverLock.release();
                } catch (Throwable e) {
                    Log.e(TAG, e);
                }
            }
        });
    }

    /**
     * Same source handling as doWithRetriever, but it blocks on the caller's thread and returns
     * readTask's value; any failure, including interruption while waiting for a permit, is logged
     * and rethrown as IllegalStateException.
     */
    private <V> V getWithRetriever(MetaDataInfo fileInfo, ObjCallable<MediaMetadataRetriever, V> readTask) {
        try {
            videoRetrieverLock.acquire();
        } catch (Throwable e) {
            Log.e(TAG, e);
            throw new IllegalStateException(e);
        }
        try {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            try {
                if (UriUtils.isFile(fileInfo.getUri())) {
                    mediaMetadataRetriever.setDataSource(fileInfo.getUri().getPath());
                } else {
                    mediaMetadataRetriever.setDataSource(PackageUtils.getAppContext(), fileInfo.getUri());
                }
                return readTask.call(mediaMetadataRetriever);
            } finally {
                mediaMetadataRetriever.release();
            }
        } catch (Throwable e) {
            Log.e(TAG, e);
            throw new IllegalStateException(e);
        } finally {
            try {
                videoRetrieverLock.release();
            } catch (Throwable e) {
                Log.e(TAG, e);
            }
        }
    }


    @Override
    public MetaData read(MetaDataInfo fileInfo) {
        // Each field is parsed from the retriever's string value through ConvertUtils; the
        // location string, when present, fills latitude and longitude.
        MetaData metaData = getWithRetriever(fileInfo, mediaMetadataRetriever -> {
            MetaData metaData_ = new MetaData();

            metaData_.setDurationMs(ConvertUtils.parseLong(
                    mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
            metaData_.setWidth(ConvertUtils.parseInt(
                    mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)));
            metaData_.setHeight(ConvertUtils.parseInt(
                    mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)));
            metaData_.setRotation(ConvertUtils.parseInt(
                    mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)));

            parseLocation(metaData_,
                    mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION)
            );

            return metaData_;
        });
        // Runs after the retriever is released and its permit returned.
        GeolocationHelper.updateMetadata(metaData);

        return metaData;
    }

    private static void parseLocation(MetaData metaData, String location) {
        // A null or empty location leaves latitude and longitude unset.
        if (!StringUtils.isNotEmpty(location)) {
            return;
        }
        Log.i(TAG, "Parse location: ", location);

        // The longitude starts at the last sign character
        int separatorIndex = location.lastIndexOf('-');
        // A '-' at index 0 is the latitude's own sign, so '+' is tried instead: for
        // "-33.8688+151.2093/" lastIndexOf('-') is 0, the '+' at 8 is used, giving latitude
        // -33.8688 and longitude +151.2093.
        if (separatorIndex <= 0) {
            separatorIndex = location.lastIndexOf('+');
        }

        if (separatorIndex > 0) {
            try {
                float latitude = Float.parseFloat(location.substring(0, separatorIndex));
                // The final character is dropped as a terminator: "+37.4219-122.0840/" splits at 8
                // into "+37.4219" and "-122.0840".
                float longitude = Float.parseFloat(location.substring(separatorIndex, location.length() - 1));

                metaData.setLatitude(latitude);
                metaData.setLongitude(longitude);
            } catch (Exception e) {
                Log.e(TAG, "Bad location format: ", location);
            }

        } else {
            Log.e(TAG, "Bad location format: ", location);
        }
    }


    public void createVideoPreview(MetaDataInfo fileInfo, File targetFile, long positionUs, int width, int height,
                                   boolean closest, VideoScaleType scaleType, OnSuccess success) {

        // An existing target file skips decoding; success gets the file with a null bitmap.
        if (FileUtils.isFileExists(targetFile)) {
            Executor.doIfExists(success, onSuccess -> onSuccess.run(targetFile, null));
            return;
        }

        Log.d(TAG, "createVideoPreview: ", fileInfo, " - ", positionUs);

        // The frame is read synchronously on the worker thread; a null frame means success is
        // never called, and success does not wait for the asynchronous file write.
        doWithRetriever(fileInfo, retriever -> {
            getPreviewFrameSync(retriever, positionUs, width, height, closest, scaleType,
                    bitmap -> {
                        if (bitmap != null) {
                            ImageUtils.writeBitmapToFileAsync(bitmap, targetFile);
                            Executor.doIfExists(success, onSuccess -> onSuccess.run(targetFile, bitmap));
                        }
            });
        });
    }

    public void createVideoPreview_v2(MediaInfo mediaInfo, File targetFile, long positionUs, int width, int height,
                                      boolean closest, VideoScaleType scaleType, OnSuccess success) {

        if (FileUtils.isFileExists(targetFile)) {
            Executor.doIfExists(success, onSuccess -> onSuccess.run(targetFile, null));
            return;
        }

        // While PreviewController is active the extractor is bypassed and the request goes to the
        // retriever queue instead.
        if (PreviewController.getInstance().isActive()) {
            // Fall back to MediaMetadataRetriever while PreviewController is active
            Log.w(TAG, "Use MediaMetadataRetriever while PreviewController is active");
            createVideoPreview(new MetaDataInfo(mediaInfo), targetFile, positionUs, width, height, closest, scaleType, success);
            return;
        }

        Log.d(TAG, "createVideoPreview: ", mediaInfo, " - ", positionUs);

        getPreviewFrame_v2(mediaInfo, positionUs, width, height, scaleType,
                bitmap -> {
                    if (bitmap != null) {

                        // Rechecked because another request for the same target may have written
                        // it while this frame was being extracted.
                        if (!FileUtils.isFileExists(targetFile)) {
                            ImageUtils.writeBitmapToFileAsync(bitmap, targetFile);
                        }

                        Executor.doIfExists(success, onSuccess -> onSuccess.run(targetFile, bitmap));

                    }
                });
    }

    public void getPreviewFrame(MetaDataInfo mediaInfo, long positionUs, int width, int height, VideoScaleType scaleType, Executor.OnResult<Bitmap> result) {
        // closest is fixed to true here; if opening or reading fails before the frame is
        // delivered, result receives null instead.
        doWithRetriever(mediaInfo, retriever -> {
            getPreviewFrameAsync(retriever, positionUs, width, height, true, scaleType, result);
        }, () -> result.run(null));
    }

    public void getPreviewFrame_v2(MediaInfo mediaInfo, long positionUs, int width, int height, VideoScaleType scaleType, Executor.OnResult<Bitmap> result) {
        Log.i(TAG, "Request preview frame: ", "Size: ", width, "x", height, "; timeUs: ", positionUs, "; scaleType: ", scaleType);

        // The extractor's scale is the requested width over the video width, capped at 1: 360 over
        // 1920 gives 0.1875, while 3840 over 1920 gives 2 and is capped to 1. A metadata width of
        // 0 yields infinity, which is also capped to 1.
        float widthScale = (float) width / mediaInfo.getMetaData().getWidth();
        widthScale = Math.min(widthScale, 1.0F);

        VideoFrameExtractor videoFrameExtractor = videoFrameExtractorCreator.get(new FrameInfo(mediaInfo, widthScale));
        videoFrameExtractor.setScaleFactor(widthScale);

        videoFrameExtractor.execute(positionUs, new VideoFrameExtractor.IOnFrameAvailable() {
            @Override
            public void onFrameAvailable(long framePositionUs, Bitmap frame) {
                // Scaling and RGB 565 conversion run on a background thread rather than on the
                // extractor's callback thread.
                Executor.runInBackgroundAsync(() -> {
                    Bitmap previewFrame = getScaled565Preview(frame, width, height, scaleType);
                    result.run(previewFrame);
                });
            }

            @Override
            public void onFail() {
                Log.w(TAG, "VideoFrameExtractor failed. Use MediaMetadataRetriever.");
                // The fallback goes through the retriever queue with the closest-frame option.
                getPreviewFrame(new MetaDataInfo(mediaInfo), positionUs, width, height, scaleType, result);
            }
        });
    }

    private static void getPreviewFrameSync(MediaMetadataRetriever retriever, long positionUs, int width, int height,
                                            boolean closest, VideoScaleType scaleType, Executor.OnResult<Bitmap> result) {
        // OPTION_CLOSEST decodes the frame nearest positionUs; OPTION_CLOSEST_SYNC takes the
        // nearest sync frame, which needs less decoding but may lie further from positionUs.
        int option = closest
                ? MediaMetadataRetriever.OPTION_CLOSEST
                : MediaMetadataRetriever.OPTION_CLOSEST_SYNC;
        getPreviewFrameInternal(retriever, positionUs, width, height, scaleType, result, false, option);
    }

    private static void getPreviewFrameAsync(MediaMetadataRetriever retriever, long positionUs, int width, int height,
                                             boolean closest, VideoScaleType scaleType, Executor.OnResult<Bitmap> result) {
        int option = closest
                ? MediaMetadataRetriever.OPTION_CLOSEST
                : MediaMetadataRetriever.OPTION_CLOSEST_SYNC;
        getPreviewFrameInternal(retriever, positionUs, width, height, scaleType, result, true, option);
    }

    private static void getPreviewFrameInternal(MediaMetadataRetriever retriever, long positionUs, int width, int height,
                                                VideoScaleType scaleType, Executor.OnResult<Bitmap> result, boolean async, int option) {
        // From API 27 the retriever scales while decoding; older versions return a full-size
        // frame, which getScaled565Preview then scales down.
        Bitmap bitmap = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1
                ? retriever.getScaledFrameAtTime(positionUs, option, width, height)
                : retriever.getFrameAtTime(positionUs, option);

        if (bitmap != null) {
            ImageUtils.checkUsed(bitmap);

            // In async mode scaling leaves the worker thread, so the task can release its
            // retriever and permit sooner.
            if (async) {
                Executor.runInBackgroundAsync(() -> result.run(getScaled565Preview(bitmap, width, height, scaleType)));
            } else {
                result.run(getScaled565Preview(bitmap, width, height, scaleType));
            }
        } else {
            // A null frame is reported to result as null rather than skipped.
            result.run(null);
        }
    }

    /**
     * Scales into width by height according to scaleType first, then converts to RGB 565, which
     * uses two bytes per pixel.
     */
    private static Bitmap getScaled565Preview(Bitmap bitmap, int width, int height, VideoScaleType scaleType) {
        Bitmap scaledBitmap = ImageUtils.getScaledBitmap(bitmap, width, height, scaleType);
        return ImageUtils.get565Bitmap(scaledBitmap, false);
    }

    /**
     * Cache key for frame extractors; equals and hashCode both use file and scaleFactor, so equal
     * keys hash alike.
     */
    private static class FrameInfo {
        final MediaInfo file;
        final float scaleFactor;

        FrameInfo(MediaInfo file, float scaleFactor) {
            this.file = file;
            this.scaleFactor = scaleFactor;
        }


        @Override
        public boolean equals(Object obj) {
            return ObjectUtils.equals(this, obj, (finfo1, finfo2) ->
                    ObjectUtils.equals(finfo1.file, finfo2.file) &&
                            ObjectUtils.equals(finfo1.scaleFactor, finfo2.scaleFactor));
        }


        @Override
        public int hashCode() {
            return ObjectUtils.getHashCodeInt(file, scaleFactor);
        }
    }

    /**
     * bitmap is null when the target file already existed and nothing was decoded.
     */
    public interface OnSuccess {
        void run(File file, Bitmap bitmap);
    }
}
