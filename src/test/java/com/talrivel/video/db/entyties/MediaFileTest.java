/*
 * Checks that highlight times on a stored MediaFile are added and removed through the async
 * methods, and read back in order. Before each test, the MediaFile and AddInfo tables are emptied
 * and file 7 is stored with an empty MetaData. The async writes and their callbacks run only after
 * the main looper is idled. Results are then read by the file's URI.
 */
package com.talrivel.video.db.entyties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.talrivel.video.db.processors.MediaFileProcessor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.realm.Realm;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class MediaFileTest {

    /**
     * The same URI is used to store file 7 and to read it back.
     */
    private final Uri uri = Uri.parse("file:///sdcard/DCIM/clip.mp4");
    /**
     * Counts every callback passed to the async highlight calls.
     */
    private final AtomicInteger callbacks = new AtomicInteger();

    @Before
    public void setUp() {
        // Clearing both tables keeps highlights left by an earlier test from showing up here.
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> {
                r.where(MediaFile.class).findAll().deleteAllFromRealm();
                r.where(AddInfo.class).findAll().deleteAllFromRealm();
            });
        }
        MediaFile file = new MediaFile(7, "clip.mp4", uri.toString(), 100, "video/mp4", new Date());
        file.setMetaData(new MetaData());
        MediaFileProcessor.insertOrUpdate(Collections.singletonList(file));
    }

    @Test
    public void highlightsAreStoredAndReadBack() {
        MediaFile file = MediaFileProcessor.getMediaFile(7);
        // Both adds are queued before one idle, and they are stored in call order, 1000 then 3000.
        file.addHighlightAsync(1000, callbacks::incrementAndGet);
        file.addHighlightAsync(3000, callbacks::incrementAndGet);
        idle();

        assertEquals(Arrays.asList(1000L, 3000L), MediaFileProcessor.getMediaFileCopied(uri).getHighlights());

        // With a tolerance of 0, only a highlight at exactly 3000 can be removed.
        file.removeHighlightAsync(3000, 0, callbacks::incrementAndGet);
        idle();

        assertEquals(Collections.singletonList(1000L), MediaFileProcessor.getMediaFileCopied(uri).getHighlights());
        // Three callbacks ran: two adds and one remove.
        assertEquals(3, callbacks.get());
    }

    @Test
    public void removingAHighlightTakesTheFirstWithinTheTolerance() {
        MediaFile file = MediaFileProcessor.getMediaFile(7);
        // Without an AddInfo nothing is removed, and the callback still runs.
        file.removeHighlightAsync(1000, 50, callbacks::incrementAndGet);
        idle();
        assertFalse(MediaFileProcessor.getMediaFileCopied(uri).hasHighlights());
        assertEquals(1, callbacks.get());

        for (long beat : new long[]{1000, 1030, 2000}) {
            // A null callback is allowed.
            file.addHighlightAsync(beat, null);
        }
        file.removeHighlightAsync(2051, 50, null);
        // 1050 is within 50 ms of both 1000 and 1030; only the earlier stored one is taken, and a
        // distance of exactly 50 counts.
        file.removeHighlightAsync(1050, 50, null);
        idle();

        // 2000 is 51 ms away; 1000 is exactly 50 ms away and goes first, 1030 stays.
        assertEquals(Arrays.asList(1030L, 2000L), MediaFileProcessor.getMediaFileCopied(uri).getHighlights());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
