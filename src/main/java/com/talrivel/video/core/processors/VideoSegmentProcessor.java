/*
 * Builds, retimes and decorates the timeline of a beat-synced video preview. Beat times from the
 * music become MeasuredBeat intervals in seconds. These intervals are dealt out across the media:
 * highlighted clips first, then by duration rules, with shuffling for variety. Each one becomes a
 * MediaSegment whose source start sits near a key frame of its clip, and special segments such as
 * a first logo, a leading blank and an end logo are then added around them. Later calls attach GL
 * shaders and volume settings to each segment, refit existing segments to new beats or a new total
 * length, and render the image for the first logo segment. All methods are static and work on the
 * lists passed in.
 */
package com.talrivel.video.core.processors;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.ConditionVariable;

import com.galravex.shader.GlEmptyShader;
import com.galravex.shader.GlExternalOESShader;
import com.galravex.shader.GlFlashShader;
import com.galravex.shader.GlGaussianBlurShader;
import com.galravex.shader.GlGrayScaleShader;
import com.galravex.shader.GlSepiaShader;
import com.galravex.shader.GlShader;
import com.galravex.shader.GlSharpenShader;
import com.galravex.shader.GlToneCurveShader;
import com.galravex.shader.GlVignetteShader;
import com.talrivel.preview.AssetInfo;
import com.talrivel.preview.MediaTrackInfo;
import com.talrivel.video.core.MediaInfo;
import com.talrivel.video.core.MediaPlayInfo;
import com.talrivel.video.core.MediaSegment;
import com.talrivel.video.core.SpecialSegmentsInfo;
import com.talrivel.video.core.VideoInfoHelper;
import com.talrivel.video.core.exceptions.VideoMakerException;
import com.talrivel.video.core.mapping.MediaInfoMapper;
import com.talrivel.video.data.models.effects.Beats;
import com.talrivel.video.data.models.effects.EffectsUtils;
import com.talrivel.video.data.models.effects.GlImageShader;
import com.talrivel.video.data.models.effects.ImageTransformEffect;
import com.talrivel.video.data.models.effects.ShaderEffect;
import com.talrivel.video.data.models.effects.ShaderType;
import com.talrivel.video.data.models.templates.TimeList;
import com.talrivel.video.db.entyties.MediaFile;
import com.talrivel.video.utils.ImageUtils;
import com.talrivel.video.utils.ThumbnailsCacheUtils;
import com.talrivel.video.utils.ThumbnailsCacheUtils.OnThumbnailLoaded;
import com.utils.ArrayUtils;
import com.utils.ConvertUtils;
import com.utils.Log;
import com.utils.ObjectUtils;
import com.utils.PackageUtils;
import com.utils.VideoAspectRatio;
import com.utils.VideoScaleType;
import com.utils.ViewUtils;
import com.utils.audio.AudioFrameInfo;
import com.utils.audio.SoundFile;
import com.utils.executor.Executor;

import io.reactivex.rxjava3.core.Observable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import static android.media.MediaExtractor.SEEK_TO_CLOSEST_SYNC;
import static android.media.MediaExtractor.SEEK_TO_PREVIOUS_SYNC;
import static com.talrivel.video.core.MediaInfo.MediaType.IMAGE;
import static com.talrivel.video.data.models.custom.SegmentType.DEFAULT;
import static com.talrivel.video.data.models.custom.SegmentType.EMPTY;
import static com.talrivel.video.data.models.custom.SegmentType.END_LOGO;
import static com.talrivel.video.data.models.custom.SegmentType.FIRST_BLANK;
import static com.talrivel.video.data.models.custom.SegmentType.FIRST_LOGO;
import static com.talrivel.video.data.models.effects.ShaderType.FLASH;
import static com.talrivel.video.utils.ThumbnailsCacheUtils.LOGO_THUMBNAIL_RESOLUTION;
import static com.talrivel.video.utils.ThumbnailsCacheUtils.loadThumbnail;
import static com.utils.ConvertUtils.msToSec;
import static com.utils.ConvertUtils.msToUs;
import static com.utils.ConvertUtils.usToMs;
import static com.utils.ConvertUtils.usToSec;
import static com.utils.LocalFileUtils.deleteLocalFile;
import static com.utils.executor.EventsController.onReceiveEventAsync;
import static com.utils.executor.EventsController.unregisterHolder;

/**
 * Holder of static helpers only. Beat times inside MeasuredBeat are float seconds, while MediaInfo
 * durations and the constants below are milliseconds, so msToSec, msToUs and usToMs conversions
 * appear wherever the two meet.
 */
public class VideoSegmentProcessor {

    private static final String TAG = Log.getTag(VideoSegmentProcessor.class);
    /**
     * Shortest video, in ms, that the first selection pass of getNextMeasuredMediaInfo2 will give
     * a beat to.
     */
    private static final long MIN_VIDEO_DURATION_MS = 3 * 1000;
    /**
     * A beat at least LONG_BEAT_MS long may go, in the third selection pass, to a video at least
     * LONG_SEGMENT_MS long, checked against its full duration instead of its preview duration.
     */
    private static final long LONG_BEAT_MS = 5 * 1000;
    private static final long LONG_SEGMENT_MS = 10 * 1000;
    /**
     * Smallest main segment, in ms, that resizeVideoSegmentsByDuration keeps at the cut point; it
     * is also the least room that must remain beside the special segments.
     */
    private static final long MIN_SEGMENT_DURATION_MS = 200;
    /**
     * Length of the first logo in seconds, the same unit as MeasuredBeat start, end and duration,
     * so 0.2f is 200 ms of timeline.
     */
    private static final float LOGO_DURATION = 0.2f;
    /**
     * Passed to ImageUtils.overlayLogo as its size argument, both for the black placeholder and
     * for the thumbnail-based logo image.
     */
    private static final float LOGO_IMAGE_SIZE = 0.55f;
    /**
     * Milliseconds prepareFirstLogoSegmentSync waits for the video thumbnail before carrying on
     * with the placeholder image.
     */
    private static final long LOGO_TIME_OUT = 10 * 1000;

    /**
     * Refuses an empty beat list with VideoMakerException and otherwise delegates. It passes
     * segmentDuration on as the music start offset and previewTimeMs as the duration limit of
     * createVideoSegments.
     */
    public static List<MediaSegment> getVideoSegments(List<MediaInfo> videoInfos, Beats beats, long segmentDuration,
                                                      long previewTimeMs, SpecialSegmentsInfo specialSegmentsInfo) throws VideoMakerException {
        boolean noBeats = ArrayUtils.isEmpty(beats.getData());

        if (noBeats) {
            throw new VideoMakerException("AudioBeats is empty");
        }

        return createVideoSegments(videoInfos, beats, segmentDuration, previewTimeMs, specialSegmentsInfo);
    }

