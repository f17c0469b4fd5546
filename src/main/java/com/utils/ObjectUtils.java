package com.utils;

import com.utils.runnable.ObjCallable2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

/**
 * Null-safe equality, hashing, null checks and deep copies.
 */
public final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * True when both are null or a.equals(b).
     */
    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }

    /**
     * An equals(Object) body: the same reference is equal; null, or an object that is not a T
     * (the comparator's parameter type), is not; otherwise comparator decides. So a subclass
     * instance (an entity's proxy, a Uri built another way) is compared like any other T.
     */
    @SuppressWarnings("unchecked")
    public static <T> boolean equals(T self, Object other, ObjCallable2<T, T, Boolean> comparator) {
        if (self == other) return true;
        if (self == null || other == null) return false;
        try {
            return Boolean.TRUE.equals(comparator.call(self, (T) other));
        } catch (ClassCastException e) {
            // T is erased here: the comparator's own cast of other is the type check
            return false;
        }
    }

    /**
     * The hash of the values as Arrays.hashCode gives it (nulls allowed).
     */
    public static int getHashCodeInt(Object... values) {
        return Arrays.hashCode(values);
    }

    public static boolean isNull(Object value) {
        return value == null;
    }

    /**
     * True when every value is non-null.
     */
    public static boolean isNotNull(Object... values) {
        if (values == null) return false;
        for (Object value : values) {
            if (value == null) return false;
        }
        return true;
    }

    /**
     * Returns value, or throws a NullPointerException that names it.
     */
    public static <T> T checkNonNull(T value, String name) {
        if (value == null) {
            throw new NullPointerException(name + " is null");
        }
        return value;
    }

    /**
     * A deep copy made by Java serialization (the effects are Serializable through IEffect, and so
     * are lists of them); null gives null. An object that can't be serialized throws
     * IllegalArgumentException.
     */
    @SuppressWarnings("unchecked")
    public static <T> T clone(T value) {
        if (value == null) return null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject((Serializable) value);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return (T) in.readObject();
            }
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            throw new IllegalArgumentException("Can't clone " + value.getClass().getName(), e);
        }
    }
}
