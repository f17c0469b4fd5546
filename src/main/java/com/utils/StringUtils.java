package com.utils;

import java.util.Iterator;
import java.util.Locale;

/**
 * Null-safe string helpers: null counts as empty and equals only null.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence text) {
        return !isEmpty(text);
    }

    /**
     * True when both are null or both hold the same characters.
     */
    public static boolean equals(CharSequence a, CharSequence b) {
        if (a == b) return true;
        if (a == null || b == null || a.length() != b.length()) return false;
        return a.toString().contentEquals(b);
    }

    /**
     * Lexicographic order with null before any string.
     */
    public static int compare(String a, String b) {
        if (a == null) return b == null ? 0 : -1;
        if (b == null) return 1;
        return a.compareTo(b);
    }

    /**
     * False when either is null.
     */
    public static boolean startsWith(String text, String prefix) {
        return text != null && prefix != null && text.startsWith(prefix);
    }

    /**
     * The items' String.valueOf joined with separator, e.g. "a/b/c".
     */
    public static String join(String separator, Iterable<?> items) {
        StringBuilder result = new StringBuilder();
        if (items != null) {
            Iterator<?> iterator = items.iterator();
            while (iterator.hasNext()) {
                result.append(iterator.next());
                if (iterator.hasNext()) result.append(separator);
            }
        }
        return result.toString();
    }

    /**
     * Lower case by the root locale (so "I" stays "i" in every locale); null stays null.
     */
    public static String toLowerCase(String text) {
        return text == null ? null : text.toLowerCase(Locale.ROOT);
    }
}