    //region Create segments
    public static List<MediaSegment> createVideoSegments(List<MediaInfo> mediaInfos, Beats beats, long getStartMusicMs,
                                                         long getEndMusicMs, SpecialSegmentsInfo specialSegmentsInfo) {
        // The timeline can be no longer than what the media can fill in preview and no longer than
        // the given limit; e.g. media worth 25 000 ms with a 30 000 ms limit gives 25 000.
        long maxDurationMs = getVideoPreviewDurationMs(mediaInfos, getEndMusicMs);
        MediaInfo fistLogoInfo = specialSegmentsInfo.getSpecialInfo(FIRST_LOGO);
        MediaInfo firstBlankInfo = specialSegmentsInfo.getSpecialInfo(FIRST_BLANK);
        MediaInfo endLogoInfo = specialSegmentsInfo.getSpecialInfo(END_LOGO);
        // Beats are cut to end before the end logo so the logo fits inside the same total; e.g. 25
        // 000 ms minus a 2 000 ms logo leaves 23 000 ms of beats.
        long maxDurationWithoutEnd = endLogoInfo != null ? maxDurationMs - endLogoInfo.getDurationMs() : maxDurationMs;
        List<MeasuredMediaInfo> measuredMediaInfos = createMeasuredMediaInfos(mediaInfos);
        List<MeasuredBeat> measuredBeats = createMeasuredBeats(beats, getStartMusicMs, maxDurationWithoutEnd);
        // The shuffled copy is what gets consumed: both measuring steps remove each beat they
        // assign, so whatever remains afterwards is the set of beats no media could take.
        List<MeasuredBeat> beatsForMeasuring = new ArrayList<>(measuredBeats);

        // Mix beats
        Collections.shuffle(beatsForMeasuring);

        // Measure beats for media infos
        measureHighlights(measuredMediaInfos, beatsForMeasuring);
        // Highlight assignment runs first so clips with highlights get one beat per highlight
        // before the general pass shares out the rest by duration rules.
        measure(measuredMediaInfos, beatsForMeasuring);

        // Log found warn
        if (!ArrayUtils.isEmpty(beatsForMeasuring)) {
            Log.e(TAG, "Not found segments for all beats: ", beatsForMeasuring);
        }

        // Create segments
        List<MediaSegment> segments = new ArrayList<>(64);

        for (MeasuredMediaInfo mediaInfo : measuredMediaInfos) {
            List<MeasuredBeat> mediaMeasuredBeats = mediaInfo.getMeasuredBeats();

            // Media that received no beat produce no segment, so the timeline can leave out some
            // of the given files.
            if (!mediaMeasuredBeats.isEmpty()) {
                Log.i(TAG, "Add media: ", mediaInfo);
                segments.addAll(makeVideoSegments(mediaInfo.getMediaInfo(), mediaMeasuredBeats));
            } else {
                Log.i(TAG, "Skip media: ", mediaInfo);
            }
        }

        // Segments were built media by media, so this sort by beat start restores timeline order;
        // the special-segment steps below rely on the first and last entries being the earliest
        // and latest.
        Collections.sort(segments, (a, b) -> Float.compare(a.getMeasuredBeat().getStart(), b.getMeasuredBeat().getStart()));
        Executor.doIfExists(endLogoInfo, mediaInfo -> addFinalLogoSegment(segments, mediaInfo));

        // The blank replacement applies only when the first beat time is above zero, so there is
        // an interval before the first beat.
        if (beats.getData().getFirst() > 0) {
            Executor.doIfExists(firstBlankInfo, mediaInfo -> setFirstSegmentAsBlank(segments, mediaInfo));
        }

        // Runs last so the logo takes its 0.2 s from whatever now leads the timeline, including a
        // blank segment placed by the step above.
        Executor.doIfExists(fistLogoInfo, mediaInfo -> addFirstLogoSegment(segments, mediaInfo));

        return segments;
    }

    /**
     * Appends an end logo that starts where the last segment's beat ends and lasts the logo
     * media's duration in seconds; e.g. a last end of 23.0 and a 2 000 ms logo give 23.0–25.0.
     * With an empty list nothing is added.
     */
    public static void addFinalLogoSegment(List<MediaSegment> segments, MediaInfo mediaInfo) {
        MediaSegment lastMediaSegment = ArrayUtils.getLastItem(segments);

        if (lastMediaSegment != null) {
            float startLogoTime = lastMediaSegment.getMeasuredBeat().getEnd();
            float endLogoTime = startLogoTime + (mediaInfo.getDurationMs() / 1000f);

            MeasuredBeat measuredBeat = new MeasuredBeat(startLogoTime, endLogoTime);
            MediaSegment endLogoSegment = new MediaSegment(mediaInfo, measuredBeat);
            endLogoSegment.setSegmentType(END_LOGO);
            endLogoSegment.setSourceStartUs(0);
            segments.add(endLogoSegment);
        }
    }

    /**
     * Carves LOGO_DURATION seconds off the front of the timeline. It sums leading beat durations
     * until the sum reaches 0.2, drops the fully covered segments, moves the partly covered one's
     * start forward by the overlap, and inserts the logo from the original first start. E.g.
     * durations 0.15 and 0.30 from 0: the sum reaches 0.45 on the second, realLogoDuration is 0.2
     * − 0.45 + 0.30 = 0.05, the first is removed, the second now starts at 0.20, and the logo
     * spans 0.00–0.20. An empty list stays as it is.
     */
    private static void addFirstLogoSegment(List<MediaSegment> segments, MediaInfo mediaInfo) {
        float start = -1, logoDuration = 0;
        float realLogoDuration = LOGO_DURATION;
        long countRemoveSegment = 0;
        MeasuredBeat measuredBeat = null;
        for (MediaSegment segment : segments) {
            measuredBeat = segment.getMeasuredBeat();
            logoDuration += measuredBeat.getDuration();
            countRemoveSegment++;

            if (start < 0)
                start = measuredBeat.getStart();

            if (logoDuration >= LOGO_DURATION) {
                // The part of the logo that lands on this last walked segment: LOGO_DURATION minus
                // the durations of the segments before it.
                realLogoDuration = LOGO_DURATION - logoDuration + measuredBeat.getDuration();

                if (realLogoDuration < 0)
                    throw new IllegalStateException("FIX ME");

                break;
            }
        }

        // countRemoveSegment includes the partly covered segment, so one fewer is removed and that
        // segment becomes index 0.
        for (int i = 0; i < countRemoveSegment - 1; i++) {
            segments.remove(0);
        }

        MediaSegment firstSegment = ArrayUtils.getFirstItem(segments);
        if (firstSegment != null && measuredBeat != null) {
            firstSegment.setMeasuredBeat(new MeasuredBeat(measuredBeat.getStart() + realLogoDuration, measuredBeat.getEnd()));

            MeasuredBeat logoMeasuredBeat = new MeasuredBeat(start, start + LOGO_DURATION);
            MediaSegment firstLogoSegment = new MediaSegment(mediaInfo, logoMeasuredBeat);
            firstLogoSegment.setSegmentType(FIRST_LOGO);
            firstLogoSegment.setSourceStartUs(0);

            segments.add(0, firstLogoSegment);
        }
    }

    /**
     * Swaps a first segment whose beat is under 2 seconds for a blank segment with the same timing
     * and source start 0; a longer first segment is kept.
     */
    private static void setFirstSegmentAsBlank(List<MediaSegment> segments, MediaInfo mediaInfo) {
        MediaSegment firstSegment = ArrayUtils.getFirstItem(segments);

        if (firstSegment != null) {
            MeasuredBeat measuredBeat = firstSegment.getMeasuredBeat();

            if (measuredBeat.getDuration() < 2) {
                MediaSegment blankSegment = new MediaSegment(mediaInfo, measuredBeat);
                blankSegment.setSegmentType(FIRST_BLANK);
                blankSegment.setSourceStartUs(0);
                segments.set(0, blankSegment);
            }
        }
    }

