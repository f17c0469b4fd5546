/*
 * Tests the download screen against a local photo library. Setup writes a 200,000-byte photo into
 * an album folder and points the library server's preferences at that library. It also registers a
 * content provider for the media authority, backed by a temporary folder, and signs in. The test
 * lists the album's single item, then moves the photo away so the first download fails and the
 * retry button appears. It puts the photo back, presses retry and waits for the screen to finish.
 * The result must be OK, with a downloaded item whose stored bytes equal the original and whose
 * media file record exists.
 */
package com.talrivel.video.activities.selected;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.photos.library.PhotosLibraryServer;
import com.google.signin.GoogleSignIn;
import com.talrivel.video.R;
import com.talrivel.video.db.processors.MediaFileProcessor;
import com.talrivel.video.photos.RepositoryProviders;
import com.talrivel.video.photos.domain.entity.Album;
import com.talrivel.video.photos.domain.entity.MediaItem;
import com.utils.PackageUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DownloadFilesActivityTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private File photo;
    /**
     * Filled with i cast to byte, so the values cycle 0 to 127 then -128 to -1; a truncated or
     * shifted copy would not match.
     */
    private final byte[] bytes = new byte[200_000];

    @Before
    public void setUp() throws Exception {
        // The application context is handed to PackageUtils before any code under test runs.
        PackageUtils.setAppContext(app);
        File library = temp.newFolder("library");
        File album = new File(library, "Trip");
        assertTrue(album.mkdirs());
        photo = new File(album, "beach.jpg");
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) i;
        }
        Files.write(photo.toPath(), bytes);
        // commit writes synchronously, so the library folder is set before the server reads it.
        app.getSharedPreferences(PhotosLibraryServer.PREFS, 0).edit().putString(PhotosLibraryServer.KEY_FOLDER, library.getPath()).commit();
        // The provider's static folder is set before registration so the files it stores land in
        // the temporary folder.
        MediaStoreProvider.folder = temp.newFolder("mediastore");
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        GoogleSignIn.signIn(app);
    }

    /**
     * Polls up to 1500 times, each time giving 10 ms of looper time and 10 ms of sleep, so about
     * 15 s of each before the final assert fails.
     */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void downloadsTheItemsIntoTheLibrary_afterARetryWhenTheServerFailed() throws Exception {
        // blockingGet waits on the test thread for the repository's answer; the first album is the
        // one created in setup.
        Album album = RepositoryProviders.getPhotosRepository().getAlbums().blockingGet().get(0);
        List<MediaItem> items = new ArrayList<>(RepositoryProviders.getPhotosRepository().getMediaItems(album.getId()).blockingGet());
        assertEquals(1, items.size());
        File away = new File(temp.getRoot(), "away.jpg");
        // Moving the photo out of the album makes the download fail while the item is still
        // listed.
        assertTrue(photo.renameTo(away));

        ActivityController<DownloadFilesActivity_> controller = Robolectric.buildActivity(DownloadFilesActivity_.class,
                DownloadFilesActivity.intent(app, R.string.create_jam_from_files, items, 1f)).setup();
        DownloadFilesActivity_ activity = controller.get();
        View retry = activity.findViewById(R.id.btnAction);
        waitFor(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.download_error), ((TextView) activity.findViewById(R.id.title)).getText().toString());

        // Putting the photo back before retry lets the second attempt succeed.
        assertTrue(away.renameTo(photo));
        retry.performClick();
        waitFor(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        MediaItem downloaded = ((List<MediaItem>) result.getSerializableExtra(DownloadFilesActivity.DOWNLOAD_RESULT)).get(0);
        assertTrue(downloaded.isDownloaded());
        // The progress label must read 100% after the finished download.
        assertEquals("100%", ((TextView) activity.findViewById(R.id.progress)).getText().toString());
        // fileOf maps the result uri back to the provider's file, so the stored bytes are compared
        // directly with the original.
        assertArrayEquals(bytes, Files.readAllBytes(MediaStoreProvider.fileOf(downloaded.getUri()).toPath()));
        assertNotNull(MediaFileProcessor.getMediaFile(downloaded.getMediaFileLink()));
        // After success the retry button must no longer be shown.
        assertFalse(retry.getVisibility() == View.VISIBLE);
    }
}
