package com.talrivel.video.core;

import android.net.Uri;

import com.talrivel.video.core.exceptions.VideoMakerException;
import com.talrivel.video.core.mapping.MediaInfoMapper;
import com.talrivel.video.core.processors.MeasuredBeat;
import com.talrivel.video.core.processors.VideoSegmentProcessor;
import com.talrivel.video.data.models.effects.Beats;
import com.talrivel.video.data.models.effects.SmoothEndVolumeInterpolator;
import com.talrivel.video.data.models.effects.VolumeEffect;
import com.utils.ConvertUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Makes the segments of a film: the music and the clips laid on its beats.
 */
public class MediaSegmentCreator {
    /**
     * The music fades out over the last seconds of the film.
     */
    private static final float MUSIC_FADE_OUT_SEC = 1f;

    /**
     * One segment that plays the music from audioStartMs for durationMs, at full volume, fading out
     * at the end.
     */
    public static List<MediaSegment> createAudioSegments(File audioFile, long audioStartMs, long durationMs) {
        MediaSegment segment = new MediaSegment(new MediaInfo(audioFile), new MeasuredBeat(0f, ConvertUtils.msToSec(durationMs)));
        segment.setSourceStartUs(ConvertUtils.msToUs(audioStartMs));
        VolumeEffect volumeEffect = new VolumeEffect(new SmoothEndVolumeInterpolator(MUSIC_FADE_OUT_SEC, 0f)).setVolume(1f);
        volumeEffect.setDuration(ConvertUtils.msToSec(durationMs));
        segment.setVolumeEffect(volumeEffect);

        List<MediaSegment> segments = new ArrayList<>(1);
        segments.add(segment);
        return segments;
    }

    /**
     * Lays the contents on the beats of the music from startMs for durationMs. The film opens with a
     * logo segment when a logo is given (made from the blank clip; the logo image is drawn onto it
     * later), may open with a blank when the music starts late, and closes with the ending clip.
     */
    public static List<MediaSegment> createVideoSegments(Collection<Uri> contents, Beats beats, long startMs, long durationMs,
                                                         int logoRes, File blankVideo, File endVideo) throws VideoMakerException {
        List<MediaInfo> mediaInfos = MediaInfoMapper.createMediaInfos(contents);
        MediaInfo blankInfo = MediaInfoMapper.createMediaInfo(blankVideo);
        SpecialSegmentsInfo specialSegmentsInfo = new SpecialSegmentsInfo(
                logoRes != 0 ? blankInfo : null,
                blankInfo,
                MediaInfoMapper.createMediaInfo(endVideo));
        return VideoSegmentProcessor.getVideoSegments(mediaInfos, beats, startMs, durationMs, specialSegmentsInfo);
    }
}
