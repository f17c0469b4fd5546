package com.utils.executor;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * The cache of sound files and metadata: it creates on a miss, keeps the most recently used
 * entries, and releases what it drops (SoundFile.release) on eviction and on clear.
 */
public class ValueCacheTest {

    @Test
    public void evictsTheLeastRecentlyUsedAndReleasesWhatItDrops() {
        AtomicInteger creates = new AtomicInteger();
        List<String> released = new ArrayList<>();
        ValueCache<String, String> cache = new ValueCache<String, String>(2, key -> {
            creates.incrementAndGet();
            return key.toUpperCase();
        }).onRemove((key, value) -> released.add(value));

        assertEquals("A", cache.get("a"));
        assertEquals("B", cache.get("b"));
        assertEquals("A", cache.get("a"));
        assertEquals(2, creates.get());

        cache.get("c");
        assertEquals(List.of("B"), released);
        cache.get("a");
        assertEquals(3, creates.get());

        cache.clear();
        assertEquals(List.of("B", "C", "A"), released);
        cache.get("a");
        assertEquals("Cleared, so created again", 4, creates.get());
    }
}
