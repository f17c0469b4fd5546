package com.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * MediaController keys a day's place by new EventDate(created).clearTime(): every time of one day
 * must give the same key, and another day another key.
 */
public class EventDateTest {

    private static Date at(int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2024, Calendar.MARCH, day, hour, minute);
        return calendar.getTime();
    }

    @Test
    public void clearTimeGivesOneKeyPerDay() {
        Map<EventDate, String> places = new HashMap<>();
        places.put(new EventDate(at(5, 15, 30)).clearTime(), "Lisbon");

        assertEquals("Lisbon", places.get(new EventDate(at(5, 0, 0)).clearTime()));
        assertEquals("Lisbon", places.get(new EventDate(at(5, 23, 59)).clearTime()));
        assertNull(places.get(new EventDate(at(6, 0, 0)).clearTime()));
        assertEquals(at(5, 0, 0), new EventDate(at(5, 12, 45)).clearTime().getTime());
    }
}
