package com.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * Date arithmetic in the default time zone.
 */
public final class DateUtils {

    private DateUtils() {
    }

    /**
     * The time between the two dates in milliseconds, whichever comes first.
     */
    public static long getDateDiff(Date first, Date second) {
        return Math.abs(first.getTime() - second.getTime());
    }

    /**
     * True when both times fall on the same calendar day.
     */
    public static boolean isSameDay(long firstMs, long secondMs) {
        Calendar first = Calendar.getInstance();
        first.setTimeInMillis(firstMs);
        Calendar second = Calendar.getInstance();
        second.setTimeInMillis(secondMs);
        return first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
                && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
    }
}
