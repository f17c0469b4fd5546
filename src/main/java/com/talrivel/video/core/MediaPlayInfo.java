/*
 * Holds the ordered video and audio segments of a timeline and derives playback data from them.
 * Each read renumbers every segment's source index by position and returns a copy of the list,
 * while the segment objects stay shared. The total duration is the sum of the video segment
 * durations, computed on first use and cleared when the video list is replaced. Beats for a
 * ChangeSourceTimer, lookup by a fraction of the total, validation and a thumbnail URI are all
 * built from the video list.
 */
package com.talrivel.video.core;

import android.net.Uri;

import com.talrivel.video.controllers.media.MediaSegmentsFactory;
import com.talrivel.video.core.processors.MeasuredBeat;
import com.talrivel.video.utils.FlavorUtils;
import com.utils.ArrayUtils;
import com.utils.ConvertUtils;
import com.utils.Log;
import com.utils.UriUtils;
import com.utils.executor.Executor;
import com.utils.executor.SuspendValue;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MediaPlayInfo implements Serializable {

    private static final String TAG = Log.getTag(MediaPlayInfo.class);
    private final List<MediaSegment> videoSegments = new ArrayList<>();
    private final List<MediaSegment> audioSegments = new ArrayList<>();

    /**
     * Transient, so readObject below builds it again, because a transient field's initializer does
     * not run on deserialization.
     */
    private transient SuspendValue<Long> durationUs = createDurationValue();

    /**
     * Sums the beat durations of the video segments, so a later change to a segment's beat does
     * not show until setVideoSegments resets the value.
     */
    private SuspendValue<Long> createDurationValue() {
        return new SuspendValue<>(() -> {
            long duration = 0;
            for (MediaSegment mediaSegment : getVideoSegments()) {
                duration += mediaSegment.getDurationUs();
            }
            return duration;
        });
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        durationUs = createDurationValue();
    }

    public boolean checkSegments() {
        // Audio segments are checked as well only when FlavorUtils.isJamApp() is true.
        if (FlavorUtils.isJamApp()) {
            return checkVideoSegments() && checkAudioSegments();
        } else {
            return checkVideoSegments();
        }
    }

    /**
     * Needs at least one segment, each must pass its own check, and consecutive segments may be at
     * most 1000 us apart. A previous end of 2,000,000 us and a next start of 2,000,800 passes,
     * while 2,001,500 fails. An overlap is measured the same way through the absolute difference.
     */
    public boolean checkVideoSegments() {
        MediaSegment prevSegment = null;
        List<MediaSegment> videoSegments = getVideoSegments();
        if (ArrayUtils.isEmpty(videoSegments)) {
            Log.e(TAG, "Empty segments");
            return false;
        }
        for (MediaSegment segment : videoSegments) {
            if (segment.checkSegment()) {
                if (prevSegment != null) {
                    if (Math.abs(segment.getStartUs() - prevSegment.getEndUs()) > 1000) {
                        Log.e(TAG, "Bad segment position: ", segment, "\nPrev segment: ", prevSegment);
                        return false;
                    }
                }
                prevSegment = segment;
            } else {
                Log.e(TAG, "Bad segment: ", segment);
                return false;
            }
        }
        return true;
    }

    /**
     * An empty audio list passes.
     */
    public boolean checkAudioSegments() {
        for (MediaSegment segment : getAudioSegments()) {
            if (!segment.checkSegment()) {
                Log.e(TAG, "Bad audio segment: ", segment);
                return false;
            }
        }
        return true;
    }

    public List<MediaSegment> getAudioSegments() {
        // Locks on the list itself, so reads and setAudioSegments exclude each other; the returned
        // copy is shallow.
        synchronized (audioSegments) {
            updateSourceIdx(audioSegments);
            return new ArrayList<>(audioSegments);
        }
    }

    public void setAudioSegments(List<MediaSegment> audioSegments) {
        synchronized (this.audioSegments) {
            this.audioSegments.clear();
            this.audioSegments.addAll(audioSegments);
        }
    }

    public List<MediaSegment> getVideoSegments() {
        synchronized (videoSegments) {
            updateSourceIdx(videoSegments);
            return new ArrayList<>(videoSegments);
        }
    }

    public void setVideoSegments(List<MediaSegment> segments) {
        synchronized (videoSegments) {
            this.videoSegments.clear();
            this.videoSegments.addAll(segments);
            // Only video changes the total, so the cached duration is reset here and not in
            // setAudioSegments.
            this.durationUs.reset();
        }
    }

    /**
     * The index is the position in the given list, and it is written onto the shared segment
     * objects.
     */
    protected void updateSourceIdx(List<MediaSegment> videoSegments) {
        int videoSegmentIdx = 0;
        for (MediaSegment videoSegment : videoSegments) {
            videoSegment.setSourceIdx(videoSegmentIdx++);
        }
    }

    /**
     * Gives one more beat than there are segments: each segment's start, then the last segment's
     * end with no segment attached. ChangeSourceTimer schedules its stop callback on that trailing
     * entry. At least one video segment is required, or the last-element lookup fails.
     */
    public List<BeatInfo> getBeats() {
        List<MediaSegment> videoSegments = getVideoSegments();
        List<BeatInfo> beats = new ArrayList<>(videoSegments.size());
        for (MediaSegment segment : videoSegments) {
            beats.add(new BeatInfo(segment.getMeasuredBeat().getStart(), segment));
        }
        beats.add(new BeatInfo(videoSegments.get(videoSegments.size() - 1).getMeasuredBeat().getEnd(), null));
        return beats;
    }

    public long getDurationUs() {
        return durationUs.get();
    }

    public MediaSegment findSegment(float positionFactor) {
        // Example: a total of 10,000,000 us and a factor of 0.25 give a position of 2,500,000 us,
        // which is then matched against each segment's beat range.
        long position = (long) (getDurationUs() * positionFactor);

        for (MediaSegment mediaSegment : getVideoSegments()) {
            MeasuredBeat measuredBeat = mediaSegment.getMeasuredBeat();
            // In that flavour the end is exclusive, so a boundary position goes to the later
            // segment; otherwise it is inclusive and goes to the earlier one. Null is returned,
            // after logging, when nothing matches.
            if (FlavorUtils.isJamApp()) {
                if (position >= measuredBeat.getStartUs() && position < measuredBeat.getEndUs()) {
                    return mediaSegment;
                }
            } else {
                if (position >= measuredBeat.getStartUs() && position <= measuredBeat.getEndUs()) {
                    return mediaSegment;
                }
            }
        }
        Log.e(TAG, "Segment not found for position: ", position);
        return null;
    }

    /**
     * Filters a copy of the video list, takes the first segment left and picks a random point
     * within it. Example: a source start of 4000 ms, a beat duration of 2000 ms and a random value
     * of 25 give 20.0 * 25 = 500, so time=4500 is added to the media URI. The span uses the beat
     * duration, not the source window.
     */
    public Uri createThumbnailUriFromSegments() {
        return Executor.getIfExists(getVideoSegments(),
                segments -> {
                    MediaSegmentsFactory.filterSegments(segments);
                    return Executor.getIfExists(ArrayUtils.getFirstItem(segments),
                            mediaSegment -> {
                                long segmentStartMs = ConvertUtils.usToMs(mediaSegment.getSourceStartUs());
                                long segmentDurationMs = ConvertUtils.usToMs(mediaSegment.getDurationUs());
                                int randomTimeFactor = new Random().nextInt(100);
                                double segmentPositionFactor = segmentDurationMs / 100.0d;
                                long thumbnailTimeMs = (long) (segmentPositionFactor * randomTimeFactor);
                                long segmentThumbnailTimeMs = segmentStartMs + thumbnailTimeMs;
                                return UriUtils.addQueryUri(mediaSegment.getMediaInfo().getUri(),
                                        "time", String.valueOf(segmentThumbnailTimeMs));
                            });
                });
    }

}
