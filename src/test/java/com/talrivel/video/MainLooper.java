package com.talrivel.video;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * Runs the main thread's clock on in 50 ms steps, letting the app's background threads work in
 * between, as the screens' tests need.
 */
public final class MainLooper {
    private static final long STEP_MS = 50;

    private MainLooper() {
    }

    public static void runFor(Duration duration) {
        for (long ms = 0; ms < duration.toMillis(); ms += STEP_MS) {
            step();
        }
    }

    /**
     * Runs until the supplier gives a value, and returns it; fails when the limit passes first.
     */
    public static <T> T runUntil(Supplier<T> result, Duration limit) {
        for (long ms = 0; ms < limit.toMillis(); ms += STEP_MS) {
            T value = result.get();
            if (value != null) {
                return value;
            }
            step();
        }
        T value = result.get();
        assertNotNull("nothing after " + limit, value);
        return value;
    }

    public static boolean runUntil(BooleanSupplier condition, Duration limit) {
        return runUntil(() -> condition.getAsBoolean() ? Boolean.TRUE : null, limit);
    }

    private static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
