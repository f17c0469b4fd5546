/*
 * Exports a workspace to a video file on background threads, either by full transcoding or by a
 * fast join of segments that share one video format. One shared instance holds a lazily built
 * Transcoder, the current stage and a stop flag, and each stage change is broadcast as a
 * TranscodeEvent through EventsController. A run goes reset, STARTING, then an async task that
 * builds previews, configures the Transcoder with sources, target file and thumbnail, saves the
 * workspace, and then starts or joins. release sets the stop flag, which checkStopped turns into
 * an exception that the run's catch maps to STOPPED.
 */
package com.talrivel.video.transcoder;

import android.media.MediaFormat;
import android.net.Uri;

import com.talrivel.preview.AssetInfo;
import com.talrivel.video.controllers.media.metadata.VideoMetaDataReader;
import com.talrivel.video.core.MediaInfo;
import com.talrivel.video.core.MediaPlayInfo;
import com.talrivel.video.core.MediaSegment;
import com.talrivel.video.core.R;
import com.talrivel.video.core.processors.VideoSegmentProcessor;
import com.talrivel.video.data.models.effects.AudioEffect;
import com.talrivel.video.data.models.effects.EffectType;
import com.talrivel.video.data.models.effects.VolumeEffect;
import com.talrivel.video.loaders.ResourceLoader;
import com.talrivel.video.project.WorkSpace;
import com.talrivel.video.project.WorkSpaceManager;
import com.talrivel.video.project.exeptions.HttpErrorException;
import com.talrivel.video.utils.ImageUtils;
import com.talrivel.video.utils.ProgressUtils;
import com.talrivel.video.utils.ThumbnailsCacheUtils;
import com.talrivel.video.utils.ThumbnailsCacheUtils.OnThumbnailLoaded;
import com.utils.FileUtils;
import com.utils.Log;
import com.utils.ObjectUtils;
import com.utils.StringUtils;
import com.utils.UriUtils;
import com.utils.VideoScaleType;
import com.utils.executor.EventsController;
import com.utils.executor.IBroadcastEvent;
import com.utils.executor.SuspendValue;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import static android.net.Uri.fromFile;
import static com.talrivel.video.controllers.media.MediaContentUtils.getName;
import static com.talrivel.video.loaders.ResourceType.AUDIO_RESOURCE;
import static com.talrivel.video.transcoder.TranscodeController.TranscodeStage.ERROR;
import static com.talrivel.video.transcoder.TranscodeController.TranscodeStage.NONE;
import static com.talrivel.video.transcoder.TranscodeController.TranscodeStage.PREPARE;
import static com.talrivel.video.transcoder.TranscodeController.TranscodeStage.STARTING;
import static com.talrivel.video.transcoder.TranscodeController.TranscodeStage.STOPPED;
import static com.talrivel.video.transcoder.TranscodeController.TranscodeStage.TRANSCODE_VIDEO;
import static com.talrivel.video.utils.FlavorUtils.isJamApp;
import static com.talrivel.video.utils.ImageUtils.getPreviewFile;
import static com.talrivel.video.utils.ThumbnailsCacheUtils.loadThumbnail;
import static com.utils.ArrayUtils.getIf;
import static com.utils.ArrayUtils.isEmpty;
import static com.utils.ConvertUtils.msToUs;
import static com.utils.FileUtils.createFolder;
import static com.utils.LocalFileUtils.isFileExists;
import static com.utils.Log.msg;
import static com.utils.ObjectUtils.checkNonNull;
import static com.utils.ObjectUtils.isNotNull;
import static com.utils.ObjectUtils.isNull;
import static com.utils.PackageUtils.getAppContext;
import static com.utils.executor.Executor.doIfExists;
import static com.utils.executor.Executor.runInBackground;
import static com.utils.executor.Executor.runInBackgroundAsync;
import static com.utils.executor.Executor.trace;

