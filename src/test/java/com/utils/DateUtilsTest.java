package com.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

/**
 * The calendar-day test behind the once-a-day active-user event, and the gap between two files'
 * dates that SuggestionFactory sums.
 */
public class DateUtilsTest {

    private static Date at(int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2024, Calendar.DECEMBER, day, hour, minute);
        return calendar.getTime();
    }

    @Test
    public void sameDayFollowsTheCalendarDay() {
        assertTrue(DateUtils.isSameDay(at(31, 0, 0).getTime(), at(31, 23, 59).getTime()));
        assertFalse(DateUtils.isSameDay(at(30, 23, 59).getTime(), at(31, 0, 1).getTime()));
        // The same day of the year in another year is another day.
        Calendar nextYear = Calendar.getInstance();
        nextYear.setTime(at(31, 12, 0));
        nextYear.add(Calendar.YEAR, 1);
        assertFalse(DateUtils.isSameDay(at(31, 12, 0).getTime(), nextYear.getTimeInMillis()));

        assertEquals(120_000L, DateUtils.getDateDiff(at(31, 0, 2), at(31, 0, 0)));
        assertEquals(120_000L, DateUtils.getDateDiff(at(31, 0, 0), at(31, 0, 2)));
    }
}