    /**
     * Builds a segment of the blank media from startTimeMs to startTimeMs + durationMs, converted
     * to seconds, with source start 0. It returns null when the mapper yields no blank info, so
     * callers must check the result.
     */
    private static MediaSegment createEmptySegment(long startTimeMs, long durationMs) {
        MediaInfo emptyMediaInfo = MediaInfoMapper.createBlankInfo();

        if (emptyMediaInfo != null) {
            MeasuredBeat measuredBeat = new MeasuredBeat(msToSec(startTimeMs), msToSec(startTimeMs + durationMs));
            MediaSegment emptySegment = new MediaSegment(emptyMediaInfo, measuredBeat);
            emptySegment.setSegmentType(EMPTY);
            emptySegment.setSourceStartUs(0);
            return emptySegment;
        }

        return null;
    }

    /**
     * Returns a value in [0, maxValue). maxValue is cast to int first, and Random.nextInt throws
     * for a bound of zero or less, so the caller passes only a positive remainder.
     */
    private static long getRandomLong(long maxValue) {
        Random r = new Random();
        return r.nextInt((int) maxValue);
    }

    /**
     * Turns the beats assigned to one media into segments, one per beat in list order. For video
     * it splits the clip into equal slots, one per beat, and picks a source start inside the slot,
     * or near the next unused highlight, snapped to a key frame. Images, and videos whose track
     * can't be prepared, keep the segment's default source start. The AssetInfo is released in the
     * finally block even if seeking throws.
     */
    private static List<MediaSegment> makeVideoSegments(MediaInfo mediaInfo, List<MeasuredBeat> measuredBeats) {

        if (ArrayUtils.isEmpty(measuredBeats)) {
            Log.e(TAG, "makeVideoSegments fail: measuredBeats is empty");
            return new ArrayList<>();
        }

        List<MediaSegment> segments = new ArrayList<>(measuredBeats.size());
        MediaTrackInfo videoTrackInfo = null;
        AssetInfo assetInfo = null;

        if (mediaInfo.isVideo()) {
            assetInfo = new AssetInfo(mediaInfo.getUri());
            assetInfo.prepareVideo();

            if (assetInfo.isPrepared()) {
                videoTrackInfo = assetInfo.getVideoTrackInfo();
            }
        }

        Iterator<Long> highlightIterator = null;
        boolean createByHighlights = mediaInfo.getMediaFile().hasHighlights();
        if (createByHighlights) {
            highlightIterator = mediaInfo.getMediaFile().getHighlights().iterator();
        }

        try {
            int beatsCount = measuredBeats.size();
            // Equal slot per beat; e.g. a 12 000 ms clip with 3 beats gives slots 0–4000,
            // 4000–8000 and 8000–12 000 ms, so successive beats show different parts of the clip.
            // Integer division drops any remainder.
            long durationForOneBeatMs = mediaInfo.getDurationMs() / beatsCount;

            int blockIndex = 0;
            for (MeasuredBeat measuredBeat : measuredBeats) {
                MediaSegment mediaSegment = new MediaSegment(mediaInfo, measuredBeat);

                if (mediaInfo.isVideo() && videoTrackInfo != null) {
                    long beatDurationMs = measuredBeat.getDurationMs();
                    long startRangeMs = blockIndex * durationForOneBeatMs;
                    long endRangeMs = startRangeMs + durationForOneBeatMs;
                    long seekMs;

                    // Highlights are consumed in order, one per beat; once they run out, the
                    // remaining beats fall back to a random position in their slot.
                    if (createByHighlights && highlightIterator.hasNext()) {
                        // Центр смещаем до хайлайта
                        long target = highlightIterator.next();
                        // E.g. a highlight at 7000 ms and a 2000 ms beat give seekMs 6000, clamped
                        // at 0 for highlights near the clip start; this value is not clamped to
                        // the slot.
                        seekMs = Math.max(target - beatDurationMs / 2, 0);
                    } else {
                        // Случайное смещение в границах слота
                        seekMs = startRangeMs + getRandomSeek(durationForOneBeatMs, beatDurationMs);

                        // Если смещение выходит за границы слота смещаем его на нужное значение
                        long delta = endRangeMs - beatDurationMs;
                        // Keeps the window seekMs..seekMs + beatDurationMs ending by the slot end;
                        // e.g. slot 4000–8000 with a 2500 ms beat gets a random seek of 6000,
                        // which is pulled back to 5500. If the beat is longer than the slot, delta
                        // falls before the slot start and the window starts earlier.
                        if (seekMs > delta) {
                            seekMs = delta;
                        }
                    }

                    long seekUs = msToUs(seekMs);
                    // Snaps to the nearest sync frame so playback of the segment starts on a key
                    // frame; if that frame lies at or past the slot end, the previous sync frame,
                    // at or before seekUs, is used instead.
                    long startTimeUs = videoTrackInfo.seekToKeyFrame(seekUs, SEEK_TO_CLOSEST_SYNC);

                    if (startTimeUs >= msToUs(endRangeMs)) {
                        startTimeUs = videoTrackInfo.seekToKeyFrame(seekUs, SEEK_TO_PREVIOUS_SYNC);
                    }

                    mediaSegment.setSourceStartUs(startTimeUs);
                }

                segments.add(mediaSegment);
                blockIndex++;
            }
        } finally {
            if (assetInfo != null) {
                assetInfo.release();
            }
        }

        return segments;
    }

    /**
     * Offset inside a slot for a random start. When the slot is longer than two beats, the start
     * falls in [beat, slot − beat), e.g. slot 4000 and beat 1000 give 1000 + [0, 2000), so the
     * window stays inside the slot at least a beat from its start. Otherwise it returns the slot
     * middle and the caller clamps the end.
     */
    private static long getRandomSeek(long durationForOneBeatMs, long beatDurationMs) {
        long remaining = durationForOneBeatMs - (2 * beatDurationMs);

        if (remaining > 0) {
            return beatDurationMs + getRandomLong(remaining);
        } else {
            return durationForOneBeatMs / 2;
        }
    }
    //endregion

    //region Prepare segments
    public static void prepareSegmentsEffects(List<MediaSegment> previewSegments, List<MediaSegment> audioSegments) {
        prepareSegmentsShaders(previewSegments);

        for (MediaSegment segment : previewSegments) {
            segment.getVolumeEffect().setDuration(ConvertUtils.usToSec(segment.getDurationUs()));
        }

        setRndVolumeOn(previewSegments);
    }

