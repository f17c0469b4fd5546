package com.utils;

import java.util.Date;
import java.util.GregorianCalendar;

/**
 * A moment in the default time zone, as the suggestion flows use it.
 */
public class EventDate extends GregorianCalendar {

    /**
     * Now.
     */
    public EventDate() {
        super();
    }

    public EventDate(Date date) {
        super();
        setTime(date);
    }

    /**
     * Moves this to the start (00:00:00.000) of its day and returns this.
     */
    public EventDate clearTime() {
        set(HOUR_OF_DAY, 0);
        set(MINUTE, 0);
        set(SECOND, 0);
        set(MILLISECOND, 0);
        return this;
    }

    /**
     * The moment as Date prints it, e.g. "Sun Jan 07 00:00:00 UTC 2024".
     */
    @Override
    public String toString() {
        return getTime().toString();
    }
}
