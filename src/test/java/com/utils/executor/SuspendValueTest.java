/*
 * Checks SuspendValue's life cycle: the factory runs on the first get only, and reset clears the
 * value and passes it to an optional releaser. The next get then builds the value afresh, and a
 * value stored with set is dropped by reset in the same way.
 */
package com.utils.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * The lazy value behind players, shaders and timers: built once, also when the factory gives null
 * (MovieInfo's decoder), and built again after reset, which hands the old value to its releaser.
 */
public class SuspendValueTest {

    @Test
    public void buildsOnceAndRebuildsAfterReset() {
        AtomicInteger builds = new AtomicInteger();
        // The counter shows how many times the factory ran, and the built string carries that
        // count.
        SuspendValue<String> value = new SuspendValue<>(() -> "v" + builds.incrementAndGet());
        assertFalse(value.hasValue());
        assertEquals("v1", value.get());
        assertEquals("v1", value.get());
        assertEquals(1, builds.get());

        List<String> released = new ArrayList<>();
        value.reset(released::add);
        assertFalse(value.hasValue());
        assertEquals(List.of("v1"), released);
        assertEquals("v2", value.get());

        value.set("given");
        // A reset without a releaser discards "given" without handing it anywhere, so the call
        // below finds nothing.
        value.reset();
        value.reset(released::add);
        assertEquals("A second reset has nothing to release", List.of("v1"), released);
    }

    @Test
    public void aNullFromTheFactoryCountsAsBuilt() {
        AtomicInteger builds = new AtomicInteger();
        SuspendValue<Object> value = SuspendValue.of(() -> {
            builds.incrementAndGet();
            return null;
        });
        assertNull(value.get());
        assertNull(value.get());
        // hasValue is true after a null build, so the built state is tracked apart from the value
        // itself.
        assertTrue(value.hasValue());
        assertEquals(1, builds.get());
    }
}
