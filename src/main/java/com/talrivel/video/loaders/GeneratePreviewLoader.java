/*
 * Produces the MediaPlayInfo that drives a workspace's preview playback. It first tries to reuse
 * the one stored on the workspace, re-preparing its segments. If that info is missing, fails its
 * checks or throws, it is cleared and a new one is built. In jam mode, video segments are cut to
 * the beats of the audio track. In manual mode, the contents are laid end to end and the beats are
 * derived from their durations. Each fresh result, with its thumbnail URI, is written back through
 * WorkSpaceManager.
 */
package com.talrivel.video.loaders;

import android.net.Uri;

import com.talrivel.video.R;
import com.talrivel.video.core.MediaInfo;
import com.talrivel.video.core.MediaPlayInfo;
import com.talrivel.video.core.MediaSegment;
import com.talrivel.video.core.MediaSegmentCreator;
import com.talrivel.video.core.mapping.MediaInfoMapper;
import com.talrivel.video.core.processors.MeasuredBeat;
import com.talrivel.video.core.processors.VideoSegmentProcessor;
import com.talrivel.video.data.models.effects.AudioEffect;
import com.talrivel.video.data.models.effects.Beats;
import com.talrivel.video.data.models.effects.EffectType;
import com.talrivel.video.data.models.effects.VolumeEffect;
import com.talrivel.video.data.models.templates.TimeList;
import com.talrivel.video.project.WorkSpace;
import com.talrivel.video.project.WorkSpaceManager;
import com.talrivel.video.project.exeptions.HttpErrorException;
import com.utils.ArrayUtils;
import com.utils.ConvertUtils;
import com.utils.Log;
import com.utils.UriUtils;
import com.utils.VideoAspectRatio;
import com.utils.executor.Executor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GeneratePreviewLoader extends ContentLoader<WorkSpace, MediaPlayInfo> {

    private static final String TAG = Log.getTag(GeneratePreviewLoader.class);

    public static final Uri LOADER_URI = ContentLoaderManager.getLoaderUri("generate_preview");

    private final WorkSpace workSpace;

    public GeneratePreviewLoader(WorkSpace workSpace) {
        this.workSpace = workSpace;
    }

    @Override
    public MediaPlayInfo doLoadInBackground() throws Throwable {
        // Runs before the try, so failing to obtain the blank video aborts the load through
        // ContentLoader's error path instead of falling back to a rebuild.
        checkResources();
        try {
            MediaPlayInfo mediaPlayInfo = workSpace.getMediaPlayInfo();
            if (mediaPlayInfo != null) {
                List<MediaSegment> videoSegments = mediaPlayInfo.getVideoSegments();
                List<MediaSegment> audioSegments = mediaPlayInfo.getAudioSegments();

                if (workSpace.isManualMode()) {
                    // Manual mode recomputes the beats from the stored video segments and persists
                    // them before deciding whether the cached info is still usable.
                    workSpace.updateBeats(videoSegments);
                    WorkSpaceManager.write(workSpace);

                    if (!ArrayUtils.isEmpty(videoSegments) && mediaPlayInfo.checkSegments()) {
                        VideoSegmentProcessor.prepareSegmentsShaders(videoSegments);
                        return mediaPlayInfo;
                    }
                } else {
                    if (mediaPlayInfo.checkSegments()
                            && !ArrayUtils.isEmpty(videoSegments)
                            && !ArrayUtils.isEmpty(audioSegments)) {
                        VideoSegmentProcessor.prepareSegmentsEffects(videoSegments, audioSegments);
                        return mediaPlayInfo;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while reusing the cached info is only logged; control falls through to
            // building a new one.
            Log.e(TAG, e);
        }
        Log.i(TAG, "Create new MediaPlayInfo");
        // Drops the cached info before rebuilding; it is stored again only after a rebuild
        // completes.
        workSpace.setMediaPlayInfo(null);
        return workSpace.isManualMode() ? getManualMediaPlayInfo() : getJamMediaPlayInfo();
    }

    private MediaPlayInfo getJamMediaPlayInfo() throws Throwable {
        MediaPlayInfo mediaPlayInfo = new MediaPlayInfo();

        AudioEffect audioEffect = (AudioEffect) workSpace.getEffect(EffectType.AUDIO);
        // Without an audio effect an empty MediaPlayInfo is returned, and nothing is stored or
        // written.
        if (audioEffect == null) {
            return mediaPlayInfo;
        }
        File originalAudioFile = handleAudioEffect(audioEffect);
        Beats beats = audioEffect.getBeats();
        try {
            // Beat times come from saved beat info when it can be read; on IOException they are
            // resolved from the audio URI instead.
            beats.loadBeatsInfo();
        } catch (IOException e) {
            Log.w(TAG, e);
            beats.resolveBeats(audioEffect.getAudioUri());
        }
        long targetDurationMs = workSpace.getTargetDurationMs();
        long audioEffectStartTime = workSpace.getAudioEffectStartTimeMs();

        // The audio track is cut from the effect start time for the workspace's target duration;
        // the video segments below use the same window.
        List<MediaSegment> audioSegments = MediaSegmentCreator
                .createAudioSegments(originalAudioFile, audioEffectStartTime, targetDurationMs);
        mediaPlayInfo.setAudioSegments(audioSegments);

        File finalLogoVideo = getFinalLogoSegment();
        File blankVideo = handleVideoResource(R.raw.blank);

        List<MediaSegment> videoSegments = MediaSegmentCreator
                .createVideoSegments(workSpace.getContents(), beats,
                        audioEffectStartTime, targetDurationMs, R.drawable.ic_frame_logo,
                        blankVideo, finalLogoVideo);

        VideoSegmentProcessor.prepareSegmentsEffects(videoSegments, audioSegments);
        mediaPlayInfo.setVideoSegments(videoSegments);

        Uri thumbnailUri = mediaPlayInfo.createThumbnailUriFromSegments();
        VideoSegmentProcessor
                .prepareFirstLogoSegmentSync(videoSegments, thumbnailUri, workSpace.getVideoAspectRatio(),
                        R.drawable.ic_frame_logo, R.drawable.ic_frame_logo_mask);

        // This exception reaches ContentLoader, which reports it through onError and yields null,
        // so the workspace keeps no MediaPlayInfo.
        if (!mediaPlayInfo.checkSegments()) {
            throw new IllegalStateException("Bad segments");
        }
        workSpace.setMediaPlayInfo(mediaPlayInfo);
        workSpace.setThumbnailUri(thumbnailUri);
        WorkSpaceManager.write(workSpace);
        return mediaPlayInfo;
    }

    private MediaPlayInfo getManualMediaPlayInfo() throws Throwable {
        MediaPlayInfo mediaPlayInfo = new MediaPlayInfo();

        AudioEffect audioEffect = (AudioEffect) workSpace.getEffect(EffectType.AUDIO);
        if (audioEffect == null) {
            return mediaPlayInfo;
        }
        List<MediaSegment> videoSegments = new ArrayList<>(64);
        List<MediaInfo> mediaInfos = MediaInfoMapper.createMediaInfos(workSpace.getContents());
        TimeList timeList = new TimeList();
        timeList.add(0f);
        float startTime = 0f;
        // Each item starts where the previous one ended. For example, a 3 s video followed by a
        // photo previewed for 2 s gives segments 0–3 and 3–5 and a time list of 0, 3, 5.
        for (MediaInfo mediaInfo : mediaInfos) {
            long durationMs = getPreviewDurationMs(mediaInfo);
            float endTime = startTime + ConvertUtils.msToSec(durationMs);

            MediaSegment videoSegment = new MediaSegment(mediaInfo, new MeasuredBeat(startTime, endTime));
            videoSegment.setVolumeEffect(new VolumeEffect().setVolume(1f));
            timeList.add(endTime);
            videoSegments.add(videoSegment);
            startTime = endTime;
        }
        float finalStartTime = startTime;
        // The ending clip, if a MediaInfo can be made for it, is appended and its duration extends
        // the time list; with a 2 s ending, the list above would end at 7.
        Executor.doIfExists(MediaInfoMapper.createMediaInfo(getFinalLogoSegment()), mediaInfo -> {
            VideoSegmentProcessor.addFinalLogoSegment(videoSegments, mediaInfo);
            timeList.add(finalStartTime + ConvertUtils.msToSec(getPreviewDurationMs(mediaInfo)));
        });
        // These times become the audio effect's beats, so manual beats follow the content
        // durations rather than the music.
        audioEffect.getBeats().setData(timeList);

        // Music is cut to the full length given by the last time, 7 s in the example above; with
        // the no-music effect no audio segments are set.
        if (!workSpace.hasNoMusicEffect()) {
            List<MediaSegment> audioSegments = MediaSegmentCreator
                    .createAudioSegments(handleAudioEffect(audioEffect), workSpace.getAudioEffectStartTimeMs(),
                            ConvertUtils.secToMs(timeList.getLast()));
            mediaPlayInfo.setAudioSegments(audioSegments);
            VideoSegmentProcessor.setRndVolumeOn(videoSegments);
        }

        // Sorting by beat start puts segments in playback order before the thumbnail is taken from
        // them and the first logo segment is prepared.
        Collections.sort(videoSegments, (o1, o2) -> Float.compare(o1.getMeasuredBeat().getStart(), o2.getMeasuredBeat().getStart()));
        mediaPlayInfo.setVideoSegments(videoSegments);
        Uri thumbnailUri = mediaPlayInfo.createThumbnailUriFromSegments();
        VideoSegmentProcessor
                .prepareFirstLogoSegmentSync(videoSegments, thumbnailUri, workSpace.getVideoAspectRatio(),
                        R.drawable.ic_frame_logo, R.drawable.ic_frame_logo_mask);

        VideoSegmentProcessor.prepareSegmentsShaders(videoSegments);

        workSpace.setMediaPlayInfo(mediaPlayInfo);
        workSpace.setThumbnailUri(thumbnailUri);
        WorkSpaceManager.write(workSpace);
        return mediaPlayInfo;
    }


    /**
     * Videos play for their full length; every other media type uses its preview duration.
     */
    public long getPreviewDurationMs(MediaInfo mediaInfo) {
        if (mediaInfo.getMediaType() == MediaInfo.MediaType.VIDEO) {
            return mediaInfo.getDurationMs();
        }
        return mediaInfo.getPreviewDurationMs();
    }

    private File handleVideoResource(int resourceId) throws IOException, HttpErrorException {
        Uri resourceUri = UriUtils.fromResource(resourceId);
        return ResourceLoader.loadResource(resourceUri, ResourceType.VIDEO_RESOURCE);
    }

    private File handleAudioEffect(AudioEffect audioEffect) throws IOException, HttpErrorException {
        Uri audioEffectUri = audioEffect.getAudioUri();
        return ResourceLoader.loadResource(audioEffectUri, ResourceType.AUDIO_RESOURCE);
    }

    /**
     * Only checks that the blank video can be obtained; the returned file is not used here.
     */
    private void checkResources() throws IOException, HttpErrorException {
        handleVideoResource(R.raw.blank);
    }

    private File getFinalLogoSegment() throws IOException, HttpErrorException {
        // Only the 9:16 ratio selects the portrait ending; every other ratio uses the standard
        // one.
        boolean forPortrait = workSpace.getVideoFormatEffect().getAspectRatio() == VideoAspectRatio.ASPECT_RATIO_9x16;
        return handleVideoResource(forPortrait ? R.raw.ending_portrait : R.raw.ending);
    }
}
