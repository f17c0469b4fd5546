/*
 * Robolectric tests of the beat timer, with four beats 200 ms apart and the last one ending the
 * film. A start position inside a beat fires the start callback with that beat and an offset into
 * it. Each later beat fires next, and the final marker fires end, which releases a latch the test
 * waits on. stop before any callback is expected to fire nothing, and the timer can then start
 * again.
 */
package com.talrivel.video.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The timer runs on wall-clock time, so the beats here are short.
 */
@RunWith(RobolectricTestRunner.class)
public class ChangeSourceTimerTest {

    /**
     * Thread-safe list, because the end callback counts down a latch that the test thread waits
     * on, so the callbacks run on another thread.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    private static List<BeatInfo> beats() {
        // Three segments at 0, 0.2 and 0.4 s; the film ends at 0.6 s.
        return Arrays.asList(
                new BeatInfo(0f, null),
                new BeatInfo(0.2f, null),
                new BeatInfo(0.4f, null),
                new BeatInfo(0.6f, null));
    }

    private ChangeSourceTimer timer(List<BeatInfo> beats, CountDownLatch finished) {
        ChangeSourceTimer timer = new ChangeSourceTimer(beats);
        timer.setCallbacks(
                beat -> events.add("start " + beat.getBeatMs() + "+" + beat.getStartOffsetMs()),
                beat -> events.add("next " + beat.getBeatMs()),
                () -> {
                    events.add("end");
                    finished.countDown();
                });
        return timer;
    }

    @Test
    public void startsInsideItsBeatThenSwitchesAtEachBeatAndEndsAtTheMarker() throws Exception {
        List<BeatInfo> beats = beats();
        CountDownLatch finished = new CountDownLatch(1);
        ChangeSourceTimer timer = timer(beats, finished);

        long startedAt = System.currentTimeMillis();
        // 300 ms lies in the beat from 200 to 400 ms, hence start at beat 200 with offset 100,
        // then next at 400 and end at the 600 ms marker.
        timer.start(300);
        // A second start while running schedules nothing more.
        timer.start(0);

        assertTrue(finished.await(3, TimeUnit.SECONDS));
        long tookMs = System.currentTimeMillis() - startedAt;
        assertEquals(Arrays.asList("start 200+100", "next 400", "end"), events);
        // After the end, the current beat is the marker object itself, not a copy.
        assertSame(beats.get(3), timer.getCurrentBeatInfo());
        // 500 ms lead, then the end marker 300 ms after the 300 ms start position.
        assertTrue("took " + tookMs, tookMs >= 800);
        timer.release();
    }

    @Test
    public void stopCancelsTheBeatsNotYetReachedAndAllowsANewStart() throws Exception {
        CountDownLatch finished = new CountDownLatch(1);
        ChangeSourceTimer timer = timer(beats(), finished);

        timer.start(0);
        timer.stop();
        // Waits 1.2 s, longer than the whole 600 ms film, to show that nothing fires after stop.
        assertFalse(finished.await(1200, TimeUnit.MILLISECONDS));
        assertTrue(events.isEmpty());

        timer.start(450);
        assertTrue(finished.await(3, TimeUnit.SECONDS));
        // 450 ms lies in the last real beat, from 400 to 600 ms, so the offset is 50 and no next
        // fires before the end.
        assertEquals(Arrays.asList("start 400+50", "end"), events);
        timer.release();
    }
}