    /**
     * Runs only in the test build. It decodes the audio of the first audio segment up to the end
     * of the last preview segment, then gives each DEFAULT segment without a flash shader at most
     * one flash, timed to the strongest beat frame found inside it.
     */
    private static void addTestShaderEffects(List<MediaSegment> previewSegments, List<MediaSegment> audioSegments) {
        if (!PackageUtils.isTestVersion()) {
            return;
        }

        MediaSegment lastSegment = ArrayUtils.getLastItem(previewSegments);
        if (ObjectUtils.isNull(lastSegment)) {
            return;
        }

        MediaSegment firstSegment = ArrayUtils.getFirstItem(audioSegments);
        if (ObjectUtils.isNull(firstSegment)) {
            return;
        }

        ConditionVariable locker = new ConditionVariable(false);
        SoundFile soundFile = SoundFile.getInstance(firstSegment.getMediaInfo().getUri());
        soundFile.decode(0, lastSegment.getEndUs(), new SoundFile.ProgressListener() {
            @Override
            public void onSuccess(SoundFile instance, SoundFile.ProgressType progressType) {
                locker.open();
            }

            @Override
            public void onFail(SoundFile instance, SoundFile.ProgressType progressType, Throwable exception) {
                locker.open();
            }

            @Override
            public void onProgress(SoundFile instance, SoundFile.ProgressType progressType, long processedSizeBytes,
                                   long totalSizeBytes) {
            }
        });

        // Waits with no timeout until the decoder calls onSuccess or onFail; progress callbacks
        // don't release it, and a failed decode still lets the loop below run.
        locker.block();

        for (MediaSegment mediaSegment : previewSegments) {
            if (mediaSegment.getSegmentType() != DEFAULT) {
                continue;
            }

            GlFlashShader glFlashShader = mediaSegment.getShaderGroup().getShaderByType(GlFlashShader.class);
            if (ObjectUtils.isNotNull(glFlashShader)) {
                Log.w(TAG, "Flash effect already exists");
                continue;
            }

            Log.i(TAG, "Try find beats for segment: ", mediaSegment);
            List<AudioFrameInfo> beatFrames = soundFile.getBeatFrames(mediaSegment.getStartUs(),
                    mediaSegment.getEndUs(), 1.5f);

            if (ArrayUtils.isEmpty(beatFrames)) {
                continue;
            }

            // Orders frames by variance, highest first, and keeps one candidate per full 500 ms of
            // the segment; e.g. 1 800 ms keeps 3.
            Collections.sort(beatFrames, (a, b) -> -Float.compare(a.getVariance(), b.getVariance()));
            int maxShaders = (int) (usToMs(mediaSegment.getDurationUs()) / 500);
            List<AudioFrameInfo> filteredFrames = ArrayUtils.subArray(beatFrames, 0, maxShaders);

            Log.i(TAG, "Found top beats: ", filteredFrames);
            // Frames within 200 ms of either segment edge are skipped. The first remaining frame
            // in variance order gets the flash, whose start is moved from the segment start to the
            // frame time in ms.
            long startUs = mediaSegment.getStartUs() + msToUs(200);
            long endUs = mediaSegment.getEndUs() - msToUs(200);

            for (AudioFrameInfo beatInfo : filteredFrames) {
                if (beatInfo.getPresentationTime() > startUs && beatInfo.getPresentationTime() < endUs) {
                    Log.i(TAG, "Use beat for flash effect: ", beatInfo);
                    long time = beatInfo.getPresentationTime();
                    Executor.doIfExists(initGlShader(mediaSegment, new ShaderEffect(FLASH)),
                            shader -> shader.setTimeStart(usToMs(time)));
                    break;
                }
            }
        }
    }

    /**
     * Sets volume 0.5 on a random share of video segments. The target is 35% of all segments,
     * truncated, and each video's chance is that target over the number of videos longer than 2000
     * ms. E.g. 20 segments give 7, and with 10 long videos each video segment is picked with 70%
     * probability. Draws are independent, so the real count varies, and short videos are drawn
     * too.
     */
    public static void setRndVolumeOn(List<MediaSegment> mediaSegments) {
        AtomicInteger countTrackEnableSounds = new AtomicInteger();
        int countAvailableTotal = (int) (mediaSegments.size() * 0.35f);

        List<MediaSegment> filteredSegments = Observable.fromIterable(mediaSegments)
                .filter(segment -> segment.getMediaInfo().isVideo())
                .filter(segment -> usToMs(segment.getDurationUs()) > 2000)
                .toList()
                .blockingGet();

        float getCountToAvailableCount = (float) countAvailableTotal / (float) filteredSegments.size();
        // With no long video the float division gives Infinity, which casts to Integer.MAX_VALUE
        // and picks every video, or NaN when the target is also 0, which casts to 0 and picks
        // none; any ratio above 1 also picks all.
        int percentWithRandomBasic = (int) (getCountToAvailableCount * 100);

        Random random = new Random();
        Observable.fromIterable(mediaSegments)
                .filter(segment -> segment.getMediaInfo().isVideo())
                .filter(segment -> random.nextInt(100 + 1 - 1) + 1 <= percentWithRandomBasic)
                .map(segment -> {
                    segment.getVolumeEffect().setVolume(0.5f);
                    countTrackEnableSounds.getAndIncrement();
                    return segment;
                })
                .toList()
                .blockingGet();
    }

    /**
     * Rebuilds shaders for every segment in list order.
     */
    public static void prepareSegmentsShaders(List<MediaSegment> segments) {
        for (MediaSegment segment : segments) {
            prepareSegmentShaders(segment);
        }
    }

    /**
     * Releases the segment's earlier shaders first so repeated calls don't pile up copies. It then
     * adds the frame-source shader (external OES for video, image texture for images) before the
     * effect shaders, each timed to the segment's beat.
     */
    private static void prepareSegmentShaders(MediaSegment segment) {
        segment.releaseShaders();
        tryPrepareExternalOESShader(segment);
        tryPrepareImageShader(segment);
        List<ShaderEffect> effects = segment.getShaderEffects();

        if (!ArrayUtils.isEmpty(effects)) {
            for (ShaderEffect shaderEffect : effects) {
                initGlShader(segment, shaderEffect);
            }
        }
    }

    /**
     * Creates, times and attaches one shader for an effect. ShaderType.NONE adds nothing and
     * returns null, which Executor.doIfExists callers skip. Times are the beat start and end in
     * ms; addTestShaderEffects later overrides the start of a flash.
     */
    private static GlShader initGlShader(MediaSegment segment, ShaderEffect shaderEffect) {
        if (shaderEffect.getShaderType() != ShaderType.NONE) {
            GlShader glShader = createGlShader(shaderEffect);
            MeasuredBeat measuredBeat = segment.getMeasuredBeat();
            glShader.setTimeStart(measuredBeat.getStartMs());
            glShader.setTimeEnd(measuredBeat.getEndMs());

            segment.addShader(glShader);
            return glShader;
        }

        return null;
    }

    /**
     * Maps each listed effect type to a new shader instance; any other type reaching here is
     * logged and gets a GlEmptyShader, so a shader is still added for it.
     */
    private static GlShader createGlShader(ShaderEffect shaderEffect) {
        switch (shaderEffect.getShaderType()) {
            case SEPIA:
                return new GlSepiaShader();
            case GRAY:
                return new GlGrayScaleShader();
            case BLUR:
                return new GlGaussianBlurShader();
            case SHARPEN:
                return new GlSharpenShader();
            case VIGNETTE:
                return new GlVignetteShader();
            case TONE_CURVE:
                return new GlToneCurveShader();
            case FLASH:
                return new GlFlashShader();
            default:
                Log.w(TAG, "Unknown shader type: ", shaderEffect.getShaderType());
                return new GlEmptyShader();
        }
    }

    /**
     * Video segments get an external OES texture shader, the GL texture type used for decoder
     * output frames, timed to the segment's beat.
     */
    private static void tryPrepareExternalOESShader(MediaSegment segment) {
        boolean isVideo = segment.getMediaInfo().isVideo();

        if (isVideo) {
            GlExternalOESShader externalOESShader = new GlExternalOESShader();
            MeasuredBeat measuredBeat = segment.getMeasuredBeat();
            externalOESShader.setTimeStart(measuredBeat.getStartMs());
            externalOESShader.setTimeEnd(measuredBeat.getEndMs());
            segment.addShader(externalOESShader);
        }
    }

    /**
     * Image segments get an image shader for their URI. A non-default transform is attached as a
     * callback that computes the matrix from view and texture sizes when the shader calls it.
     */
    private static void tryPrepareImageShader(MediaSegment segment) {
        MediaInfo mediaInfo = segment.getMediaInfo();
        boolean isImage = mediaInfo.isImage();

        if (isImage) {
            GlImageShader imageShader = new GlImageShader(mediaInfo.getUri());
            MeasuredBeat measuredBeat = segment.getMeasuredBeat();
            imageShader.setTimeStart(measuredBeat.getStartMs());
            imageShader.setTimeEnd(measuredBeat.getEndMs());

            ImageTransformEffect imageTransformEffect = segment.getImageTransformEffect();
            if (!imageTransformEffect.isDefault()) {
                imageShader.setApplyEffects((viewWidth, viewHeight, textureWidth, textureHeight) -> {
                    return EffectsUtils.getMatrixEffects(viewWidth, viewHeight, textureWidth, textureHeight, imageTransformEffect);
                });
            }

            segment.addShader(imageShader);
        }
    }
    //endregion