public class TranscodeController {
    private static final String                                   TAG                  = Log.getTag(TranscodeController.class);
    private static final String                                   STOPPED_MESSAGE      = "Stopped";
    /**
     * Process-wide instance, built from the constructor reference the first time getInstance asks
     * for it.
     */
    private static final SuspendValue<TranscodeController> sInstance   = new SuspendValue<>(TranscodeController::new);

    @Deprecated
    public static final String PARAM_PROGRESS = "progress";

    /**
     * The Transcoder is built from the application context on first getTranscoder call; reset and
     * release hand it to Transcoder::release through this holder.
     */
    private final        SuspendValue<Transcoder>         transcoder     = new SuspendValue<>(() -> new Transcoder(getAppContext()));
    /**
     * Written only through setTranscodeStage, so every change of this field also sends an event.
     */
    private              TranscodeStage                   transcodeStage = TranscodeStage.NONE;
    /**
     * Atomic because it is set by release or prepareImages and read by checkStopped inside
     * background tasks and the per-segment preview tasks.
     */
    private final        AtomicBoolean                    isStopRequested = new AtomicBoolean(false);

    public static TranscodeController getInstance() {
        return sInstance.get();
    }

    private Transcoder getTranscoder() {
        return transcoder.get();
    }

    /**
     * Stages of an export run. isActive treats NONE, STOPPED, ERROR and COMPLETE as idle and every
     * other stage as running.
     */
    public enum TranscodeStage {
        NONE,
        STARTING, // Начало подготовки видео к транскодированию
        PREPARE,
        TRANSCODE_VIDEO,
        TRANSCODE_AUDIO,
        MERGE,
        COMPLETE,
        STOPPED,
        ERROR
    }

    /**
     * Broadcast payload carrying a stage and a progress value; plain stage changes carry progress
     * 0, while prepareImages sends PREPARE events with per-segment progress.
     */
    public static class TranscodeEvent implements IBroadcastEvent {
        private final TranscodeStage stage;
        private final float progress;

        TranscodeEvent(TranscodeStage stage, float progress) {
            this.stage = stage;
            this.progress = progress;
        }

        public TranscodeStage getStage() {
            return stage;
        }

        public float getProgress() {
            return progress;
        }
    }

    /**
     * Duplicate calls with the current stage are ignored, so listeners see one event per real
     * transition rather than one per call.
     */
    public void setTranscodeStage(TranscodeStage stage) {
        if (transcodeStage != stage) {
            transcodeStage = stage;
            sendTranscodeEvent(stage);
        }
    }

    public TranscodeStage getTranscodeStage() {
        return transcodeStage;
    }

    /**
     * The exception message is what the catch blocks in transcode and join compare against
     * STOPPED_MESSAGE to choose STOPPED over ERROR, so it must stay equal to that constant.
     */
    private void checkStopped() throws IllegalStateException {
        if (isStopRequested.get()) {
            throw new IllegalStateException(STOPPED_MESSAGE);
        }
    }

    /**
     * Static senders bypass the stage field, which lets prepareImages report progress without
     * changing transcodeStage.
     */
    public static void sendTranscodeEvent(final TranscodeStage stage) {
        sendTranscodeEvent(stage, 0);
    }

    public static void sendTranscodeEvent(final TranscodeStage stage, final float progress) {
        EventsController.sendEvent(new TranscodeEvent(stage, progress));
    }

