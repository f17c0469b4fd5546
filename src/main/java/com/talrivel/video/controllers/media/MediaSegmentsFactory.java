package com.talrivel.video.controllers.media;

import com.talrivel.video.core.MediaSegment;

import java.util.List;

public class MediaSegmentsFactory {

    /**
     * Removes, in place, the segments that the app adds around the user's media: the first logo, the first blank and
     * the end logo. Empty segments stay.
     */
    public static void filterSegments(List<MediaSegment> segments) {
        segments.removeIf(segment -> segment.isFirstLogoSegment() || segment.isFirstBlankSegment() || segment.isEndLogoSegment());
    }
}
