/*
 * Exports a fixture film through TranscodeController and checks the stage order, the output file
 * with its cover, the mixed sound's volumes, and the error when a source file is gone. setUp
 * registers a larger audio encoder, builds the workspace and its preview, and subscribes to export
 * events. At the start of the audio stage the handler serves the export's temporary files; at its
 * end it keeps the mixed samples. exported() starts an export and plays until a COMPLETE or ERROR
 * event has arrived.
 */
package com.talrivel.video.transcoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.talrivel.video.FilmFixture;
import com.talrivel.video.TestMedia;
import com.talrivel.video.core.MediaSegment;
import com.talrivel.video.project.WorkSpace;
import com.talrivel.video.transcoder.TranscodeController.TranscodeStage;
import com.utils.executor.EventsController;

import org.jcodec.movtool.MetadataEditor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Exports the three-file film. The host's codecs pass samples through, so the sound track that the
 * export mixes is plain PCM in its temporary file's samples.
 */
@RunWith(RobolectricTestRunner.class)
public class TranscodeControllerTest {
    private static final int COVER_ART = 1668249202; // 'covr'
    /**
     * One shared controller; its stage is read after each export.
     */
    private final TranscodeController controller = TranscodeController.getInstance();
    /**
     * The handler adds events while stages() iterates on the test thread; iteration works on a
     * snapshot and never throws ConcurrentModificationException.
     */
    private final List<TranscodeController.TranscodeEvent> events = new CopyOnWriteArrayList<>();
    private FilmFixture film;
    private WorkSpace workSpace;
    /**
     * Written by the event handler and read by the test thread, hence volatile.
     */
    private volatile byte[] mixedSound;

    @Before
    public void setUp() throws Exception {
        // Real encoders take the input size asked for; the host's default buffers are 512 bytes.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(16384, 16384, (in, out) -> out.put(in)));
        film = new FilmFixture();
        workSpace = film.createWorkSpace();
        film.generatePreview(workSpace);
        // The handler gets the test instance as its second argument and reaches fields through it;
        // being registered under this, it is removed by unregisterHolder(this) in tearDown, and
        // resume() starts delivery.
        EventsController.onReceiveEvent(this, TranscodeController.TranscodeEvent.class, (event, test) -> {
            test.events.add(event);
            File target = workSpace.getVideoFile();
            // The mix is written next to the video as "tmpa_" plus its name: film.mp4 gives
            // tmpa_film.mp4.
            File sound = new File(target.getParentFile(), "tmpa_" + target.getName());
            // Progress is compared exactly with 0 and 1, the values at the start and end of the
            // audio stage.
            if (event.getStage() == TranscodeStage.TRANSCODE_AUDIO && event.getProgress() == 0) {
                // The temporary files as the merge reads them (the host's extractor reads no file);
                // the export has made the workspace visible, so they are in its final folder now.
                TestMedia.serveExport(target);
            } else if (event.getStage() == TranscodeStage.TRANSCODE_AUDIO && event.getProgress() == 1) {
                try {
                    // Track 0's samples are kept as the mix file stands when the audio stage
                    // reports progress 1.
                    test.mixedSound = TestMedia.samples(sound, 0);
                } catch (Exception e) {
                    // The handler cannot throw checked exceptions, so failures are wrapped.
                    throw new IllegalStateException(e);
                }
            }
        }).resume();
    }

    @After
    public void tearDown() {
        EventsController.unregisterHolder(this);
    }

    private boolean exported() throws InterruptedException {
        // The wait that follows covers any part of the export that runs after transcode returns.
        controller.transcode(workSpace);
        // Until the last stage's event has reached the test, with all the events before it.
        return FilmFixture.playUntil(() -> stages().contains(TranscodeStage.COMPLETE)
                || stages().contains(TranscodeStage.ERROR), 30_000);
    }

    private List<TranscodeStage> stages() {
        List<TranscodeStage> stages = new ArrayList<>();
        for (TranscodeController.TranscodeEvent event : events) {
            // Consecutive events of one stage collapse into one entry: VIDEO, VIDEO, AUDIO, VIDEO
            // gives VIDEO, AUDIO, VIDEO.
            if (stages.isEmpty() || stages.get(stages.size() - 1) != event.getStage()) {
                stages.add(event.getStage());
            }
        }
        return stages;
    }

