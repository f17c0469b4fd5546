/*
 * Holds one video project: content URIs, audio, format and quality effects, creation metadata and
 * a cached MediaPlayInfo with audio and video segments. Changing content or the audio effect calls
 * onContentChanged, which drops the cached media info list and play info so they get rebuilt.
 * getTargetDurationMs falls back to getAutoDurationMs, which combines preview length from the
 * media infos with beat data, endpoints and social markers from the audio effect. Segment
 * rearrangement and beat resizing run as Executor sync tasks guarded by one static flag shared by
 * all instances. The hidden and deleted states live in the file system, not in fields.
 */
package com.talrivel.video.project;

import android.media.MediaExtractor;
import android.net.Uri;
import android.util.Range;

import com.talrivel.preview.AssetInfo;
import com.talrivel.video.controllers.media.MediaSegmentsFactory;
import com.talrivel.video.core.MediaInfo;
import com.talrivel.video.core.MediaPlayInfo;
import com.talrivel.video.core.MediaSegment;
import com.talrivel.video.core.MediaSegmentCreator;
import com.talrivel.video.core.SpecialSegmentsInfo;
import com.talrivel.video.core.mapping.MediaInfoMapper;
import com.talrivel.video.core.processors.MeasuredBeat;
import com.talrivel.video.core.processors.VideoSegmentProcessor;
import com.talrivel.video.data.models.effects.AudioEffect;
import com.talrivel.video.data.models.effects.AudioEffectsManager;
import com.talrivel.video.data.models.effects.Beats;
import com.talrivel.video.data.models.effects.EffectType;
import com.talrivel.video.data.models.effects.IEffect;
import com.talrivel.video.data.models.effects.VideoFormatEffect;
import com.talrivel.video.data.models.effects.VideoQualityEffect;
import com.talrivel.video.data.models.templates.Markers;
import com.talrivel.video.data.models.templates.SocialMarker;
import com.talrivel.video.data.models.templates.TimeList;
import com.talrivel.video.loaders.ResourceLoader;
import com.talrivel.video.loaders.ResourceType;
import com.talrivel.video.utils.ConnectUtils;
import com.talrivel.video.utils.ProjectUtils;
import com.utils.ArrayUtils;
import com.utils.ClassUtils;
import com.utils.ConvertUtils;
import com.utils.FileUtils;
import com.utils.Log;
import com.utils.StringUtils;
import com.utils.UriUtils;
import com.utils.VideoAspectRatio;
import com.utils.VideoResolution;
import com.utils.VideoScaleType;
import com.utils.executor.Executor;
import com.utils.executor.SuspendValue;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

public class WorkSpace implements Serializable {

    public static final String WORKSPACE_EXT = "ws";
    public static final String WORKSPACE_FILE = "info" + "." + WORKSPACE_EXT;
    private static final String TAG = Log.getTag(WorkSpace.class);
    /**
     * Static, so every WorkSpace shares it; rearrangeVideoSegments and
     * resizeVideoSegmentsMeasuredBeats both pass it to the Executor sync helpers.
     */
    private static final AtomicBoolean rearrangeInProcess = new AtomicBoolean(false);
    private String name;
    private File folder;
    private ArrayList<Uri> contents;
    private long timeCreated;
    private AudioEffect audioEffect;
    private long audioEffectStartTimeMs;
    private VideoFormatEffect formatEffect = new VideoFormatEffect(VideoAspectRatio.ASPECT_RATIO_1x1);
    private VideoQualityEffect videoQualityEffect;
    private CreatedType createdType = CreatedType.USER;
    private String flowId;
    private String flowName;
    private Uri thumbnailUri;
    /**
     * Transient, so a deserialized instance starts with null and getMediaInfoList rebuilds the
     * list from contents on first use.
     */
    private transient ArrayList<MediaInfo> mediaInfoList;
    /**
     * Set by rearrangeVideoSegments and read-and-cleared by checkDirtyAndReset; transient, so a
     * deserialized instance starts clean.
     */
    private transient boolean isDirty = false;

    /**
     * time when user changes duration in the Editor
     * default 0 - duration is not set by user
     */
    private long userTargetDurationMs = 0;

    // result duration after automatic calculating time
    private long targetDurationMs = 0;

    /**
     * Toggled only through setManualMode, which also resets the durations and the play info.
     */
    private boolean isManualMode = false;

    // work space info
    private MediaPlayInfo mediaPlayInfo;

