package com.utils.runnable;

/**
 * An action that takes one object.
 */
public interface ObjRunnable<T> {
    void run(T obj);
}
