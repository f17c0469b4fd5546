package com.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * A span of time from dateFrom to dateTo, both included.
 */
public class DateRange {

    private final Date dateFrom;
    private final Date dateTo;

    public DateRange(Date dateFrom, Date dateTo) {
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
    }

    public Date getDateFrom() {
        return dateFrom;
    }

    public Date getDateTo() {
        return dateTo;
    }

    /**
     * True when date lies between dateFrom and dateTo, ends included; false for null.
     */
    public boolean inRange(Date date) {
        return date != null && !date.before(dateFrom) && !date.after(dateTo);
    }

    public boolean inRange(Calendar date) {
        return date != null && inRange(date.getTime());
    }

    @Override
    public String toString() {
        return "[" + dateFrom + " - " + dateTo + "]";
    }
}
