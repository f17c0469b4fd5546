package com.utils.executor;

import com.utils.runnable.ObjCallable;
import com.utils.runnable.ObjRunnable2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * A cache that creates a missing value with the creator on {@link #get(Object)}. With a maximum
 * size it keeps the most recently used entries; an entry that leaves the cache (by eviction or
 * {@link #clear()}) is handed to the onRemove action. A null value is not kept.
 * <p>
 * By default values are created under the cache's lock, one at a time. With
 * {@code asyncCreate(true)} they are created outside it, so values for different keys can be
 * created at the same time; a get() for a key that is being created waits for that creation.
 */
public class ValueCache<K, V> {
    private final int maxSize;
    private final ObjCallable<K, V> creator;
    private ObjRunnable2<K, V> onRemove;
    private boolean asyncCreate;
    private final List<Map.Entry<K, FutureTask<V>>> evicted = new ArrayList<>();
    private final Set<FutureTask<V>> creating = new HashSet<>();
    private final LinkedHashMap<K, FutureTask<V>> values;

    public ValueCache(ObjCallable<K, V> creator) {
        this(Integer.MAX_VALUE, creator);
    }

    public ValueCache(int maxSize, ObjCallable<K, V> creator) {
        this.maxSize = maxSize;
        this.creator = creator;
        this.values = new LinkedHashMap<K, FutureTask<V>>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, FutureTask<V>> eldest) {
                if (size() > ValueCache.this.maxSize) {
                    evicted.add(eldest);
                    return true;
                }
                return false;
            }
        };
    }

    public ValueCache<K, V> onRemove(ObjRunnable2<K, V> onRemove) {
        this.onRemove = onRemove;
        return this;
    }

    public ValueCache<K, V> asyncCreate(boolean asyncCreate) {
        this.asyncCreate = asyncCreate;
        return this;
    }

    public V get(K key) {
        FutureTask<V> task;
        boolean create = false;
        boolean orphan = false;
        List<Map.Entry<K, FutureTask<V>>> removed;
        synchronized (values) {
            task = values.get(key);
            if (task == null) {
                task = new FutureTask<>(() -> creator.call(key));
                if (asyncCreate) {
                    creating.add(task);
                }
                values.put(key, task);
                create = true;
                if (!asyncCreate) {
                    task.run();
                }
            }
            removed = takeEvicted();
        }
        release(removed);
        if (create && asyncCreate) {
            task.run();
            synchronized (values) {
                creating.remove(task);
                orphan = values.get(key) != task;
            }
        }
        V value;
        try {
            value = task.get();
        } catch (ExecutionException e) {
            forget(key, task);
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new RuntimeException(cause);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
        if (value == null) {
            forget(key, task);
        }
        ObjRunnable2<K, V> action = onRemove;
        if (orphan && value != null && action != null) {
            action.run(key, value);
        }
        return value;
    }

    /** Empties the cache, handing each value to onRemove. */
    public void clear() {
        List<Map.Entry<K, FutureTask<V>>> removed;
        synchronized (values) {
            removed = new ArrayList<>(values.entrySet());
            removed.removeIf(entry -> creating.contains(entry.getValue()));
            values.clear();
        }
        release(removed);
    }

    private void forget(K key, FutureTask<V> task) {
        synchronized (values) {
            if (values.get(key) == task) {
                values.remove(key);
            }
        }
    }

    private List<Map.Entry<K, FutureTask<V>>> takeEvicted() {
        if (evicted.isEmpty()) {
            return null;
        }
        List<Map.Entry<K, FutureTask<V>>> removed = new ArrayList<>(evicted);
        removed.removeIf(entry -> creating.contains(entry.getValue()));
        evicted.clear();
        return removed;
    }

    /** Hands finished values to onRemove; one still being created is left to its creator. */
    private void release(List<Map.Entry<K, FutureTask<V>>> removed) {
        ObjRunnable2<K, V> action = onRemove;
        if (removed == null || action == null) {
            return;
        }
        for (Map.Entry<K, FutureTask<V>> entry : removed) {
            FutureTask<V> task = entry.getValue();
            if (!task.isDone()) {
                continue;
            }
            try {
                V value = task.get();
                if (value != null) {
                    action.run(entry.getKey(), value);
                }
            } catch (ExecutionException | InterruptedException e) {
                // The creation failed, so there is nothing to release
            }
        }
    }
}
