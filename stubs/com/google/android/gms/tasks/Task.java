/*
 * Stand-in for Google Play services' Task (com.google.android.gms.tasks), which Maven Central does
 * not serve. Only what the app calls: a finished or running asynchronous result.
 */
package com.google.android.gms.tasks;

public abstract class Task<TResult> {

    public abstract boolean isComplete();

    public abstract boolean isSuccessful();

    public abstract TResult getResult();

    public abstract Exception getException();
}
