package com.utils;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Logging over {@link android.util.Log}. A message is given as parts that are joined only when the
 * level is enabled for the tag. A tag made by {@link #getTag(Class, Level)} carries its own minimum
 * level; a trailing {@link Throwable} among the parts is logged with its stack trace.
 */
public final class Log {

    public enum Level {
        VERBOSE(android.util.Log.VERBOSE),
        DEBUG(android.util.Log.DEBUG),
        INFO(android.util.Log.INFO),
        WARN(android.util.Log.WARN),
        ERROR(android.util.Log.ERROR);

        private final int priority;

        Level(int priority) {
            this.priority = priority;
        }
    }

    /** Minimum level of every tag that has one; other tags log everything. */
    private static final Map<String, Level> tagLevels = new ConcurrentHashMap<>();

    private Log() {
    }

    public static String getTag(Class<?> cls) {
        if (cls == null) return "null";
        String name = cls.getSimpleName();
        if (name.isEmpty()) {
            // Anonymous class: its binary name without the package, e.g. "Outer$1"
            name = cls.getName().substring(cls.getName().lastIndexOf('.') + 1);
        }
        return name;
    }

    public static String getTag(Class<?> cls, Level minLevel) {
        String tag = getTag(cls);
        tagLevels.put(tag, minLevel);
        return tag;
    }

    /** A String is a tag already, a Class gives its name, any other object the name of its class. */
    public static String getTag(Object obj) {
        if (obj instanceof String) return (String) obj;
        if (obj instanceof Class) return getTag((Class<?>) obj);
        return obj == null ? "null" : getTag(obj.getClass());
    }

    public static String getTag(Object baseOrTag, String sub) {
        return getTag(baseOrTag) + "." + sub;
    }

    public static void v(String tag, Object... parts) {
        print(Level.VERBOSE, tag, parts);
    }

    public static void d(String tag, Object... parts) {
        print(Level.DEBUG, tag, parts);
    }

    public static void i(String tag, Object... parts) {
        print(Level.INFO, tag, parts);
    }

    public static void w(String tag, Object... parts) {
        print(Level.WARN, tag, parts);
    }

    public static void e(String tag, Object... parts) {
        print(Level.ERROR, tag, parts);
    }

    public static void e(String tag, Throwable t) {
        print(Level.ERROR, tag, new Object[]{t});
    }

    /** Runs the block, which only logs, when debug logging is on. */
    public static void log(Runnable block) {
        if (isEnabled(null, Level.DEBUG)) {
            block.run();
        }
    }

    public static String msg(Object... parts) {
        return join(parts, parts == null ? 0 : parts.length);
    }

    public static String format(String format, Object... args) {
        return String.format(Locale.US, format, args);
    }

    private static boolean isEnabled(String tag, Level level) {
        Level min = tag == null ? null : tagLevels.get(tag);
        return min == null || level.ordinal() >= min.ordinal();
    }

    private static void print(Level level, String tag, Object[] parts) {
        if (!isEnabled(tag, level)) return;
        int count = parts == null ? 0 : parts.length;
        Throwable t = null;
        if (count > 0 && parts[count - 1] instanceof Throwable) {
            t = (Throwable) parts[count - 1];
            count--;
        }
        String msg = join(parts, count);
        if (t != null) {
            msg = (msg.isEmpty() ? "" : msg + "\n") + android.util.Log.getStackTraceString(t);
        }
        android.util.Log.println(level.priority, String.valueOf(tag), msg);
    }

    private static String join(Object[] parts, int count) {
        if (parts == null) return "null";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(parts[i]);
        }
        return sb.toString();
    }
}
