package com.utils;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A set that holds its items weakly: an item that nothing else references is dropped. Not
 * synchronized; callers that share it lock on it.
 */
public class WeakHashSet<E> {

    private final Set<E> items = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Adds item unless an equal one is present; true when it was added.
     */
    public boolean addIfAbsent(E item) {
        return items.add(item);
    }
}
