/*
 * Reads RangeInfo from JSON strings through the shared Gson and checks what it produces.
 * getDateRange snaps an EventDate or a DateRange out to whole calendar units, checkByDates tells
 * whether two dates fall in one unit, and checkByDuration compares a span with minDurationMs.
 * Dates come from at() in local time, so the expected bounds follow the default time zone.
 */
package com.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;

/**
 * The groupBy rules of a suggestion flow, read from JSON as SuggestionFlow holds them, and the
 * DateRange they produce: a group lies within one calendar unit and spans at least minDurationMs.
 */
public class RangeInfoTest {

    /**
     * Goes through ConvertUtils.getGson so the JSON is read the same way the app reads it.
     */
    private static RangeInfo rangeInfo(String json) {
        return ConvertUtils.getGson().fromJson(json, RangeInfo.class);
    }

    /**
     * The month is 1-based here and Calendar's is 0-based, hence month - 1; clear() zeroes seconds
     * and millis so the bounds compare exactly.
     */
    private static Date at(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute);
        return calendar.getTime();
    }

    @Test
    public void dayUnitGroupsWithinOneDay() {
        RangeInfo day = rangeInfo("{\"unit\": \"DAY\", \"minDurationMs\": 3600000}");

        DateRange today = day.getDateRange(new EventDate(at(2024, 3, 5, 15, 30)));
        assertEquals(at(2024, 3, 5, 0, 0), today.getDateFrom());
        // The range ends on the last millisecond before the next midnight: 6 March 00:00 minus 1
        // ms.
        assertEquals(at(2024, 3, 6, 0, 0).getTime() - 1, today.getDateTo().getTime());
        // Both ends are in range.
        assertTrue(today.inRange(at(2024, 3, 5, 0, 0)));
        assertTrue(today.inRange(today.getDateTo()));
        // The next midnight lies outside, so two adjacent days never share an instant.
        assertFalse(today.inRange(at(2024, 3, 6, 0, 0)));
        assertTrue(today.inRange(new EventDate(at(2024, 3, 5, 23, 59))));

        // From a DateRange, the start is snapped down to 1 March 00:00 and the end out to the end
        // of 5 March, which is the same end as today's.
        DateRange flow = day.getDateRange(new DateRange(at(2024, 3, 1, 10, 0), at(2024, 3, 5, 15, 30)));
        assertEquals(at(2024, 3, 1, 0, 0), flow.getDateFrom());
        assertEquals(today.getDateTo(), flow.getDateTo());

        // SuggestionFactory passes a group's last file first.
        assertTrue(day.checkByDates(at(2024, 3, 5, 23, 0), at(2024, 3, 5, 1, 0)));
        // These are only 1.5 h apart, yet they fall on different days, so the check fails.
        assertFalse(day.checkByDates(at(2024, 3, 5, 23, 0), at(2024, 3, 6, 0, 30)));

        // minDurationMs is an inclusive lower bound: 3,599,999 ms is one short of 3,600,000.
        assertFalse(day.checkByDuration(3_599_999));
        assertTrue(day.checkByDuration(3_600_000));
    }

    @Test
    public void defaultsAndLongerUnits() {
        // With no fields set, any duration passes and the start still snaps to midnight.
        RangeInfo none = rangeInfo("{}");
        assertTrue(none.checkByDuration(0));
        assertEquals(at(2024, 3, 5, 0, 0), none.getDateRange(new EventDate(at(2024, 3, 5, 8, 0))).getDateFrom());

        Locale locale = Locale.getDefault();
        // The week start comes from the default locale, so the UK locale is set here and the old
        // one is put back in finally for the other tests.
        Locale.setDefault(Locale.UK);
        try {
            // UK weeks start on Monday: a Sunday belongs to the week that began six days before.
            RangeInfo week = rangeInfo("{\"unit\": \"WEEK\"}");
            // Sunday 10 March maps to Monday 4 March 00:00 through the last millisecond before
            // Monday 11 March.
            DateRange range = week.getDateRange(new EventDate(at(2024, 3, 10, 12, 0)));
            assertEquals(at(2024, 3, 4, 0, 0), range.getDateFrom());
            assertEquals(at(2024, 3, 11, 0, 0).getTime() - 1, range.getDateTo().getTime());
            assertTrue(week.checkByDates(at(2024, 3, 4, 0, 0), at(2024, 3, 10, 23, 59)));
            assertFalse(week.checkByDates(at(2024, 3, 10, 23, 59), at(2024, 3, 11, 0, 0)));
        } finally {
            Locale.setDefault(locale);
        }

        DateRange february = rangeInfo("{\"unit\": \"MONTH\"}").getDateRange(new EventDate(at(2024, 2, 10, 12, 0)));
        assertEquals(at(2024, 2, 1, 0, 0), february.getDateFrom());
        // February 2024 has 29 days, and the range ends 1 ms before 1 March, so the leap day is
        // inside it.
        assertEquals(at(2024, 3, 1, 0, 0).getTime() - 1, february.getDateTo().getTime());
    }
}
