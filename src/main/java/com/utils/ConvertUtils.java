package com.utils;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Unit conversions (us = microseconds, ms = milliseconds, sec = seconds), number parsing, text
 * formatting and the shared Gson instance.
 */
public final class ConvertUtils {

    private ConvertUtils() {
    }

    public static long usToMs(long us) {
        return us / 1000L;
    }

    public static long msToUs(long ms) {
        return ms * 1000L;
    }

    public static float usToSec(long us) {
        return us / 1_000_000f;
    }

    public static float msToSec(long ms) {
        return ms / 1000f;
    }

    /**
     * Rounded to the nearest microsecond, so 1.5f gives 1_500_000.
     */
    public static long secToUs(float sec) {
        return Math.round(sec * 1_000_000d);
    }

    /**
     * Rounded to the nearest millisecond.
     */
    public static long secToMs(float sec) {
        return Math.round(sec * 1000d);
    }

    /**
     * "mm:ss" (the width that the timeline's "00:00" label measures), or "h:mm:ss" from one hour
     * on. Partial seconds are dropped: 61_999 ms gives "01:01".
     */
    public static String formatDuration(long ms) {
        long totalSec = Math.max(ms, 0L) / 1000L;
        long hours = totalSec / 3600L;
        long minutes = (totalSec / 60L) % 60L;
        long seconds = totalSec % 60L;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /**
     * The constant whose ordinal is value, or null when there is none.
     */
    public static <E extends Enum<E>> E getEnumByInt(Class<E> enumClass, int value) {
        return getEnumByInt(enumClass, value, null);
    }

    /**
     * The constant whose ordinal is value, or def when there is none.
     */
    public static <E extends Enum<E>> E getEnumByInt(Class<E> enumClass, int value, E def) {
        E[] values = enumClass.getEnumConstants();
        return value >= 0 && value < values.length ? values[value] : def;
    }

    private static volatile Gson gson;

    /**
     * The shared Gson. ClassTypeAdapterFactory writes an "@type" tag for classes marked with
     * {@link StoreType} and reads it back, so a field declared as an interface (an
     * EffectInterpolator) comes back as the class that was written. A Uri is stored as its string
     * and a File as its path.
     */
    public static Gson getGson() {
        Gson result = gson;
        if (result == null) {
            synchronized (ConvertUtils.class) {
                result = gson;
                if (result == null) {
                    gson = result = new GsonBuilder()
                            .registerTypeAdapterFactory(new ClassTypeAdapterFactory())
                            .registerTypeHierarchyAdapter(Uri.class, new UriAdapter().nullSafe())
                            .registerTypeHierarchyAdapter(File.class, new FileAdapter().nullSafe())
                            .create();
                }
            }
        }
        return result;
    }

    private static final class UriAdapter extends TypeAdapter<Uri> {
        @Override
        public void write(JsonWriter out, Uri value) throws IOException {
            out.value(value.toString());
        }

        @Override
        public Uri read(JsonReader in) throws IOException {
            return Uri.parse(in.nextString());
        }
    }

    private static final class FileAdapter extends TypeAdapter<File> {
        @Override
        public void write(JsonWriter out, File value) throws IOException {
            out.value(value.getPath());
        }

        @Override
        public File read(JsonReader in) throws IOException {
            return new File(in.nextString());
        }
    }

    /**
     * The date in the default locale's medium style, e.g. "Jan 5, 2024".
     */
    public static String getLocaleDate(Date date) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(date);
    }

    /**
     * part as a whole percentage of total (rounded down); 0 when total is 0.
     */
    public static int getPercent(int part, int total) {
        return total == 0 ? 0 : (int) (part * 100L / total);
    }

    /**
     * 0 for null or text that is not an int.
     */
    public static int parseInt(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * 0 for null or text that is not a long.
     */
    public static long parseLong(String value) {
        return strToLong(value, 0L);
    }

    /**
     * def for null or text that is not a long.
     */
    public static long strToLong(String value, long def) {
        try {
            return value == null ? def : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
