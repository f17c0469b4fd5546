package com.utils.runnable;

/**
 * A function of one object.
 */
public interface ObjCallable<T, R> {
    R call(T obj);
}
