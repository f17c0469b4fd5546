/*
 * Plays a generated film through the singleton PreviewController under Robolectric and checks two
 * things: the state events it broadcasts and the sound written to the shadow AudioTrack. Each test
 * builds a workspace and play info from FilmFixture and prepares the controller against an
 * EPlayerView before starting it. setUp collects state events through a receiver and sounds
 * through an audio listener. clipSoundsFrom rebuilds from the play info the sound sequence the
 * heard one must equal, and filmEndMs gives the least wall time a full play may take. tearDown
 * releases the controller and waits for IDLE, so the next test gets the singleton fresh.
 */
package com.talrivel.video.preview;

import static com.talrivel.preview.PreviewState.FINISHED;
import static com.talrivel.preview.PreviewState.IDLE;
import static com.talrivel.preview.PreviewState.PAUSED;
import static com.talrivel.preview.PreviewState.PLAYING;
import static com.talrivel.preview.PreviewState.PREPARED;
import static com.talrivel.preview.PreviewState.PREPARING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talrivel.preview.EPlayerView;
import com.talrivel.preview.PreviewState;
import com.talrivel.video.FilmFixture;
import com.talrivel.video.core.MediaPlayInfo;
import com.talrivel.video.core.MediaSegment;
import com.talrivel.video.project.WorkSpace;
import com.utils.executor.EventsController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the three-file film as its screen does. GL draws nothing on this host, so the clips are
 * followed by their sound: every video clip of the film plays its sound at its beat, each clip's
 * sound being a value of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class PreviewControllerTest {
    /**
     * A shared singleton, so its state carries over between tests unless tearDown brings it back
     * to IDLE.
     */
    private final PreviewController controller = PreviewController.getInstance();
    /**
     * Copy-on-write lists, because events and audio callbacks arrive on other threads while the
     * test thread reads them.
     */
    private final List<PreviewState> states = new CopyOnWriteArrayList<>();
    private final List<Short> sounds = new CopyOnWriteArrayList<>();
    private final ShadowAudioTrack.OnAudioDataWrittenListener soundListener = (track, data, format) -> {
        // Reads only the first 16-bit little-endian sample of each written buffer. Zero samples
        // are skipped and a value equal to the last one kept is dropped, so writes of 100, 100, 0,
        // 200 leave [100, 200]: one entry per change of clip.
        short sound = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getShort();
        // The music is silence; a clip's sound is written at half volume.
        if (sound != 0 && (sounds.isEmpty() || sounds.get(sounds.size() - 1) != sound)) {
            sounds.add(sound);
        }
    };
    private FilmFixture film;
    private WorkSpace workSpace;
    private MediaPlayInfo info;
    private EPlayerView view;

    @Before
    public void setUp() throws Exception {
        film = new FilmFixture();
        view = new EPlayerView(film.context);
        // Delivery starts with resume() and stops when tearDown unregisters this test as holder.
        EventsController.onReceiveEvent(this, PreviewController.OnPreviewStateChanged.class,
                (event, test) -> test.states.add(event.getPreviewState())).resume();
        ShadowAudioTrack.addAudioDataListener(soundListener);
    }

    @After
    public void tearDown() throws Exception {
        controller.release();
        // Waits up to one second for the release to reach IDLE before the next test takes the
        // singleton.
        FilmFixture.playUntil(() -> controller.getPreviewState() == IDLE, 1000);
        ShadowAudioTrack.removeAudioDataListener(soundListener);
        EventsController.unregisterHolder(this);
    }

    /**
     * The sounds of the film's video clips in order, from the given time on.
     */
    private List<Short> clipSoundsFrom(long fromMs) {
        List<Short> expected = new ArrayList<>();
        for (MediaSegment segment : info.getVideoSegments()) {
            // Only video segments whose beat ends after fromMs count, so a segment ending exactly
            // at fromMs is left out of the expectation.
            if (segment.getMediaInfo().isVideo() && segment.getMeasuredBeat().getEndMs() > fromMs) {
                String name = segment.getMediaInfo().getUri().getLastPathSegment();
                // The sound is picked by file name first, then by the ending flag; any other
                // segment expects the blank sound.
                short sound = name.equals("clip1.mp4") ? FilmFixture.CLIP1_SOUND
                        : name.equals("clip2.mp4") ? FilmFixture.CLIP2_SOUND
                        : segment.isEndLogoSegment() ? FilmFixture.ENDING_SOUND
                        : FilmFixture.BLANK_SOUND;
                // Halved to match the half-volume writes; integer division truncates, so 301 would
                // become 150.
                short halved = (short) (sound / 2);
                // Collapses repeats the same way the listener does, so two clip1 segments in a row
                // expect one entry.
                if (expected.isEmpty() || expected.get(expected.size() - 1) != halved) {
                    expected.add(halved);
                }
            }
        }
        return expected;
    }

    private long filmEndMs() {
        List<MediaSegment> segments = info.getVideoSegments();
        // The end of the last video segment is taken as the film's end, so the list must not be
        // empty.
        return segments.get(segments.size() - 1).getMeasuredBeat().getEndMs();
    }

    private void generateFilm() throws Exception {
        workSpace = film.createWorkSpace();
        info = film.generatePreview(workSpace);
    }

    private boolean prepared() throws InterruptedException {
        controller.prepare(workSpace, view);
        // Returns false if PREPARED is not reached within 10 s; callers assert on it.
        return FilmFixture.playUntil(() -> controller.getPreviewState() == PREPARED, 10_000);
    }

    @Test
    public void preparedFilmPlaysItsClipsAtTheirBeatsToTheEnd() throws Exception {
        generateFilm();
        assertTrue(prepared());

        // Wall-clock time shows whether playback keeps real time rather than running ahead.
        long startedAt = System.currentTimeMillis();
        controller.startIfReady();
        assertTrue(FilmFixture.playUntil(() -> states.contains(IDLE), 20_000));
        long tookMs = System.currentTimeMillis() - startedAt;

        // The exact list also rules out extra events such as ERROR between the expected ones.
        assertEquals(Arrays.asList(PREPARING, PREPARED, PLAYING, FINISHED, IDLE), states);
        assertEquals(clipSoundsFrom(0), sounds);
        // A full play cannot finish sooner than the film's length.
        assertTrue("took " + tookMs, tookMs >= filmEndMs());
        // The photo's picture was loaded for drawing.
        assertFalse(ShadowLog.getLogs().stream().anyMatch(item -> item.msg.startsWith("Load fail")));
    }

    @Test
    public void pausedFilmSeeksAndResumesFromTheNewPosition() throws Exception {
        generateFilm();
        assertTrue(prepared());
        controller.startIfReady();
        // An always-false condition makes playUntil simply run for 1500 ms, letting the film play.
        FilmFixture.playUntil(() -> false, 1500);
        controller.onPause();
        assertEquals(PAUSED, controller.getPreviewState());

        // No clip starts while paused.
        int heard = sounds.size();
        FilmFixture.playUntil(() -> false, 1500);
        assertEquals(heard, sounds.size());

        // To the start of the last clip before the ending. (The host gives every sample the time
        // 0, so a clip entered in its middle would have no samples left to play.)
        List<MediaSegment> segments = info.getVideoSegments();
        // The second-to-last segment, the last one being the ending.
        long seekMs = segments.get(segments.size() - 2).getMeasuredBeat().getStartMs();
        controller.setSeekPosMs(seekMs);
        // Lets the seek take effect for 700 ms; sounds are cleared afterwards so only what plays
        // after the new prepare is compared.
        FilmFixture.playUntil(() -> false, 700);
        sounds.clear();
        assertTrue(prepared());
        // The position is reported in microseconds, so a seek to 4000 ms reads 4,000,000.
        assertEquals(seekMs * 1000, controller.getPreviewPositionUs());

        long startedAt = System.currentTimeMillis();
        controller.startIfReady();
        assertTrue(FilmFixture.playUntil(() -> states.contains(IDLE), 10_000));
        long tookMs = System.currentTimeMillis() - startedAt;

        // The seek takes the controller from PAUSED back through PREPARING and PREPARED before the
        // second start.
        assertEquals(Arrays.asList(PREPARING, PREPARED, PLAYING, PAUSED, PREPARING, PREPARED, PLAYING, FINISHED, IDLE), states);
        assertEquals(clipSoundsFrom(seekMs), sounds);
        // The upper bound shows playback resumed at the seek point: playing from zero would take
        // at least the whole film.
        assertTrue("took " + tookMs, tookMs >= filmEndMs() - seekMs && tookMs < filmEndMs());
    }

    @Test
    public void playInfoWithoutSegmentsEndsInError() throws Exception {
        // Prepares from empty play info alone, with no workspace or view.
        controller.prepare(new MediaPlayInfo());
        assertTrue(FilmFixture.playUntil(() -> controller.getPreviewState() == PreviewState.ERROR, 2000));
    }
}
