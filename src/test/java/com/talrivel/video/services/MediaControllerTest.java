/*
 * Checks how MediaController scans device media into the Realm library, using DeviceMediaStore for
 * the device's rows and GeocoderShadow for place names. setUp empties the Realm tables and both
 * fakes, then registers the provider under "media". video and image each create a temp file with
 * its row; video also registers shadow metadata keyed by the item's content uri. receive collects
 * broadcast events on a queue, and tearDown unregisters the holders it made. The four tests cover
 * a scan started by a MediaStore change, removal of rows gone from the device, place naming with
 * copying to the same day's files, and adding and removing picked files.
 */
package com.talrivel.video.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentUris;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.talrivel.video.db.entyties.AddInfo;
import com.talrivel.video.db.entyties.MediaFile;
import com.talrivel.video.db.entyties.MetaData;
import com.talrivel.video.db.processors.MediaFileProcessor;
import com.talrivel.video.events.MediaContentChangedEvent;
import com.utils.ArrayUtils;
import com.utils.PackageUtils;
import com.utils.executor.EventsController;
import com.utils.executor.IEventHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import io.realm.Realm;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderShadow.class)
public class MediaControllerTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holders from receive, unregistered in tearDown so later tests get no stray events.
     */
    private final List<IEventHolder> holders = new ArrayList<>();

    @Before
    public void setUp() {
        PackageUtils.setAppContext(app);
        // Clearing both tables makes library counts depend on this test alone; try-with-resources
        // closes the Realm afterwards.
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> {
                r.where(MediaFile.class).findAll().deleteAllFromRealm();
                r.where(AddInfo.class).findAll().deleteAllFromRealm();
            });
        }
        DeviceMediaStore.rows.clear();
        DeviceMediaStore.files.clear();
        GeocoderShadow.addresses.clear();
        // Registered after the maps are cleared, so queries see only this test's rows.
        Robolectric.setupContentProvider(DeviceMediaStore.class, "media");
    }

    @After
    public void tearDown() {
        for (IEventHolder holder : holders) {
            EventsController.unregister(holder);
        }
    }

    @Test
    public void aMediaStoreChangeScansTheDeviceMediaIntoTheLibrary() throws Exception {
        // Only this test grants read permissions, as its scan is started by the MediaStore
        // observer.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        // Newer than any file an earlier test stored, so the library counts as changed.
        long timeSec = System.currentTimeMillis() / 1000 + TimeUnit.DAYS.toSeconds(3650);
        // Expected outcome: the camera video and the picture reach the library, but the Download
        // video does not.
        video(1, "DCIM/Camera/", timeSec, null);
        image(2, "Pictures/", timeSec + 60);
        video(3, "Download/", timeSec, null);
        LinkedBlockingQueue<MediaController.MediaContentScannedEvent> scanned = receive(MediaController.MediaContentScannedEvent.class);
        LinkedBlockingQueue<MediaContentChangedEvent> changed = receive(MediaContentChangedEvent.class);
        MediaScanService.unregisteredMediaObserver();
        MediaScanService.registerMediaObserver();

        // A change to the video collection is enough to start a full scan.
        app.getContentResolver().notifyChange(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null);
        // The scan starts once the MediaStore has been quiet for five seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // The scan runs off the test thread, so its event is awaited for up to 20 s.
        MediaController.MediaContentScannedEvent event = scanned.poll(20, TimeUnit.SECONDS);
        assertTrue(event.isFullScan());
        assertEquals(2, event.getMediaFiles().size());
        // A content-changed event must follow the scan as well.
        assertTrue(changed.poll(5, TimeUnit.SECONDS) != null);
        List<MediaFile> videos = MediaFileProcessor.videos().get();
        assertEquals(1, videos.size());
        assertEquals("clip1.mp4", videos.get(0).getName());
        // The stored uri is the MediaStore content uri with the row id appended.
        assertEquals(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1), videos.get(0).getUri());
        // Duration and width come from the shadow metadata that video registered.
        assertEquals(4000, videos.get(0).getMetaData().getDurationMs());
        assertEquals(1920, videos.get(0).getMetaData().getWidth());
        List<MediaFile> pictures = MediaFileProcessor.pictures().get();
        assertEquals(1, pictures.size());
        assertEquals(640, pictures.get(0).getMetaData().getWidth());
        assertEquals(480, pictures.get(0).getMetaData().getHeight());
    }

    @Test
    public void fullScanRemovesFilesGoneFromTheDevice() {
        long timeSec = System.currentTimeMillis() / 1000;
        video(1, "DCIM/", timeSec, null);
        video(2, "Movies/", timeSec, null);
        // The counts are read straight after the call, so the scan finishes within startScan.
        MediaController.startScan();
        assertEquals(2, MediaFileProcessor.videos().get().size());

        // Only the row is removed and the file stays on disk, yet the full scan drops the item.
        DeviceMediaStore.rows.remove(1L);
        MediaController.startScan();

        List<MediaFile> videos = MediaFileProcessor.videos().get();
        assertEquals(1, videos.size());
        assertEquals("clip2.mp4", videos.get(0).getName());
    }

    @Test
    public void scanNamesPlacesAndCopiesThemToTheSameDaysFiles() {
        GeocoderShadow.add(48.8566, 2.3522, "France", "Ile-de-France", "Paris", "Louvre");
        // The same day at 10:00, so the second clip an hour later falls on the same day.
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 10);
        long timeSec = day.getTimeInMillis() / 1000;
        video(1, "DCIM/", timeSec, "+48.8566+002.3522/");
        video(2, "DCIM/", timeSec + 3600, null);

        MediaController.startScan();

        MetaData located = stored(1).getMetaData();
        assertEquals("France", located.getCountry());
        assertEquals("Paris", located.getCity());
        assertEquals("Louvre", located.getPlaceName());

        // The same scan copies the day's place to the day's files that have none.
        MetaData copied = stored(2).getMetaData();
        assertEquals("France", copied.getCountry());
        assertEquals("Ile-de-France", copied.getAdminArea());
        assertEquals("Paris", copied.getCity());
        // Latitude is stored as a float, so it is compared with a small tolerance.
        assertEquals(48.8566f, copied.getLatitude(), 0.0001f);
    }

    @Test
    public void pickedFilesAreAddedAndRemovedOnRequest() throws Exception {
        File file = temp.newFile("picked.mp4");
        Files.write(file.toPath(), new byte[2048]);
        // A file uri, not a content uri, so its metadata is keyed by the file path.
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "7000");
        LinkedBlockingQueue<MediaController.MediaContentScannedEvent> scanned = receive(MediaController.MediaContentScannedEvent.class);

        MediaController.addFiles(Collections.singletonList(Uri.fromFile(file)));

        MediaFile added = MediaFileProcessor.getMediaFileCopied(Uri.fromFile(file));
        assertEquals(7000, added.getMetaData().getDurationMs());
        // Picked files produce a partial scan event.
        assertTrue(!scanned.poll(5, TimeUnit.SECONDS).isFullScan());

        CountDownLatch removed = new CountDownLatch(1);
        // The callback releases the latch once the removal is done.
        MediaController.removeMediaFilesFromDbAsync(Collections.singletonList(added), removed::countDown);
        assertTrue(removed.await(5, TimeUnit.SECONDS));
        assertNull(MediaFileProcessor.getMediaFileCopied(Uri.fromFile(file)));
    }

    private MediaFile stored(int id) {
        // Looks the item up by its MediaStore row id among all stored media.
        return ArrayUtils.findFirst(MediaFileProcessor.allMedia().get(), file -> file.getId() == id);
    }

    private <E extends com.utils.executor.IBroadcastEvent> LinkedBlockingQueue<E> receive(Class<E> eventClass) {
        LinkedBlockingQueue<E> events = new LinkedBlockingQueue<>();
        // onReceiveEventAsync returns the holder, which is kept for unregistering.
        holders.add(EventsController.onReceiveEventAsync(eventClass, events::add));
        return events;
    }

    private void video(long id, String folder, long timeSec, String location) {
        try {
            // Named clip<id>.mp4, the names the assertions check.
            File file = temp.newFile("clip" + id + ".mp4");
            Files.write(file.toPath(), new byte[1024]);
            DeviceMediaStore.add(id, file, "video/mp4", folder, timeSec);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Metadata is keyed by the content uri because the scan reads items through it.
        DataSource source = DataSource.toDataSource(app, ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080");
        if (location != null) {
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_LOCATION, location);
        }
    }

    private void image(long id, String folder, long timeSec) throws Exception {
        File file = temp.newFile("photo" + id + ".jpg");
        // A blank 640×480 JPEG, whose dimensions the scan must read back.
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", file);
        DeviceMediaStore.add(id, file, "image/jpeg", folder, timeSec);
    }
}
