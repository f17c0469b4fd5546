/*
 * Checks the result screen that follows an export. A film is exported into a temporary folder, and
 * the screen is built from the intent its static start call produced. The test then presses the
 * share button, the first quick-share app button and the fullscreen button in turn, checking each
 * through the intent the activity shadow captured. The fullscreen request is answered with a
 * changed player state to confirm the screen applies it to its mute button and player. The global
 * current workspace is cleared after each test so later tests start without it.
 */
package com.talrivel.video.activities.previewvideo.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.widget.LinearLayout;

import com.talrivel.video.ClipFilm;
import com.talrivel.video.R;
import com.talrivel.video.TestMedia;
import com.talrivel.video.activities.previewvideo.BaseVideoPreviewActivity;
import com.talrivel.video.activities.previewvideo.fullscreen.FullscreenActivity_;
import com.talrivel.video.project.WorkSpaceController;
import com.talrivel.video.views.ShareButton;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.time.Duration;

/**
 * The export screen opens the result screen once the film is made; it shares the film and opens
 * it fullscreen.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPreviewActivityTest {

    /**
     * Holds the exported film; JUnit deletes the folder after each test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @After
    public void tearDown() {
        // Clears the process-wide current workspace so this test's state does not leak into later
        // tests.
        WorkSpaceController.setCurrentWorkSpace(null);
    }

    @Test
    public void sharesTheFilmAndTakesBackTheFullscreenState() throws Exception {
        // Cleared first so folders remembered from earlier tests cannot affect the uri the share
        // provider hands out.
        TestMedia.forgetShareProviderFolders();
        ClipFilm film = new ClipFilm(temp.getRoot());
        // The returned file's name is matched later against the last path segment of the shared
        // uri.
        File video = film.export();
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        VideoPreviewActivity.start(caller);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        ActivityController<VideoPreviewActivity_> controller = Robolectric.buildActivity(VideoPreviewActivity_.class, intent).setup();
        VideoPreviewActivity_ screen = controller.get();
        // One second of main-looper time lets the screen's posted setup work run before any button
        // is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The share button: the system chooser (telling AppChooserReceiver the pick) with the
        // film handed out by the share provider.
        screen.findViewById(R.id.btnShare).performClick();
        // The chooser wraps the real send intent in EXTRA_INTENT, so the send is unpacked from it
        // below.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.talrivel.video.share.provider", stream.getAuthority());
        assertEquals(video.getName(), stream.getLastPathSegment());
        assertEquals("video/mp4", send.getType());

        // The last-used social apps (the defaults before any sharing): one that is on the device
        // gets the film straight away.
        LinearLayout apps = screen.findViewById(R.id.share_buttons);
        // Exactly three quick-share buttons are expected in the row.
        assertEquals(3, apps.getChildCount());
        ShareButton first = (ShareButton) apps.getChildAt(0);
        ComponentName app = new ComponentName(first.getAppPackage(), first.getAppPackage() + ".Share");
        shadowOf(screen.getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("video/*");
        shadowOf(screen.getPackageManager()).addIntentFilterForActivity(app, filter);
        first.performClick();
        Intent direct = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, direct.getAction());
        // The direct send is addressed to the button's package and carries the same provider uri
        // as the chooser.
        assertEquals(first.getAppPackage(), direct.getPackage());
        assertEquals(stream, direct.getParcelableExtra(Intent.EXTRA_STREAM));

        // Fullscreen, for request 12; the state it returns is applied here.
        screen.findViewById(R.id.action_button_fullscreen).performClick();
        ShadowActivity.IntentForResult fullscreen = shadowOf(screen).getNextStartedActivityForResult();
        // receiveResult looks up the request code from the intent it is given, so the result below
        // arrives as request 12.
        assertEquals(12, fullscreen.requestCode);
        assertEquals(FullscreenActivity_.class.getName(), fullscreen.intent.getComponent().getClassName());
        BaseVideoPreviewActivity.PlayerState state = (BaseVideoPreviewActivity.PlayerState) fullscreen.intent.getSerializableExtra("playerState");
        // Only the mute flag is changed, so the checks below prove the returned state was applied
        // rather than the one sent out.
        state.isMuted = true;
        shadowOf(screen).receiveResult(fullscreen.intent, Activity.RESULT_OK, new Intent().putExtra("EXTRA_RESULT", state));
        // Runs anything the result handler posted before the mute checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.findViewById(R.id.action_button_mute).isSelected());
        assertTrue(screen.getPlayerController().isMuted());
        controller.pause().stop().destroy();
    }
}
