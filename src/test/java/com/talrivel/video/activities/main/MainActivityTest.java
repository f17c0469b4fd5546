/*
 * Robolectric tests of the home screen, each starting from an empty Realm (no media files or
 * suggestions), a deleted project root folder and a drained start-up queue. Helpers put media,
 * suggestions and films into storage, and home() builds the screen and runs the main looper for
 * two seconds so its loads settle. Taps, pulls and menu opens are sent as real touch events
 * through the list or the window. Screens the home screen starts are read from its shadow's
 * recorded intents and matched by component class name. runUntil waits for a value or a true
 * condition within a time limit, and texts() reads the list's visible texts in order.
 */
package com.talrivel.video.activities.main;

import static com.talrivel.video.MainLooper.runFor;
import static com.talrivel.video.MainLooper.runUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.talrivel.video.R;
import com.talrivel.video.FilmFixture;
import com.talrivel.video.TestMedia;
import com.talrivel.video.activities.previewsegment.created.CreateFilmActivity_;
import com.talrivel.video.activities.previewvideo.result.VideoPreviewActivity_;
import com.talrivel.video.activities.progress.ProgressActivity_;
import com.talrivel.video.activities.selected.SelectedFilesFragmentActivity_;
import com.talrivel.video.activities.selected.SelectedFilesManager;
import com.talrivel.video.activities.settings.SettingsActivity_;
import com.talrivel.video.data.models.effects.AudioEffect;
import com.talrivel.video.data.suggestion.SuggestionController;
import com.talrivel.video.db.entyties.MediaFile;
import com.talrivel.video.db.entyties.Suggestion;
import com.talrivel.video.db.processors.MediaFileProcessor;
import com.talrivel.video.db.processors.SuggestionProcessor;
import com.talrivel.video.loaders.ResourceLoader;
import com.talrivel.video.loaders.ResourceType;
import com.talrivel.video.preview.PreviewController;
import com.talrivel.preview.PreviewState;
import com.talrivel.video.project.WorkSpace;
import com.talrivel.video.project.WorkSpaceController;
import com.talrivel.video.project.WorkSpaceManager;
import com.talrivel.video.transcoder.TranscodeController;
import com.talrivel.video.services.MediaController;
import com.talrivel.video.utils.ProjectUtils;
import com.talrivel.video.views.HomePlaceholderView;
import com.talrivel.video.views.MyShortFilmView;
import com.talrivel.video.views.SuggestionView;
import com.utils.FileUtils;
import com.utils.PackageUtils;
import com.utils.ViewUtils;
import com.utils.executor.EventsController;
import com.utils.executor.Executor;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import io.realm.Realm;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The fixed 360x640 dp screen gives the list known widths for the card-size checks and known
 * places for the touch coordinates.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MainActivityTest {

    /**
     * Both media permissions: tests grant them together, and the permission request is expected to
     * ask for exactly these two, in this order.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};

    /**
     * A fresh folder for each test's media files; JUnit deletes it after the test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        PackageUtils.setAppContext(app);
        TestMedia.forgetShareProviderFolders();
        // The app's start-up work queued on its background queue is done before the home screen
        // opens, so the home screen's own checks run as soon as it asks for them.
        CountDownLatch queued = new CountDownLatch(1);
        // A no-op task whose latch counts down once the background queue reaches it.
        Executor.runInBackgroundAsync(queued::countDown);
        // Waits at most ten seconds; if the latch never counts down, setUp fails and the test does
        // not run.
        assertTrue(queued.await(10, TimeUnit.SECONDS));
        // One transaction clears both tables, and try-with-resources closes the Realm instance, so
        // no earlier test's media or suggestions are seen.
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> {
                r.where(MediaFile.class).findAll().deleteAllFromRealm();
                r.where(Suggestion.class).findAll().deleteAllFromRealm();
            });
        }
        // The project root folder is removed with its contents before each test, so the workspace
        // count checked later starts from an empty folder.
        FileUtils.deleteFolder(ProjectUtils.getRootFolder());
        // The device has been scanned (it has no media of its own), so the home screen starts no
        // scan of its own: the library is what each test puts in it.
        MediaController.startScan();
    }

    @Test
    public void theFabMakesAFilmOfThePickedFilesAndOpensItInTheEditor() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        // Two picked files, a video and a photo, written by TestMedia into the temporary folder;
        // their Uris are what the picker result carries.
        List<Uri> picked = Arrays.asList(
                TestMedia.video(temp.newFile("beach.mp4"), 4000, 640, 360),
                TestMedia.photo(temp.newFile("sunset.jpg"), 640, 480));
        MainActivity home = home();

        home.fab.performClick();
        // The picker is started for result, and its intent is matched by class name.
        ShadowActivity.IntentForResult picker = runUntil(() -> shadowOf(home).getNextStartedActivityForResult(), Duration.ofSeconds(2));
        assertEquals(SelectedFilesFragmentActivity_.class.getName(), picker.intent.getComponent().getClassName());
        // The same start also sits in the plain started-activity queue; taking it out here keeps
        // the later wait for the editor from returning the picker's intent.
        shadowOf(home).getNextStartedActivity();
        Intent result = new Intent();
        SelectedFilesManager.setParamSelectedFiles(result, picked);
        // Delivers the picked Uris as the picker's OK result, through the intent the home screen
        // started it with.
        shadowOf(home).receiveResult(picker.intent, Activity.RESULT_OK, result);
        // This is checked before the looper runs, so the progress view is shown as soon as the
        // result arrives.
        assertTrue(ViewUtils.isVisible(home.progress));

        Intent editor = runUntil(() -> shadowOf(home).getNextStartedActivity(), Duration.ofSeconds(10));
        assertEquals(CreateFilmActivity_.class.getName(), editor.getComponent().getClassName());
        // The new current workspace holds exactly the picked Uris, in the order they were picked.
        assertEquals(picked, WorkSpaceController.getCurrentWorkSpace().getContents());
        assertEquals(1, WorkSpaceManager.getAll().size());
        // Gives the screen 200 ms to hide its progress view once the editor has been started.
        runFor(Duration.ofMillis(200));
        assertFalse(ViewUtils.isVisible(home.progress));
    }

    /**
     * From the home screen alone: the first film is made of the library's files, opened in the
     * editor, exported, and then listed as a finished film.
     */
    @Test
    public void aFilmMadeFromTheHomeScreenIsExportedAndListed() throws Exception {
        FilmFixture film = new FilmFixture();
        // The new film gets a bundled track at random: the other one gets its media data too.
        registerMusic(TestMedia.music("music_upbeat"));
        // The host's media classes for the export: an encoder that takes the input size asked
        // for, and the export's two temporary files (picture and sound) as the merge reads them.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(16384, 16384, (in, out) -> out.put(in)));
        // This listener is registered with the test as holder and resumed at once. It reacts only
        // to the audio stage at progress 0, and it is removed by unregisterHolder once the export
        // has ended.
        EventsController.onReceiveEvent(this, TranscodeController.TranscodeEvent.class, (event, test) -> {
            if (event.getStage() == TranscodeController.TranscodeStage.TRANSCODE_AUDIO && event.getProgress() == 0) {
                TestMedia.serveExport(WorkSpaceController.getCurrentWorkSpace().getVideoFile());
            }
        }).resume();
        shadowOf(app).grantPermissions(STORAGE);
        // The library holds the files as a scan of the device stores them (and knows their time,
        // so the home screen starts no other scan while the film is made).
        List<MediaFile> library = new ArrayList<>();
        // Each content Uri's path becomes a File, so the film's contents must be file Uris.
        for (Uri file : film.contents) {
            library.add(new MediaFile(new File(file.getPath())));
        }
        MediaController.saveMediaFiles(library);
        MainActivity home = home();

        // No films or suggestions yet: the start button, then the "+" page's image.
        home.btnStart.performClick();
        runFor(Duration.ofSeconds(1));
        home.findViewById(R.id.image).performClick();
        ShadowActivity.IntentForResult picker = runUntil(() -> shadowOf(home).getNextStartedActivityForResult(), Duration.ofSeconds(2));
        // Takes the picker's start out of the plain queue, as in the fab test, so the next wait
        // returns the editor.
        shadowOf(home).getNextStartedActivity();
        Intent picked = new Intent();
        SelectedFilesManager.setParamSelectedFiles(picked, film.contents);
        shadowOf(home).receiveResult(picker.intent, Activity.RESULT_OK, picked);

        Intent editorIntent = runUntil(() -> shadowOf(home).getNextStartedActivity(), Duration.ofSeconds(10));
        // The editor is built from the intent the home screen recorded, so it opens with whatever
        // that intent carries.
        ActivityController<CreateFilmActivity_> editor = Robolectric.buildActivity(CreateFilmActivity_.class, editorIntent).setup();
        // Waits up to five minutes for the shared preview controller to report PLAYING; runUntil's
        // result is the condition, so a timeout fails the assertion.
        assertTrue(runUntil(() -> PreviewController.getInstance().getPreviewState() == PreviewState.PLAYING, Duration.ofMinutes(5)));
        editor.get().findViewById(R.id.fab).performClick();
        // The editor's fab leads to the progress screen, whose intent is read from the editor's
        // own shadow.
        Intent progressIntent = runUntil(() -> shadowOf(editor.get()).getNextStartedActivity(), Duration.ofSeconds(5));
        // The screen in front has the window focus (the host gives it only when told).
        ActivityController<ProgressActivity_> progress = Robolectric.buildActivity(ProgressActivity_.class, progressIntent)
                .setup().windowFocusChanged(true);
        // The export may take up to five minutes of looper time before the progress screen starts
        // the result screen.
        Intent result = runUntil(() -> shadowOf(progress.get()).getNextStartedActivity(), Duration.ofMinutes(5));
        assertEquals(VideoPreviewActivity_.class.getName(), result.getComponent().getClassName());
        // The screens are torn down in the reverse order of building. Then the shared preview
        // controller is released and this test's event listener is removed.
        progress.pause().stop().destroy();
        editor.pause().stop().destroy();
        PreviewController.getInstance().release();
        EventsController.unregisterHolder(this);

        // After the export the current workspace is the film that was made, no longer a draft.
        WorkSpace made = WorkSpaceController.getCurrentWorkSpace();
        assertFalse(made.isDraft());
        // The home screen built at the start must, within ten seconds, show exactly the films
        // header and the new film's name, with no suggestion entries.
        assertTrue(runUntil(() -> texts(home, null).equals(Arrays.asList(
                app.getString(R.string.my_short_films_header_title), made.getName())), Duration.ofSeconds(10)));
    }

    @Test
    public void thePlaceholderPageFollowsTheLibrary() throws Exception {
        // No storage access: the page asks for it, and its button asks the system.
        MainActivity home = home();
        // No permission has been granted yet in this test, so the permissions page shows with its
        // description and the list stays hidden.
        assertPage(home, HomePlaceholderView.Page.PAGE_PERMISSIONS, R.string.placeholder_home_permissions_desc);
        assertFalse(ViewUtils.isVisible(home.contentLayout));
        clickAction(home);
        // The button's request is the last one the shadow recorded, and it asks for both storage
        // permissions in order.
        assertEquals(Arrays.asList(STORAGE), Arrays.asList(shadowOf(home).getLastRequestedPermission().requestedPermissions));

        // Access, but nothing on the device: after the start button, the camera page.
        shadowOf(app).grantPermissions(STORAGE);
        // A new home screen is built after the grant; the first one is left as it was.
        MainActivity empty = home();
        assertEquals(HomePlaceholderView.Page.PAGE_SLIDER, empty.placeholderView.getPage());
        empty.btnStart.performClick();
        runFor(Duration.ofSeconds(1));
        // With no media rows stored, the page after the start button is the no-media page with its
        // own description.
        assertPage(empty, HomePlaceholderView.Page.PAGE_NO_MEDIA, R.string.placeholder_home_no_media_desc);

        // Media, but no suggestions and no films: after the start button, the "+" page, whose
        // image opens the picker.
        addMedia(temp.newFile("beach.mp4"));
        MainActivity withMedia = home();
        withMedia.btnStart.performClick();
        runFor(Duration.ofSeconds(1));
        // A hint resource of 0 skips assertPage's hint check; the next line checks the hint, which
        // needs a format argument.
        assertPage(withMedia, HomePlaceholderView.Page.PAGE_NO_SUGGESTIONS, 0);
        assertEquals(app.getString(R.string.placeholder_home_plus_desc, "+"), hint(withMedia));
        withMedia.findViewById(R.id.image).performClick();
        // The "+" page's image starts the picker for result, the same screen the fab opens.
        ShadowActivity.IntentForResult picker = runUntil(() -> shadowOf(withMedia).getNextStartedActivityForResult(), Duration.ofSeconds(2));
        assertEquals(SelectedFilesFragmentActivity_.class.getName(), picker.intent.getComponent().getClassName());
    }

    @Test
    public void aListThatArrivesDuringTheIntroBringsTheSettingsItemAndTakesTheStartButtonAway() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        MainActivity home = home();
        // The slides have played (their timer runs in real time): the start button and dots show.
        assertTrue(runUntil(() -> ViewUtils.isVisible(home.btnStart), Duration.ofMinutes(2)));
        assertTrue(ViewUtils.isVisible(home.imageDots));

        // A film is written (as a link's suggestion makes one) and the list hears of it.
        addMedia(temp.newFile("beach.mp4"));
        // The film is written first, then passed to notifyChanged; the screen is not rebuilt, so
        // the change must reach the list already showing.
        WorkSpaceManager.notifyChanged(addFilm("Beach", false));
        // Two seconds of looper time for the list to load the film and swap out the intro.
        runFor(Duration.ofSeconds(2));
        assertTrue(ViewUtils.isVisible(home.contentLayout));
        assertFalse(ViewUtils.isVisible(home.btnStart));
        assertFalse(ViewUtils.isVisible(home.imageDots));
        // The settings item is in the toolbar of the same screen, and its click starts the
        // settings screen directly.
        home.findViewById(R.id.menu_settings).performClick();
        assertEquals(SettingsActivity_.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mediaThatArriveOnTheNoMediaPageMoveItOnWithoutATap() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        MainActivity home = home();
        home.btnStart.performClick();
        runFor(Duration.ofSeconds(1));
        assertPage(home, HomePlaceholderView.Page.PAGE_NO_MEDIA, R.string.placeholder_home_no_media_desc);

        // The camera's photo, as the scan saves it.
        clickAction(home);
        File photo = temp.newFile("photo.jpg");
        TestMedia.photo(photo, 640, 480);
        // The row is stored with no notification from the test; the page must still move on within
        // a second.
        MediaController.saveMediaFiles(Arrays.asList(new MediaFile(photo)));
        runFor(Duration.ofSeconds(1));
        assertPage(home, HomePlaceholderView.Page.PAGE_NO_SUGGESTIONS, 0);
    }

    @Test
    public void theListShowsLargeSuggestionsAloneAndSmallOnesAboveTheFilms() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        File beach = temp.newFile("beach.mp4");
        addMedia(beach);
        // One suggestion, created 1000 ms after the epoch, holding the beach video.
        addSuggestion("Summer days", 1_000, beach);

        // Suggestions without films: no header, large cards, the outline and its hint.
        MainActivity home = home();
        assertTrue(ViewUtils.isVisible(home.contentLayout));
        assertFalse(ViewUtils.isVisible(home.placeholderView));
        assertTrue(ViewUtils.isVisible(home.suggestionOutline));
        // The hint's alpha must be exactly 1; the delta is 0.
        assertEquals(1f, home.mainHintWhite.getAlpha(), 0f);
        assertEquals(Arrays.asList("Summer days"), texts(home, null));
        SuggestionView card = findView(home.recyclerView, SuggestionView.class).get(0);
        // A suggestion shown alone takes the sole-item width from resources; with films it takes
        // the normal item width below.
        assertEquals(app.getResources().getDimensionPixelSize(R.dimen.suggestion_sole_item_width), card.getWidth());

        // With a film: the suggestions get their header and small cards, the films follow.
        addFilm("Beach film", false);
        // A new screen is built so the list is laid out again with the film present.
        home = home();
        assertFalse(ViewUtils.isVisible(home.suggestionOutline));
        // The draft label is left out of the texts because the film was added as a draft.
        assertEquals(Arrays.asList(app.getString(R.string.suggestion_header_title), "Summer days",
                        app.getString(R.string.my_short_films_header_title), "Beach film"),
                texts(home, app.getString(R.string.label_draft)));
        card = findView(home.recyclerView, SuggestionView.class).get(0);
        assertEquals(app.getResources().getDimensionPixelSize(R.dimen.suggestion_item_width), card.getWidth());
    }

    @Test
    public void aPullPastTheListsTopOrTheStripsStartLeavesTheListAndItsCardAsTheyWere() throws Exception {
        File beach = temp.newFile("beach.mp4");
        MainActivity home = homeWithOneSuggestion(beach);
        // Window position of the first suggestion card before the pulls, compared again at the
        // end.
        int[] place = firstCardPlace(home);

        // Pulls the list straight down by 400 px from its middle (20 steps of 20 px), while the
        // list is already at its top.
        pull(home, home.recyclerView, 0, 1);
        // Pulls the inner strip sideways to the right by 400 px, past its first card.
        pull(home, home.recyclerView.findViewById(R.id.inner_recyclerView), 1, 0);
        assertEquals(Arrays.asList("Recent days"), texts(home, null));
        // After both pulls the card is at the same window position, to the pixel.
        assertArrayEquals(place, firstCardPlace(home));
    }

    @Test
    public void aSecondSuggestionStoredWhileTheHomeScreenShowsOneReachesTheStrip() throws Exception {
        File beach = temp.newFile("beach.mp4");
        MainActivity home = homeWithOneSuggestion(beach);
        int[] place = firstCardPlace(home);

        // As the hourly check stores the suggestion of a flow and tells the app.
        addSuggestion("Summer days", 2_000, beach);
        // Tells listeners about the stored suggestion; the screen is not rebuilt.
        SuggestionProcessor.notifyChanged();
        runFor(Duration.ofSeconds(2));
        assertEquals(Arrays.asList("Summer days", "Recent days"), texts(home, null));
        // The first card's window position is unchanged even though a new card was placed ahead of
        // it.
        assertArrayEquals(place, firstCardPlace(home));
    }

    @Test
    public void tappingAFilmOpensTheEditorForADraftAndTheResultScreenForAFinishedFilm() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        addMedia(temp.newFile("beach.mp4"));
        addFilm("Draft", false);
        WorkSpace finished = addFilm("Finished", true);
        MainActivity home = home();
        // The film views are gathered once and reused for both taps, in list order.
        List<MyShortFilmView> films = findView(home.recyclerView, MyShortFilmView.class);

        // Newest first: the finished film is on top.
        tap(films.get(0), false);
        Intent result = runUntil(() -> shadowOf(home).getNextStartedActivity(), Duration.ofSeconds(2));
        assertEquals(VideoPreviewActivity_.class.getName(), result.getComponent().getClassName());
        // Tapping a finished film makes it the current workspace, matched by its workspace file.
        assertEquals(finished.getWsFile(), WorkSpaceController.getCurrentWorkSpace().getWsFile());

        // The second view is the draft, added earlier and so older.
        tap(films.get(1), false);
        Intent editor = runUntil(() -> shadowOf(home).getNextStartedActivity(), Duration.ofSeconds(2));
        assertEquals(CreateFilmActivity_.class.getName(), editor.getComponent().getClassName());
        assertEquals("Draft", WorkSpaceController.getCurrentWorkSpace().getName());
    }

    @Test
    public void theFilmMenuRenamesDuplicatesSharesAndDeletes() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        addMedia(temp.newFile("beach.mp4"));
        addFilm("Beach", true);
        MainActivity home = home();

        // The first film's menu; openMenu waits until a showing dialog with a rename item appears.
        Dialog menu = openMenu(home);
        menu.findViewById(R.id.menu_rename).performClick();
        // The rename item opens an AlertDialog, read as the latest dialog, whose first EditText
        // takes the new name.
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) findView(rename.getWindow().getDecorView(), EditText.class).get(0)).setText("Sea");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits up to five seconds for the new name to reach the list.
        assertTrue(runUntil(() -> texts(home, null).contains("Sea"), Duration.ofSeconds(5)));

        openMenu(home).findViewById(R.id.menu_duplicate).performClick();
        // The copy's expected name is built from the copy-name resource with the renamed title.
        String copy = app.getString(R.string.menu_film_copy_name, "Sea");
        assertTrue(runUntil(() -> texts(home, null).contains(copy), Duration.ofSeconds(5)));

        // The copy is a draft (no video yet), so only the finished film has a share item.
        menu = openMenu(home, "Sea");
        assertTrue(menu.findViewById(R.id.menu_share).isShown());
        menu.findViewById(R.id.menu_share).performClick();
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a SEND intent as its EXTRA_INTENT.
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        assertFalse(openMenu(home, copy).findViewById(R.id.menu_share).isShown());

        // Delete asks for confirmation first; the latest dialog's positive button confirms it.
        openMenu(home, "Sea").findViewById(R.id.menu_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(runUntil(() -> !texts(home, null).contains("Sea"), Duration.ofSeconds(5)));
        List<String> names = new ArrayList<>();
        for (WorkSpace workSpace : WorkSpaceManager.getAll()) {
            names.add(workSpace.getName());
        }
        // Only the copy is left among the stored workspaces, so the delete removed the stored
        // film, not just its list entry.
        assertEquals(Arrays.asList(copy), names);
    }

    @Test
    public void aLinkOpensItsFilmOrMakesTheFilmOfItsSuggestion() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        File beach = temp.newFile("beach.mp4");
        // The video is written before addMedia, which then keeps it because the file is no longer
        // empty.
        TestMedia.video(beach, 4000, 640, 360);
        addMedia(beach);
        WorkSpace film = addFilm("Beach", false);

        // A film's file (the "film ready" notification's link) opens the film.
        MainActivity home = home(new Intent(Intent.ACTION_VIEW, Uri.fromFile(film.getWsFile())));
        Intent editor = runUntil(() -> shadowOf(home).getNextStartedActivity(), Duration.ofSeconds(5));
        assertEquals(CreateFilmActivity_.class.getName(), editor.getComponent().getClassName());
        assertEquals(film.getWsFile(), WorkSpaceController.getCurrentWorkSpace().getWsFile());

        // The same link replayed from the recent apps opens nothing.
        Intent replayed = new Intent(Intent.ACTION_VIEW, Uri.fromFile(film.getWsFile()))
                .addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        home.onNewIntent(replayed);
        runFor(Duration.ofSeconds(2));
        // Two seconds later nothing has been started, so a replayed link is ignored.
        assertNull(shadowOf(home).getNextStartedActivity());

        // A suggestion's link (the suggestion notification's) makes its film and opens it.
        Suggestion suggestion = addSuggestion("Summer days", 7_000, beach);
        home.onNewIntent(new Intent(Intent.ACTION_VIEW, SuggestionController.getSuggestionUri(suggestion)));
        Intent made = runUntil(() -> shadowOf(home).getNextStartedActivity(), Duration.ofSeconds(10));
        assertEquals(CreateFilmActivity_.class.getName(), made.getComponent().getClassName());
        assertEquals("Summer days", WorkSpaceController.getCurrentWorkSpace().getName());
        // The made film holds exactly the suggestion's one file, as a file Uri.
        assertEquals(Arrays.asList(Uri.fromFile(beach)), WorkSpaceController.getCurrentWorkSpace().getContents());
    }

    @Test
    public void theSettingsItemOpensTheSettingsOnceTheListShows() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        addMedia(temp.newFile("beach.mp4"));
        addFilm("Beach", false);
        MainActivity home = home();

        // The item must be enabled once the list shows, before it is selected.
        assertTrue(home.toolbar.getMenu().findItem(R.id.menu_settings).isEnabled());
        // Selects the item through the activity's menu callback rather than a view click.
        home.onOptionsItemSelected(home.toolbar.getMenu().findItem(R.id.menu_settings));
        assertEquals(SettingsActivity_.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The media data a track's copy in the resources folder gives the host's media classes.
     */
    private static void registerMusic(AudioEffect music) {
        // The track's copy in the resources folder is the path the host's media classes are keyed
        // by.
        String path = ResourceLoader.getResourceFile(music.getAudioUri(), ResourceType.AUDIO_RESOURCE).getPath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(FilmFixture.MUSIC_DURATION_MS));
        // One audio track, stereo at 44100 Hz, with an 8192-byte sample buffer.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createAudioFormat("audio/mpeg", 44100, 2), new byte[8192]);
    }

    private MainActivity home() {
        return home(new Intent(app, MainActivity_.class));
    }

    private MainActivity home(Intent intent) {
        // setClass replaces any component the intent names, so link intents also open the home
        // screen. The looper then runs two seconds for its loads.
        MainActivity home = Robolectric.buildActivity(MainActivity_.class, intent.setClass(app, MainActivity_.class)).setup().get();
        runFor(Duration.ofSeconds(2));
        return home;
    }

    /**
     * The home screen with one suggestion of the video, "Recent days", which it shows large and alone.
     */
    private MainActivity homeWithOneSuggestion(File video) throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        addMedia(video);
        addSuggestion("Recent days", 1_000, video);
        return home();
    }

    private void addMedia(File file) throws Exception {
        // A temporary file starts empty, so a video is written only then; files the test wrote
        // already are left as they are.
        if (file.length() == 0) {
            TestMedia.video(file, 4000, 640, 360);
        }
        // The row is stored without any notification from the test, so screens built afterwards
        // are the ones expected to show it.
        MediaFileProcessor.insertOrUpdate(Arrays.asList(new MediaFile(file)));
    }

    private Suggestion addSuggestion(String name, long createdMs, File file) throws Exception {
        // Every suggestion made here has the flow id "recent_days", one media file, that file as
        // its thumbnail, and the bundled upbeat track.
        Suggestion suggestion = new Suggestion();
        suggestion.setFlowId("recent_days");
        suggestion.setName(name);
        // createdMs counts milliseconds from the epoch, so a larger value is a newer suggestion.
        suggestion.setCreated(new Date(createdMs));
        suggestion.setContents(Arrays.asList(new MediaFile(file)));
        suggestion.setThumbnailUri(Uri.fromFile(file));
        suggestion.setAudioUri(TestMedia.music("music_upbeat").getAudioUri());
        SuggestionProcessor.create(suggestion);
        return suggestion;
    }

    /**
     * A film of one clip; a finished one has its video file.
     */
    private WorkSpace addFilm(String name, boolean finished) throws Exception {
        // The clip's file is named after the film, so each film gets its own file in the temporary
        // folder.
        Uri clip = TestMedia.video(temp.newFile(name + ".mp4"), 4000, 640, 360);
        WorkSpace workSpace = WorkSpaceManager.createWorkSpace(Arrays.asList(clip));
        workSpace.setName(name);
        WorkSpaceManager.write(workSpace);
        if (finished) {
            // A finished film is one whose video file exists, here as 1024 bytes.
            Files.write(workSpace.getVideoFile().toPath(), new byte[1024]);
        }
        // The films are listed newest first by their creation time.
        Thread.sleep(5);
        return workSpace;
    }

    private static void assertPage(MainActivity home, HomePlaceholderView.Page page, int hintRes) {
        assertTrue(ViewUtils.isVisible(home.placeholderView));
        assertEquals(page, home.placeholderView.getPage());
        // A hint resource of 0 means no hint check.
        if (hintRes != 0) {
            assertEquals(home.getString(hintRes), hint(home));
        }
    }

    private static String hint(MainActivity home) {
        return ((TextView) home.findViewById(R.id.textHintWhite)).getText().toString();
    }

    private static void clickAction(MainActivity home) {
        home.findViewById(R.id.btnAction).performClick();
    }

    /**
     * The texts of the list, in order, leaving out the given one.
     */
    private static List<String> texts(MainActivity home, String leaveOut) {
        List<String> texts = new ArrayList<>();
        for (TextView view : findView(home.recyclerView, TextView.class)) {
            String text = view.getText().toString();
            // Hidden views, empty texts, the left-out text and each film's creation-date view are
            // skipped; for example, with the draft label left out, a draft film gives only its
            // title.
            if (view.isShown() && !text.isEmpty() && !text.equals(leaveOut) && view.getId() != R.id.short_film_created) {
                texts.add(text);
            }
        }
        return texts;
    }

    private Dialog openMenu(MainActivity home) {
        return openMenu(home, null);
    }

    /**
     * Long-presses the film of that title (the first film when null) and gives the menu shown.
     */
    private Dialog openMenu(MainActivity home, String title) {
        for (MyShortFilmView film : findView(home.recyclerView, MyShortFilmView.class)) {
            String filmTitle = ((TextView) film.findViewById(R.id.short_film_title)).getText().toString();
            // A null title matches the first film found, in list order.
            if (title == null || title.equals(filmTitle)) {
                tap(film, true);
                // The wait is for a showing dialog that has a rename item, so an older dialog that
                // is still the latest is not taken for the menu.
                Dialog menu = runUntil(() -> {
                    Dialog dialog = ShadowDialog.getLatestDialog();
                    return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.menu_rename) != null ? dialog : null;
                }, Duration.ofSeconds(2));
                // The menu's title must be the long-pressed film's title.
                assertEquals(filmTitle, ((TextView) menu.findViewById(R.id.menu_title)).getText().toString());
                return menu;
            }
        }
        // Thrown when no listed film has that title.
        throw new AssertionError("No film " + title);
    }

    /**
     * A finger on the item in its own list: a tap, or a press held past the long-press time.
     */
    private static void tap(View item, boolean longPress) {
        // The item must sit directly in a RecyclerView; any other parent fails the cast.
        RecyclerView list = (RecyclerView) item.getParent();
        // The centre of the item, in the list's coordinates, where both events land.
        float x = item.getLeft() + item.getWidth() / 2f;
        float y = item.getTop() + item.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0);
        list.dispatchTouchEvent(down);
        down.recycle();
        // The hold time: 1000 ms for a long press, 50 ms for a tap.
        runFor(Duration.ofMillis(longPress ? 1000 : 50));
        time = SystemClock.uptimeMillis();
        MotionEvent up = MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0);
        list.dispatchTouchEvent(up);
        up.recycle();
        // Runs the looper for 100 ms after the lift so the click or menu work posted by the list
        // can start.
        runFor(Duration.ofMillis(100));
    }

    /**
     * A finger put on the middle of the view, drawn by 400 px along (dx, dy) and lifted, through the window.
     */
    private static void pull(MainActivity home, View view, int dx, int dy) {
        // Start point in window coordinates, because the events go to the decor view.
        int[] start = place(view);
        float x = start[0] + view.getWidth() / 2f;
        float y = start[1] + view.getHeight() / 2f;
        long downTime = SystemClock.uptimeMillis();
        for (int step = 0; step <= 20; step++) {
            // Step 0 is the down event, step 20 the up event, and steps 1 to 19 are moves; at step
            // 10 with dx 1, x is 200 px right of the start.
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 20 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x + step * 20 * dx, y + step * 20 * dy, 0);
            home.getWindow().getDecorView().dispatchTouchEvent(event);
            event.recycle();
            // 50 ms of looper time between events, so the whole drag lasts about one second.
            runFor(Duration.ofMillis(50));
        }
        // One more second for any fling or settling to finish before positions are read.
        runFor(Duration.ofSeconds(1));
    }

    private static int[] firstCardPlace(MainActivity home) {
        // The first SuggestionView in depth-first order, which is the first card of the strip.
        return place(findView(home.recyclerView, SuggestionView.class).get(0));
    }

    private static int[] place(View view) {
        int[] place = new int[2];
        view.getLocationInWindow(place);
        return place;
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> List<T> findView(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add((T) root);
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                found.addAll(findView(group.getChildAt(i), type));
            }
        }
        return found;
    }
}
