package com.talrivel.video.core;

import com.talrivel.video.core.processors.MeasuredBeat;
import com.talrivel.video.data.models.custom.SegmentType;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The segments that the app adds around the user's clips: the logo and the blank at the start, the
 * ending at the end. Built with the media for each kind before a film is laid out, or taken from a
 * laid-out segment list so that the clips can be changed without them and the specials put back.
 */
public class SpecialSegmentsInfo {

    private final Map<SegmentType, MediaInfo> specialInfos = new EnumMap<>(SegmentType.class);
    private final List<MediaSegment> startingSegments = new ArrayList<>();
    private final List<MediaSegment> endingSegments = new ArrayList<>();

    /**
     * The media each kind of special segment is made from; a null kind is not made.
     */
    public SpecialSegmentsInfo(MediaInfo firstLogoInfo, MediaInfo firstBlankInfo, MediaInfo endLogoInfo) {
        putInfo(SegmentType.FIRST_LOGO, firstLogoInfo);
        putInfo(SegmentType.FIRST_BLANK, firstBlankInfo);
        putInfo(SegmentType.END_LOGO, endLogoInfo);
    }

    private SpecialSegmentsInfo() {
    }

    private void putInfo(SegmentType type, MediaInfo info) {
        if (info != null) {
            specialInfos.put(type, info);
        }
    }

    /**
     * Notes the special segments of the list and leaves the list as it is.
     */
    public static SpecialSegmentsInfo wrap(List<MediaSegment> segments) {
        return collect(segments, false, true, true);
    }

    /**
     * Takes the first-logo segment out of the list.
     */
    public static SpecialSegmentsInfo removeFirstLogo(List<MediaSegment> segments) {
        SpecialSegmentsInfo info = new SpecialSegmentsInfo();
        Iterator<MediaSegment> iterator = segments.iterator();
        while (iterator.hasNext()) {
            MediaSegment segment = iterator.next();
            if (segment.isFirstLogoSegment()) {
                info.startingSegments.add(segment);
                iterator.remove();
            }
        }
        return info;
    }

    /**
     * Takes every special segment out of the list.
     */
    public static SpecialSegmentsInfo removeAll(List<MediaSegment> segments) {
        return collect(segments, true, true, true);
    }

    /**
     * Takes the ending segments out of the list.
     */
    public static SpecialSegmentsInfo removeLast(List<MediaSegment> segments) {
        return collect(segments, true, false, true);
    }

    private static SpecialSegmentsInfo collect(List<MediaSegment> segments, boolean remove, boolean starting, boolean ending) {
        SpecialSegmentsInfo info = new SpecialSegmentsInfo();
        Iterator<MediaSegment> iterator = segments.iterator();
        while (iterator.hasNext()) {
            MediaSegment segment = iterator.next();
            boolean taken = false;
            if (starting && (segment.isFirstLogoSegment() || segment.isFirstBlankSegment())) {
                info.startingSegments.add(segment);
                taken = true;
            } else if (ending && segment.isEndLogoSegment()) {
                info.endingSegments.add(segment);
                taken = true;
            }
            if (taken && remove) {
                iterator.remove();
            }
        }
        return info;
    }

    public MediaInfo getSpecialInfo(SegmentType type) {
        return specialInfos.get(type);
    }

    /**
     * The noted segment of this kind, or null.
     */
    public MediaSegment getSpecialSegment(SegmentType type) {
        for (MediaSegment segment : startingSegments) {
            if (segment.getSegmentType() == type) return segment;
        }
        for (MediaSegment segment : endingSegments) {
            if (segment.getSegmentType() == type) return segment;
        }
        return null;
    }

    public int getSegmentsCount() {
        return startingSegments.size() + endingSegments.size();
    }

    public int getStartingSegmentsCount() {
        return startingSegments.size();
    }

    public long getFirstSegmentsDurationUs() {
        return getDurationUs(startingSegments);
    }

    public long getEndSegmentsDurationUs() {
        return getDurationUs(endingSegments);
    }

    private static long getDurationUs(List<MediaSegment> segments) {
        long duration = 0;
        for (MediaSegment segment : segments) {
            duration += segment.getDurationUs();
        }
        return duration;
    }

    /**
     * Puts the starting segments at the head of the list and the ending ones at its tail, in the
     * order they were noted.
     */
    public void insertSegmentsIfExist(List<MediaSegment> segments) {
        segments.addAll(0, startingSegments);
        segments.addAll(endingSegments);
    }

    /**
     * Moves the ending segments, one after the other, to start at the position; each keeps its
     * length.
     */
    public void shiftEndsToPosition(long positionUs) {
        float start = positionUs / 1000_000f;
        for (MediaSegment segment : endingSegments) {
            MeasuredBeat beat = segment.getMeasuredBeat();
            float end = start + beat.getDuration();
            segment.setMeasuredBeat(new MeasuredBeat(start, end));
            start = end;
        }
    }
}