    /**
     * Builds preview images for every video segment in parallel and blocks until all are done.
     * Images are scaled into the imageSize folder and videos into the videoSize folder; a size of
     * zero or less skips that media type.
     */
    public void prepareImages(MediaPlayInfo info, int imageSize, int videoSize, VideoScaleType videoScaleType) {
        trace(TAG, "prepareImages", () -> {
            checkStopped();
            sendTranscodeEvent(PREPARE);

            File imagesFolder = ThumbnailsCacheUtils.getPreviewThumbnailsFolder(imageSize, videoScaleType);
            File videosFolder = ThumbnailsCacheUtils.getPreviewThumbnailsFolder(videoSize, videoScaleType);

            List<MediaSegment> segments = info.getVideoSegments();
            // With no segments the stop flag is raised, so the caller's next checkStopped throws
            // and its catch sets the stage to STOPPED.
            if (isEmpty(segments)) {
                Log.e(TAG, "Video segments not found.");
                isStopRequested.set(true);
                sendTranscodeEvent(ERROR);
                return;
            }

            final int SIZE = segments.size();
            final AtomicInteger counter = new AtomicInteger(0);
            // One latch count per segment; each task counts down in finally, so await returns even
            // when a task throws or is stopped.
            final CountDownLatch latch = new CountDownLatch(SIZE);
            for (MediaSegment segment : segments) {
                runInBackgroundAsync(() -> {
                    try {
                        checkStopped();

                        switch (segment.getMediaInfo().getMediaType()) {
                            case IMAGE:
                                if (imageSize > 0) {
                                    doIfExists(imagesFolder, folder -> prepareImagePreview(segment, folder, imageSize, videoScaleType));
                                }
                                break;
                            case VIDEO:
                                if (videoSize > 0) {
                                    doIfExists(videosFolder, folder -> prepareVideoPreview(segment, folder, videoSize, videoScaleType));
                                }
                                break;
                            default:
                        }
                        // The counter is incremented only after a segment succeeds, so failed
                        // segments do not advance progress; with four segments the third success
                        // reports getFloatProgress(3, 4).
                        float progress = ProgressUtils.getFloatProgress(counter.incrementAndGet(), SIZE);
                        sendTranscodeEvent(PREPARE, progress);
                    } catch (Throwable e) {
                        Log.e(TAG, e);
                    } finally {
                        latch.countDown();
                    }
                });
            }
            try {
                // Blocks the calling background thread until every segment task has finished; an
                // interrupt is only logged and the method returns.
                latch.await();
            } catch (InterruptedException e) {
                Log.e(TAG, e);
            }
        });
    }

    /**
     * The file name adds the source start in microseconds, so two segments cut from one video at
     * different offsets get separate previews; clip.mp4 starting at 2000000 gives the name
     * clip_2000000.
     */
    private static void prepareVideoPreview(MediaSegment segment, File folder, int maxSize, VideoScaleType videoScaleType) {
        MediaInfo info = segment.getMediaInfo();
        File file = getPreviewFile(folder, FileUtils.removeExtension(getName(info.getUri())) + '_' + segment.getSourceStartUs());
        trace(TAG, msg("prepareVideoPreview: ", file), () -> {
            VideoMetaDataReader.getInstance().createVideoPreview_v2(
                    info,
                    file,
                    segment.getSourceStartUs(),
                    maxSize,
                    maxSize,
                    false,
                    videoScaleType,
                    ((imagePath, bitmap) -> {
                        // The preview path is assigned only when the reader invokes this callback,
                        // not when the call returns.
                        segment.setPreviewImage(imagePath);
                    }));
        });
    }

    /**
     * Image previews are named by the source name alone, so segments that reuse one image share
     * one preview file.
     */
    private static void prepareImagePreview(MediaSegment segment, File folder, int maxSize, VideoScaleType videoScaleType) {
        MediaInfo info = segment.getMediaInfo();
        File file = getPreviewFile(folder, getName(info.getUri()));
        trace(TAG, msg("prepareImagePreview: ", file), () -> {
            // The preview is assigned to the segment after createImagePreview returns.
            ImageUtils.createImagePreview(info.getUri(), file, maxSize, maxSize, videoScaleType);
            segment.setPreviewImage(file);
        });
    }

