package com.talrivel.video.activities.previewvideo.result;

import android.widget.SeekBar;

/**
 * Seek bar listener that hears only the changes the user makes by dragging or tapping; changes set
 * from code (progress updates while playing) are ignored.
 */
public abstract class UserSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            onUserChanged(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    public abstract void onUserChanged(int progress);
}