    //region Update segments
    public static boolean updateVideoSegmentsBeats(List<MediaSegment> segments, Beats beats, long startTimeMs,
                                                   long durationMs) {

        SpecialSegmentsInfo specialSegmentsInfo = SpecialSegmentsInfo.removeFirstLogo(segments);
        MediaSegment firstSegment = ArrayUtils.getFirstItem(segments);
        // Captured before the merge below so the failure path can put the old first timing back.
        MeasuredBeat firstMeasuredBeat = firstSegment != null ? firstSegment.getMeasuredBeat() : null;
        Executor.doIfExists(specialSegmentsInfo.getSpecialSegment(FIRST_LOGO),
                ArrayUtils.getFirstItem(segments), (logo, next) -> {
                    // Only when the next segment starts exactly at the logo end, compared in ms,
                    // is its start pulled back to the logo start, undoing the trim
                    // addFirstLogoSegment made.
                    if (next.getMeasuredBeat().getStartMs() == logo.getMeasuredBeat().getEndMs()) {
                        next.setMeasuredBeat(new MeasuredBeat(logo.getMeasuredBeat().getStart(),
                                next.getMeasuredBeat().getEnd()));
                    }
                });

        List<MediaInfo> mediaInfos = ArrayUtils.convert(segments, MediaSegment::getMediaInfo);
        // Caps the duration by what the media can fill in preview, the same limit
        // createVideoSegments applies.
        durationMs = getVideoPreviewDurationMs(mediaInfos, durationMs);
        // Passing segments.size() as maxCount forces the full path, which splits the longest beats
        // until there is one per segment or splitting adds nothing.
        List<MeasuredBeat> measuredBeats = createMeasuredBeats(beats, startTimeMs, durationMs, segments.size());

        // Too few beats occurs e.g. when no beat falls in range, since splitting an empty list
        // adds nothing.
        if (measuredBeats.size() < segments.size()) {
            Executor.doIfExists(firstSegment, segment -> segment.setMeasuredBeat(firstMeasuredBeat));
            Executor.doIfExists(specialSegmentsInfo.getSpecialSegment(FIRST_LOGO), logo -> segments.add(0, logo));
            return false;
        }

        for (int i = 0; i < segments.size(); i++) {
            MediaSegment segment = segments.get(i);
            MeasuredBeat previousMeasuredBeat = segment.getMeasuredBeat();
            MeasuredBeat measuredBeat = measuredBeats.get(i);
            long beatDurationMs = measuredBeat.getDurationMs();
            long beatDurationUs = measuredBeat.getDurationUs();

            // The four cases keep the source window inside the clip. A beat no longer than before
            // keeps the source start, and so does a longer beat that still fits from there. One
            // that fits the clip but not from there moves the start back so the window ends at the
            // clip end (clip 5000 ms, start 3000, beat 3000 → start 2000). A beat longer than the
            // whole clip plays it from 0.
            if (measuredBeat.getDuration() <= previousMeasuredBeat.getDuration()) {
                segment.setMeasuredBeat(measuredBeat);
            } else if (usToMs(segment.getSourceStartUs()) + beatDurationMs <= segment.getMediaInfo().getDurationMs()) {
                segment.setMeasuredBeat(measuredBeat);
            } else if (beatDurationMs <= segment.getMediaInfo().getDurationMs()) {
                segment.setSourceStartUs(msToUs(segment.getMediaInfo().getDurationMs()) - beatDurationUs);
                segment.setMeasuredBeat(measuredBeat);
            } else {
                // The segment is cut to the clip length and the next beat now starts at its new
                // end, so no gap opens; that longer next beat is checked in the next iteration.
                // Beats beyond the segment count stay unused.
                segment.setSourceStartUs(0);
                long startMs = measuredBeat.getStartMs();
                long endMs = startMs + segment.getMediaInfo().getDurationMs();
                segment.setMeasuredBeat(new MeasuredBeat(measuredBeat.getStart(), msToSec(endMs)));

                if (i < segments.size() - 1) {
                    MeasuredBeat nextMeasuredBeat = measuredBeats.get(i + 1);
                    nextMeasuredBeat = new MeasuredBeat(msToSec(endMs), nextMeasuredBeat.getEnd());
                    measuredBeats.set(i + 1, nextMeasuredBeat);
                    Log.d(TAG, "Changed beat: " + nextMeasuredBeat + " instead of " + measuredBeat);
                }
            }
        }

        // Re-inserts the logo through the normal carve-out, so it again takes LOGO_DURATION from
        // the refitted leading segments.
        Executor.doIfExists(specialSegmentsInfo.getSpecialSegment(FIRST_LOGO),
                logo -> addFirstLogoSegment(segments, logo.getMediaInfo()));

        return true;
    }

    /**
     * Makes the timeline contiguous: each segment's start is set to the previous segment's end
     * while its own end stays, so gaps close and overlaps are cut. Starts are compared as exact
     * floats.
     */
    public static void checkVideoSegmentsBeatsPosition(List<MediaSegment> segments) {
        if (segments.size() == 0) {
            return;
        }

        for (int i = 1; i < segments.size(); i++) {
            MeasuredBeat curBeat = segments.get(i).getMeasuredBeat();
            MeasuredBeat prevBeat = segments.get(i - 1).getMeasuredBeat();

            if (curBeat.getStart() != prevBeat.getEnd()) {
                segments.get(i).setMeasuredBeat(new MeasuredBeat(prevBeat.getEnd(), curBeat.getEnd()));
            }
        }
    }

