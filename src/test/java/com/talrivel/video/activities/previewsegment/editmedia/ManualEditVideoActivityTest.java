/*
 * Drives the manual trim editor under Robolectric. Each test starts it from a caller activity with
 * request 8 and replays the captured intent into the generated ManualEditVideoActivity_ screen.
 * The first test drags both trim arrows far past the strip's edges and checks that the returned
 * range is clamped to the clip. It also checks that the segment and speed come back unchanged. The
 * second test shrinks the clip's metadata to under a second and checks that the frame list then
 * has no items. The helpers advance the looper in small real-time slices, render the list
 * offscreen, and synthesize a drag gesture.
 */
package com.talrivel.video.activities.previewsegment.editmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

import com.talrivel.video.ClipFilm;
import com.talrivel.video.R;
import com.talrivel.video.core.MediaSegment;
import com.talrivel.video.project.WorkSpaceController;
import com.talrivel.video.views.timeline.ManualFrameVideoDecoration;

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
 * The timeline (manual mode) opens the trim editor for request 8 and reads the trimmed range
 * ("EXTRA_POSITION" to "EXTRA_END_POSITION") besides the clip's segment, speed and volume.
 */
@RunWith(RobolectricTestRunner.class)
public class ManualEditVideoActivityTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @After
    public void tearDown() {
        WorkSpaceController.setCurrentWorkSpace(null);
    }

    /**
     * Advances in 10 ms slices with a 2 ms real sleep in each, so work on other threads gets wall
     * time to post back before the next slice runs. For example, idle(1000) is 100 slices and
     * about 200 ms of real time.
     */
    private static void idle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
    }

    private static void draw(RecyclerView frames) {
        // Renders the list into an offscreen bitmap of its own size. The test draws before each
        // arrow rectangle is read so that the rectangles come from a drawn frame.
        frames.draw(new Canvas(Bitmap.createBitmap(frames.getWidth(), frames.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /**
     * Drags a trim arrow sideways, as a finger on the frame strip does.
     */
    private static void drag(RecyclerView frames, Rect arrow, int dx) {
        // The gesture starts at the arrow's centre. Ten moves follow, each adding a tenth of dx on
        // a 10 ms clock, and it ends with an up event at dx after 120 ms. With dx = -1000, the
        // moves land at x-100, x-200 and so on up to x-1000, while y never changes.
        long time = SystemClock.uptimeMillis();
        float x = arrow.exactCenterX();
        float y = arrow.exactCenterY();
        frames.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            frames.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 10, MotionEvent.ACTION_MOVE, x + dx * step / 10f, y, 0));
        }
        frames.dispatchTouchEvent(MotionEvent.obtain(time, time + 120, MotionEvent.ACTION_UP, x + dx, y, 0));
    }

    @Test
    public void theTrimmedRangeComesBackWithinTheClip() throws Exception {
        ClipFilm film = new ClipFilm(temp.getRoot());
        int position = film.positionOf(true);
        MediaSegment segment = film.segmentAt(position);

        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // Opens with frame ratio 1 and highlights on. The same request code 8 is asserted next.
        ManualEditVideoActivity_.intent(caller).segmentPos(position).frameRatio(1f).showHighlights(true).startForResult(8);
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(8, started.requestCode);
        ActivityController<ManualEditVideoActivity_> controller = Robolectric.buildActivity(ManualEditVideoActivity_.class, started.intent).setup();
        ManualEditVideoActivity_ screen = controller.get();
        idle(1000);

        RecyclerView frames = screen.findViewById(R.id.recyclerView);
        ManualFrameVideoDecoration decoration = (ManualFrameVideoDecoration) frames.getItemDecorationAt(0);
        draw(frames);
        // The left arrow cannot leave the clip: the start stays at the clip's start.
        drag(frames, decoration.getLArrow(), -frames.getWidth());
        draw(frames);
        // The right arrow stops at the clip's end.
        drag(frames, decoration.getRArrow(), frames.getWidth());
        // The 2 s wait lets the trim and any background work settle before saving.
        idle(2000);

        screen.findViewById(R.id.btnAction).performClick();
        idle(500);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(position, result.getIntExtra("EXTRA_RESULT", -1));
        // Zero here is the clip's start, because the left drag was clamped.
        assertEquals(0, result.getLongExtra("EXTRA_POSITION", -1));
        // A 50 ms tolerance allows the right arrow to stop within a small margin of the clip's
        // end.
        assertEquals(ClipFilm.CLIP_DURATION_MS, result.getLongExtra("EXTRA_END_POSITION", -1), 50);
        assertEquals(segment.getSpeedEffect().getSpeedRate(), result.getFloatExtra("EXTRA_SPEED", 0f), 0f);
        controller.pause().stop().destroy();
    }

    @Test
    public void aClipShorterThanASecondOpensWithoutTicks() throws Exception {
        ClipFilm film = new ClipFilm(temp.getRoot());
        int position = film.positionOf(true);
        // Only the metadata's duration changes, to 800 ms, before the editor reads it.
        film.segmentAt(position).getMediaInfo().getMetaData().setDurationMs(800);

        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ManualEditVideoActivity_.intent(caller).segmentPos(position).frameRatio(1f).showHighlights(true).startForResult(8);
        ActivityController<ManualEditVideoActivity_> controller = Robolectric.buildActivity(ManualEditVideoActivity_.class,
                shadowOf(caller).getNextStartedActivityForResult().intent).setup();
        idle(1000);

        RecyclerView frames = controller.get().findViewById(R.id.recyclerView);
        draw(frames);
        // The list is drawn first so the adapter's count reflects a laid-out, drawn state.
        assertEquals(0, frames.getAdapter().getItemCount());
        controller.pause().stop().destroy();
    }
}
