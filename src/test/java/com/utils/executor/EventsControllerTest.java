/*
 * Exercises EventsController's static registry. onReceiveEvent and onReceiveEventAsync register a
 * holder for an owner and an event class, sendEvent delivers to the matching holders, resume and
 * pause gate the UI holders, and unregisterHolder and unregisterByClass remove them. The registry
 * outlives each test, so every test makes its own owner object and sends its own events.
 */
package com.utils.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The event bus as the screens use it: their holders deliver on the UI thread only between
 * onResume and onPause, background holders (TranscodeController's thumbnail listener) are active
 * at once and can filter and fire once, and a holder whose owner is gone is dropped.
 */
@RunWith(RobolectricTestRunner.class)
public class EventsControllerTest {

    /**
     * Ping carries a value so a test can tell which event arrived; Other is a second class for
     * checking removal by class.
     */
    static class Ping implements IBroadcastEvent {
        final String value;

        Ping(String value) {
            this.value = value;
        }
    }

    static class Other implements IBroadcastEvent {
    }

    @Test
    public void uiHolderGetsEventsOnlyWhileResumed() throws Exception {
        Object owner = new Object();
        List<String> got = new ArrayList<>();
        IEventHolder holder = EventsController.onReceiveEvent(owner, Ping.class, (e, o) -> got.add(e.value));

        // Sent from the test's main thread, the event is delivered at once: got is checked without
        // idling the looper.
        EventsController.sendEvent(new Ping("paused at start"));
        EventsController.resumeEvents(holder);
        EventsController.sendEvent(new Ping("resumed"));
        EventsController.pauseEvents(holder);
        EventsController.sendEvent(new Ping("paused again"));
        assertEquals(Collections.singletonList("resumed"), got);

        // Sent from a worker, it reaches the holder on the main thread
        EventsController.resumeEvents(holder);
        Thread sender = new Thread(() -> EventsController.sendEvent(new Ping("from worker")));
        sender.start();
        // After join the list still holds one item, and only idling the main looper delivers the
        // worker's event, so delivery is posted to the main thread.
        sender.join();
        assertEquals(1, got.size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("resumed", "from worker"), got);
        // Removes the holder so it doesn't stay in the static registry after this test.
        EventsController.unregisterHolder(owner);
    }

    @Test
    public void asyncHolderIsActiveAtOnceFiltersAndReceivesOnce() throws Exception {
        Object owner = new Object();
        List<String> got = Collections.synchronizedList(new ArrayList<>());
        AtomicReference<Thread> thread = new AtomicReference<>();
        CountDownLatch delivered = new CountDownLatch(1);
        // The filter passes only values starting with "ok", and receiveOnce stops delivery after
        // the first accepted event. "other uri" is skipped and "ok 2" never arrives.
        EventsController.onReceiveEventAsync(owner, Ping.class, (e, o) -> {
            got.add(e.value);
            thread.set(Thread.currentThread());
            delivered.countDown();
        }).setOnAcceptEvent((e, o) -> e.value.startsWith("ok")).receiveOnce();

        EventsController.sendEvent(new Ping("other uri"));
        EventsController.sendEvent(new Ping("ok 1"));
        EventsController.sendEvent(new Ping("ok 2"));
        // The latch waits for the first delivery; the sleep then gives any second delivery time to
        // show before the list is checked.
        assertTrue(delivered.await(5, TimeUnit.SECONDS));
        Thread.sleep(200);
        assertEquals(Collections.singletonList("ok 1"), got);
        // The async callback runs off the main thread.
        assertNotSame(Looper.getMainLooper().getThread(), thread.get());
    }

    @Test
    public void unregisterByClassKeepsTheOwnersOtherHolders() {
        Object owner = new Object();
        AtomicInteger pings = new AtomicInteger();
        AtomicInteger others = new AtomicInteger();
        // resume() makes each holder active at once; both holders share one owner.
        EventsController.onReceiveEvent(owner, Ping.class, (e, o) -> pings.incrementAndGet()).resume();
        EventsController.onReceiveEvent(owner, Other.class, (e, o) -> others.incrementAndGet()).resume();

        EventsController.unregisterByClass(owner, Ping.class);
        EventsController.sendEvent(new Ping("x"));
        EventsController.sendEvent(new Other());
        assertEquals(0, pings.get());
        assertEquals(1, others.get());

        // unregisterHolder drops every holder left for the owner, so Other is no longer counted.
        EventsController.unregisterHolder(owner);
        EventsController.sendEvent(new Other());
        assertEquals(1, others.get());
    }

    @Test
    public void holderWhoseOwnerIsGoneIsDropped() throws Exception {
        AtomicInteger count = new AtomicInteger();
        Object owner = new Object();
        // Only the registry could still reach the holder once these locals are set to null.
        EventHolder<Ping, Object> holder = EventsController.onReceiveEvent(owner, Ping.class, (e, o) -> count.incrementAndGet()).resume();
        WeakReference<Object> ownerRef = new WeakReference<>(owner);
        WeakReference<Object> holderRef = new WeakReference<>(holder);
        owner = null;
        holder = null;
        collect(ownerRef);

        // The send after the owner has been collected must not reach the callback, and afterwards
        // the holder must be collectable, so the registry has let go of it.
        EventsController.sendEvent(new Ping("late"));
        assertEquals(0, count.get());
        collect(holderRef);
        assertNull("the registry still holds the holder", holderRef.get());
    }

    /**
     * Tries up to 50 times, about a second in all, because System.gc is only a request and may not
     * clear the reference on the first call.
     */
    private static void collect(WeakReference<?> ref) throws InterruptedException {
        for (int i = 0; i < 50 && ref.get() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
    }
}
