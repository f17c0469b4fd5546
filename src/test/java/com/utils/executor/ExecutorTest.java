/*
 * Runs Executor's helpers under Robolectric, and each test checks one rule from the outcome alone.
 * A synchronized list or a latch records what the background workers did, and the shared await
 * helper turns a hang into a failure. UI-thread work is driven by idling the shadow of the main
 * looper, whose clock moves only when a test advances it, so throttle windows are checked to the
 * millisecond.
 */
package com.utils.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The thread rules the app rests on: TranscodeController queues reset() and then the transcode
 * task and needs them in that order, prepareImages waits inside a task for the tasks it started,
 * the throttles run a first call at once and the rest of a burst once, with the newest state, and
 * the type switches take the first matching branch.
 */
@RunWith(RobolectricTestRunner.class)
public class ExecutorTest {

    /**
     * Ten seconds is far above any wait here, so a deadlock or a lost task fails with "timed out"
     * instead of stalling the run.
     */
    private static void await(CountDownLatch latch) throws InterruptedException {
        assertTrue("timed out", latch.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void backgroundTasksRunInSubmissionOrder() throws Exception {
        // Synchronized because the workers append from their own threads.
        List<Integer> order = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch done = new CountDownLatch(12);
        for (int i = 0; i < 12; i++) {
            final int idx = i;
            // Earlier tasks take longer: on a plain pool the later ones would finish first
            Runnable task = () -> {
                // Task 0 sleeps 60 ms and task 11 only 5 ms, so the list comes out as 0 to 11 only
                // if no task overtakes the one before it.
                Executor.sleep((12 - idx) * 5L);
                order.add(idx);
                done.countDown();
            };
            // Even tasks go through runInBackground and odd ones through runInBackgroundAsync, and
            // the single expected order requires both calls to share one queue order.
            if (i % 2 == 0) {
                Executor.runInBackground(task);
            } else {
                Executor.runInBackgroundAsync(task);
            }
        }
        await(done);
        List<Integer> expected = new ArrayList<>();
        for (int i = 0; i < 12; i++) expected.add(i);
        assertEquals(expected, order);
    }

    @Test
    public void aTaskCanWaitForTheTasksItStartedAndRunsInlineWork() throws Exception {
        CountDownLatch finished = new CountDownLatch(1);
        AtomicReference<Thread> inlineThread = new AtomicReference<>();
        AtomicReference<Thread> taskThread = new AtomicReference<>();
        // The outer task blocks on four tasks it queued itself, so it passes only if the executor
        // still runs them while their starter waits; if they do not arrive within 5 seconds,
        // finished never falls and the shared await fails.
        Executor.runInBackgroundAsync(() -> {
            taskThread.set(Thread.currentThread());
            CountDownLatch parts = new CountDownLatch(4);
            for (int i = 0; i < 4; i++) {
                Executor.runInBackgroundAsync(parts::countDown);
            }
            try {
                if (parts.await(5, TimeUnit.SECONDS)) {
                    Executor.runInBackground(() -> inlineThread.set(Thread.currentThread()));
                    finished.countDown();
                }
            } catch (InterruptedException ignored) {
            }
        });
        await(finished);
        // A runInBackground call made from a background task is expected to run inline, on the
        // calling worker, instead of being queued.
        assertSame(taskThread.get(), inlineThread.get());
    }

    @Test
    public void aLongTaskDoesNotHoldBackTheQueueForever() throws Exception {
        // Passes only if the second task starts while the first is still blocked, so queue order
        // must govern when tasks start, not make each wait for the previous one to end.
        CountDownLatch opened = new CountDownLatch(1);
        CountDownLatch firstDone = new CountDownLatch(1);
        // The first task waits for something that only the second one does
        Executor.runInBackgroundAsync(() -> {
            try {
                if (opened.await(5, TimeUnit.SECONDS)) firstDone.countDown();
            } catch (InterruptedException ignored) {
            }
        });
        Executor.runInBackgroundAsync(opened::countDown);
        await(firstDone);
    }

    @Test
    public void throttlesRunTheFirstCallAtOnceAndThenTheNewestOncePerInterval() throws Exception {
        List<String> runs = new ArrayList<>();
        // The first call of a burst runs synchronously on the test's main thread, as the assertion
        // right after shows, and b and c fall inside its 500 ms window.
        Executor.runInUIThreadThrottle(() -> runs.add("a"), "key", 500);
        Executor.runInUIThreadThrottle(() -> runs.add("b"), "key", 500);
        Executor.runInUIThreadThrottle(() -> runs.add("c"), "key", 500);
        assertEquals(List.of("a"), runs);
        // With "a" at clock 0, 499 ms is still inside the window; one more millisecond reaches
        // 500, and only the newest pending call, c, runs, so b is dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertEquals(List.of("a"), runs);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(List.of("a", "c"), runs);

        // c's run opened the next window, so d waits for its end; after a quiet window e runs at once
        Executor.runInUIThreadThrottle(() -> runs.add("d"), "key", 500);
        assertEquals(List.of("a", "c"), runs);
        // c ran at 500, so d runs at 1000 and opens a window to 1500; idling 1000 ms from 500 ends
        // at 1500, where e is called and runs at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Executor.runInUIThreadThrottle(() -> runs.add("e"), "key", 500);
        assertEquals(List.of("a", "c", "d", "e"), runs);

        // The background throttle runs on real threads, so the test waits for c's latch instead of
        // idling a looper, and b is still expected to be dropped.
        List<String> bgRuns = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch last = new CountDownLatch(1);
        Executor.runInBackgroundThrottle(() -> bgRuns.add("a"), "bg", 500);
        Executor.runInBackgroundThrottle(() -> bgRuns.add("b"), "bg", 500);
        Executor.runInBackgroundThrottle(() -> {
            bgRuns.add("c");
            last.countDown();
        }, "bg", 500);
        await(last);
        assertEquals(List.of("a", "c"), bgRuns);
    }

    @Test
    public void backgroundAndUIRunsTheUIPartOnlyWhenTheBackgroundPartSaysTrue() throws Exception {
        List<Boolean> uiRuns = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch bgDone = new CountDownLatch(2);
        // This background part returns false, so its UI part, which would record false, must never
        // run.
        Executor.runInBackgroundAndUI(() -> {
            bgDone.countDown();
            return false;
        }, () -> uiRuns.add(false));
        // This one returns true, and its UI part records whether it ran on the main looper.
        Executor.runInBackgroundAndUI(() -> {
            bgDone.countDown();
            return true;
        }, () -> uiRuns.add(Looper.myLooper() == Looper.getMainLooper()));
        await(bgDone);
        // The UI part is posted from a worker to the main looper, which under Robolectric runs
        // only when idled, so the loop idles it every 10 ms for up to about a second until
        // something is recorded.
        for (int i = 0; i < 100 && uiRuns.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Collections.singletonList(true), uiRuns);
    }

    @Test
    public void syncTasksSkipWhileBusyAndRethrowUnchecked() {
        // doSyncTask is expected to skip the task and return false while the flag is set, to hold
        // the flag set during the task, and to clear it afterwards.
        AtomicBoolean busy = new AtomicBoolean(true);
        AtomicBoolean ran = new AtomicBoolean(false);
        assertFalse(Executor.doSyncTask(busy, () -> ran.set(true)));
        assertFalse(ran.get());

        busy.set(false);
        assertTrue(Executor.doSyncTask(busy, () -> assertTrue(busy.get())));
        assertFalse(busy.get());

        // getSyncTask is expected to wrap the checked IOException in a RuntimeException and still
        // clear the busy flag, and doSafe to swallow the failure and report false.
        try {
            Executor.getSyncTask(busy, () -> {
                throw new IOException("io");
            });
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getCause() instanceof IOException);
        }
        assertFalse(busy.get());
        assertFalse(Executor.doSafe(() -> {
            throw new IOException("io");
        }));
    }

    /**
     * Cube extends Square, so a Cube matches both casts below and only the branch order decides
     * which one fires.
     */
    interface Shape {
    }

    static class Square implements Shape {
    }

    static class Cube extends Square {
    }

    @Test
    public void switchesTakeTheFirstMatchingBranch() {
        List<String> hits = new ArrayList<>();
        // ifCast takes either a consumer of the cast value or a plain Runnable, and only the Cube
        // branch is expected to fire.
        Executor.doWhen(new Cube())
                .ifCast(Cube.class, c -> hits.add("cube"))
                .ifCast(Square.class, () -> hits.add("square"));
        assertEquals(Collections.singletonList("cube"), hits);

        // "text" fails the Integer cast and then passes the startsWith predicate, so Cube is
        // chosen and the later String branch, which would also match, is skipped.
        Shape value = Executor.getWhen("text", Shape.class)
                .ifCast(Integer.class, i -> new Square())
                .ifCase(s -> s.startsWith("t")).then(Cube::new)
                .ifCast(String.class, Square::new)
                .get();
        assertTrue(value instanceof Cube);
        // A Long matches no branch, so get gives null, while getOrThrow throws the exception its
        // supplier makes.
        assertNull(Executor.getWhen(1L, Shape.class).ifCast(String.class, Square::new).get());
        try {
            Executor.getWhen(1L, Shape.class).ifCast(String.class, Square::new)
                    .getOrThrow(() -> new IllegalStateException("none"));
            fail();
        } catch (IllegalStateException expected) {
        }
    }
}