    /**
     * Fits the segment list to maxDurationMs while keeping special segments whole. After the
     * specials are taken out, main segments are cut where the running total plus specials reaches
     * the limit, and the last kept one ends at the limit minus the end specials. If everything is
     * shorter, a stretched blank fills the gap. If not even 200 ms of main content fits, all main
     * segments are dropped. Specials then go back, with trailing ones moved after the last main
     * segment.
     */
    public static void resizeVideoSegmentsByDuration(MediaPlayInfo resultManageIndexInfo, long maxDurationMs) {
        List<MediaSegment> mainInfoVideoSegments = resultManageIndexInfo.getVideoSegments();
        SpecialSegmentsInfo specialSegmentsInfo = SpecialSegmentsInfo.removeAll(mainInfoVideoSegments);
        long firstSpecialDuration = specialSegmentsInfo.getFirstSegmentsDurationUs();
        long endSpecialDuration = specialSegmentsInfo.getEndSegmentsDurationUs();
        long durationSum = 0;
        int cutIndex = -1;
        long minDuration = msToUs(MIN_SEGMENT_DURATION_MS);
        // From here maxDurationMs holds microseconds, the unit of every duration it is compared
        // with below.
        maxDurationMs = msToUs(maxDurationMs);
        boolean makeBlackSegmentAtEnd = false;
        boolean cleanSegments = false;

        if (maxDurationMs < firstSpecialDuration + endSpecialDuration + minDuration) {
            cleanSegments = true;
        }

        if (!cleanSegments) {
            for (int j = 0; j < mainInfoVideoSegments.size(); j++) {
                durationSum += mainInfoVideoSegments.get(j).getDurationUs();

                // cutIndex is the first segment whose running sum, plus the specials, reaches the
                // limit; e.g. a 10 s limit with specials of 1 s + 1 s and mains of 3, 3 and 4 s
                // gives totals 5, 8 and 12, so cutIndex is 2.
                if ((cutIndex < 0) && (firstSpecialDuration + durationSum + endSpecialDuration >= maxDurationMs)) {
                    cutIndex = j;
                }
            }

            if (maxDurationMs == (firstSpecialDuration + durationSum + endSpecialDuration)) {
                return;
            }

            if (cutIndex >= 0) {
                ArrayUtils.cutToSize(mainInfoVideoSegments, cutIndex + 1);
                MediaSegment lastSegment = mainInfoVideoSegments.get(cutIndex);

                // A cut segment whose full duration is under 200 ms is dropped, and the one before
                // it takes the new end; if it is the only segment, the main content is cleared
                // instead.
                if (lastSegment.getDurationUs() < minDuration) {
                    if (cutIndex > 0) {
                        ArrayUtils.cutToSize(mainInfoVideoSegments, cutIndex);
                        lastSegment = mainInfoVideoSegments.get(cutIndex - 1);
                    } else {
                        cleanSegments = true;
                    }
                }

                MeasuredBeat oldMeasured = lastSegment.getMeasuredBeat();
                // Continuing the example, the last kept segment now ends at 10 − 1 = 9 s, leaving
                // the final second for the end specials.
                lastSegment.setMeasuredBeat(new MeasuredBeat(oldMeasured.getStart(),
                        usToSec(maxDurationMs - endSpecialDuration)));
            } else {
                // Everything fits with room to spare, so the gap before the end specials is filled
                // with a blank segment.
                makeBlackSegmentAtEnd = true;
            }
        }

        if (makeBlackSegmentAtEnd) {
            MediaSegment lastSegment = mainInfoVideoSegments.get(mainInfoVideoSegments.size() - 1);
            long startDurationUs = lastSegment.getMeasuredBeat().getEndUs();
            // Gap from the last main end to where the end specials begin; e.g. limit 10 s, end
            // special 1 s and a last end of 6 s give a 3 s blank starting at 6 s.
            long blackDurationUs = maxDurationMs - endSpecialDuration - startDurationUs;

            MediaSegment emptySegment = createEmptySegment(usToMs(startDurationUs), usToMs(blackDurationUs));

            if (emptySegment != null) {
                // Растягиваем пустое видео на всю длину сегмента
                if (emptySegment.getDurationUs() > msToUs(emptySegment.getMediaInfo().getDurationMs())) {
                    // The rate is blank media length over gap length, below 1, so a 1 000 ms blank
                    // clip covering 4 000 ms plays at 0.25.
                    emptySegment.getSpeedEffect().setSpeedRate((float) msToUs(emptySegment.getMediaInfo().getDurationMs()) / emptySegment.getDurationUs());
                }

                mainInfoVideoSegments.add(emptySegment);
            }
        }

        if (cleanSegments) {
            mainInfoVideoSegments.clear();
        }

        // Specials return even after clearing, so a limit that is too short leaves only the
        // special segments.
        specialSegmentsInfo.insertSegmentsIfExist(mainInfoVideoSegments);

        if (!cleanSegments) {
            // Trailing specials are lifted out again and handed the last main segment's end
            // through shiftEndsToPosition, since cutting or padding moved that end.
            SpecialSegmentsInfo lastSpecialSegmentsInfo = SpecialSegmentsInfo.removeLast(mainInfoVideoSegments);

            if (mainInfoVideoSegments.size() > 0) {
                if (lastSpecialSegmentsInfo.getSegmentsCount() > 0) {
                    MediaSegment lastVideoSegment = mainInfoVideoSegments.get(mainInfoVideoSegments.size() - 1);
                    long lastVideoSegmentEndTimeUs = lastVideoSegment.getEndUs();
                    lastSpecialSegmentsInfo.shiftEndsToPosition(lastVideoSegmentEndTimeUs);
                }
            }

            lastSpecialSegmentsInfo.insertSegmentsIfExist(mainInfoVideoSegments);
        }

        resultManageIndexInfo.setVideoSegments(mainInfoVideoSegments);
    }
    //endregion

    //region Utils
    public static long getVideoPreviewDurationMs(List<MediaInfo> mediaInfos, long durationMs) {
        long previewDurationMs = VideoInfoHelper.calculatePreviewDurationMs(mediaInfos);
        return Math.min(previewDurationMs, durationMs);
    }

    /**
     * Wraps each MediaInfo, in order, in a MeasuredMediaInfo that collects the beats assigned to
     * it.
     */
    public static List<MeasuredMediaInfo> createMeasuredMediaInfos(List<MediaInfo> mediaInfos) {
        List<MeasuredMediaInfo> measuredMediaInfos = new ArrayList<>(mediaInfos.size());

        for (MediaInfo mediaInfo : mediaInfos) {
            measuredMediaInfos.add(new MeasuredMediaInfo(mediaInfo));
        }

        return measuredMediaInfos;
    }

    public static List<MeasuredBeat> createMeasuredBeats(Beats beats, long startMusicMs, long durationMs) {
        return createMeasuredBeats(beats, startMusicMs, durationMs, -1);
    }

    /**
     * Music starting at 0 with no target count takes the simple path; an offset start or a count
     * target takes the full path, which shifts times and can split beats.
     */
    public static List<MeasuredBeat> createMeasuredBeats(Beats beats, long startMusicMs, long durationMs, int maxCount) {
        boolean makeSimple = startMusicMs == 0 && maxCount < 0;

        if (makeSimple) {
            return createMeasuredBeatsSimple(beats, durationMs);
        } else {
            return createMeasuredBeatsFull(beats, startMusicMs, durationMs, maxCount);
        }
    }

    /**
     * Turns ascending beat times in seconds into back-to-back intervals from 0, each ending at a
     * beat, with the last clipped to the duration; times not above the previous one are skipped.
     * E.g. beats 0.5, 1.2, 1.2, 3.0 with 2000 ms give 0–0.5, 0.5–1.2 and 1.2–2.0. If the beats end
     * before the duration, the time after the last beat gets no interval.
     */
    private static List<MeasuredBeat> createMeasuredBeatsSimple(Beats beats, long durationMs) {
        TimeList beatsTimes = beats.getData();
        float prevTime = 0;
        float durationSec = durationMs / 1000f;
        List<MeasuredBeat> bookedBeats = new ArrayList<>(beatsTimes.size());

        if (!beatsTimes.isEmpty()) {
            for (float et : beatsTimes) {

                if (et > prevTime) {
                    bookedBeats.add(new MeasuredBeat(prevTime, Math.min(et, durationSec)));
                    prevTime = et;

                    if (prevTime >= durationSec) {
                        break;
                    }
                }
            }
        }

        return bookedBeats;
    }

