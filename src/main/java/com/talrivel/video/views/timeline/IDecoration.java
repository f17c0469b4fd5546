/*
 * Time-window contract used by timeline click handling; FramesWrapper repaints and notifies only
 * when updateTime returns true.
 */
package com.talrivel.video.views.timeline;

import android.util.Range;

import com.talrivel.video.db.entyties.MediaFile;

import java.util.List;

public interface IDecoration {
    void setMediaFile(MediaFile mediaFile, List<Range<Long>> ranges);

    long getStartMs();

    long getEndMs();

    long getSeekPositionMs();

    long getFullPositionMs();

    boolean updateTime(long ms);
    boolean updateTime(long min, long ms);
}
