/*
 * Tests the fullscreen player as the result screen starts it. A ClipFilm in a temporary folder is
 * exported, and VideoPreviewActivity_ is set up. The fullscreen button's started intent must use
 * request 12 and carry a serialized PlayerState under "playerState". The test copies that intent
 * with the state's isPlaying set to true and launches FullscreenActivity_ from the copy. It checks
 * that play survives a pause-stop-start-resume cycle and that play stops at the film's end with
 * the controls shown. It then checks that play restarts on a tap. Finally it mutes, presses back
 * and reads the PlayerState returned under "EXTRA_RESULT".
 */
package com.talrivel.video.activities.previewvideo.fullscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.android.exoplayer2.ui.PlayerView;
import com.talrivel.video.ClipFilm;
import com.talrivel.video.R;
import com.talrivel.video.activities.previewvideo.BaseVideoPreviewActivity;
import com.talrivel.video.activities.previewvideo.result.VideoPreviewActivity_;
import com.talrivel.video.project.WorkSpaceController;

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
 * The result screen opens the fullscreen player for request 12 with its player's state and takes
 * back the state the fullscreen player ends in. The exported film here is 2 s long.
 */
@RunWith(RobolectricTestRunner.class)
public class FullscreenActivityTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @After
    public void tearDown() {
        WorkSpaceController.setCurrentWorkSpace(null);
    }

    /**
     * Advances the main looper in 20 ms slices, sleeping 2 ms of real time in each so the player's
     * own threads can make progress between slices.
     */
    private static void idle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(2);
        }
    }

    @Test
    public void playsReplaysAndReturnsItsState() throws Exception {
        new ClipFilm(temp.getRoot()).export();
        ActivityController<VideoPreviewActivity_> result = Robolectric.buildActivity(VideoPreviewActivity_.class).setup();
        idle(1000);
        result.get().findViewById(R.id.action_button_fullscreen).performClick();
        ShadowActivity.IntentForResult started = shadowOf(result.get()).getNextStartedActivityForResult();
        assertEquals(12, started.requestCode);
        BaseVideoPreviewActivity.PlayerState state = (BaseVideoPreviewActivity.PlayerState) started.intent.getSerializableExtra("playerState");
        // The state is forced to playing, so the fullscreen screen should start playback as soon
        // as it is set up.
        state.isPlaying = true;
        // The edited state is put back under the same key on a copy of the started intent.
        Intent intent = new Intent(started.intent).putExtra("playerState", state);

        ActivityController<FullscreenActivity_> controller = Robolectric.buildActivity(FullscreenActivity_.class, intent).setup();
        FullscreenActivity_ screen = controller.get();
        // The player's own controls never time out, so its play state keeps reaching the screen.
        assertTrue(((PlayerView) screen.findViewById(R.id.player_view)).getControllerShowTimeoutMs() <= 0);
        idle(500);
        assertTrue(screen.getExoWrapper().isPlaying());
        // Another app in front and back again: the film plays on.
        controller.pause().stop().start().resume();
        idle(200);
        assertTrue(screen.getExoWrapper().isPlaying());

        // At the end the controls are back, and play starts the film again.
        idle(3000);
        assertFalse(screen.getExoWrapper().isPlaying());
        View play = screen.findViewById(R.id.action_button_play);
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.progress_layout).getVisibility());
        play.performClick();
        idle(200);
        assertTrue(screen.getExoWrapper().isPlaying());

        View mute = screen.findViewById(R.id.action_button_mute);
        mute.performClick();
        assertTrue(mute.isSelected());
        // Back must finish the screen with RESULT_OK and hand back the current state.
        screen.onBackPressed();
        idle(500);

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        BaseVideoPreviewActivity.PlayerState back = (BaseVideoPreviewActivity.PlayerState) shadowOf(screen).getResultIntent().getSerializableExtra("EXTRA_RESULT");
        // The returned state keeps the mute set above and the playing state that play restored.
        assertTrue(back.isMuted);
        assertTrue(back.isPlaying);
        // Both controllers are taken down, the fullscreen screen first, so neither activity's
        // player outlives the test.
        controller.pause().stop().destroy();
        result.pause().stop().destroy();
    }
}
