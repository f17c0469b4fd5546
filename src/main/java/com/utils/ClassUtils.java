package com.utils;

import java.lang.reflect.Field;

/**
 * Casts and reflection helpers.
 */
public final class ClassUtils {

    private ClassUtils() {
    }

    /**
     * An unchecked cast to the type that the caller expects.
     */
    @SuppressWarnings("unchecked")
    public static <T> T cast(Object value) {
        return (T) value;
    }

    /**
     * Like cast, and null stays null. With no class to check against, a wrong type shows only
     * where the caller uses the value.
     */
    @SuppressWarnings("unchecked")
    public static <T> T castOrNull(Object value) {
        return value == null ? null : (T) value;
    }

    /**
     * The field declared by cls or one of its superclasses, made accessible.
     *
     * @throws IllegalArgumentException when none of them declares it
     */
    public static Field getClassField(Class<?> cls, String name) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("No field " + name + " in " + cls);
    }

    public static boolean isInstanceOf(Object value, Class<?> cls) {
        return cls != null && cls.isInstance(value);
    }
}
