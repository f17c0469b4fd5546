/*
 * Holds one list cell that shows a media frame at a given millisecond position, plus a stale flag
 * that callers can raise; each bind draws the frame and lowers the flag again.
 */
package com.talrivel.video.views.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.talrivel.video.R;
import com.talrivel.video.core.MediaInfo;
import com.talrivel.video.views.ImageFileView;
import com.utils.ViewUtils;

public class FrameThumbnailHolder extends RecyclerView.ViewHolder {

    private ImageFileView imageFileView;
    private boolean needUpdate = false;

    public FrameThumbnailHolder(View itemView) {
        super(itemView);

        imageFileView = (ImageFileView) ViewUtils.findViewById(itemView, R.id.imageFileView);
    }

    public void bind(MediaInfo mediaInfo, long positionMs) {
        imageFileView.bind(mediaInfo, positionMs);
        // The flag stays false after every bind until setNeedUpdate(true) is called.
        needUpdate = false;
    }

    public void setNeedUpdate(boolean needUpdate) {
        this.needUpdate = needUpdate;
    }

    public boolean isNeedUpdate() {
        return needUpdate;
    }
}
