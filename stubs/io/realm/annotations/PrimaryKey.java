package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for Realm's {@code io.realm.annotations.PrimaryKey}: the field whose value identifies a stored object, so
 * that {@code Realm.insertOrUpdate} and {@code copyToRealmOrUpdate} update the object with the same key.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
