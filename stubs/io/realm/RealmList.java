package io.realm;

import java.util.ArrayList;

/**
 * Stand-in for Realm's {@code io.realm.RealmList}: the list type of an entity's to-many field. In the in-memory store a
 * managed list is the stored list itself.
 */
public class RealmList<E> extends ArrayList<E> {

    public RealmList() {
    }

    /**
     * The first element; throws IndexOutOfBoundsException when the list is empty.
     */
    public E first() {
        return get(0);
    }
}
