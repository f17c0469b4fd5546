/*
 * Robolectric UI tests of the file picker. Each test seeds the Realm MediaFile table, starts the
 * activity from an intent built by SelectedFilesFragmentActivity.intent, and moves through its
 * pager pages. It taps list rows with synthesized touches, then checks the selection and the URIs
 * in the result intent. The helpers share the activity field set by start, so start must run
 * first. waitFor alternates looper idling with real sleeps, which gives work on other threads time
 * to land.
 */
package com.talrivel.video.activities.selected;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.google.photos.library.PhotosLibraryServer;
import com.talrivel.video.R;
import com.talrivel.video.activities.previewvideo.highlights.HighlightsActivity_;
import com.talrivel.video.db.entyties.IMediaFile;
import com.talrivel.video.db.entyties.MediaFile;
import com.talrivel.video.db.entyties.MetaData;
import com.talrivel.video.db.processors.MediaFileProcessor;
import com.talrivel.video.photos.domain.entity.MediaItem;
import com.talrivel.video.views.SelectedFileView;
import com.talrivel.video.views.tips.TipsController;
import com.talrivel.video.views.tips.TipsUtils;
import com.utils.PackageUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.realm.Realm;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SelectedFilesFragmentActivityTest {

    /**
     * Pager positions; the ALL page lists both kinds, and the first test checks that there are
     * four tabs.
     */
    private static final int VIDEOS = 0, PHOTOS = 1, ALL = 2, GOOGLE = 3;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final Uri video1 = Uri.parse("file:///sdcard/DCIM/v1.mp4");
    private final Uri photo1 = Uri.parse("file:///sdcard/DCIM/p1.jpg");
    private final Uri video2 = Uri.parse("file:///sdcard/DCIM/v2.mp4");
    private SelectedFilesFragmentActivity activity;

    @Before
    public void setUp() {
        PackageUtils.setAppContext(app);
        TipsController.tips4_1().show(TipsUtils.getPrefs());
        TipsController.tips4_2().show(TipsUtils.getPrefs());
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> r.where(MediaFile.class).findAll().deleteAllFromRealm());
        }
    }

    /**
     * Seeds video1 on 10 May at 12:00, photo1 on 10 May at 13:00 and video2 on 9 May at 12:00.
     * With a header per day, VIDEOS has 4 rows (header, video1, header, video2), PHOTOS 2 rows,
     * and ALL 5 rows, with video2 at row 4.
     */
    private void addLibrary() {
        MediaFileProcessor.insertOrUpdate(Arrays.asList(
                file(1, video1, "video/mp4", 10, 12),
                file(2, photo1, "image/jpeg", 10, 13),
                file(3, video2, "video/mp4", 9, 12)));
    }

    /**
     * Calendar.set leaves the milliseconds of the current time in place, so only day and hour are
     * fixed, which is all the day grouping needs.
     */
    private static MediaFile file(int id, Uri uri, String mimeType, int day, int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(2024, Calendar.MAY, day, hour, 0, 0);
        MediaFile file = new MediaFile(id, uri.getLastPathSegment(), uri.toString(), 1000, mimeType, calendar.getTime());
        MetaData metaData = new MetaData();
        metaData.setWidth(1920);
        metaData.setHeight(1080);
        file.setMetaData(metaData);
        return file;
    }

    private void start(Intent intent) {
        // setup drives the activity through create, start and resume before the test reads its
        // views.
        activity = Robolectric.buildActivity(SelectedFilesFragmentActivity_.class, intent).setup().get();
        idle();
    }

    private void idle() {
        // Advances the paused main looper by 20 ms and runs whatever falls due in that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 1500 rounds of 20 ms of looper time and 10 ms of real sleep, about 15 s of wall
        // time. The final assert turns a timeout into a failure rather than a hang.
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private RecyclerView page(int position) {
        // smoothScroll false makes the switch immediate, so after one idle the fragment for this
        // position has a view; requireView throws if it does not.
        activity.viewPager.setCurrentItem(position, false);
        idle();
        SelectedFilePagerAdapter adapter = (SelectedFilePagerAdapter) activity.viewPager.getAdapter();
        return adapter.getFragmentItem(position).requireView().findViewById(R.id.selected_files_list);
    }

    private RecyclerView loaded(int position, int rows) throws InterruptedException {
        RecyclerView list = page(position);
        // The count of attached children must match as well as the adapter count, so that every
        // row is bound and row can find its view holder.
        waitFor(() -> list.getAdapter().getItemCount() == rows && list.getChildCount() == rows);
        return list;
    }

    private void touch(View view, long pressMs) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Touches land at the centre of the view in screen coordinates, sent through the decor
        // view so that the normal dispatch and listeners run.
        float x = location[0] + view.getWidth() / 2f;
        float y = location[1] + view.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        View root = activity.getWindow().getDecorView();
        root.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // The looper clock advances between down and up, so press length counts; tap uses 50 ms,
        // well short of a long press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(pressMs));
        root.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private void tap(View view) {
        touch(view, 50);
    }

    private View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition gives null for rows that are not laid out, so an
        // off-screen row fails here until the list is scrolled.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private List<Uri> finishAndGetUris() throws InterruptedException {
        activity.fab.performClick();
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Copied into an ArrayList so that equals compares it in order with Arrays.asList lists.
        return new ArrayList<>(SelectedFilesManager.getParamSelectedFiles(shadowOf(activity).getResultIntent()));
    }

    @Test
    public void selectsAcrossTabs_andReturnsTheChosenUris() throws Exception {
        addLibrary();
        start(SelectedFilesFragmentActivity.intent(app, null, -1));
        assertEquals(4, activity.tabs.getTabCount());

        // Row 3 of VIDEOS is video2 and row 1 of PHOTOS is photo1; the expected result lists them
        // in the order they were tapped.
        tap(row(loaded(VIDEOS, 4), 3));
        tap(row(loaded(PHOTOS, 2), 1));

        assertEquals(2, activity.getSelectedAdapter().getCount());
        assertTrue(activity.fab.isShown());
        assertEquals(Arrays.asList(video2, photo1), finishAndGetUris());
    }

    @Test
    public void sectionHeader_selectsAndUnselectsItsWholeDay() throws Exception {
        addLibrary();
        start(SelectedFilesFragmentActivity.intent(app, null, -1));
        // ALL has row 0 as the 10 May header, rows 1 and 2 as its two files, row 3 as the 9 May
        // header and row 4 as video2.
        RecyclerView all = loaded(ALL, 5);

        // A tap on a header selects both files of its day and leaves video2 alone; a second tap
        // clears them.
        tap(row(all, 0));
        assertEquals(2, activity.getSelectedAdapter().getCount());
        assertTrue(((SelectedFileView) row(all, 1)).isSelected());
        assertTrue(((SelectedFileView) row(all, 2)).isSelected());
        assertFalse(((SelectedFileView) row(all, 4)).isSelected());

        tap(row(all, 0));
        assertEquals(0, activity.getSelectedAdapter().getCount());
    }

    @Test
    public void preselectedFiles_showSelected_andAnUnchangedSelectionIsNotReturned() throws Exception {
        addLibrary();
        start(SelectedFilesFragmentActivity.intent(app, Arrays.asList(video1, photo1), -1));
        RecyclerView all = loaded(ALL, 5);

        assertTrue(((SelectedFileView) row(all, 1)).isSelected());
        assertTrue(((SelectedFileView) row(all, 2)).isSelected());
        assertFalse(((SelectedFileView) row(all, 4)).isSelected());
        // With the selection still equal to the preselection, the fab does not finish the
        // activity.
        activity.fab.performClick();
        idle();
        assertFalse(activity.isFinishing());

        // Scrolls one list height so row 4 is laid out before it is tapped; the returned list
        // keeps the preselected URIs ahead of the new one.
        all.scrollBy(0, all.getHeight());
        idle();
        tap(row(all, 4));
        assertEquals(Arrays.asList(video1, photo1, video2), finishAndGetUris());
    }

    @Test
    public void singleFileMode_listsTheGivenFiles_keepsOneSelection_andReturnsItsPosition() throws Exception {
        addLibrary();
        // The third argument, 4, comes back unchanged as EXTRA_RESULT; the list holds only photo1
        // and video2, with no headers.
        start(SelectedFilesFragmentActivity.intent(app, Arrays.asList(photo1, video2), 4));
        assertEquals(View.GONE, activity.tabs.getVisibility());
        assertEquals(1, activity.viewPager.getAdapter().getCount());
        RecyclerView list = loaded(0, 2);

        tap(row(list, 0));
        // After two taps only video2 remains selected, which shows that this mode keeps a single
        // selection.
        tap(row(list, 1));
        assertEquals(Collections.singletonList((IMediaFile) MediaFileProcessor.getMediaFileCopied(video2)), activity.getSelectedAdapter().getItems());

        assertEquals(Collections.singletonList(video2), finishAndGetUris());
        assertEquals(4, shadowOf(activity).getResultIntent().getIntExtra("EXTRA_RESULT", -1));
    }

    @Test
    public void emptyLibrary_eachTabShowsItsEmptyState() throws Exception {
        start(SelectedFilesFragmentActivity.intent(app, null, -1));
        // Indexed by page position, so the order must stay VIDEOS, PHOTOS, ALL.
        int[] texts = {R.string.select_files_no_video, R.string.select_files_no_photos, R.string.select_files_no_all};
        for (int position = VIDEOS; position <= ALL; position++) {
            // The list's parent is the page view that holds the empty-state text and button.
            View pageView = (View) page(position).getParent();
            waitFor(() -> pageView.findViewById(R.id.textDesc).getVisibility() == View.VISIBLE);
            assertEquals(app.getString(texts[position]), ((TextView) pageView.findViewById(R.id.textDesc)).getText().toString());
            assertEquals(View.VISIBLE, pageView.findViewById(R.id.btnAction).getVisibility());
        }
    }

    @Test
    public void highlightsButtonOfAVideo_opensTheHighlightsScreenForThatFile() throws Exception {
        addLibrary();
        start(SelectedFilesFragmentActivity.intent(app, null, -1));
        RecyclerView videos = loaded(VIDEOS, 4);

        // Row 1 is video1, whose MediaFile id is 1; the button opens highlights without changing
        // the selection.
        tap(row(videos, 1).findViewById(R.id.btn_highlights));
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(HighlightsActivity_.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra(HighlightsActivity_.MEDIA_FILE_ID_EXTRA, -1));
        assertEquals(0, activity.getSelectedAdapter().getCount());
    }

    @Test
    public void googleAlbum_isBrowsed_andItsChosenPhotoComesBackDownloaded() throws Exception {
        // Builds a library folder holding one album, Trip, with a photo and a video, then points
        // PhotosLibraryServer's folder preference at the library folder. commit writes the
        // preference before the activity starts.
        File album = new File(temp.newFolder("library"), "Trip");
        assertTrue(album.mkdirs());
        Files.write(new File(album, "beach.jpg").toPath(), new byte[]{1, 2, 3});
        Files.write(new File(album, "surf.mp4").toPath(), new byte[]{4, 5, 6});
        app.getSharedPreferences(PhotosLibraryServer.PREFS, 0).edit().putString(PhotosLibraryServer.KEY_FOLDER, album.getParent()).commit();
        start(SelectedFilesFragmentActivity.intent(app, null, -1));
        activity.viewPager.setCurrentItem(GOOGLE, false);
        idle();
        View albumsPage = ((SelectedFilePagerAdapter) activity.viewPager.getAdapter()).getFragmentItem(GOOGLE).requireView();

        albumsPage.findViewById(R.id.btn_google_sign_in).performClick();
        RecyclerView albums = albumsPage.findViewById(R.id.google_albums_list);
        waitFor(() -> albums.getChildCount() == 1);
        albums.getChildAt(0).performClick();
        waitFor(() -> albumsPage.findViewById(R.id.google_files_list) != null);
        RecyclerView files = albumsPage.findViewById(R.id.google_files_list);
        // Three children: the Trip header and the album's two files, with beach.jpg at row 1.
        waitFor(() -> files.getChildCount() == 3);
        assertEquals("Trip", ((TextView) files.getChildAt(0).findViewById(R.id.header_title)).getText().toString());

        tap(row(files, 1));
        assertEquals(1, activity.getSelectedAdapter().getCount());
        MediaItem chosen = (MediaItem) activity.getSelectedAdapter().getItems().get(0);
        assertEquals("beach.jpg", chosen.getName());

        // Back first leaves the album view and returns to the album list without finishing the
        // activity.
        activity.onBackPressed();
        idle();
        assertFalse(activity.isFinishing());
        waitFor(() -> albumsPage.findViewById(R.id.google_files_list) == null);

        activity.fab.performClick();
        idle();
        // For a Google item the fab starts DownloadFilesActivity for a result instead of
        // finishing.
        Intent download = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DownloadFilesActivity_.class.getName(), download.getComponent().getClassName());
        DownloadFilesActivity.DownloadParams params = (DownloadFilesActivity.DownloadParams) download.getSerializableExtra(DownloadFilesActivity_.PARAMS_EXTRA);
        MediaItem downloaded = params.list.get(0);
        // Plays the download's part by giving the item a content URI and a media link, then
        // returning it as the result.
        downloaded.setImagePath("content://media/external/images/media/7");
        downloaded.setMediaFileLink(7);
        shadowOf(activity).receiveResult(download, Activity.RESULT_OK,
                new Intent().putExtra(DownloadFilesActivity.DOWNLOAD_RESULT, new ArrayList<>(params.list)));

        waitFor(activity::isFinishing);
        assertEquals(Collections.singletonList(Uri.parse("content://media/external/images/media/7")),
                new ArrayList<>(SelectedFilesManager.getParamSelectedFiles(shadowOf(activity).getResultIntent())));
        // The link set on the returned copy is expected on the chosen item as well.
        assertEquals(7, chosen.getMediaFileLink());
    }

    @Test
    public void back_cancels() {
        // With nothing selected, back finishes the activity with RESULT_CANCELED.
        start(SelectedFilesFragmentActivity.intent(app, null, -1));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