    /**
     * How often each sample value occurs in the mixed sound.
     */
    private Map<Short, Integer> mixedSoundValues() {
        Map<Short, Integer> counts = new TreeMap<>();
        // Samples are signed 16-bit little-endian; an odd last byte is left uncounted.
        ByteBuffer pcm = ByteBuffer.wrap(mixedSound).order(ByteOrder.LITTLE_ENDIAN);
        while (pcm.remaining() >= 2) {
            // Adds 1 to the count for that value, or starts it at 1.
            counts.merge(pcm.getShort(), 1, Integer::sum);
        }
        return counts;
    }

    private List<MediaSegment> segmentsOf(String fileName) {
        List<MediaSegment> result = new ArrayList<>();
        for (MediaSegment segment : workSpace.getMediaPlayInfo().getVideoSegments()) {
            // Matched by the URI's last path segment, the file name, so every segment cut from
            // that clip is found.
            if (fileName.equals(segment.getMediaInfo().getUri().getLastPathSegment())) {
                result.add(segment);
            }
        }
        return result;
    }

    @Test
    public void exportRunsItsStagesAndMakesTheFilmWithItsCoverAtTheWorkspaceVideoPath() throws Exception {
        assertTrue(exported());

        assertEquals(TranscodeStage.COMPLETE, controller.getTranscodeStage());
        // In order of their first event (the reset each export starts with sends NONE).
        List<TranscodeStage> stages = firstAppearances(stages());
        stages.remove(TranscodeStage.NONE);
        assertEquals(Arrays.asList(TranscodeStage.STARTING, TranscodeStage.PREPARE, TranscodeStage.TRANSCODE_VIDEO,
                TranscodeStage.TRANSCODE_AUDIO, TranscodeStage.MERGE, TranscodeStage.COMPLETE), stages);
        float videoProgress = 0;
        for (TranscodeController.TranscodeEvent event : events) {
            if (event.getStage() == TranscodeStage.TRANSCODE_VIDEO) {
                videoProgress = Math.max(videoProgress, event.getProgress());
            }
        }
        // The highest video progress must reach exactly 1, showing the stage ran to its end.
        assertEquals(1f, videoProgress, 0f);

        File film = workSpace.getVideoFile();
        assertTrue(film.length() > 0);
        // The output's metadata holds a cover art entry.
        assertNotNull(MetadataEditor.createFrom(film).getItunesMeta().get(COVER_ART));
        // A finished export clears the workspace's draft state.
        assertFalse(workSpace.isDraft());
    }

    private static List<TranscodeStage> firstAppearances(List<TranscodeStage> stages) {
        List<TranscodeStage> result = new ArrayList<>();
        for (TranscodeStage stage : stages) {
            // Keeps the order of first appearance: NONE, STARTING, PREPARE, STARTING gives NONE,
            // STARTING, PREPARE.
            if (!result.contains(stage)) {
                result.add(stage);
            }
        }
        return result;
    }

    @Test
    public void exportMixesEachClipsSoundAtItsVolumeAndNotThatOfClipsAtAnotherSpeed() throws Exception {
        for (MediaSegment segment : segmentsOf("clip1.mp4")) {
            // The other sounds are expected at half their value; clip1 at a quarter and not at
            // half shows its own volume was used: with CLIP1_SOUND 8000 the mix holds 2000, not
            // 4000.
            segment.getVolumeEffect().setVolume(0.25f);
        }
        for (MediaSegment segment : segmentsOf("clip2.mp4")) {
            segment.getSpeedEffect().setSpeedRate(2f);
        }

        assertTrue(exported());

        Map<Short, Integer> sounds = mixedSoundValues();
        assertTrue(sounds.containsKey((short) (FilmFixture.CLIP1_SOUND / 4)));
        assertFalse(sounds.containsKey((short) (FilmFixture.CLIP1_SOUND / 2)));
        // Sped-up clips are exported without their sound, whatever its volume.
        assertFalse(sounds.containsKey((short) (FilmFixture.CLIP2_SOUND / 2)));
        assertTrue(sounds.containsKey((short) (FilmFixture.BLANK_SOUND / 2)));
        assertTrue(sounds.containsKey((short) (FilmFixture.ENDING_SOUND / 2)));
    }

    @Test
    public void exportOfAFilmWhoseFileIsGoneEndsInError() throws Exception {
        // With the first content's file deleted, the export has to fail.
        assertTrue(new File(film.contents.get(0).getPath()).delete());

        assertTrue(exported());

        assertEquals(TranscodeStage.ERROR, controller.getTranscodeStage());
        // ERROR is the last event received, with nothing after it.
        assertEquals(TranscodeStage.ERROR, events.get(events.size() - 1).getStage());
        // No partial video is left at the workspace's path.
        assertFalse(workSpace.getVideoFile().exists());
    }
}