    /**
     * Chooses the export thumbnail: the preview of the first logo segment if its file exists,
     * otherwise the workspace thumbnail URI; with neither, nothing is set.
     */
    private void prepareVideoThumbnail(WorkSpace workSpace) {
        Uri uri = null;

        MediaSegment segment = getIf(workSpace.getMediaPlayInfo().getVideoSegments(), MediaSegment::isFirstLogoSegment);
        if (segment != null) {
            File file = segment.getPreviewImage();
            if (file != null && isFileExists(file)) {
                uri = fromFile(file);
            }
        }
        if (uri == null) {
            uri = workSpace.getThumbnailUri();
        }

        if (uri != null) {
            Log.i(TAG, "Use thumbnail: ", uri);
            final Uri finalUri = uri;
            // The one-shot listener is registered before loadThumbnail is called, so a load that
            // finishes at once is not missed; the filter accepts only the event for this URI.
            EventsController.onReceiveEventAsync(getTranscoder(), OnThumbnailLoaded.class, (event, transcoder) -> {
                transcoder.setThumbnailFile(event.thumbnailFile);
            }).setOnAcceptEvent((event, testable) -> UriUtils.equals(event.uri, finalUri)).receiveOnce();

            // Requests a 512-pixel center-cropped thumbnail; the result arrives through the
            // OnThumbnailLoaded event above.
            loadThumbnail(uri, 512, VideoScaleType.CENTER_CROP);
        }
    }

    /**
     * Full re-encode of the workspace. Between steps, checkStopped lets a release call abort the
     * run before the next step starts.
     */
    public void transcode(WorkSpace workSpace) {
        reset();

        setStarting();

        MediaPlayInfo mediaPlayInfo = workSpace.getMediaPlayInfo();
        runInBackgroundAsync(() -> {
            try {
                if (mediaPlayInfo == null || !mediaPlayInfo.checkSegments()) {
                    setTranscodeStage(ERROR);
                    return;
                }

                // --- Подготовка
                setTranscodeStage(PREPARE);

                // Images get 1280-pixel previews and video segments 360-pixel previews.
                prepareImages(mediaPlayInfo, 1280, 360, workSpace.getVideoScaleType());

                checkStopped();
                // --- Подготовка ресурсов для TRANSCODE_VIDEO
                setTranscodeStage(TRANSCODE_VIDEO);

                Transcoder transcoder = getTranscoder();
                // Preparation comes before the resolution, aspect ratio and target file are set on
                // the transcoder.
                transcoder.prepare();

                transcoder.setVideoResolution(workSpace.getVideoQualityEffect().getVideoResolution());
                transcoder.setVideoAspectRatio(workSpace.getVideoAspectRatio());

                checkStopped();

                // The workspace is marked visible only when createFolder returns true.
                if (createFolder(workSpace.getFolder())) {
                    workSpace.setHidden(false);
                }
                transcoder.setTargetFile(workSpace.getVideoFile());

                // Segment shaders are prepared before sources are added, because addVideoSource
                // attaches each segment's shader group.
                VideoSegmentProcessor.prepareSegmentsShaders(mediaPlayInfo.getVideoSegments());

                prepareVideoThumbnail(workSpace);

                checkStopped();

                for (MediaSegment segment : mediaPlayInfo.getVideoSegments()) {
                    // Video sources are added in segment order, each with its source start and
                    // duration.
                    addVideoSource(transcoder, segment, segment.getSourceStartUs(), segment.getSourceDurationUs());
                }

                checkStopped();

                for (MediaSegment segment : mediaPlayInfo.getAudioSegments()) {
                    // Separate audio tracks are placed at their timeline start with their own
                    // volume interpolator.
                    transcoder.addAudioSource(segment.getMediaInfo().getUri(), segment.getSourceStartUs(), segment.getSourceDurationUs(), segment.getStartUs(), segment.getVolumeEffect().getInterpolator());
                }

                checkStopped();

                // Сохранение рабочего пространства
                WorkSpaceManager.safeWrite(workSpace);

                // --- Транскодирование
                transcoder.start();
            } catch (Throwable e) {
                Log.e(TAG, e);
                if (StringUtils.equals(e.getMessage(), STOPPED_MESSAGE)) {
                    setTranscodeStage(STOPPED);
                } else {
                    setTranscodeStage(ERROR);
                }
            }
        });
    }

