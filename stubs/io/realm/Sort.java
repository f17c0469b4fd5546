package io.realm;

/**
 * Stand-in for Realm's {@code io.realm.Sort}: the order of one sort field of a {@link RealmQuery}.
 */
public enum Sort {
    ASCENDING,
    DESCENDING
}
