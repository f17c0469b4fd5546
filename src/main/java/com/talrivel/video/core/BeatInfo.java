package com.talrivel.video.core;

/**
 * A point on the timeline where the preview switches to a segment. The last beat of a film has no
 * segment: it marks the end. The start offset is how far into the beat playback begins when it
 * starts in the middle of it.
 */
public class BeatInfo {
    private final long beatMs;
    private final MediaSegment videoSegment;
    private long startOffsetMs;

    public BeatInfo(float beatSec, MediaSegment videoSegment) {
        this.beatMs = Math.round(beatSec * 1000d);
        this.videoSegment = videoSegment;
    }

    public long getBeatMs() {
        return beatMs;
    }

    public MediaSegment getVideoSegment() {
        return videoSegment;
    }

    public long getStartOffsetMs() {
        return startOffsetMs;
    }

    public void setStartOffsetMs(long startOffsetMs) {
        this.startOffsetMs = startOffsetMs;
    }

    @Override
    public String toString() {
        return "BeatInfo{beatMs=" + beatMs + ", startOffsetMs=" + startOffsetMs
                + ", segment=" + (videoSegment != null ? videoSegment.getSourceIdx() : "end") + "}";
    }
}
