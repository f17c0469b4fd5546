package com.utils;

/**
 * Builds "Name{a=1, b=2}". A part added with an empty name shows its value alone.
 */
public final class ToStringBuilder {

    private final StringBuilder text = new StringBuilder();
    private boolean hasParts;

    private ToStringBuilder(String name) {
        text.append(name).append('{');
    }

    /**
     * The name is a String as given, a Class's simple name, or the simple name of an object's
     * class.
     */
    public static ToStringBuilder of(Object nameOrClassOrInstance) {
        String name;
        if (nameOrClassOrInstance instanceof String) {
            name = (String) nameOrClassOrInstance;
        } else if (nameOrClassOrInstance instanceof Class) {
            name = ((Class<?>) nameOrClassOrInstance).getSimpleName();
        } else {
            name = nameOrClassOrInstance == null ? "null" : nameOrClassOrInstance.getClass().getSimpleName();
        }
        return new ToStringBuilder(name);
    }

    public ToStringBuilder add(String name, Object value) {
        if (hasParts) text.append(", ");
        if (name != null && !name.isEmpty()) text.append(name).append('=');
        text.append(value);
        hasParts = true;
        return this;
    }

    @Override
    public String toString() {
        return text.toString() + '}';
    }
}
