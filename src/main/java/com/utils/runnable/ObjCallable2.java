package com.utils.runnable;

/**
 * A function of two objects.
 */
public interface ObjCallable2<A, B, R> {
    R call(A a, B b);
}