    /**
     * Fast export that joins segments without re-encoding. It sets no resolution, aspect ratio or
     * shaders, and it saves the workspace before the formats are checked.
     */
    public void join(WorkSpace workSpace) {
        reset();

        setStarting();

        MediaPlayInfo mediaPlayInfo = workSpace.getMediaPlayInfo();
        runInBackgroundAsync(() -> {
            try {
                if (mediaPlayInfo == null || !mediaPlayInfo.checkSegments()) {
                    setTranscodeStage(ERROR);
                    return;
                }

                prepareImages(mediaPlayInfo, 1280, 360, workSpace.getVideoScaleType());

                checkStopped();

                setTranscodeStage(TRANSCODE_VIDEO);

                Transcoder transcoder = getTranscoder();
                transcoder.prepare();

                checkStopped();

                // --- Подготовка
                File folder = workSpace.getFolder();
                if (createFolder(folder)) {
                    workSpace.setHidden(false);
                }

                File file = workSpace.getVideoFile();
                transcoder.setTargetFile(file);

                prepareVideoThumbnail(workSpace);

                WorkSpaceManager.safeWrite(workSpace);

                checkStopped();
                List<MediaSegment> segments = mediaPlayInfo.getVideoSegments();
                MediaFormat joinVideoFormat = getJoinVideoFormat(segments);
                MediaFormat joinAudioFormat = getJoinAudioFormat(segments);
                // When the segments' video formats differ, getJoinVideoFormat returns null and
                // join is not called.
                if (isNotNull(joinVideoFormat)) {
                    transcoder.join(segments, joinVideoFormat, joinAudioFormat);
                }
            } catch (Throwable e) {
                Log.e(TAG, e);
                if (StringUtils.equals(e.getMessage(), STOPPED_MESSAGE)) {
                    setTranscodeStage(STOPPED);
                } else {
                    setTranscodeStage(ERROR);
                }
            }
        });
    }

    /**
     * True only when at least one non-special segment exists and all of them share mime type,
     * width, height and rotation; an empty or all-special list gives false.
     */
    public static boolean checkForFastJoin(List<MediaSegment> segments) {
        MediaFormat videoFormat = getJoinVideoFormat(segments);
        return !isNull(videoFormat);
    }

    // Проверка форматов видео для "быстрого" объединения видео
    private static MediaFormat getJoinVideoFormat(List<MediaSegment> segments) {
        // The first non-special segment's format becomes the reference, and each later one is
        // compared against it.
        MediaFormat result = null;
        for (MediaSegment segment : segments) {
            if (segment.getSegmentType().isSpecialType()) {
                continue;
            }
            MediaInfo info = segment.getMediaInfo();
            AssetInfo assetInfo = new AssetInfo(info.getUri());
            try {
                MediaFormat format = checkNonNull(assetInfo.getVideoTrackInfo().getMediaFormat(), "MediaFormat");
                if (isNotNull(result)) {
                    if (!equalsVideoFormats(result, format)) {
                        Log.w(TAG, "Different media formats");
                        Log.w(TAG, "First segment: ", result);
                        Log.w(TAG, "Other segment: ", format);
                        // Returns at the first mismatch; the finally block still releases this
                        // segment's AssetInfo.
                        return null;
                    }
                } else {
                    result = format;
                }
            } finally {
                assetInfo.release();
            }
        }
        return result;
    }

    // Проверка форматов аудио для "быстрого" объединения видео
    private static MediaFormat getJoinAudioFormat(List<MediaSegment> segments) {
        // Returns the first non-special segment's audio format that is not null, or null when none
        // has one.
        for (MediaSegment segment : segments) {
            if (segment.getSegmentType().isSpecialType()) {
                continue;
            }

            MediaInfo info = segment.getMediaInfo();
            AssetInfo assetInfo = new AssetInfo(info.getUri());
            try {
                MediaFormat format = assetInfo.getAudioTrackInfo().getMediaFormat();
                if (isNotNull(format)) {
                    return format;
                }
            } finally {
                assetInfo.release();
            }
        }
        return null;
    }

