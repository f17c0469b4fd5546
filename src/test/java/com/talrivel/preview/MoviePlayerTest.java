/*
 * Checks audio-only playback of a single clip under Robolectric. Each test registers a PCM track
 * for a clip path, prepares the player with that one clip, and records two things: the listener
 * callbacks as strings in `events`, and every byte handed to any AudioTrack in `written`. The
 * tests then wait and compare both against what the clip should produce. setUp must set the app
 * context before building the player, and tearDown must unregister the static audio listener so it
 * does not outlive the test.
 */
package com.talrivel.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaFormat;
import android.net.Uri;

import com.utils.PackageUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A clip without an output surface plays its audio only. Robolectric's MediaCodec passes the
 * registered samples through unchanged, so what reaches the AudioTrack is the clip's PCM after the
 * volume curve.
 */
@RunWith(RobolectricTestRunner.class)
public class MoviePlayerTest {
    private static final int SAMPLES = 2048;

    /**
     * Callbacks arrive on the player's threads while the test reads the list, so a concurrent list
     * is needed; its order is what the tests compare.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    /**
     * ShadowAudioTrack listeners are process-wide, and this one runs on the playback thread while
     * the test reads the stream, so both sides lock on `written`.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener audioListener = (track, data, format) -> {
        synchronized (written) {
            written.write(data, 0, data.length);
        }
    };
    private VideoPlayer player;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        PackageUtils.setAppContext(context);
        ShadowAudioTrack.addAudioDataListener(audioListener);
        player = new VideoPlayer();
        player.addVideoListener(new VideoPlayer.VideoListener() {
            @Override
            public void onPrepareFirstFrame(MovieInfo movieInfo) {
                events.add("prepare");
            }

            @Override
            public void onRenderedFirstFrame(MovieInfo movieInfo) {
                events.add("rendered");
            }

            @Override
            public void onReset(MovieInfo movieInfo) {
                events.add("reset");
            }

            @Override
            public void onVideoSizeChanged(MovieInfo movieInfo, int width, int height, int rotate, float frameRate) {
            }
        });
    }

    @After
    public void tearDown() {
        player.release();
        ShadowAudioTrack.removeAudioDataListener(audioListener);
    }

    private MovieInfo clipWithAudio(String name, short sample) {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        // 2048 samples of 2 bytes make 4096 bytes of little-endian 16-bit PCM; at 44100 Hz mono
        // that is about 46 ms of sound.
        ByteBuffer pcm = ByteBuffer.allocate(SAMPLES * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < SAMPLES; i++) {
            pcm.putShort(sample);
        }
        MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()), format, pcm.array());

        MovieInfo clip = new MovieInfo(Uri.fromFile(file), 0, 1_000_000, 0, 1_000_000);
        clip.setSpeedInterpolator(input -> input);
        // A constant volume of 0.5 scales each sample of 1000 to 500, the value checked below.
        clip.setVolumeInterpolator(seconds -> 0.5f);
        player.setMovieInfos(Collections.singletonList(clip));
        player.prepare();
        return clip;
    }

    /**
     * Polls at most 200 times 10 ms, about 2 s, and returns quietly when the time is up, leaving
     * the following assertion to report the failure.
     */
    private static void waitFor(List<String> events, int count) throws InterruptedException {
        for (int i = 0; i < 200 && events.size() < count; i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void playedClipReachesTheAudioTrackAtItsVolumeAndIsResetAtItsEnd() throws Exception {
        clipWithAudio("clip.m4a", (short) 1000);

        assertTrue(player.play(0));
        waitFor(events, 3);

        assertEquals(List.of("prepare", "rendered", "reset"), events);
        byte[] pcm;
        synchronized (written) {
            pcm = written.toByteArray();
        }
        // 4096 bytes means every registered sample reached the track exactly once.
        assertEquals(SAMPLES * 2, pcm.length);
        ByteBuffer samples = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < SAMPLES; i++) {
            assertEquals(500, samples.getShort());
        }
    }

    @Test
    public void clipStoppedBeforeItIsActivatedShowsNothing() throws Exception {
        MovieInfo clip = clipWithAudio("next.m4a", (short) 1000);

        // Started ahead of time: the first buffer waits for the clip to be played.
        player.prepareNext(clip, true);
        waitFor(events, 1);
        assertEquals(List.of("prepare"), events);

        player.stop();
        // Gives the player's threads time to emit anything they still would, so the asserts show
        // that stop kept the clip from rendering or writing sound.
        Thread.sleep(200);
        assertEquals(List.of("prepare"), events);
        assertEquals(0, written.size());
    }
}
