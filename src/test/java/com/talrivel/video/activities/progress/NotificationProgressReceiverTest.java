/*
 * Follows the export notifications as transcode events arrive. A one-photo workspace with calm
 * music is written and made current, the receiver is registered, and events are sent for starting,
 * video progress and completion. waitFor polls the notification manager's shadow, advancing the
 * main looper between checks, until a given notification is shown or gone. The test checks the
 * ongoing progress notification and its percentage, then its replacement by the finished-film
 * notification with a view content intent and two actions. Teardown unregisters the receiver and
 * resets the workspace controller so later tests start clean.
 */
package com.talrivel.video.activities.progress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.talrivel.video.R;
import com.talrivel.video.TestMedia;
import com.talrivel.video.project.WorkSpace;
import com.talrivel.video.project.WorkSpaceController;
import com.talrivel.video.project.WorkSpaceManager;
import com.talrivel.video.transcoder.TranscodeController;
import com.talrivel.video.transcoder.TranscodeController.TranscodeStage;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class NotificationProgressReceiverTest {
    /**
     * Notification ids the receiver is expected to use for the progress and the finished
     * notifications.
     */
    private static final int PROGRESS_ID = 2;
    private static final int READY_ID = 3;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Posted notifications are read back through this manager's shadow.
     */
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @After
    public void tearDown() {
        // Unregistered so events sent by later tests reach no receiver left over from this one.
        NotificationProgressReceiver.unregister();
        WorkSpaceController.reset();
    }

    /**
     * Returns the notification once its presence matches shown, which is null when waiting for
     * removal; after 30 s of wall-clock time it throws an AssertionError naming the id.
     */
    private Notification waitFor(int id, boolean shown) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            // progress updates are throttled on the main thread, a few seconds apart
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Notification notification = shadowOf(manager).getNotification(id);
            if ((notification != null) == shown) {
                return notification;
            }
            // The real sleep lets work on other threads post to the main thread before the next
            // idle.
            Thread.sleep(10);
        }
        throw new AssertionError("Notification " + id + (shown ? " not shown" : " still shown"));
    }

    @Test
    public void renderProgressThenTheFinishedFilm() throws Exception {
        TestMedia.forgetShareProviderFolders();
        WorkSpace workSpace = WorkSpaceManager.createWorkSpace(Collections.singletonList(
                TestMedia.photo(temp.newFile("cover.jpg"), 640, 480)), TestMedia.music("music_calm"));
        WorkSpaceManager.write(workSpace);
        WorkSpaceController.setCurrentWorkSpace(workSpace);
        NotificationProgressReceiver.register();

        TranscodeController.sendTranscodeEvent(TranscodeStage.STARTING);
        // A fraction of 0.375 is expected to show as 37, so the receiver must scale to a
        // percentage and drop the fraction rather than round it.
        TranscodeController.sendTranscodeEvent(TranscodeStage.TRANSCODE_VIDEO, 0.375f);
        Notification progress = waitFor(PROGRESS_ID, true);
        assertEquals(app.getString(R.string.processing_your_video), progress.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(37, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertTrue((progress.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // Sixteen zero bytes are written to the workspace's video file so a finished film file
        // exists when the completion event is handled.
        Files.write(workSpace.getVideoFile().toPath(), new byte[16]);
        TranscodeController.sendTranscodeEvent(TranscodeStage.COMPLETE);
        Notification ready = waitFor(READY_ID, true);
        // By the time the ready notification is shown, the progress one must already be cancelled.
        assertNull(shadowOf(manager).getNotification(PROGRESS_ID));
        assertEquals(app.getString(R.string.video_is_ready), ready.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(2, ready.actions.length);
        assertEquals(app.getString(R.string.action_view), ready.actions[0].title.toString());
        Intent view = shadowOf(ready.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The content intent must carry action=view in its data uri's query.
        assertEquals("view", view.getData().getQueryParameter("action"));
        // (the finished film's folder is unhidden meanwhile: compare the file name only)
        assertEquals(workSpace.getWsFile().getName(), view.getData().getLastPathSegment());
        Intent share = shadowOf(ready.actions[1].actionIntent).getSavedIntent();
        // The second action's pending intent must wrap a saved intent.
        assertNotNull(share);
    }
}
