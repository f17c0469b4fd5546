/*
 * Robolectric tests that run the film editor on a workspace built by a fixture and set as the
 * current one, opening the editor through its static start method from a bare host activity. Each
 * test watches the preview controller singleton's state and the identity of the workspace's play
 * info. A new play info object means the film was laid out again; the same object after a stop and
 * replay means it only restarted. Child screens report back either through the shadow's
 * receiveResult after the child has run, or through a direct onActivityResult call with the
 * request codes the editor uses (1 picker, 2 genre, 3 duration, 4 format, 5 quality). Saved state
 * is checked by reading the workspace file again with WorkSpaceManager.
 */
package com.talrivel.video.activities.previewsegment.created;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.View;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.talrivel.preview.PreviewState;
import com.talrivel.video.FilmFixture;
import com.talrivel.video.MainLooper;
import com.talrivel.video.R;
import com.talrivel.video.Taps;
import com.talrivel.video.activities.filters.ListEffectsActivity_;
import com.talrivel.video.activities.format.SetVideoFormatActivity_;
import com.talrivel.video.activities.selected.SelectedFilesManager;
import com.talrivel.video.core.MediaPlayInfo;
import com.talrivel.video.core.MediaSegment;
import com.talrivel.video.data.models.effects.AudioEffect;
import com.talrivel.video.data.models.effects.EffectType;
import com.talrivel.video.data.models.effects.IBaseEffect;
import com.talrivel.video.data.models.effects.VideoFormatEffect;
import com.talrivel.video.data.models.effects.VideoFormatEffects;
import com.talrivel.video.data.models.effects.VideoQualityEffect;
import com.talrivel.video.loaders.ResourceLoader;
import com.talrivel.video.loaders.ResourceType;
import com.talrivel.video.preview.PreviewController;
import com.talrivel.video.project.WorkSpace;
import com.talrivel.video.project.WorkSpaceController;
import com.talrivel.video.project.WorkSpaceManager;
import com.talrivel.video.views.effects.EffectsAdapter;
import com.utils.VideoAspectRatio;
import com.utils.VideoResolution;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The film editor as the home screen opens it, on a workspace made from three picked files.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateFilmActivityTest {

    private FilmFixture film;
    private WorkSpace workSpace;
    /**
     * Kept beside the activity so tearDown can finish the lifecycle of any editor a test did not
     * destroy.
     */
    private ActivityController<CreateFilmActivity_> controller;
    private CreateFilmActivity_ editor;

    /**
     * Runs the main looper until the condition holds; if the ten-minute limit passes first,
     * runUntil returns false and the test fails with the given description.
     */
    static void waitFor(BooleanSupplier condition, String what) {
        assertTrue(what, MainLooper.runUntil(condition, Duration.ofMinutes(10)));
    }

    /**
     * The controller is a process-wide singleton, so its state carries between tests unless
     * tearDown releases it.
     */
    static PreviewState previewState() {
        return PreviewController.getInstance().getPreviewState();
    }

    /**
     * Waits until the preview has been regenerated (a new play info) and plays.
     */
    private void waitForNewPreview(MediaPlayInfo old) {
        // The identity check against old tells a regenerated layout from a plain restart, which
        // keeps the same object (see the quality and stretch tests). The null check guards the
        // comparison while no play info is set.
        waitFor(() -> workSpace.getMediaPlayInfo() != null && workSpace.getMediaPlayInfo() != old
                && previewState() == PreviewState.PLAYING, "a new preview to play");
    }

    /**
     * The first 100 ms lets the posted dialog show before it is fetched. The cast fails if the
     * latest dialog is not an androidx AlertDialog. The second 100 ms runs whatever the click
     * posts.
     */
    private static void pressDialogButton(int which) {
        MainLooper.runFor(Duration.ofMillis(100));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(which).performClick();
        MainLooper.runFor(Duration.ofMillis(100));
    }

    @Before
    public void setUp() throws Exception {
        film = new FilmFixture();
        workSpace = film.createWorkSpace();
        WorkSpaceController.setCurrentWorkSpace(workSpace);

        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        // start only records an intent on the host's shadow. The editor is then built from that
        // intent, so it gets exactly the extras start wrote.
        CreateFilmActivity.start(home, false, null, R.string.main_list_transition);
        controller = Robolectric.buildActivity(CreateFilmActivity_.class, shadowOf(home).getNextStartedActivity()).setup();
        editor = controller.get();
        // Every test begins from a generated, playing preview, so its current play info is the
        // baseline to compare against.
        waitFor(() -> previewState() == PreviewState.PLAYING, "the preview to play");
    }

    @After
    public void tearDown() {
        // Guards against destroying twice when a test has already taken the editor through
        // destroy.
        if (!editor.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        PreviewController.getInstance().release();
        WorkSpaceController.reset();
    }

    /**
     * Returns the adapter index of the first item that is an instance of type and whose title
     * matches; a null title matches any title. The list fills asynchronously, so the wait copies
     * the adapter's effects into items on each pass until a match appears. The second loop scans
     * the same snapshot that ended the wait, so the index refers to the list as it was at that
     * point.
     */
    private int findItem(Class<?> type, String title) {
        RecyclerView list = editor.findViewById(R.id.filters_list);
        List<IBaseEffect> items = new ArrayList<>();
        waitFor(() -> {
            items.clear();
            items.addAll(((EffectsAdapter) list.getAdapter()).getEffects());
            for (IBaseEffect item : items) {
                if (type.isInstance(item) && (title == null || title.equals(item.getTitle()))) {
                    return true;
                }
            }
            return false;
        }, "the item " + type.getSimpleName() + " " + title);
        for (int i = 0; i < items.size(); i++) {
            if (type.isInstance(items.get(i)) && (title == null || title.equals(items.get(i).getTitle()))) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void aGenresTrackIsAppliedAndThePreviewPlaysIt() throws Exception {
        Uri upbeat = Uri.parse("android.resource://com.talrivel.video/raw/music_upbeat");
        String path = ResourceLoader.getResourceFile(upbeat, ResourceType.AUDIO_RESOURCE).getPath();
        // The bundled track is resolved to a file, and the shadow retriever and extractor are told
        // it lasts 30000 ms and has one stereo MP3 track at 44.1 kHz. This lets the preview be
        // built with that track.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "30000");
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createAudioFormat("audio/mpeg", 44100, 2), new byte[8192]);
        MediaPlayInfo calmPreview = workSpace.getMediaPlayInfo();

        // Tapping the "Upbeat" genre opens the track list for request code 2 instead of applying a
        // track directly.
        Taps.tapItem(editor.findViewById(R.id.filters_list), findItem(IBaseEffect.class, "Upbeat"));
        MainLooper.runFor(Duration.ofMillis(100));
        ShadowActivity.IntentForResult genre = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(2, genre.requestCode);
        ActivityController<ListEffectsActivity_> tracksController = Robolectric.buildActivity(ListEffectsActivity_.class, genre.intent).setup();
        ListEffectsActivity_ tracks = tracksController.get();
        MainLooper.runFor(Duration.ofMillis(100));
        Taps.tapItem(tracks.findViewById(R.id.effects_list), 0);
        MainLooper.runFor(Duration.ofMillis(100));
        // The list is destroyed before its result is delivered, matching the order in which the
        // system returns to the caller.
        tracksController.pause().stop().destroy();
        shadowOf(editor).receiveResult(genre.intent, shadowOf(tracks).getResultCode(), shadowOf(tracks).getResultIntent());

        waitForNewPreview(calmPreview);
        assertEquals(upbeat, ((AudioEffect) workSpace.getEffect(EffectType.AUDIO)).getAudioUri());
        // Reading the workspace file again shows the track was saved as well as held in memory.
        assertEquals(upbeat, ((AudioEffect) WorkSpaceManager.read(workSpace.getWsFile()).getEffect(EffectType.AUDIO)).getAudioUri());
    }

    @Test
    public void theSettingsTabOpensTheFormatScreenAndTheChosenFormatRemakesTheFilm() throws Exception {
        MediaPlayInfo squarePreview = workSpace.getMediaPlayInfo();
        // Switching to the settings tab changes the list's contents. findItem with a null title
        // then picks the first VideoFormatEffects entry.
        editor.bottomBar.getMenu().performIdentifierAction(R.id.action_settings, 0);
        Taps.tapItem(editor.findViewById(R.id.filters_list), findItem(VideoFormatEffects.class, null));
        MainLooper.runFor(Duration.ofMillis(100));
        ShadowActivity.IntentForResult formats = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(4, formats.requestCode);

        SetVideoFormatActivity_ screen = Robolectric.buildActivity(SetVideoFormatActivity_.class, formats.intent).setup().get();
        MainLooper.runFor(Duration.ofMillis(100));
        Taps.tapItem(screen.findViewById(R.id.filters_list), 1); // 16:9
        screen.findViewById(R.id.done).performClick();
        MainLooper.runFor(Duration.ofMillis(100));
        // The format screen's result, set by done, is handed to the editor under request code 4.
        shadowOf(editor).receiveResult(formats.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());

        waitForNewPreview(squarePreview);
        assertEquals(VideoAspectRatio.ASPECT_RATIO_16x9, workSpace.getVideoAspectRatio());
        View preview = editor.findViewById(R.id.preview_container);
        // The preview container's constraint ratio string must follow the workspace's new aspect
        // ratio.
        assertEquals("16:9", ((ConstraintLayout.LayoutParams) preview.getLayoutParams()).dimensionRatio);
    }

    @Test
    public void aNewFormatReachesThePreviewFrame() throws Exception {
        MediaPlayInfo wide = workSpace.getMediaPlayInfo();
        // Request code 4 is sent straight to the editor with a 1:1 format effect, skipping the
        // format screen.
        editor.onActivityResult(4, Activity.RESULT_OK,
                new Intent().putExtra("EXTRA_RESULT", new VideoFormatEffect(VideoAspectRatio.ASPECT_RATIO_1x1, true)));
        waitForNewPreview(wide);
        View preview = editor.findViewById(R.id.preview_container);
        // A positive width rules out two zero sizes passing the equality below.
        assertTrue(preview.getWidth() > 0);
        assertEquals(preview.getWidth(), preview.getHeight());
    }

    @Test
    public void aSeekWhileTheFilmPlaysLetsItPlayOn() throws Exception {
        SeekBar bar = editor.findViewById(R.id.progress);
        // One second of playback first, so the seek lands on a film already playing; the tap falls
        // at a third of the bar's width.
        MainLooper.runFor(Duration.ofSeconds(1));
        Taps.tap(bar, bar.getWidth() / 3f, bar.getHeight() / 2f);
        // Past the seek's two throttle windows, where a late pause would land
        MainLooper.runFor(Duration.ofMillis(1500));
        // The thirty-second limit is separate from the throttle wait above; the film only has to
        // return to PLAYING within it.
        assertTrue(MainLooper.runUntil(() -> previewState() == PreviewState.PLAYING, Duration.ofSeconds(30)));
    }

    @Test
    public void jamAsksFirstThenLaysTheClipsOutAgain() throws Exception {
        MediaPlayInfo first = workSpace.getMediaPlayInfo();
        // Jam first asks for confirmation. Declining must keep the very same play info, while
        // accepting must produce a new one.
        editor.findViewById(R.id.action_button_jam).performClick();
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertSame(first, workSpace.getMediaPlayInfo());

        editor.findViewById(R.id.action_button_jam).performClick();
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitForNewPreview(first);
    }

    @Test
    public void theSwitchAsksThenPutsTheClipsBackToBackInManualMode() throws Exception {
        MediaPlayInfo jam = workSpace.getMediaPlayInfo();
        editor.switcher.performClick();
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        waitForNewPreview(jam);
        assertTrue(workSpace.isManualMode());
        assertFalse(editor.switcher.isChecked());
        // Leaving jam mode hides the jam button, since it only applies in that mode.
        assertEquals(View.GONE, editor.actionButtonJam.getVisibility());
        // Manual: each video plays whole (3 s), the photo for its preview time.
        List<MediaSegment> clips = new ArrayList<>(workSpace.getMediaPlayInfo().getVideoSegments());
        // Segment durations are in microseconds, so the video's millisecond length times 1000 must
        // match exactly.
        assertEquals(FilmFixture.VIDEO_DURATION_MS * 1000, clips.get(0).getDurationUs());
        assertTrue(WorkSpaceManager.read(workSpace.getWsFile()).isManualMode());
    }

    @Test
    public void addMediaOpensThePickerOnTheFilmsFilesAndAKeptLayoutEmptiesTheDroppedOnes() throws Exception {
        // The media permissions are granted up front so that pressing add reaches the picker,
        // which must open under request code 1.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO);
        editor.findViewById(R.id.action_button_add).performClick();
        MainLooper.runFor(Duration.ofSeconds(1));
        ShadowActivity.IntentForResult picker = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(1, picker.requestCode);
        // Compared as sets, so the picker must receive all of the film's files, in any order.
        assertEquals(new HashSet<>(film.contents), new HashSet<>(SelectedFilesManager.getParamSelectedFiles(picker.intent)));

        // The user drops the photo and keeps the film's layout.
        Uri photo = film.contents.get(2);
        Intent result = new Intent();
        // Only the first two files come back, so the photo at index 2 is the dropped one.
        SelectedFilesManager.setParamSelectedFiles(result, film.contents.subList(0, 2));
        shadowOf(editor).receiveResult(picker.intent, Activity.RESULT_OK, result);
        MainLooper.runFor(Duration.ofMillis(100));
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE);

        waitFor(() -> previewState() == PreviewState.PLAYING, "the preview to play again");
        // For each segment: a non-empty segment that still shows the photo counts in photos, and
        // any empty segment counts in empty. Keeping the layout must leave at least one slot
        // emptied rather than removed, while the workspace still lists three contents.
        int photos = 0;
        int empty = 0;
        for (MediaSegment segment : workSpace.getMediaPlayInfo().getVideoSegments()) {
            photos += photo.equals(segment.getMediaInfo().getUri()) && !segment.isEmpty() ? 1 : 0;
            empty += segment.isEmpty() ? 1 : 0;
        }
        assertEquals(0, photos);
        assertTrue(empty > 0);
        assertEquals(3, workSpace.getContents().size());
    }

    @Test
    public void backOnANewFilmAsksToKeepItAsADraft() throws Exception {
        editor.onBackPressed();
        // The positive answer keeps the film, which must be visible both in memory and in the
        // saved file.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        MainLooper.runFor(Duration.ofMillis(500));

        assertTrue(editor.isFinishing());
        assertFalse(workSpace.isHidden());
        assertFalse(WorkSpaceManager.read(workSpace.getWsFile()).isHidden());
    }

    @Test
    public void backOnANewFilmCanDeleteIt() throws Exception {
        editor.onBackPressed();
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        // The negative answer deletes the film, and its folder disappears asynchronously, hence
        // the wait.
        waitFor(() -> !workSpace.getFolder().exists(), "the film to be deleted");
        assertTrue(editor.isFinishing());
    }

    @Test
    public void aNewQualityIsStoredAndKeepsTheLayout() throws Exception {
        MediaPlayInfo layout = workSpace.getMediaPlayInfo();
        VideoQualityEffect quality = new VideoQualityEffect(VideoResolution.FullHD_1080p);
        // Request code 5 carries a quality effect, which must not trigger a new layout.
        editor.onActivityResult(5, Activity.RESULT_OK, new Intent().putExtra("EXTRA_RESULT", quality));
        // The two waits run in order: the first proves a restart happened, since otherwise the
        // second would pass at once on the old playing state.
        waitFor(() -> previewState() != PreviewState.PLAYING, "the preview to restart");
        waitFor(() -> previewState() == PreviewState.PLAYING, "the preview to play again");
        assertSame(layout, workSpace.getMediaPlayInfo());
        assertEquals(VideoResolution.FullHD_1080p, WorkSpaceManager.read(workSpace.getWsFile()).getVideoQualityEffect().getVideoResolution());
    }

    @Test
    public void aNewDurationEitherMakesTheFilmAgainOrStretchesItsClips() throws Exception {
        MediaPlayInfo first = workSpace.getMediaPlayInfo();
        editor.onActivityResult(3, Activity.RESULT_OK, new Intent().putExtra("EXTRA_RESULT", 5000L));
        // The first answer (positive) remakes the film at 5000 ms, so a new play info object is
        // expected.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitForNewPreview(first);
        assertEquals(5000, workSpace.getTargetDurationMs());

        MediaPlayInfo second = workSpace.getMediaPlayInfo();
        editor.onActivityResult(3, Activity.RESULT_OK, new Intent().putExtra("EXTRA_RESULT", 6000L));
        // The second answer (negative) stretches the existing clips instead. The same object is
        // kept, and its length follows the target: 6000 ms gives 6000 × 1000 = 6,000,000 µs.
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> previewState() != PreviewState.PLAYING, "the preview to restart");
        waitFor(() -> previewState() == PreviewState.PLAYING, "the preview to play again");
        assertSame(second, workSpace.getMediaPlayInfo());
        assertEquals(6000, workSpace.getTargetDurationMs());
        assertEquals(6000_000, second.getDurationUs());
    }

    @Test
    public void aNewSelectionMadeAgainKeepsOnlyThePickedFilesAndACanceledPickerChangesNothing() throws Exception {
        MediaPlayInfo first = workSpace.getMediaPlayInfo();
        Intent selection = new Intent();
        SelectedFilesManager.setParamSelectedFiles(selection, film.contents.subList(0, 2));
        // A canceled picker is ignored even though its intent carries a selection, so all three
        // contents remain.
        editor.onActivityResult(1, Activity.RESULT_CANCELED, selection);
        MainLooper.runFor(Duration.ofMillis(200));
        assertEquals(3, workSpace.getContents().size());

        editor.onActivityResult(1, Activity.RESULT_OK, selection);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitForNewPreview(first);
        // Accepting keeps exactly the picked files, in their order, and no segment may still use
        // the third file.
        assertEquals(film.contents.subList(0, 2), workSpace.getContents());
        for (MediaSegment segment : workSpace.getMediaPlayInfo().getVideoSegments()) {
            assertNotEquals(film.contents.get(2), segment.getMediaInfo().getUri());
        }
    }
}
