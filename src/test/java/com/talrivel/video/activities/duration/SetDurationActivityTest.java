package com.talrivel.video.activities.duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talrivel.video.ClipFilm;
import com.talrivel.video.R;
import com.talrivel.video.project.WorkSpaceController;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The film editor opens the duration screen for request 3 and reads the chosen length in ms from
 * "EXTRA_RESULT". The film's two 3 s clips and its photo fill at most 7.4 s (the longer music does
 * not limit it), so the bar runs from 1 s to 7.4 s.
 */
@RunWith(RobolectricTestRunner.class)
public class SetDurationActivityTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @After
    public void tearDown() {
        WorkSpaceController.setCurrentWorkSpace(null);
    }

    private static void stepRight(SeekBar bar, int steps) {
        for (int i = 0; i < steps; i++) {
            bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
    }

    @Test
    public void theChosenLengthStaysWithinTheFilmsLimits() throws Exception {
        new ClipFilm(temp.getRoot());
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        SetDurationActivity.openSetDuration(caller);
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(3, started.requestCode);

        SetDurationActivity_ screen = Robolectric.buildActivity(SetDurationActivity_.class, started.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView value = screen.findViewById(R.id.duration_value);
        // The film's length so far.
        assertEquals("00:06", value.getText().toString());
        assertEquals(screen.getString(R.string.set_duration_range, "00:01", "00:07"),
                ((TextView) screen.findViewById(R.id.duration_range)).getText().toString());

        SeekBar bar = screen.findViewById(R.id.duration_seekbar);
        stepRight(bar, 1);
        assertEquals("00:07", value.getText().toString());
        // Further steps stop at the longest film.
        stepRight(bar, 5);
        screen.findViewById(R.id.done).performClick();

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(7400L, shadowOf(screen).getResultIntent().getLongExtra("EXTRA_RESULT", -1L));
    }
}
