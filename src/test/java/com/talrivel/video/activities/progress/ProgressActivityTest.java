/*
 * Exercises the export screen as opened from the film editor. Setup builds a fixture workspace,
 * makes it current, opens the editor through its start call and waits for the preview to play. A
 * transcode-event listener serves the written temporary video to the merge when audio transcoding
 * begins, unless serveExport is false; the failure test clears it to make the export end in error.
 * The three tests cover a full export that opens the result screen, a failed export recovered by
 * retry, and a back press followed by stop in the dialog. Teardown destroys any activity still
 * alive and releases the preview and transcode singletons.
 */
package com.talrivel.video.activities.progress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.talrivel.preview.PreviewState;
import com.talrivel.video.FilmFixture;
import com.talrivel.video.MainLooper;
import com.talrivel.video.R;
import com.talrivel.video.TestMedia;
import com.talrivel.video.activities.previewsegment.created.CreateFilmActivity;
import com.talrivel.video.activities.previewsegment.created.CreateFilmActivity_;
import com.talrivel.video.activities.previewvideo.result.VideoPreviewActivity_;
import com.talrivel.video.controllers.PlayerController;
import com.talrivel.video.preview.PreviewController;
import com.talrivel.video.project.WorkSpace;
import com.talrivel.video.project.WorkSpaceController;
import com.talrivel.video.transcoder.TranscodeController;
import com.talrivel.video.transcoder.TranscodeController.TranscodeStage;
import com.utils.executor.EventsController;

