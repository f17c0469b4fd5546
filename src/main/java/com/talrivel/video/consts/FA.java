package com.talrivel.video.consts;

import android.os.Bundle;

import java.util.Locale;

/**
 * The parameters of the analytics events, grouped by the event they belong to. A parameter is
 * named after its constant in lower case ("viewed_notification") and made with its value:
 * {@code FA.Suggestions.GENERATED.as(name)}.
 */
public final class FA {

    private FA() {
    }

    /**
     * A parameter's name with a way to give it a value.
     */
    public interface Key {
        String name();

        /**
         * One value keeps its kind (a whole number, a fraction, a flag or a text); several values,
         * such as a screen and an action, are joined with "_" into one text; an error becomes its
         * class and message.
         */
        default Param as(Object... values) {
            Object value;
            if (values == null || values.length == 0) {
                value = null;
            } else if (values.length == 1) {
                value = toValue(values[0]);
            } else {
                StringBuilder text = new StringBuilder();
                for (Object v : values) {
                    if (text.length() > 0) text.append('_');
                    text.append(toValue(v));
                }
                value = text.toString();
            }
            return new Param(name().toLowerCase(Locale.ROOT), value);
        }
    }

    private static Object toValue(Object value) {
        if (value instanceof Throwable) {
            Throwable t = (Throwable) value;
            return t.getClass().getSimpleName() + ": " + t.getMessage();
        }
        return value;
    }

    public static final class Param {
        private final String name;
        private final Object value;

        private Param(String name, Object value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public Object getValue() {
            return value;
        }
    }

    /**
     * The parameters as an event's Bundle: whole numbers as long, fractions as double, anything else
     * as text.
     */
    public static Bundle createFor(Param... params) {
        Bundle bundle = new Bundle();
        for (Param param : params) {
            Object value = param.getValue();
            if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
                bundle.putLong(param.getName(), ((Number) value).longValue());
            } else if (value instanceof Float || value instanceof Double) {
                bundle.putDouble(param.getName(), ((Number) value).doubleValue());
            } else {
                bundle.putString(param.getName(), String.valueOf(value));
            }
        }
        return bundle;
    }

    /** "Active": once a day. */
    public enum Active implements Key {GOOGLE, ACTIVE}

    /** "Suggestions": suggested films. */
    public enum Suggestions implements Key {VIEWED_APPLICATION, VIEWED_NOTIFICATION, GENERATED, SAVED, SHARED}

    /** "Rate_app": the rating prompt. */
    public enum Rates implements Key {ACTION, RATING}

    /** "Errors". */
    public enum Errors implements Key {EXCEPTION_DOWNLOAD, DURATION_DIFFERENCE}

    /** "User_Flow" and "Suggestion_Flow": the steps of making a film. */
    public enum Flow implements Key {ACTION}

    /** "Styles_User" and "Styles_Suggestions": the music chosen. */
    public enum Styles implements Key {TEMPLATE}

    /** "Parameters_User" and "Parameters_Suggestions": the film made. */
    public enum Parameters implements Key {FILES_COUNT, VIDEO_VS_TOTAL, DURATION}
}
