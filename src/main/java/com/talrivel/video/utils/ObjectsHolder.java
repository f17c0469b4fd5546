package com.talrivel.video.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Hands objects that cannot go into an Intent (drawables, list entries) from one screen to the next
 * under a key that can. Keys start at 1, so 0 can stand for nothing.
 */
public class ObjectsHolder {
    private static final AtomicLong lastKey = new AtomicLong(0);
    private static final Map<Long, Object> objects = new ConcurrentHashMap<>();

    public static long put(Object object) {
        long key = lastKey.incrementAndGet();
        objects.put(key, object);
        return key;
    }

    /**
     * The object under the key, which is then forgotten; null for an unknown key.
     */
    public static Object getAndRemove(long key) {
        return objects.remove(key);
    }
}
