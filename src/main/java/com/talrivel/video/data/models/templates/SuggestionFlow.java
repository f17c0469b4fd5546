package com.talrivel.video.data.models.templates;

import com.utils.DateRange;
import com.utils.EventDate;
import com.utils.LocationInfo;
import com.utils.RangeInfo;

import java.time.DayOfWeek;
import java.util.Calendar;
import java.util.List;

/**
 * A rule for making a suggested film, read from the configuration, e.g.
 * <pre>
 * {"id": "last_week", "name": "My week",
 *  "period": {"unit": "WEEK", "offset": -1},
 *  "schedule": {"days": ["MONDAY"], "hourFrom": 18, "hourTo": 22},
 *  "minDurationMs": 20000,
 *  "groupBy": [{"unit": "DAY", "minDurationMs": 3600000}],
 *  "locationInfos": [],
 *  "templates": [{"audio": "android.resource://com.talrivel.video/raw/music_upbeat"}]}
 * </pre>
 * period: the media it looks at, counted in whole units from the event date (offset -1 with WEEK is
 * the previous calendar week; count units from there, 1 by default). schedule: the days and the
 * hours [hourFrom, hourTo) in which the flow runs; without one it runs at any time.
 */
public class SuggestionFlow {

    private String id;
    private String name;
    private Period period;
    private Schedule schedule;
    private long minDurationMs;
    private List<RangeInfo> groupBy;
    private List<LocationInfo> locationInfos;
    private BaseTemplates<AudioTemplate> templates;

    private static class Period {
        private RangeInfo.Unit unit = RangeInfo.Unit.DAY;
        private int offset;
        private int count = 1;
    }

    private static class Schedule {
        private List<DayOfWeek> days;
        private int hourFrom = 0;
        private int hourTo = 24;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getMinDurationMs() {
        return minDurationMs;
    }

    public List<RangeInfo> getGroupBy() {
        return groupBy;
    }

    public List<LocationInfo> getLocationInfos() {
        return locationInfos;
    }

    public BaseTemplates<AudioTemplate> getTemplates() {
        return templates;
    }

    /**
     * The media dates the flow looks at for an event at the given date, or null without a period.
     */
    public DateRange getDateRange(EventDate date) {
        if (period == null) {
            return null;
        }
        int field = getCalendarField(period.unit);
        EventDate from = unitStart(date, period.unit);
        from.add(field, period.offset);
        EventDate to = (EventDate) from.clone();
        to.add(field, Math.max(1, period.count));
        to.add(Calendar.MILLISECOND, -1);
        return new DateRange(from.getTime(), to.getTime());
    }

    /**
     * True when the date falls in the schedule: on one of its days (any day when it names none) and
     * within its hours.
     */
    public boolean isActive(EventDate date) {
        if (schedule == null) {
            return true;
        }
        int hour = date.get(Calendar.HOUR_OF_DAY);
        return isScheduledDay(date) && hour >= schedule.hourFrom && hour < schedule.hourTo;
    }

    /**
     * The next start of the schedule after the date (a scheduled day at hourFrom), or null without
     * a schedule.
     */
    public EventDate getNextEventTime(EventDate date) {
        if (schedule == null) {
            return null;
        }
        EventDate next = new EventDate(date.getTime()).clearTime();
        next.set(Calendar.HOUR_OF_DAY, schedule.hourFrom);
        for (int i = 0; i <= 7; i++) {
            if (next.after(date) && isScheduledDay(next)) {
                return next;
            }
            next.add(Calendar.DAY_OF_MONTH, 1);
        }
        return null;
    }

    private boolean isScheduledDay(Calendar date) {
        if (schedule.days == null || schedule.days.isEmpty()) {
            return true;
        }
        // Calendar counts Sunday as 1, DayOfWeek counts Monday as 1
        int calendarDay = date.get(Calendar.DAY_OF_WEEK);
        for (DayOfWeek day : schedule.days) {
            if (day.getValue() % 7 + 1 == calendarDay) {
                return true;
            }
        }
        return false;
    }

    private static int getCalendarField(RangeInfo.Unit unit) {
        switch (unit) {
            case WEEK:
                return Calendar.WEEK_OF_YEAR;
            case MONTH:
                return Calendar.MONTH;
            case YEAR:
                return Calendar.YEAR;
            default:
                return Calendar.DAY_OF_MONTH;
        }
    }

    private static EventDate unitStart(EventDate date, RangeInfo.Unit unit) {
        EventDate start = new EventDate(date.getTime()).clearTime();
        switch (unit) {
            case WEEK:
                start.set(Calendar.DAY_OF_WEEK, start.getFirstDayOfWeek());
                // set() may move forward into the next week: go back to the week that holds date
                if (start.after(date)) {
                    start.add(Calendar.WEEK_OF_YEAR, -1);
                }
                break;
            case MONTH:
                start.set(Calendar.DAY_OF_MONTH, 1);
                break;
            case YEAR:
                start.set(Calendar.DAY_OF_YEAR, 1);
                break;
            default:
                break;
        }
        return start;
    }

    @Override
    public String toString() {
        return "SuggestionFlow{id=" + id + ", name=" + name + "}";
    }
}