    /**
     * Frame rate and bitrate are not compared, only mime type, size and rotation.
     */
    private static boolean equalsVideoFormats(MediaFormat first, MediaFormat second) {
        return ObjectUtils.equals(AssetInfo.getMimeType(first), AssetInfo.getMimeType(second)) &&
                ObjectUtils.equals(AssetInfo.getVideoWidth(first), AssetInfo.getVideoWidth(second)) &&
                ObjectUtils.equals(AssetInfo.getVideoHeight(first), AssetInfo.getVideoHeight(second)) &&
                ObjectUtils.equals(AssetInfo.getVideoRotation(first), AssetInfo.getVideoRotation(second));
    }

    /**
     * Adds one segment to the transcoder. An image segment feeds the blank raw resource for its
     * full duration, starting at 0 with no interpolator. Any segment with shaders has its shader
     * group attached after the source.
     */
    private void addVideoSource(Transcoder transcoder, MediaSegment segment, long startUs, long durationUs) throws IOException {
        MediaInfo info = segment.getMediaInfo();
        switch (info.getMediaType()) {
            case IMAGE:
                transcoder.addVideoSource(UriUtils.fromResource(R.raw.blank), 0, durationUs, null);
                break;
            case VIDEO:
                transcoder.addVideoSource(info.getUri(), startUs, durationUs, segment.getSpeedEffect().getInterpolator());
                // The clip's own audio is added only at normal speed and a volume above zero,
                // placed at the segment's timeline start.
                if (segment.getSpeedEffect().isDefault()) {
                    VolumeEffect volumeEffect = segment.getVolumeEffect();
                    if (volumeEffect.getVolume() > 0) {
                        transcoder.addAudioSource(info.getUri(), startUs, durationUs, segment.getStartUs(), volumeEffect.getInterpolator());
                    }
                }
                break;
            default:
                break;
        }
        if (segment.hasShaders()) {
            transcoder.addShaderEffect(segment.getShaderGroup());
        }
    }

    /**
     * With the jam flavor and a music effect, returns the audio effect's duration converted from
     * milliseconds to microseconds. Otherwise it returns ten minutes, which is 600000000
     * microseconds.
     */
    private long getMaxAudioDurationUs(WorkSpace workSpace) throws IOException, HttpErrorException {
        if (isJamApp() && !workSpace.hasNoMusicEffect()) {
            AudioEffect audioEffect = (AudioEffect) workSpace.getEffect(EffectType.AUDIO);
            if (audioEffect != null) {
                Uri audioUri = audioEffect.getAudioUri();

                // Loads the audio resource to a local file so its duration can be read.
                File file = ResourceLoader.loadResource(audioUri, AUDIO_RESOURCE);
                MediaInfo audioInfo = new MediaInfo(file);
                long audioDurationMs = audioInfo.getDurationMs();
                return msToUs(audioDurationMs);
            }
        }
        return TimeUnit.MINUTES.toMicros(10);
    }

    public void setStarting() {
        setTranscodeStage(STARTING);
    }

    /**
     * A pending stop request counts as inactive, even while the stage still shows a running step.
     */
    public boolean isActive() {
        if (isStopRequested.get()) {
            return false;
        }
        switch (getTranscodeStage()) {
            case NONE:
            case STOPPED:
            case ERROR:
            case COMPLETE:
                return false;
        }
        return true;
    }

    public void release() {
        // The flag is raised before the background release, so running tasks fail at their next
        // checkStopped.
        isStopRequested.set(true);
        runInBackground(() -> {
            try {
                transcoder.reset(Transcoder::release);
            } finally {
                // STOPPED is set in finally, so it is reported even if releasing the transcoder
                // throws.
                setTranscodeStage(STOPPED);
            }
        });
    }

    public void reset() {
        // Clears a previous stop request so a new run is not aborted at its first checkStopped.
        isStopRequested.set(false);
        runInBackground(() -> {
            try {
                transcoder.reset(Transcoder::release);
            } finally {
                // NONE is set in finally, even if the release throws.
                setTranscodeStage(NONE);
            }
        });
    }

}
