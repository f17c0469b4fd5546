package com.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * One way of grouping a suggestion flow's media into an event, read from the flow's "groupBy"
 * JSON, e.g. {"unit": "DAY", "minDurationMs": 3600000}: an event is files taken within one
 * calendar unit (here one day) whose time span is at least minDurationMs. Missing values mean a
 * DAY and no minimum span.
 */
public class RangeInfo {

    /**
     * The calendar unit that an event lies in. Weeks start on the locale's first day of week.
     */
    public enum Unit {
        DAY(Calendar.DAY_OF_MONTH),
        WEEK(Calendar.WEEK_OF_YEAR),
        MONTH(Calendar.MONTH),
        YEAR(Calendar.YEAR);

        private final int field;

        Unit(int field) {
            this.field = field;
        }
    }

    private Unit unit = Unit.DAY;
    private long minDurationMs = 0;

    /**
     * The range widened to whole units: from the start of the unit that holds its start to the
     * last millisecond of the unit that holds its end.
     */
    public DateRange getDateRange(DateRange range) {
        return new DateRange(getUnitStart(range.getDateFrom()), getUnitEnd(range.getDateTo()));
    }

    /**
     * The whole unit that holds the date, e.g. for DAY that day from 00:00:00.000 to
     * 23:59:59.999.
     */
    public DateRange getDateRange(EventDate date) {
        return new DateRange(getUnitStart(date.getTime()), getUnitEnd(date.getTime()));
    }

    /**
     * True when a group's time span (its summed gaps) reaches minDurationMs.
     */
    public boolean checkByDuration(long durationMs) {
        return durationMs >= minDurationMs;
    }

    /**
     * True when both dates lie in the same unit, in either order.
     */
    public boolean checkByDates(Date from, Date to) {
        return getUnitStart(from).equals(getUnitStart(to));
    }

    private Unit getUnit() {
        return unit != null ? unit : Unit.DAY;
    }

    private Date getUnitStart(Date date) {
        return unitStart(date).getTime();
    }

    private Date getUnitEnd(Date date) {
        Calendar end = unitStart(date);
        end.add(getUnit().field, 1);
        end.add(Calendar.MILLISECOND, -1);
        return end.getTime();
    }

    private Calendar unitStart(Date date) {
        Calendar calendar = new EventDate(date).clearTime();
        switch (getUnit()) {
            case WEEK:
                int daysIntoWeek = (calendar.get(Calendar.DAY_OF_WEEK) - calendar.getFirstDayOfWeek() + 7) % 7;
                calendar.add(Calendar.DAY_OF_MONTH, -daysIntoWeek);
                break;
            case MONTH:
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                break;
            case YEAR:
                calendar.set(Calendar.DAY_OF_YEAR, 1);
                break;
            default:
                break;
        }
        return calendar;
    }

    @Override
    public String toString() {
        return "RangeInfo{unit=" + getUnit() + ", minDurationMs=" + minDurationMs + "}";
    }
}
