package com.utils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class whose JSON (see {@link ClassTypeAdapterFactory}) carries its class name in an
 * "@type" field, so that a field declared with a supertype reads back as this class. Subclasses
 * of a marked class are marked too.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface StoreType {
}