    /**
     * Package-private; contents stays null and timeCreated zero until the setters run.
     */
    WorkSpace(File folder, String name) {
        this.folder = folder;
        this.name = name;
    }

    /**
     * Both cached values are derived from contents and the audio effect, so nulling them forces
     * getMediaInfoList to map the contents again and callers to regenerate segments.
     */
    private void onContentChanged() {
        // clear all fields depending on content
        mediaInfoList = null;
        setMediaPlayInfo(null);
    }

    //region [Copy and save]
    //===========================================================

    public WorkSpace copy() {
        return internalCopy(getFolder(), getName());
    }

    public WorkSpace copyTo(File folder, String name) {
        return internalCopy(folder, name);
    }

    /**
     * Effects, URIs and strings are assigned, so the copy and the source refer to the same effect
     * objects; only contents gets a new list. The media info cache is not copied and is rebuilt
     * lazily. Play info gets a new container that takes the source's audio and video segment lists
     * through its setters.
     */
    private WorkSpace internalCopy(File folder, String name) {
        WorkSpace copy = new WorkSpace(folder, name);

        copy.contents = new ArrayList<>(contents);
        copy.timeCreated = timeCreated;
        copy.audioEffect = audioEffect;
        copy.audioEffectStartTimeMs = audioEffectStartTimeMs;
        copy.formatEffect = formatEffect;
        copy.videoQualityEffect = videoQualityEffect;
        copy.createdType = createdType;
        copy.flowId = flowId;
        copy.flowName = flowName;
        copy.userTargetDurationMs = userTargetDurationMs;
        copy.targetDurationMs = targetDurationMs;
        copy.thumbnailUri = thumbnailUri;
        copy.isManualMode = isManualMode;
        if (mediaPlayInfo != null) {
            copy.mediaPlayInfo = new MediaPlayInfo();
            Executor.doWith(mediaPlayInfo.getAudioSegments(), (audioSegments) ->
                    copy.mediaPlayInfo.setAudioSegments(audioSegments));
            Executor.doWith(mediaPlayInfo.getVideoSegments(), (videoSegments) ->
                    copy.mediaPlayInfo.setVideoSegments(videoSegments));
        }

        return copy;
    }

    //===========================================================
    //endregion [Copy and save]