import org.jcodec.codecs.h264.mp4.AvcCBox;
import org.jcodec.containers.mp4.MP4Util;
import org.jcodec.containers.mp4.boxes.NodeBox;
import org.jcodec.containers.mp4.boxes.VideoSampleEntry;
import org.jcodec.movtool.MetadataEditor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The export screen as the film editor's button opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class ProgressActivityTest {

    private WorkSpace workSpace;
    private ActivityController<CreateFilmActivity_> editorController;
    private ActivityController<ProgressActivity_> controller;
    /**
     * Distinct consecutive stage labels in the order they appeared, collected while waiting for
     * the export to end.
     */
    private final List<String> shownStages = new ArrayList<>();
    /**
     * Volatile so that a change made by the test is seen by the event listener, whichever thread
     * delivers the event.
     */
    private volatile boolean serveExport = true;

    /**
     * Runs the main looper until the condition holds, for up to ten minutes, and otherwise fails
     * with the given description; the long limit leaves room for a full export.
     */
    static void waitFor(BooleanSupplier condition, String what) {
        assertTrue(what, MainLooper.runUntil(condition, Duration.ofMinutes(10)));
    }

    @Before
    public void setUp() throws Exception {
        // Real encoders take the input size asked for; the host's default buffers are 512 bytes.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(16384, 16384, (in, out) -> out.put(in)));
        FilmFixture film = new FilmFixture();
        workSpace = film.createWorkSpace();
        // The host's extractor reads no file: the export's temporary video is served to the merge once it is
        // written, and its sound as an empty track.
        EventsController.onReceiveEvent(this, TranscodeController.TranscodeEvent.class, (event, test) -> {
            // Matching progress 0 only serves the file once, at the start of the audio stage,
            // rather than on every progress update.
            if (event.getStage() == TranscodeStage.TRANSCODE_AUDIO && event.getProgress() == 0 && test.serveExport) {
                TestMedia.serveExport(workSpace.getVideoFile());
            }
        }).resume();
        WorkSpaceController.setCurrentWorkSpace(workSpace);
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        CreateFilmActivity.start(home, false, null, R.string.main_list_transition);
        editorController = Robolectric.buildActivity(CreateFilmActivity_.class, shadowOf(home).getNextStartedActivity()).setup();
        // Waiting for the preview to play ensures the editor is fully running before a test
        // presses its button or leaves it.
        waitFor(() -> PreviewController.getInstance().getPreviewState() == PreviewState.PLAYING, "the preview to play");
    }

    @After
    public void tearDown() {
        EventsController.unregisterHolder(this);
        // Each controller is destroyed only if still alive, because the tests end their screens in
        // different ways.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        if (!editorController.get().isDestroyed()) {
            editorController.pause().stop().destroy();
        }
        // The preview and transcode singletons outlive the activities, so they are released and
        // reset here for the next test.
        PreviewController.getInstance().release();
        TranscodeController.getInstance().release();
        TranscodeController.getInstance().reset();
        WorkSpaceController.reset();
    }

    @Test
    public void theEditorsButtonExportsTheFilmAndOpensTheResult() throws IOException {
        CreateFilmActivity_ editor = editorController.get();
        editor.findViewById(R.id.fab).performClick();
        // A one-slot array lets the lambda keep the intent it polled; polling goes on through
        // other started intents until one targets the export screen.
        Intent[] opened = new Intent[1];
        waitFor(() -> (opened[0] = shadowOf(editor).getNextStartedActivity()) != null
                && ProgressActivity_.class.getName().equals(opened[0].getComponent().getClassName()), "the export screen");
        // The editor is paused and stopped, as when the export screen covers it, but left alive
        // for teardown to destroy.
        editorController.pause().stop();
        controller = Robolectric.buildActivity(ProgressActivity_.class, opened[0]).setup().visible().windowFocusChanged(true);
        ProgressActivity_ screen = controller.get();
        TextView mode = screen.findViewById(R.id.progress_mode);
        waitFor(() -> {
            String shown = mode.getText().toString();
            // Closing releases the export, whose stop clears the label.
            if (!shown.isEmpty() && (shownStages.isEmpty() || !shownStages.get(shownStages.size() - 1).equals(shown))) {
                shownStages.add(shown);
            }
            return screen.isFinishing();
        }, "the export to end");
        // The labels only go forward through the stages.
        List<String> order = Arrays.asList(screen.getString(R.string.process_video_preparing),
                screen.getString(R.string.process_video_saving_video), screen.getString(R.string.process_video_saving_audio),
                screen.getString(R.string.process_video_merge), screen.getString(R.string.process_video_complete));
        // Each recorded label must come later in the order than the one before: preparing then
        // saving video passes, saving audio then saving video fails; stages passed between polls
        // may be missing.
        for (int i = 1; i < shownStages.size(); i++) {
            assertTrue(shownStages.toString(), order.indexOf(shownStages.get(i)) > order.indexOf(shownStages.get(i - 1)));
        }
        assertEquals(screen.getString(R.string.process_video_complete), shownStages.get(shownStages.size() - 1));

        // When the export screen finishes it must have started the result screen.
        Intent result = shadowOf(screen).getNextStartedActivity();
        assertEquals(VideoPreviewActivity_.class.getName(), result.getComponent().getClassName());
        // The film is an MP4 with the clips' video track (their size, SPS and PPS) and the cover.
        File film = workSpace.getVideoFile();
        VideoSampleEntry video = (VideoSampleEntry) MP4Util.parseMovie(film).getVideoTrack().getSampleEntries()[0];
        assertEquals(640, video.getWidth());
        assertEquals(360, video.getHeight());
        assertNotNull(NodeBox.findFirst(video, AvcCBox.class, "avcC"));
        assertNotNull(MetadataEditor.createFrom(film).getItunesMeta().get(1668249202)); // 'covr'

        // The result screen plays it to its end.
        ActivityController<VideoPreviewActivity_> preview = Robolectric.buildActivity(VideoPreviewActivity_.class, result).setup();
        PlayerController player = preview.get().getPlayerController();
        preview.get().findViewById(R.id.exo_play).performClick();
        // The film must reach its end, then report no player error and a video track, so the file
        // is decodable as well as well-formed.
        waitFor(() -> player.getInMediaThread(() -> player.getPlayer().getPlaybackState() == Player.STATE_ENDED, false), "the film's end");
        assertNull(player.getInMediaThread(() -> player.getPlayer().getPlayerError(), null));
        assertTrue(player.getInMediaThread(() -> player.getPlayer().getCurrentTracks().containsType(C.TRACK_TYPE_VIDEO), false));
        preview.pause().stop().destroy();
    }

    @Test
    public void aFailedExportOffersARetryThatMakesTheFilm() {
        // With serving turned off, the merge gets no video, and the export is expected to end in
        // ERROR.
        serveExport = false;
        editorController.pause().stop();
        // Opened through the static open call instead of the editor's button; the intent it starts
        // is taken from the editor's shadow.
        ProgressActivity.open(editorController.get());
        controller = Robolectric.buildActivity(ProgressActivity_.class, shadowOf(editorController.get()).getNextStartedActivity())
                .setup().visible().windowFocusChanged(true);
        ProgressActivity_ screen = controller.get();
        // Waits for both the ERROR stage and the visible retry button, so the screen has reacted
        // to the failure before its label is checked.
        waitFor(() -> TranscodeController.getInstance().getTranscodeStage() == TranscodeStage.ERROR
                && screen.progressRetry.getVisibility() == View.VISIBLE, "the retry button");
        assertEquals(screen.getString(R.string.process_video_error), screen.progressMode.getText().toString());

        // Serving is turned back on before the retry, so the second attempt can finish; a
        // non-empty film file proves it did.
        serveExport = true;
        screen.progressRetry.performClick();
        waitFor(screen::isFinishing, "the export to end");
        assertTrue(workSpace.getVideoFile().length() > 0);
    }

    @Test
    public void backWhileExportingAsksAndStopStopsIt() {
        editorController.pause().stop();
        ProgressActivity.open(editorController.get());
        controller = Robolectric.buildActivity(ProgressActivity_.class, shadowOf(editorController.get()).getNextStartedActivity())
                .setup().visible().windowFocusChanged(true);
        ProgressActivity_ screen = controller.get();
        // Back is pressed only after the export is active, so it is the exporting case that shows
        // the confirmation dialog.
        waitFor(() -> TranscodeController.getInstance().isActive(), "the export to start");
        screen.onBackPressed();
        // A short run of the looper lets the dialog be shown before it is fetched.
        MainLooper.runFor(Duration.ofMillis(100));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button is the one expected to stop the export.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !TranscodeController.getInstance().isActive(), "the export to stop");
        assertTrue(screen.isFinishing());
        // After stopping, no film file may remain.
        assertFalse(workSpace.getVideoFile().exists());
    }
}
