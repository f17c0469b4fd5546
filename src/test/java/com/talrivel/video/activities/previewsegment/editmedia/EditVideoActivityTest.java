/*
 * Checks under Robolectric that the clip editor returns an edited clip's window and speed. A
 * ClipFilm in a temporary folder supplies the segment, and a bare caller activity captures the
 * intent that EditVideoActivity.start sends. That intent is then replayed into the generated
 * EditVideoActivity_ screen. The test scrolls the frame strip, steps the speed bar and saves, then
 * reads the result intent. The main looper is advanced by fixed amounts between steps so that
 * delayed work the screen posts can run. After each test the current workspace is set back to
 * null, so no workspace outlives a test.
 */
package com.talrivel.video.activities.previewsegment.editmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.talrivel.video.ClipFilm;
import com.talrivel.video.R;
import com.talrivel.video.Taps;
import com.talrivel.video.core.MediaSegment;
import com.talrivel.video.data.models.templates.SpeedMarker;
import com.talrivel.video.project.WorkSpaceController;
import com.talrivel.video.views.BubbleSeekBar;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/**
 * The timeline opens the jam-mode clip editor for request 8 and reads the clip's segment
 * ("EXTRA_RESULT"), start in its source ("EXTRA_POSITION"), speed and volume.
 */
@RunWith(RobolectricTestRunner.class)
public class EditVideoActivityTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @After
    public void tearDown() {
        WorkSpaceController.setCurrentWorkSpace(null);
    }

    private static void idle(long ms) {
        // Moves the paused main looper's clock forward by ms and runs every task that falls due in
        // that span, including delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void aMovedWindowAndANewSpeedComeBackWithTheClip() throws Exception {
        ClipFilm film = new ClipFilm(temp.getRoot());
        int position = film.positionOf(true);
        // The segment is read before editing, so its original source start, duration and volume
        // are the baseline for the result checks.
        MediaSegment segment = film.segmentAt(position);

        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        EditVideoActivity.start(caller, position, 1f);
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(8, started.requestCode);
        // The editor is built from the captured intent, so it receives exactly the extras the
        // caller put in.
        ActivityController<EditVideoActivity_> controller = Robolectric.buildActivity(EditVideoActivity_.class, started.intent).setup();
        EditVideoActivity_ screen = controller.get();
        idle(1000);

        // The clip's window moves later in its source when the frames are dragged to the left.
        RecyclerView frames = screen.findViewById(R.id.recyclerView);
        // Three frame widths of scrolling should shift the window well past its original start in
        // the source.
        frames.scrollBy(3 * frames.getChildAt(1).getWidth(), 0);
        idle(500);

        // Speed: the option opens the speed bar, one step up, done.
        Taps.tapItem(screen.findViewById(R.id.options_list), 0);
        BubbleSeekBar speed = screen.findViewById(R.id.speed_seekbar);
        idle(500);
        assertEquals(View.VISIBLE, speed.getVisibility());
        // The bar opens at the 1x marker because the caller passed 1f, so one key step right lands
        // on the 1.5x marker checked below.
        speed.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        screen.findViewById(R.id.done).performClick();
        idle(500);
        // After done, the view with id include is shown again in place of the speed bar.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.include).getVisibility());

        screen.findViewById(R.id.btnAction).performClick();
        idle(1000);

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(position, result.getIntExtra("EXTRA_RESULT", -1));
        assertEquals(SpeedMarker.x1_5.getSpeed(), result.getFloatExtra("EXTRA_SPEED", 0f), 0f);
        assertEquals(segment.getVolumeEffect().getVolume(), result.getFloatExtra("EXTRA_VOLUME", -1f), 0f);
        long start = result.getLongExtra("EXTRA_POSITION", -1);
        // Both sides are in milliseconds: the source start is divided by 1000 from microseconds.
        assertTrue(start > segment.getSourceStartUs() / 1000);
        // The moved window plus the clip's duration must still end inside the clip.
        assertTrue(start + segment.getDurationUs() / 1000 <= ClipFilm.CLIP_DURATION_MS);
        controller.pause().stop().destroy();
    }
}