    public String getId() {
        // The id is the decimal text of timeCreated, so two workspaces created in the same
        // millisecond share an id; interning makes equal ids the same String instance.
        return String.valueOf(getTimeCreated()).intern();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public File getFolder() {
        return folder;
    }

    public File getVideoFile() {
        // The name is passed through getValidFileName and given ".mp4", so renaming the workspace
        // changes which file isDraft and getThumbnailUri look for.
        return new File(getFolder(), FileUtils.getValidFileName(getName()) + ".mp4");
    }

    public File getWsFile() {
        return new File(getFolder(), WORKSPACE_FILE);
    }

    public ArrayList<Uri> getContents() {
        return contents;
    }

    public void setContents(Collection<Uri> contents) {
        // A list equal to the current one is ignored, which keeps the cached media infos and play
        // info; otherwise the collection is copied into a new ArrayList before the cache is
        // dropped.
        if (!ArrayUtils.equals(this.contents, contents)) {
            this.contents = new ArrayList<>(contents);
            onContentChanged();
        }
    }

    /**
     * userTargetDurationMs is left as is, so getAutoDurationMs still honours an earlier user
     * choice after a reset.
     */
    public void reset() {
        onContentChanged();
        setTargetDurationMs(0);
    }

    public long getTimeCreated() {
        return timeCreated;
    }

    public void setTimeCreated(long timeCreated) {
        this.timeCreated = timeCreated;
    }

    //region [Hidden marker]
    //===========================================================

    public void setHidden(boolean isHidden) {
        // The File returned by FileUtils.setHidden replaces folder, so the ws file, video file and
        // .del marker are all built from the new location afterwards.
        folder = FileUtils.setHidden(folder, isHidden);
    }

    //===========================================================
    //endregion [Hidden marker]

    //region [Deleting marker (.del)]
    //===========================================================

    private File getDelMarkFile() {
        return new File(folder, ".del");
    }

    /**
     * Deletion is recorded as a ".del" file in the folder rather than in a field, so it persists
     * without saving the workspace.
     */
    public void setDeleted(boolean isDeleted) {
        File delFile = getDelMarkFile();
        if (isDeleted) {
            FileUtils.createFile(delFile);
        } else {
            FileUtils.deleteFile(delFile);
        }
    }

    public boolean isDeleted() {
        return FileUtils.isFileExists(getDelMarkFile());
    }

    //===========================================================
    //endregion [Deleting marker (.del)]

    public boolean isHidden() {
        return FileUtils.isHidden(folder);
    }

    public boolean isManualMode() {
        return isManualMode;
    }

    public void setManualMode(boolean manualMode) {
        // Runs only on a real change; clearing both durations and the play info makes the next
        // duration and segment calculation start fresh.
        if (isManualMode != manualMode) {
            isManualMode = manualMode;
            setUserTargetDurationMs(0);
            setMediaPlayInfo(null);
            setTargetDurationMs(0);

            // Leaving manual mode while the "no_music" audio is set picks a random audio effect,
            // passing true when there is no connection. Because audioEffect is assigned before
            // addEffect, addEffect sees the same instance and skips onContentChanged; the play
            // info was already cleared above.
            if (!manualMode && hasNoMusicEffect()) {
                // change previous effect when music turned on
                audioEffect = null;
                // add random audio effect if music turned on
                audioEffect = AudioEffectsManager.getRandomAudioEffect(!ConnectUtils.isConnected());
                if (audioEffect != null) {
                    addEffect(audioEffect);
                }
            } else {
                // need to recalc onsets for a new segments
                if (audioEffect != null) {
                    // Dropping the beat data leaves no beats for getMaxAudioDurationMs and
                    // getEndpoints until they are computed again for the new segments.
                    audioEffect.getBeats().setData(null);
                }
            }
        }
    }

    //region [Effects]
    //===========================================================

    public List<IEffect> getEffects() {
        // The order is audio, format, quality, and absent effects are skipped, so the list holds
        // zero to three items.
        List<IEffect> effects = new ArrayList<>(4);
        Executor.doIfExists(audioEffect, effects::add);
        Executor.doIfExists(formatEffect, effects::add);
        Executor.doIfExists(videoQualityEffect, effects::add);
        return effects;
    }

    public boolean hasNoMusicEffect() {
        // False when there is no audio effect; true only for the group id "no_music".
        return audioEffect != null && Objects.equals(audioEffect.getGroupId(), "no_music");
    }

    public void addEffect(IEffect effect) {
        // Dispatches on the runtime type. Only an audio effect that is a different instance clears
        // the derived state; format and quality effects are replaced silently.
        Executor.doWhen(effect)
                .ifCast(AudioEffect.class, (e) -> {
                    if (audioEffect != e) {
                        audioEffect = e;
                        onContentChanged();
                    }
                })
                .ifCast(VideoFormatEffect.class, (e) -> formatEffect = e)
                .ifCast(VideoQualityEffect.class, (e) -> videoQualityEffect = e);
    }

    public void addEffects(IEffect... effects) {
        // A null or empty array does nothing; effects apply in order, so a later effect of the
        // same type replaces an earlier one.
        if (!ArrayUtils.isEmpty(effects)) {
            for (IEffect e : effects) {
                addEffect(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends IEffect> T getEffect(EffectType type) {
        // The caller picks T; the unchecked cast is not checked here, so a wrong T fails with
        // ClassCastException where the result is assigned.
        switch (type) {
            case AUDIO: {
                return (T) ClassUtils.castOrNull(audioEffect);
            }
            case VIDEO_FORMAT: {
                return (T) ClassUtils.castOrNull(formatEffect);
            }
            case VIDEO_QUALITY: {
                return (T) ClassUtils.castOrNull(videoQualityEffect);
            }
        }
        return null;
    }

    public static File getResourceFile(String path) {
        // Resolves a relative path under the project resources folder from ProjectUtils.
        return new File(ProjectUtils.getResourcesFolder(), path);
    }

    //===========================================================
    //endregion [Effects]

    //region [Project status]
    //===========================================================

    public boolean isDraft() {
        // A project counts as a draft while its exported video file does not exist; the fallback
        // true applies when getVideoFile gives nothing.
        return Executor.getIfExists(getVideoFile(),
                (videoFile) -> !FileUtils.isFileExists(videoFile), true);
    }

    public boolean hasContent() {
        // Needs both an audio effect and at least one content URI.
        return audioEffect != null && !ArrayUtils.isEmpty(contents);
    }

    //===========================================================
    //endregion [Project status]

    //region [Audio effect]
    //===========================================================

    public long getAudioEffectStartTimeMs() {
        return audioEffectStartTimeMs;
    }

    public void setAudioEffectStartTimeMs(long audioEffectStartTimeMs) {
        this.audioEffectStartTimeMs = audioEffectStartTimeMs;
    }

    /**
     * Zeroes the stored offset and the source start of each audio segment in the current play
     * info, so the two stay consistent.
     */
    public void resetAudioEffectStartTime() {
        setAudioEffectStartTimeMs(0);
        Executor.doIfExists(mediaPlayInfo, (mediaInfo) -> {
            ArrayUtils.forEach(mediaInfo.getAudioSegments(), (mediaSegment) ->
                    mediaSegment.setSourceStartUs(0));
        });
    }

    //===========================================================
    //endregion [Audio effect]

    public CreatedType getCreatedType() {
        return createdType;
    }

    public void setCreatedType(CreatedType createdType) {
        this.createdType = createdType;
    }

    public String getFlowId() {
        return flowId;
    }

    public void setFlowId(String flowId) {
        this.flowId = flowId;
    }

    public String getFlowName() {
        // Falls back to flowId when no flow name is set or it is empty.
        return StringUtils.isNotEmpty(flowName) ? flowName : flowId;
    }

    public void setFlowName(String flowName) {
        this.flowName = flowName;
    }

    /**
     * Priority is the explicit thumbnail, then the first content URI that still exists, then the
     * exported video, else null.
     */
    public Uri getThumbnailUri() {
        if (this.thumbnailUri != null) {
            return this.thumbnailUri;
        }

        for (Uri contentUri : getContents()) {
            if (UriUtils.isExist(contentUri)) {
                return contentUri;
            }
        }

        File videoFile = getVideoFile();
        if (FileUtils.isFileExists(videoFile)) {
            return Uri.fromFile(videoFile);
        }

        return null;
    }

    public void setThumbnailUri(Uri thumbnailUri) {
        this.thumbnailUri = thumbnailUri;
    }

    public void setMediaPlayInfo(MediaPlayInfo mediaPlayInfo) {
        this.mediaPlayInfo = mediaPlayInfo;
    }

    public MediaPlayInfo getMediaPlayInfo() {
        return mediaPlayInfo;
    }

    public long getTargetDurationMs() {
        // Zero means no target is set, so the automatic duration is recomputed on every call.
        return targetDurationMs == 0 ? getAutoDurationMs() : targetDurationMs;
    }

    public void setTargetDurationMs(long targetDurationMs) {
        this.targetDurationMs = targetDurationMs;
    }

    public void setUserTargetDurationMs(long userTargetDurationMs) {
        // The chained assignment sets both fields; passing 0 clears the user choice and the
        // target, so getTargetDurationMs falls back to the automatic value.
        this.userTargetDurationMs = targetDurationMs = userTargetDurationMs;
    }

    public List<MediaInfo> getMediaInfoList() {
        // Built lazily from contents and kept until onContentChanged clears it.
        if (mediaInfoList == null) {
            mediaInfoList = MediaInfoMapper.createMediaInfos(contents);
        }
        return mediaInfoList;
    }

    //region [calculate duration]
    //===========================================================

    //region [calc duration]
    //===========================================================

    private long getVideoDurationMs() {
        // Sums durations of video items only; returns 0 when there is no media info list.
        return Executor.getIfExists(getMediaInfoList(), (List<MediaInfo> mediaInfoList) -> {
            long videosDuration = 0;
            for (MediaInfo mediaInfo : mediaInfoList) {
                if (mediaInfo.isVideo()) {
                    videosDuration += mediaInfo.getDurationMs();
                }
            }
            return videosDuration;
        }, 0L);
    }

    private long getImagePreviewDurationMs() {
        return Executor.getIfExists(getMediaInfoList(), (List<MediaInfo> mediaInfoList) -> {
            long imagesPreviewDurationMs = 0;
            for (MediaInfo mediaInfo : mediaInfoList) {
                if (mediaInfo.isImage()) {
                    // each image counts as 2 seconds of preview
                    imagesPreviewDurationMs += 2000;
                }
            }
            return imagesPreviewDurationMs;
        }, 0L);
    }

    public long getMaxPreviewDurationMs() {
        final long imagesPreviewDurationMs = getImagePreviewDurationMs();
        final long videosDurationMs = getVideoDurationMs();
        // Example: three images and 45 s of video give 6000 + 45000 ms, so durationSec is 51.
        final float durationSec = ConvertUtils.msToSec(imagesPreviewDurationMs + videosDurationMs);

        Log.i(TAG, "imagesPreviewDurationMs = ", imagesPreviewDurationMs);
        Log.i(TAG, "videosDurationMs = ", videosDurationMs);
        Log.i(TAG, "durationSec = ", durationSec);

        // K is the share of video time kept in the preview: 0.9 up to 30 s, falling
        // piecewise-linearly to 0.3 at 300 s and beyond. For 51 s, getK(51, 30..60, 0.7..0.9)
        // gives 0.76.
        float K;
        if (durationSec <= 30) {
            K = 0.9f;
        } else if (durationSec <= 60) {
            K = getK(durationSec, new Range<>(30f, 60f), new Range<>(0.7f, 0.9f));
        } else if (durationSec <= 90) {
            K = getK(durationSec, new Range<>(60f, 90f), new Range<>(0.5f, 0.7f));
        } else if (durationSec <= 120) {
            K = getK(durationSec, new Range<>(90f, 120f), new Range<>(0.4f, 0.5f));
        } else if (durationSec <= 180) {
            K = getK(durationSec, new Range<>(120f, 180f), new Range<>(0.35f, 0.4f));
        } else if (durationSec <= 300) {
            K = getK(durationSec, new Range<>(180f, 300f), new Range<>(0.3f, 0.35f));
        } else {
            K = 0.3f;
        }

        Log.i(TAG, "K = ", K);

        // Images count in full; only video is scaled. Continuing the example: 6000 + round(45000 ×
        // 0.76) = 40200 ms.
        long maxDurationMs = imagesPreviewDurationMs + Math.round(videosDurationMs * K);

        Log.i(TAG, "maxPreviewDurationMs = ", maxDurationMs);

        return maxDurationMs;
    }

    /**
     * Maps x inside first onto result in reverse, so the lower bound of first gives the upper
     * bound of result. Example: x = 45 in 30..60 is halfway, so 0.9 − 0.2 × 0.5 = 0.8.
     */
    private static float getK(float x, Range<Float> first, Range<Float> result) {
        float firstDifference = Math.abs(first.getUpper() - first.getLower());
        float K = (x - first.getLower()) / firstDifference;
        float K2Difference = Math.abs(result.getUpper() - result.getLower());
        return result.getUpper() - (K2Difference * K);
    }

    public long getAutoDurationMs() {
        // Any positive userTargetDurationMs counts as a user choice.
        final boolean hasUserChoice = userTargetDurationMs > 0;

        // The audio cap is the last beat time; with a user choice it is the smaller of that and
        // the user target.
        long audioDurationMs = hasUserChoice ? Math.min(userTargetDurationMs, getMaxAudioDurationMs()) : getMaxAudioDurationMs();
        Log.i(TAG, "audioDurationMs = ", audioDurationMs);

        long maxPreviewDurationMs = getMaxPreviewDurationMs();

        Log.i(TAG, "maxPreviewDurationMs = ", maxPreviewDurationMs);

        final float previewDurationSec = ConvertUtils.msToSec(maxPreviewDurationMs);
        float autoDuration = previewDurationSec;

        // Without a user choice: under 35 s the preview length is kept, 35 to under 60 s becomes
        // 30, and 60 s or more is halved. Example: 40.2 s becomes 30.
        if (!hasUserChoice && !(autoDuration < 35)) {
            if (autoDuration < 60) {
                // if user has not made choice we set 30 sec by default
                autoDuration = 30;
            } else {
                autoDuration = autoDuration / 2;
            }
        }

        Log.i(TAG, "autoDuration by preview length = ", autoDuration);

        // USER projects get at least the beat time at index mediaCount, with the last beat as the
        // fallback, plus 3 s. Example: five items and beats at 0, 2, 4, 6, 8, 10 s give 13 s, so
        // max(30, 13) keeps 30. Without beats the floor is 3 s.
        if (getCreatedType() == CreatedType.USER) {
            final int mediaCount = getMediaInfoList().size();
            float beatsDuration = Executor.getIfExists(getBeats(), (beats) -> {
                return ArrayUtils.getItemByIdx(beats.getData(), mediaCount, ArrayUtils.getLastItem(beats.getData()));
            }, 0f);

            // add 3 seconds to the beats duration
            beatsDuration += 3;

            Log.i(TAG, "beatsDuration = ", beatsDuration, " for media count ", mediaCount);

            autoDuration = Math.max(autoDuration, beatsDuration);

            Log.i(TAG, "autoDuration = ", autoDuration);

            // Capped by the audio length, so with no beats the audio cap is 0 and so is the
            // result.
            return Math.min(ConvertUtils.secToMs(autoDuration), audioDurationMs);
        } else {

            // SUGGESTION projects keep the preview-based value when the user chose a duration;
            // otherwise it snaps to an endpoint or social marker, is clamped to the preview
            // length, and is finally capped by the audio length.
            if (hasUserChoice) {
                Log.i(TAG, "user nearestEndpoint = ", autoDuration);
            } else {
                final float nearestEndpoint = findNearestEndpoint(autoDuration);
                autoDuration = nearestEndpoint;

                Log.i(TAG, "found nearestEndpoint = ", nearestEndpoint);
            }

            autoDuration = Math.min(autoDuration, previewDurationSec);

            Log.i(TAG, "autoDuration = ", autoDuration);

            return Math.min(ConvertUtils.secToMs(autoDuration), audioDurationMs);
        }
    }

    //===========================================================
    //endregion [calc duration]

    //region [Beats info]
    //===========================================================

    public Beats getBeats() {
        // Goes through getEffect so the audio effect is read with the same cast as elsewhere.
        AudioEffect audioEffect = getEffect(EffectType.AUDIO);
        return audioEffect != null ? audioEffect.getBeats() : null;
    }

    public long getMaxAudioDurationMs() {
        Beats beats = getBeats();
        // Returns 0 without beats; otherwise converts the last beat time from seconds, e.g. 92.4 s
        // gives 92400 ms.
        if (beats == null || beats.getData().isEmpty()) {
            return 0;
        }
        float durationSec = beats.getData().getLast();
        return Math.round(durationSec * 1000);
    }

    public TimeList getEndpoints() {
        Beats beats = getBeats();
        if (beats == null || beats.getData().isEmpty()) {
            return null;
        }

        Markers beatMarkers = beats.getMarkers();
        // Returns only the END_POINTS markers of the beats, or null from the guard above when
        // there is no beat data.
        return beatMarkers.getMarkersByType(Markers.MarkerType.END_POINTS);
    }

    public float findNearestEndpoint(float duration) {
        Log.i(TAG, "find endpoint by pos: ", duration);

        TimeList endpoints = getEndpoints();
        if (endpoints != null) {
            // Any endpoint result that differs from the input is returned; when it equals the
            // input the search falls through to the social markers.
            float nearestEndpoint = endpoints.findNearest(duration, 10f);
            if (nearestEndpoint != duration) {
                Log.i(TAG, "found endpoint: ", nearestEndpoint);
                return nearestEndpoint;
            }
        }

        // When no social marker matches, the input duration comes back unchanged.
        SocialMarker socialMarker = SocialMarker.findByRange(duration);
        if (socialMarker != null) {
            Log.i(TAG, "found socialMarker: ", socialMarker);
            duration = socialMarker.getDuration();
        }

        return duration;
    }

    //===========================================================
    //endregion [Beats info]

    //===========================================================
    //endregion [calculate duration]

    //region [Video format]
    //===========================================================

    public VideoFormatEffect getVideoFormatEffect() {
        VideoFormatEffect videoFormatEffect = getEffect(EffectType.VIDEO_FORMAT);
        // formatEffect starts as a 1x1 format, and requireNonNull throws NullPointerException
        // instead of returning null if it is missing.
        return Objects.requireNonNull(videoFormatEffect);
    }

    public VideoQualityEffect getVideoQualityEffect() {
        // Falls back to a new 720p effect that is not stored, so each call without a quality
        // effect returns a new instance.
        return Executor.getIfNotExists((VideoQualityEffect) getEffect(EffectType.VIDEO_QUALITY),
                () -> new VideoQualityEffect(VideoResolution.HD_720p));
    }

    public VideoScaleType getVideoScaleType() {
        VideoFormatEffect videoFormatEffect = getVideoFormatEffect();
        // Derives the scale type from the format effect's aspect ratio, so it throws like
        // getVideoFormatEffect when no format is set.
        return videoFormatEffect.getAspectRatio().toScaleType();
    }

    public VideoAspectRatio getVideoAspectRatio() {
        VideoFormatEffect videoFormatEffect = getVideoFormatEffect();
        return videoFormatEffect.getAspectRatio();
    }

    //===========================================================
    //endregion [Video format]

    public List<Uri> getVideoSegmentFiles(boolean applyAssetFilter) {
        // Without play info an empty list is returned. With applyAssetFilter the play info's own
        // segment list goes to filterSegments and empty segments are skipped; the URIs then pass
        // through a HashSet, so duplicates are removed and order is not kept.
        return Executor.getIfExists(mediaPlayInfo, (mediaPlayInfo) -> {
            List<MediaSegment> segmentsRef = mediaPlayInfo.getVideoSegments();
            if (applyAssetFilter) {
                MediaSegmentsFactory.filterSegments(segmentsRef);
            }
            ArrayList<Uri> uris = ArrayUtils.convert(applyAssetFilter ? ArrayUtils.filteredArray(segmentsRef, (s) -> !s.isEmpty()) : segmentsRef,
                    (segment) -> segment.getMediaInfo().getUri());
            HashSet<Uri> newSet = new HashSet<>(uris);
            return new ArrayList<>(newSet);
        }, new ArrayList<>());
    }

    public List<MediaSegment> getVideoSegments() {
        // Returns the play info's own list when present, otherwise a new empty list.
        return Executor.getIfExists(mediaPlayInfo, MediaPlayInfo::getVideoSegments, new ArrayList<>());
    }

    /**
     * Rebuilds beats so each segment boundary is a beat: starting at 0 and adding each segment's
     * duration. Example: segments of 2 s and 3 s give beats 0, 2, 5 and measured beats (0, 2) and
     * (2, 5). Without an audio effect nothing changes.
     */
    public void updateBeats(List<MediaSegment> newVideoSegments) {
        AudioEffect audioEffect = getEffect(EffectType.AUDIO);
        if (audioEffect != null) {
            TimeList beatsList = new TimeList();
            float duration = 0;
            beatsList.add(duration);
            for (MediaSegment newVideoSegment : newVideoSegments) {
                float startTime = duration;
                float endTime = duration + ConvertUtils.usToSec(newVideoSegment.calcDurationUs());
                newVideoSegment.setMeasuredBeat(new MeasuredBeat(startTime, endTime));
                beatsList.add(endTime);
                duration = endTime;
            }

            audioEffect.getBeats().setData(beatsList);
        }
    }

    /**
     * Note: any new info will be applied immediately to assets data at mediaPlayInfo
     *
     * @param newVideoSegments - new video segments
     * @return true if success
     */
    public boolean rearrangeVideoSegments(List<MediaSegment> newVideoSegments) {
        // Marked dirty before any check, so even a call that returns false or changes nothing is
        // reported by checkDirtyAndReset.
        isDirty = true;

        if (mediaPlayInfo == null) {
            return false;
        }

        // Runs under the shared static flag, the same one used by
        // resizeVideoSegmentsMeasuredBeats.
        return Executor.doSyncTask(rearrangeInProcess, () -> {
            List<MediaSegment> videoSegments = mediaPlayInfo.getVideoSegments();
            // Special segments are counted and left out of the comparison; e.g. 7 segments with 2
            // specials expect exactly 5 new segments.
            SpecialSegmentsInfo specials = SpecialSegmentsInfo.wrap(videoSegments);

            final int savedSpecialCount = specials.getSegmentsCount();
            final int originCount = videoSegments.size() - savedSpecialCount;

            if (originCount != newVideoSegments.size()) {
                // when segments number count is changed we need not to rearrange them anyway and force
                // to regenerate all segments and not to map clips manually
                return;
            }

            // clone for secure access
            List<MediaSegment> newVideoSegmentsCloned = ArrayUtils.convert(newVideoSegments, MediaSegment::copy);

            // this is blank info data only once we gonna need
            SuspendValue<MediaInfo> blankInfoSuspendValue = new SuspendValue<>(MediaInfoMapper::createBlankInfo);

            for (int i = 0; i < originCount; i++) {
                MediaSegment newVideoSegment = newVideoSegmentsCloned.get(i);
                // Empty segments get the blank media info so the duration lookups below have a
                // MediaInfo to read.
                if (newVideoSegment.isEmpty()) {
                    newVideoSegment.setMediaInfo(blankInfoSuspendValue.get());
                }

                long sourceStartMs = ConvertUtils.usToMs(newVideoSegment.getSourceStartUs());
                long sourceDurationMs = ConvertUtils.usToMs(newVideoSegment.getSourceDurationUs());
                long mediaDurationMs = newVideoSegment.getMediaInfo().getDurationMs();

                // Only segments that would run past the end of their media are adjusted, and only
                // video with a non-zero start; images and zero starts are kept.
                if (sourceStartMs + sourceDurationMs > mediaDurationMs) {

                    // we should be sure source start position will not make a problem when we snap
                    // to keyframe so we keep one segment duration before video ending (from end)
                    if (sourceStartMs > 0) {
                        if (newVideoSegment.getMediaInfo().isVideo()) {
                            AssetInfo mediaAssetInfo = new AssetInfo(newVideoSegment.getMediaInfo().getUri());
                            try {
                                mediaAssetInfo.prepareVideo();
                                if (mediaAssetInfo.isPrepared()) {
                                    // need to select last closest keyframe by selected position
                                    long seekUs = ConvertUtils.msToUs(sourceStartMs);
                                    // Keeps stepping back to the previous sync frame while start
                                    // plus duration still overruns the media, stopping at 0.
                                    do {
                                        seekUs = mediaAssetInfo.getVideoTrackInfo().seekToKeyFrame(seekUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                                    } while (seekUs > 0 && ConvertUtils.usToMs(seekUs) + sourceDurationMs > mediaDurationMs);
                                    newVideoSegment.setSourceStartUs(seekUs);
                                }
                            } finally {
                                // Released in finally, so the asset is freed even when
                                // prepareVideo throws.
                                mediaAssetInfo.release();
                            }
                        }
                    }
                }
            }

            // insert special segments in relevant index
            specials.insertSegmentsIfExist(newVideoSegmentsCloned);

            // Beats are rebuilt after the specials are put back, so their durations count in the
            // beat positions.
            updateBeats(newVideoSegmentsCloned);

            // Runs after updateBeats so it sees the measured beats just assigned.
            VideoSegmentProcessor.checkVideoSegmentsBeatsPosition(newVideoSegmentsCloned);

            // apply to real source data
            mediaPlayInfo.setVideoSegments(newVideoSegmentsCloned);
        });
    }

    /**
     * Returns false at once without play info or an audio effect.
     */
    public boolean resizeVideoSegmentsMeasuredBeats(long minVideoSegmentDurationMs) {
        if (mediaPlayInfo == null) return false;

        final AudioEffect audioEffect = getEffect(EffectType.AUDIO);
        if (audioEffect == null) return false;

        return Executor.getSyncTask(rearrangeInProcess, () -> {
            List<MediaSegment> videoSegments = mediaPlayInfo.getVideoSegments();
            Beats beats = audioEffect.getBeats();
            // Loading runs through doSafe, so a failure there does not stop the resize.
            Executor.doSafe(beats::loadBeatsInfo);

            // Audio segments are regenerated only when the video segments were resized, using the
            // loaded audio resource with the same minimum and target durations so audio stays in
            // step with the video.
            boolean isResized = VideoSegmentProcessor.updateVideoSegmentsBeats(videoSegments, beats, minVideoSegmentDurationMs, getTargetDurationMs());
            if (isResized) {
                List<MediaSegment> audioSegments = MediaSegmentCreator.createAudioSegments(
                        ResourceLoader.loadResource(audioEffect.getAudioUri(), ResourceType.AUDIO_RESOURCE),
                        minVideoSegmentDurationMs, getTargetDurationMs());
                mediaPlayInfo.setAudioSegments(audioSegments);
            }
            return isResized;
        });
    }

    public boolean checkDirtyAndReset() {
        // Read-and-clear: returns true once after each rearrange call, then false until the next
        // one.
        if (isDirty) {
            isDirty = false;
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        // Effects are listed through getEffects, so absent effects do not appear.
        return "WorkSpace{" +
                "name='" + name + '\'' +
                ", folder='" + folder + '\'' +
                ", contents=" + contents +
                ", effects=" + getEffects() +
                ", createdType=" + createdType +
                ", timeCreated=" + timeCreated +
                ", flowId='" + flowId + '\'' +
                ", flowName='" + flowName + '\'' +
                ", thumbnailUri='" + thumbnailUri + '\'' +
                '}';
    }

    @Override
    public int hashCode() {
        // The hash mixes name, timeCreated and the file-system hidden and draft states; equals
        // compares only timeCreated and name.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (isHidden() ? 1 : 0);
        result = 31 * result + (isDraft() ? 1 : 0);
        result = 31 * result + (int) (timeCreated ^ (timeCreated >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        WorkSpace workSpace = (WorkSpace) o;

        if (timeCreated != workSpace.timeCreated) return false;
        return Objects.equals(name, workSpace.name);
    }

    /**
     * Chooses the duration branch in getAutoDurationMs: USER uses a beat-count floor, SUGGESTION
     * snaps to endpoints or social markers.
     */
    public enum CreatedType {
        USER,
        SUGGESTION
    }
}
