package com.talrivel.video.activities.previewsegment.editmedia;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import com.talrivel.video.data.models.templates.SpeedMarker;
import com.talrivel.video.views.BubbleSeekBar;
import com.utils.PackageUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The clip editors' bars: the speed bar has one step per speed marker and reports the marker's
 * speed, the volume bar runs in percent; only the user's moves are reported.
 */
@RunWith(RobolectricTestRunner.class)
public class SeekBarsControllerTest {

    @Before
    public void setUp() {
        PackageUtils.setAppContext(RuntimeEnvironment.getApplication());
    }

    private static void stepRight(BubbleSeekBar bar) {
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
    }

    @Test
    public void speedStepsAreTheMarkers() {
        BubbleSeekBar bar = new BubbleSeekBar(RuntimeEnvironment.getApplication());
        List<Float> heard = new ArrayList<>();
        SeekBarsController.initSpeedSeekBar(bar, 1.4f, heard::add);

        assertEquals(SpeedMarker.values().length - 1, bar.getMax());
        // 1.4 is nearest to the 1.5x marker.
        assertEquals(SpeedMarker.x1_5.getPos(), bar.getProgress());
        assertEquals(Collections.emptyList(), heard);

        stepRight(bar);
        bar.selectMarker(SpeedMarker.x0_5);
        stepRight(bar);
        assertEquals(Arrays.asList(2f, 1f), heard);
        assertEquals(SpeedMarker.x1.getPos(), bar.getProgress());
    }

    @Test
    public void volumeRunsInPercent() {
        BubbleSeekBar bar = new BubbleSeekBar(RuntimeEnvironment.getApplication());
        List<Float> heard = new ArrayList<>();
        SeekBarsController.initVolumeSeekBar(bar, 0.75f, heard::add);

        assertEquals(100, bar.getMax());
        assertEquals(75, bar.getProgress());
        stepRight(bar);
        // A key step is a twentieth of the bar: 75 % to 80 %.
        assertEquals(Collections.singletonList(0.8f), heard);
    }
}