    /**
     * Works like the simple path but relative to startMusicMs. Beats at or before the start are
     * skipped, and so is the first one after it while it lies within 75% of the preceding beat
     * spacing. E.g. start 10.0 s with beats 9.6, 10.2, 10.8: 9.6 is before the start; 10.2 is 0.2
     * s in against a limit of 0.75 × 0.6 = 0.45 and is skipped; 10.8 gives the interval 0–0.8.
     */
    private static List<MeasuredBeat> createMeasuredBeatsFull(Beats beats, long startMusicMs, long durationMs,
                                                              int maxCount) {
        TimeList beatsTimes = beats.getData();
        float durationSec = msToSec(durationMs);
        float startMusicSec = msToSec(startMusicMs);
        float prevTime = 0;
        boolean isFirst = startMusicSec > 0;
        int prevBeatIndex = -1;
        List<MeasuredBeat> bookedBeats = new ArrayList<>(beatsTimes.size());

        if (!beatsTimes.isEmpty()) {
            prevTime = Math.max(0, startMusicSec);
            for (int i = 0; i < beatsTimes.size(); i++) {
                float et = beatsTimes.get(i);

                if (et <= prevTime) {
                    prevBeatIndex = i;
                    continue;
                }

                if (et < startMusicSec) {
                    prevBeatIndex = i;
                    continue;
                }

                if (isFirst) {
                    float diffSec = et - startMusicSec;
                    // With no earlier beat, the spacing is measured from 0 on the music's
                    // timeline.
                    float segmentSec = prevBeatIndex >= 0 ? et - beatsTimes.get(prevBeatIndex) : et;
                    float maxSegmentSec = segmentSec * 0.75f;

                    if (diffSec < maxSegmentSec) {
                        prevBeatIndex = i;
                        continue;
                    } else {
                        isFirst = false;
                    }
                }

                float itemDurationSec = et - startMusicSec;
                // Intervals are shifted by the music start. prevTime stays at the start until the
                // first accepted beat, so skipped near beats merge into the first interval.
                bookedBeats.add(new MeasuredBeat(prevTime - startMusicSec, Math.min(itemDurationSec, durationSec)));
                prevTime = et;

                if (itemDurationSec >= durationSec) {
                    break;
                }
            }
        }

        int prevSize = -1;
        // Each splitting round halves up to needCount beats chosen from a copy ordered by length,
        // putting the first half before the second in place; e.g. 3 beats with maxCount 5 need 2
        // more, and one round gives 5. It stops at maxCount or when a round adds nothing, and
        // never runs for maxCount −1.
        while (bookedBeats.size() != prevSize && bookedBeats.size() < maxCount) {
            prevSize = bookedBeats.size();
            int needCount = maxCount - bookedBeats.size();
            List<MeasuredBeat> devidedBeats = ArrayUtils.limit(ArrayUtils.sort(
                    ArrayUtils.toArrayList(bookedBeats), (m1, m2) -> Float.compare(m1.getEnd() - m1.getStart(),
                            m2.getEnd() - m2.getStart()), true), needCount);

            for (MeasuredBeat measuredBeat : devidedBeats) {
                int currentIndex = bookedBeats.indexOf(measuredBeat);
                MeasuredBeat m1 = new MeasuredBeat(measuredBeat.getStart(),
                        (measuredBeat.getStart() + measuredBeat.getEnd()) / 2f);
                MeasuredBeat m2 = new MeasuredBeat(m1.getEnd(), measuredBeat.getEnd());
                bookedBeats.set(currentIndex, m2);
                bookedBeats.add(currentIndex, m1);
            }
        }

        return bookedBeats;
    }

    /**
     * Gives highlighted media one beat per highlight. Beats are dealt in rounds over a shuffled
     * list: each pick takes the first media with highlights left and drops it for the rest of the
     * round, and an empty round is refilled and reshuffled. When no media has spare highlights,
     * the remaining beats are left for measure. Iterating a copy allows removing assigned beats
     * from beatsForMeasuring.
     */
    private static void measureHighlights(List<MeasuredMediaInfo> mediaInfos, List<MeasuredBeat> beatsForMeasuring) {
        List<MeasuredMediaInfo> highlightedInfos = getHighlights(mediaInfos);
        if (ArrayUtils.isEmpty(highlightedInfos)) {
            Log.i(TAG, "Not found segments with highlights");
            return;
        }

        Collections.shuffle(highlightedInfos);

        for (MeasuredBeat measuredBeat : new ArrayList<>(beatsForMeasuring)) {
            MeasuredMediaInfo mediaInfo = getNextHighlightedMediaInfo(highlightedInfos);

            if (mediaInfo == null) {
                highlightedInfos = getHighlights(mediaInfos);
                Collections.shuffle(highlightedInfos);
                mediaInfo = getNextHighlightedMediaInfo(highlightedInfos);

                if (mediaInfo == null) {
                    return;
                }
            }

            mediaInfo.addMeasuredBeat(measuredBeat);
            highlightedInfos.remove(mediaInfo);
            beatsForMeasuring.remove(measuredBeat);
        }
    }

    /**
     * Collects the media whose file reports highlights, into a LinkedList since callers remove
     * entries from it as they deal beats.
     */
    private static List<MeasuredMediaInfo> getHighlights(List<MeasuredMediaInfo> mediaInfos) {
        List<MeasuredMediaInfo> list = new LinkedList<>();

        for (MeasuredMediaInfo info : mediaInfos) {
            if (info.getMediaInfo().getMediaFile().hasHighlights()) {
                list.add(info);
            }
        }

        return list;
    }

    /**
     * Deals the remaining beats round-robin over a shuffled copy of all media, at most one beat
     * per media per round, so beats spread out. If no media in a fresh round takes a beat under
     * the normal rules, the forced rule is tried. If that fails too, dealing stops and the
     * leftover beats stay in beatsForMeasuring.
     */
    private static void measure(List<MeasuredMediaInfo> mediaInfos, List<MeasuredBeat> beatsForMeasuring) {
        List<MeasuredMediaInfo> measuredMediaInfos = new LinkedList<>(mediaInfos);
        Collections.shuffle(measuredMediaInfos);

        for (MeasuredBeat measuredBeat : new ArrayList<>(beatsForMeasuring)) {
            MeasuredMediaInfo mediaInfo = getNextMeasuredMediaInfo2(measuredMediaInfos, measuredBeat);

            // Если пошли по второму кругу
            if (mediaInfo == null) {
                measuredMediaInfos = new LinkedList<>(mediaInfos);
                Collections.shuffle(measuredMediaInfos);
                mediaInfo = getNextMeasuredMediaInfo2(measuredMediaInfos, measuredBeat);

                if (mediaInfo == null) {
                    Log.w(TAG, "Use nearest media for beat: ", measuredBeat);
                    mediaInfo = getNextMeasuredMediaInfoForce(measuredMediaInfos, measuredBeat);

                    if (mediaInfo == null) {
                        Log.e(TAG, "Not found media for beat: ", measuredBeat);
                        return;
                    }
                }
            }

            mediaInfo.addMeasuredBeat(measuredBeat);
            measuredMediaInfos.remove(mediaInfo);
            beatsForMeasuring.remove(measuredBeat);
        }
    }

    /**
     * First media, in list order, whose file has more highlights than beats already assigned, so
     * each highlight can back one beat in makeVideoSegments.
     */
    private static MeasuredMediaInfo getNextHighlightedMediaInfo(List<MeasuredMediaInfo> measuredMediaInfos) {

        for (MeasuredMediaInfo mediaInfo : measuredMediaInfos) {
            MediaFile mediaFile = mediaInfo.getMediaInfo().getMediaFile();
            List<MeasuredBeat> measuredBeats = mediaInfo.getMeasuredBeats();

            if (mediaFile.getHighlights().size() > measuredBeats.size()) {
                return mediaInfo;
            }
        }

        return null;
    }

