package io.realm.internal;

/**
 * Stand-in for Realm's generated-proxy interface {@code io.realm.internal.RealmObjectProxy}. The in-memory store keeps
 * the entity classes themselves, so no object implements it and the entities' constructors skip the call.
 */
public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
