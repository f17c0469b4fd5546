package com.talrivel.video.activities.previewsegment.editmedia;

import androidx.annotation.NonNull;

import com.talrivel.video.activities.previewvideo.result.UserSeekBarChangeListener;
import com.talrivel.video.data.models.templates.SpeedMarker;
import com.talrivel.video.views.BubbleSeekBar;
import com.utils.runnable.ObjRunnable;

/**
 * Sets up the speed and volume bars of the clip editors. Each reports the value the user picks,
 * while dragging, so the player follows at once.
 */
public class SeekBarsController {

    /**
     * One step per speed marker, in marker order; the bar starts on the marker of the given
     * speed.
     */
    public static void initSpeedSeekBar(@NonNull BubbleSeekBar seekBar, float speed, @NonNull ObjRunnable<Float> onSpeedChanged) {
        int maxPos = 0;
        for (SpeedMarker marker : SpeedMarker.values()) {
            maxPos = Math.max(maxPos, marker.getPos());
        }
        String[] names = new String[maxPos + 1];
        for (SpeedMarker marker : SpeedMarker.values()) {
            names[marker.getPos()] = marker.getName();
        }
        seekBar.setMarkers(names);
        seekBar.selectMarker(SpeedMarker.findBySpeed(speed));
        seekBar.setOnSeekBarChangeListener(new UserSeekBarChangeListener() {
            @Override
            public void onUserChanged(int progress) {
                seekBar.setSelectedMarkerIfInRange(progress);
                onSpeedChanged.run(SpeedMarker.findByPos(progress).getSpeed());
            }
        });
    }

    /**
     * The bar runs in percent: volume 0.75 is step 75.
     */
    public static void initVolumeSeekBar(@NonNull BubbleSeekBar seekBar, float volume, @NonNull ObjRunnable<Float> onVolumeChanged) {
        seekBar.setMax(100);
        seekBar.setProgress((float) Math.round(volume * 100));
        seekBar.setOnSeekBarChangeListener(new UserSeekBarChangeListener() {
            @Override
            public void onUserChanged(int progress) {
                onVolumeChanged.run(progress / 100f);
            }
        });
    }
}
