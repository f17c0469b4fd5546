package com.talrivel.video.core.processors;

import java.io.Serializable;

/**
 * One span of the film's timeline, from start to end in seconds. The millisecond and microsecond
 * forms are rounded from the seconds, and durations are the difference of the rounded ends, so
 * two beats that meet in seconds also meet in every unit.
 */
public class MeasuredBeat implements Serializable {
    private final float start;
    private final float end;

    public MeasuredBeat(float start, float end) {
        this.start = start;
        this.end = end;
    }

    public MeasuredBeat copy() {
        return new MeasuredBeat(start, end);
    }

    public float getStart() {
        return start;
    }

    public float getEnd() {
        return end;
    }

    public float getDuration() {
        return end - start;
    }

    public long getStartMs() {
        return Math.round(start * 1000d);
    }

    public long getEndMs() {
        return Math.round(end * 1000d);
    }

    public long getDurationMs() {
        return getEndMs() - getStartMs();
    }

    public long getStartUs() {
        return Math.round(start * 1000_000d);
    }

    public long getEndUs() {
        return Math.round(end * 1000_000d);
    }

    public long getDurationUs() {
        return getEndUs() - getStartUs();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MeasuredBeat that = (MeasuredBeat) o;
        return Float.compare(that.start, start) == 0 && Float.compare(that.end, end) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Float.floatToIntBits(start) + Float.floatToIntBits(end);
    }

    @Override
    public String toString() {
        return "MeasuredBeat{" + start + " - " + end + "}";
    }
}
