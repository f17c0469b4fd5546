package io.realm;

/**
 * Stand-in for Realm's {@code io.realm.RealmChangeListener}: called on the looper thread that registered it, after a
 * committed write (or when an async query has loaded).
 */
public interface RealmChangeListener<T> {
    void onChange(T t);
}
