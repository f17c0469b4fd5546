package com.utils.runnable;

/**
 * Gives a value; unlike {@link java.util.concurrent.Callable} it throws no checked exception.
 */
public interface ValueCallable<V> {
    V call();
}
