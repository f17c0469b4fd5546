package com.talrivel.video.core.processors;

import com.talrivel.video.core.MediaInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A media item with the beats that have been given to it while a film is laid out.
 */
public class MeasuredMediaInfo {
    private final MediaInfo mediaInfo;
    private final List<MeasuredBeat> measuredBeats = new ArrayList<>();

    public MeasuredMediaInfo(MediaInfo mediaInfo) {
        this.mediaInfo = mediaInfo;
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public List<MeasuredBeat> getMeasuredBeats() {
        return measuredBeats;
    }

    public void addMeasuredBeat(MeasuredBeat measuredBeat) {
        measuredBeats.add(measuredBeat);
    }

    /**
     * The summed length of the beats given so far.
     */
    public long getBeatsDurationMs() {
        long duration = 0;
        for (MeasuredBeat measuredBeat : measuredBeats) {
            duration += measuredBeat.getDurationMs();
        }
        return duration;
    }

    @Override
    public String toString() {
        return "MeasuredMediaInfo{" + mediaInfo + ", beats=" + measuredBeats + "}";
    }
}
