package com.talrivel.video.core;

import java.util.List;

public class VideoInfoHelper {

    /**
     * The length the media can fill in a film: the sum of each item's preview duration.
     */
    public static long calculatePreviewDurationMs(List<MediaInfo> mediaInfos) {
        long duration = 0;
        for (MediaInfo mediaInfo : mediaInfos) {
            duration += mediaInfo.getPreviewDurationMs();
        }
        return duration;
    }
}
