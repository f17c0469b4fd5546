package com.utils.executor;

import com.utils.runnable.ObjRunnable;
import com.utils.runnable.ValueCallable;

/**
 * A lazily built value: the factory runs on the first {@link #get()}, and {@link #reset()} drops
 * the value so that the next get() builds it again. A null from the factory counts as built.
 * Thread-safe.
 */
public class SuspendValue<T> {
    private final ValueCallable<T> factory;
    private T value;
    private boolean hasValue;

    public SuspendValue(ValueCallable<T> factory) {
        this.factory = factory;
    }

    public static <T> SuspendValue<T> of(ValueCallable<T> factory) {
        return new SuspendValue<>(factory);
    }

    public synchronized T get() {
        if (!hasValue) {
            value = factory.call();
            hasValue = true;
        }
        return value;
    }

    /** Sets the value as if built. */
    public synchronized void set(T value) {
        this.value = value;
        this.hasValue = true;
    }

    public synchronized boolean hasValue() {
        return hasValue;
    }

    public void reset() {
        reset(null);
    }

    /** Drops the value; the releaser, if any, gets the old value when there was a non-null one. */
    public void reset(ObjRunnable<T> releaser) {
        T old;
        synchronized (this) {
            old = value;
            value = null;
            hasValue = false;
        }
        if (releaser != null && old != null) {
            releaser.run(old);
        }
    }
}
