package io.realm;

import java.util.Collections;

/**
 * Stand-in for Realm's {@code io.realm.RealmObject}, the base class of the entities. An object is managed while it is
 * held by the in-memory store of {@link Realm}; then {@link #getRealm()} gives the Realm that stored it.
 */
public abstract class RealmObject {

    /**
     * Set by the store; transient so that serializers of an entity skip it.
     */
    transient Realm realm;

    /**
     * Removes this stored object from the store; it is unmanaged afterwards.
     */
    public void deleteFromRealm() {
        realm.delete(Collections.singletonList(this));
    }

    public boolean isManaged() {
        return realm != null;
    }

    /**
     * Null for an unmanaged object.
     */
    public Realm getRealm() {
        return realm;
    }
}