    /**
     * Last-resort choice: the first media, in list order, that is either a video whose assigned
     * beats plus this one stay under its full duration, rather than its preview duration, or any
     * image.
     */
    private static MeasuredMediaInfo getNextMeasuredMediaInfoForce(List<MeasuredMediaInfo> measuredMediaInfos,
                                                                   MeasuredBeat measuredBeat) {
        long beatDuration = measuredBeat.getDurationMs();

        for (MeasuredMediaInfo mediaInfo : measuredMediaInfos) {
            MediaInfo curInfo = mediaInfo.getMediaInfo();

            if (curInfo.isVideo()) {
                long videoDuration = curInfo.getDurationMs();

                if (mediaInfo.getBeatsDurationMs() + beatDuration < videoDuration) {
                    return mediaInfo;
                }
            } else if (curInfo.isImage()) {
                return mediaInfo;
            }
        }

        return null;
    }

    /**
     * Picks media for one beat in four passes, all with strict comparisons; e.g. a 1 500 ms beat
     * goes to a video with a 6 000 ms preview holding 4 000 ms of beats (5 500 < 6 000), but not
     * to one holding 4 500 ms.
     */
    private static MeasuredMediaInfo getNextMeasuredMediaInfo2(List<MeasuredMediaInfo> measuredMediaInfos,
                                                               MeasuredBeat measuredBeat) {
        long beatDuration = measuredBeat.getDurationMs();

        // В первую очередь берём сегменты с предпросмотровой продолжительностью c условием, что продолжительность
        // выбранного битма + общая продолжительность сегментов битов не больше чем продолжительность проигрывания
        // для предпросмотра
        for (MeasuredMediaInfo mediaInfo : measuredMediaInfos) {
            MediaInfo curInfo = mediaInfo.getMediaInfo();

            if (!curInfo.isVideo() || curInfo.getDurationMs() < MIN_VIDEO_DURATION_MS) {
                continue;
            }

            if ((mediaInfo.getBeatsDurationMs() + beatDuration) < curInfo.getPreviewDurationMs()) {
                return mediaInfo;
            }
        }

        // Если не смогли взять сегмент выше, сделать это для изображений, что не добавлены в список сегментов с битами
        for (MeasuredMediaInfo measuredMediaInfo : measuredMediaInfos) {
            MediaInfo mediaInfo = measuredMediaInfo.getMediaInfo();
            if (mediaInfo.isImage()
                    && measuredMediaInfo.getMeasuredBeats().isEmpty()
                    && beatDuration < mediaInfo.getPreviewDurationMs()) {
                return measuredMediaInfo;
            }
        }

        // Если не нашли, то выбираем из более длинных видосов
        // Механизм такой же, как и выше, но в проверке нужного сегмента дополнительно проверяем условие
        // на добавление длинного битма и длительность видео
        if (beatDuration >= LONG_BEAT_MS) {
            for (MeasuredMediaInfo measuredMediaInfo : measuredMediaInfos) {
                MediaInfo mediaInfo = measuredMediaInfo.getMediaInfo();

                // Compared here with the full duration, so long clips can take more beat time than
                // their preview length.
                if (!mediaInfo.isVideo() || mediaInfo.getDurationMs() < LONG_SEGMENT_MS) {
                    continue;
                }

                if ((measuredMediaInfo.getBeatsDurationMs() + beatDuration) < mediaInfo.getDurationMs()) {
                    return measuredMediaInfo;
                }
            }
        }

        // Ну и в крайних случаях берём первое картинку, которая подходит
        for (MeasuredMediaInfo measuredMediaInfo : measuredMediaInfos) {
            MediaInfo mediaInfo = measuredMediaInfo.getMediaInfo();
            if (mediaInfo.isImage() && (measuredMediaInfo.getBeatsDurationMs() + beatDuration)
                    < mediaInfo.getPreviewDurationMs()) {
                return measuredMediaInfo;
            }
        }

        return null;
    }
    //endregion

    public static List<Float> getBeatsByTotalDuration(Beats beats, long durationMs) {
        float durationSec = durationMs / 1000f;
        List<Float> bookedBeats = new ArrayList<>();

        for (Float et : beats.getData()) {
            if (et <= durationSec) {
                bookedBeats.add(et);
            } else {
                break;
            }
        }

        return bookedBeats;
    }

    /**
     * Makes the image for the first logo segment, blocking until it is done or times out. It first
     * writes a black square with the logos overlaid to the logo thumbnail file and points the
     * segment at that file as an image. It then waits for the video thumbnail and rewrites the
     * same file with the logos over it. Nothing happens without a video URI, a logo drawable or a
     * first logo segment.
     */
    public static void prepareFirstLogoSegmentSync(List<MediaSegment> previewSegments, Uri videoUri,
                                                   VideoAspectRatio videoAspectRatio,
                                                   int logoDrawableRes, int videoDrawableRes) {
        if (videoUri == null || logoDrawableRes == 0) {
            return;
        }

        MediaSegment logoSegment = ArrayUtils.getIf(previewSegments, MediaSegment::isFirstLogoSegment);

        if (logoSegment == null) {
            return;
        }

        ConditionVariable durationSetLock = new ConditionVariable();
        VideoScaleType videoScaleType = videoAspectRatio.toScaleType();
        File logoFile = ThumbnailsCacheUtils.getLogoThumbnailFile(videoUri, videoScaleType);
        int resolution = LOGO_THUMBNAIL_RESOLUTION.getSize();
        // Black RGB_565 placeholder at the logo thumbnail size, so the segment has an image even
        // if the thumbnail never arrives.
        ImageUtils.doWithBitmap(() -> Bitmap.createBitmap(resolution, resolution, Bitmap.Config.RGB_565), emptyBitmap -> {
            emptyBitmap.eraseColor(Color.BLACK);

            ImageUtils.doWithBitmap(
                    () -> ImageUtils.overlayLogo(emptyBitmap, ViewUtils.getDrawable(logoDrawableRes),
                            ViewUtils.getDrawable(videoDrawableRes), videoAspectRatio, LOGO_IMAGE_SIZE),
                    videoWithLogoBitmap -> {
                        deleteLocalFile(logoFile);
                        ImageUtils.safeWriteBitmapToFile(videoWithLogoBitmap, logoFile);

                        // The segment's MediaInfo points at this path, so the later thumbnail
                        // write changes its image without touching the segment again.
                        MediaInfo mediaInfo = new MediaInfo(IMAGE, logoFile);
                        logoSegment.setMediaInfo(mediaInfo);
                    });
        });

        // Registered before loadThumbnail is called so the loaded event is handled; the callback
        // overlays the logos on the thumbnail bitmap and overwrites the same file.
        onReceiveEventAsync(durationSetLock, OnThumbnailLoaded.class, (e, holder) -> {
            Bitmap currentBitmap = e.getBitmap();

            ImageUtils.doWithBitmap(
                    () -> {
                        return ImageUtils.overlayLogo(currentBitmap, ViewUtils.getDrawable(logoDrawableRes),
                                ViewUtils.getDrawable(videoDrawableRes), videoAspectRatio, LOGO_IMAGE_SIZE);
                    },
                    videoWithLogoBitmap -> {
                        deleteLocalFile(logoFile);
                        ImageUtils.safeWriteBitmapToFile(videoWithLogoBitmap, logoFile);
                    });


            // Opens the holder and unregisters, so the listener stops handling further thumbnail
            // events.
            holder.open();
            unregisterHolder(durationSetLock);
        });
        loadThumbnail(videoUri, resolution, videoScaleType);

        // Waits at most LOGO_TIME_OUT ms; unregistering again covers the timeout case, where the
        // callback never ran.
        durationSetLock.block(LOGO_TIME_OUT);
        unregisterHolder(durationSetLock);
    }

}
