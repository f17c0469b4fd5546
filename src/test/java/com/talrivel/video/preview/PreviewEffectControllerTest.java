/*
 * Drives the singleton PreviewEffectController through fetching a music sample from a local
 * HttpServer and then playing it. setUp serves a 200,000-byte sample in two halves, plus a path
 * that answers 404, and collects every EffectPlayerEvent. states() folds those events into the
 * sequence of distinct states. The success test checks the downloaded file's size, the uri on
 * every event and the progress bounds, then plays the file. The failure test checks that the state
 * falls back to NONE and that a toast shows the server's reason.
 */
package com.talrivel.video.preview;

import static com.talrivel.video.preview.PreviewEffectController.EffectPlayerState.NONE;
import static com.talrivel.video.preview.PreviewEffectController.EffectPlayerState.PLAY_READY_TO_START;
import static com.talrivel.video.preview.PreviewEffectController.EffectPlayerState.PLAY_RESUMED;
import static com.talrivel.video.preview.PreviewEffectController.EffectPlayerState.PREPARE_FINISHED;
import static com.talrivel.video.preview.PreviewEffectController.EffectPlayerState.PREPARE_PROGRESS;
import static com.talrivel.video.preview.PreviewEffectController.EffectPlayerState.PREPARE_STARTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.sun.net.httpserver.HttpServer;
import com.talrivel.video.FilmFixture;
import com.talrivel.video.data.models.effects.AudioEffect;
import com.talrivel.video.data.models.templates.AudioTemplate;
import com.talrivel.video.loaders.ResourceLoader;
import com.talrivel.video.loaders.ResourceType;
import com.talrivel.video.preview.PreviewEffectController.EffectPlayerEvent;
import com.talrivel.video.preview.PreviewEffectController.EffectPlayerState;
import com.utils.ConvertUtils;
import com.utils.PackageUtils;
import com.utils.executor.EventsController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Music samples are fetched from a small HTTP server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class PreviewEffectControllerTest {
    /**
     * Sent as the response length; the tests compare progress totals and the downloaded file's
     * length with it.
     */
    private static final int SAMPLE_SIZE = 200_000;

    private final PreviewEffectController controller = PreviewEffectController.getInstance();
    private final List<EffectPlayerEvent> events = new CopyOnWriteArrayList<>();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        PackageUtils.setAppContext(RuntimeEnvironment.getApplication());
        // Port 0 takes any free port; remoteTrack reads the chosen one back from the server
        // address.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/music/sample.wav", exchange -> {
            // The declared length lets the client report a total of SAMPLE_SIZE for its progress.
            exchange.sendResponseHeaders(200, SAMPLE_SIZE);
            try (OutputStream out = exchange.getResponseBody()) {
                // Half, then a pause that lets the progress of the first half reach the screen:
                // the progress of a load's last part may not, as its receiver goes when it ends.
                out.write(new byte[SAMPLE_SIZE / 2]);
                out.flush();
                Thread.sleep(300);
                out.write(new byte[SAMPLE_SIZE / 2]);
            } catch (InterruptedException e) {
                // Wrapped because the handler may only throw IOException.
                throw new IOException(e);
            }
        });
        server.createContext("/music/gone.wav", exchange -> {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        EventsController.onReceiveEvent(this, EffectPlayerEvent.class, (event, test) -> test.events.add(event)).resume();
    }

    @After
    public void tearDown() throws Exception {
        // Resets the singleton, then gives it 200 ms to send its last events before the receiver
        // is unregistered.
        controller.reset();
        FilmFixture.playUntil(() -> false, 200);
        EventsController.unregisterHolder(this);
        server.stop(0);
    }

    private AudioEffect remoteTrack(String path) {
        String url = "http://localhost:" + server.getAddress().getPort() + path;
        // Builds the template from JSON whose audio field is this server's URL, so each test talks
        // only to its own server.
        return new AudioEffect(ConvertUtils.getGson().fromJson(
                "{\"id\": \"remote\", \"name\": \"Remote\", \"group\": \"calm\", \"audio\": \"" + url + "\"}",
                AudioTemplate.class));
    }

    private List<EffectPlayerState> states() {
        List<EffectPlayerState> states = new ArrayList<>();
        for (EffectPlayerEvent event : events) {
            // Collapses consecutive repeats, so STARTED, PROGRESS, PROGRESS, FINISHED becomes
            // STARTED, PROGRESS, FINISHED.
            if (states.isEmpty() || states.get(states.size() - 1) != event.getPlayerState()) {
                states.add(event.getPlayerState());
            }
        }
        return states;
    }

    @Test
    public void remoteSampleIsDownloadedWithProgressThenPlays() throws Exception {
        AudioEffect track = remoteTrack("/music/sample.wav");
        // The local uri the download is expected to land at, worked out from the remote uri before
        // anything is fetched.
        Uri loaded = ResourceLoader.getResourceUri(track.getAudioUri(), ResourceType.AUDIO_RESOURCE);

        controller.previewEffect(track);
        assertTrue(FilmFixture.playUntil(() -> states().contains(PLAY_READY_TO_START), 10_000));

        // The whole body reached the file, across the pause between halves.
        assertEquals(SAMPLE_SIZE, new File(loaded.getPath()).length());
        for (EffectPlayerEvent event : events) {
            assertEquals(loaded, event.getUri());
            // Only progress events carry a total and a count to check.
            if (event.getPlayerState() == PREPARE_PROGRESS) {
                assertEquals(SAMPLE_SIZE, event.getTotal());
                assertTrue(event.getProgress() <= event.getTotal());
            }
        }

        // Playback is started by the local uri the events reported.
        controller.play(loaded);
        assertTrue(FilmFixture.playUntil(() -> states().contains(PLAY_RESUMED), 2000));
        assertEquals(Arrays.asList(PREPARE_STARTED, PREPARE_PROGRESS, PREPARE_FINISHED, PLAY_READY_TO_START, PLAY_RESUMED),
                states());
    }

    @Test
    public void sampleThatTheServerRefusesIsDroppedWithItsMessage() throws Exception {
        AudioEffect track = remoteTrack("/music/gone.wav");
        Uri loaded = ResourceLoader.getResourceUri(track.getAudioUri(), ResourceType.AUDIO_RESOURCE);

        controller.previewEffect(track);
        assertTrue(FilmFixture.playUntil(() -> states().contains(NONE), 10_000));

        // A refusal goes straight from PREPARE_STARTED to NONE, with no progress or finish event.
        assertEquals(Arrays.asList(PREPARE_STARTED, NONE), states());
        assertEquals(NONE, controller.getStateFor(loaded));
        // "Not Found" is the standard HTTP reason phrase for 404; the toast may appear after the
        // state change, so it is polled for up to a second.
        assertTrue(FilmFixture.playUntil(() -> "Not Found".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 1000));
    }
}
