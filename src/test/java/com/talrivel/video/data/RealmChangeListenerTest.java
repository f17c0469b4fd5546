/*
 * Checks that RealmChangeListener runs its action once when an async query result first loads,
 * again after a write that changes the result, and no more after release. The listener and the
 * query share one counter, which the test reads after each step. Realm change notices for an async
 * query made on the main thread are queued on the main looper, so every step idles that looper
 * before the counter is read.
 */
package com.talrivel.video.data;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talrivel.video.db.entyties.MediaFile;
import com.talrivel.video.db.processors.MediaFileProcessor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.realm.Realm;

import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class RealmChangeListenerTest {

    @Test
    public void actionRunsOnLoadAndAfterEachWriteUntilReleased() {
        AtomicInteger changes = new AtomicInteger();
        // The action only bumps the counter, so the counter's value is the number of times the
        // listener fired.
        RealmChangeListener<MediaFile> listener = new RealmChangeListener<>(changes::incrementAndGet);
        try (Realm realm = Realm.getDefaultInstance()) {
            listener.updateData(realm.where(MediaFile.class).findAllAsync());
            idle();
            assertEquals(1, changes.get());

            // Saving a new MediaFile changes the table the query watches, which takes the count
            // from 1 to 2.
            save(1);
            idle();
            assertEquals(2, changes.get());

            // Once released, the listener must ignore the next write, so the count stays at 2.
            listener.release();
            save(2);
            idle();
            assertEquals(2, changes.get());
        }
    }

    private static void save(int id) {
        MediaFileProcessor.insertOrUpdate(Collections.singletonList(
                new MediaFile(id, "clip" + id + ".mp4", "file:///sdcard/DCIM/clip" + id + ".mp4", 100, "video/mp4", new Date())));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
