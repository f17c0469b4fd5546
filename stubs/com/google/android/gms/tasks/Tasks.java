/*
 * Stand-in for Google Play services' Tasks (com.google.android.gms.tasks), which Maven Central does
 * not serve. Only what the app and the other stand-ins call: a task already failed, and waiting for
 * a task's result.
 */
package com.google.android.gms.tasks;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class Tasks {

    private Tasks() {
    }

    public static <TResult> Task<TResult> forException(Exception exception) {
        return new Task<TResult>() {
            @Override
            public boolean isComplete() {
                return true;
            }

            @Override
            public boolean isSuccessful() {
                return false;
            }

            @Override
            public TResult getResult() {
                throw new IllegalStateException("Task failed", exception);
            }

            @Override
            public Exception getException() {
                return exception;
            }
        };
    }

    /**
     * Waits for the task; its result, or its failure as an ExecutionException.
     */
    public static <TResult> TResult await(Task<TResult> task) throws ExecutionException, InterruptedException {
        while (!task.isComplete()) {
            Thread.sleep(10);
        }
        return getResult(task);
    }

    public static <TResult> TResult await(Task<TResult> task, long timeout, TimeUnit unit)
            throws ExecutionException, InterruptedException, TimeoutException {
        long end = System.nanoTime() + unit.toNanos(timeout);
        while (!task.isComplete()) {
            if (System.nanoTime() > end) {
                throw new TimeoutException("Timed out waiting for Task");
            }
            Thread.sleep(10);
        }
        return getResult(task);
    }

    private static <TResult> TResult getResult(Task<TResult> task) throws ExecutionException {
        if (task.isSuccessful()) {
            return task.getResult();
        }
        throw new ExecutionException(task.getException());
    }
}
