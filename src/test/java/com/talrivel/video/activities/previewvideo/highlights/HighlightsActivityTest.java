/*
 * Drives the highlights screen end to end under Robolectric. A video is copied from a raw resource
 * into a temporary file and stored in Realm as a media file with a 2000 ms duration. The screen is
 * then built from the intent its static start call produced. The test replays the enter transition
 * so playback begins and waits for one play-through. It then scrolls the thumbnail strip and
 * presses the fab three times, reading the stored highlight list back after each press. Each press
 * is bracketed by idling the main looper so the click's work has landed before the list is read.
 */
package com.talrivel.video.activities.previewvideo.highlights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.transition.TransitionManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.talrivel.video.MainLooper;
import com.talrivel.video.R;
import com.talrivel.video.db.entyties.AddInfo;
import com.talrivel.video.db.entyties.MediaFile;
import com.talrivel.video.db.entyties.MetaData;
import com.talrivel.video.db.processors.MediaFileProcessor;
import com.utils.ResourceUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import io.realm.Realm;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The picker opens the highlights screen of a library video from its item. The video is the
 * bundled placeholder film (2 s), which the host's player reads.
 */
@RunWith(RobolectricTestRunner.class)
public class HighlightsActivityTest {
    /**
     * Identifier given both to the inserted media file and to the screen's start call, so the
     * screen loads the record this test wrote.
     */
    private static final int ID = 5;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Advances the paused main looper in 20 ms steps until ms is covered, so idle(200) makes ten
     * steps; the short real sleep between steps lets background threads run and post their results
     * before the next step.
     */
    private static void idle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(2);
        }
    }

    /**
     * Reads the highlights back from the database record for the uri, so each assertion sees what
     * the last fab press stored.
     */
    private static List<Long> highlights(Uri uri) {
        return MediaFileProcessor.getMediaFileCopied(uri).getHighlights();
    }

    @Test
    public void theFabMarksTheTimeOnTheFile_andUnmarksAHighlightWithinTheIconsReach() throws Exception {
        // A plain activity acts as the caller; its shadow captures the intent that the start call
        // sends instead of launching anything.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        try (Realm realm = Realm.getDefaultInstance()) {
            // Both tables are emptied first so rows left by earlier tests in the same Realm cannot
            // clash with ID or add extra records.
            realm.executeTransaction(r -> {
                r.where(MediaFile.class).findAll().deleteAllFromRealm();
                r.where(AddInfo.class).findAll().deleteAllFromRealm();
            });
        }
        File video = temp.newFile("walk.mp4");
        try (InputStream in = caller.getResources().openRawResource(R.raw.blank)) {
            // REPLACE_EXISTING is needed because newFile has already created the empty file;
            // without it Files.copy throws FileAlreadyExistsException.
            Files.copy(in, video.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Uri uri = Uri.fromFile(video);
        // The record keeps uri as a string, and highlights(uri) later looks the record up with the
        // same Uri.
        MediaFile file = new MediaFile(ID, video.getName(), uri.toString(), video.length(), "video/mp4", new Date());
        MetaData metaData = new MetaData();
        // The duration is set by hand; the first highlight is later required to fall strictly
        // between 0 and these 2000 ms.
        metaData.setDurationMs(2000);
        file.setMetaData(metaData);
        MediaFileProcessor.insertOrUpdate(Collections.singletonList(file));

        ImageView item = new ImageView(caller);
        // The item view gets a 64 by 64 bitmap drawable so the start call receives an item with an
        // image.
        item.setImageDrawable(new BitmapDrawable(caller.getResources(), Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)));
        HighlightsActivity.start(caller, item, 1f, ID);
        Intent started = shadowOf(caller).getNextStartedActivity();
        ActivityController<HighlightsActivity_> controller = Robolectric.buildActivity(HighlightsActivity_.class, started).setup();
        HighlightsActivity_ screen = controller.get();
        // The host doesn't run an activity's shared-element enter transition: the window's
        // transition is run here as the system would, and its end starts the player.
        View decor = screen.getWindow().getDecorView();
        TransitionManager.beginDelayedTransition((ViewGroup) decor, screen.getWindow().getSharedElementEnterTransition());
        decor.getViewTreeObserver().dispatchOnPreDraw();

        // It plays the video once; then the strip is moved to about a second in.
        MainLooper.runUntil(screen.getExoWrapper()::isPlaying, Duration.ofSeconds(5));
        MainLooper.runUntil(() -> !screen.getExoWrapper().isPlaying(), Duration.ofSeconds(5));
        RecyclerView strip = screen.findViewById(R.id.recyclerView);
        // Scrolls by the difference from the current offset, so the strip ends at an absolute 180
        // px whatever offset playback left behind.
        strip.scrollBy(180 - strip.computeHorizontalScrollOffset(), 0);
        idle(200);
        // No highlight is near this position, so the press must add one, and exactly one time
        // inside the film is expected.
        screen.fab.performClick();
        idle(200);
        List<Long> marked = highlights(uri);
        assertEquals(1, marked.size());
        long first = marked.get(0);
        assertTrue(first > 0 && first < 2000);

        // A highlight icon's width further on is beyond its reach: a second highlight is marked.
        int icon = ResourceUtils.getDimensionPixelSize(R.dimen.highlight_icon_size);
        // Moving on by a full icon width puts the position outside the first mark's reach.
        strip.scrollBy(icon, 0);
        idle(200);
        screen.fab.performClick();
        idle(200);
        // The new time is read at index 1, so the list is expected to hold both marks with the
        // later one second.
        long second = highlights(uri).get(1);
        assertTrue(second > first);

        // A few pixels off the first one (within a quarter of the icon) unmarks it.
        strip.scrollBy(3 - icon, 0);
        idle(200);
        screen.fab.performClick();
        idle(200);
        // Only the second time remains, so this press removed the first mark instead of adding a
        // third.
        assertEquals(Collections.singletonList(second), highlights(uri));
        // Runs the screen through pause, stop and destroy so it does not outlive the test.
        controller.pause().stop().destroy();
    }
}
