package com.utils.runnable;

/**
 * An action that takes two objects.
 */
public interface ObjRunnable2<A, B> {
    void run(A a, B b);
}
