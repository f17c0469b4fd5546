/*
 * Checks SuggestionFlow, parsed from JSON with the app's shared Gson. One test loads the bundled
 * flows and checks what each must have. The others build single flows from small JSON snippets and
 * trace period ranges and weekly schedules against fixed 2024 dates. Ranges are compared as Dates
 * or read back through EventDate calendar fields. The app context must be set before each test
 * because the bundled template loader reads app resources.
 */
package com.talrivel.video.data.models.templates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talrivel.video.data.loaders.DefaultTemplateLoader;
import com.utils.ConvertUtils;
import com.utils.DateRange;
import com.utils.EventDate;
import com.utils.PackageUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class SuggestionFlowTest {

    @Before
    public void setUp() {
        PackageUtils.setAppContext(RuntimeEnvironment.getApplication());
    }

    private static SuggestionFlow parse(String json) {
        return ConvertUtils.getGson().fromJson(json, SuggestionFlow.class);
    }

    /**
     * Builds a time at minute 30 of the given hour; month is a zero-based Calendar constant, so
     * Calendar.MARCH is used rather than 3.
     */
    private static EventDate at(int year, int month, int day, int hour) {
        return new EventDate(new GregorianCalendar(year, month, day, hour, 30).getTime());
    }

    /**
     * Wraps one end of a range as an EventDate so its calendar fields can be read.
     */
    private static EventDate date(DateRange range, boolean from) {
        return new EventDate(from ? range.getDateFrom() : range.getDateTo());
    }

    @Test
    public void bundledFlowsParseWithTheirTemplates() {
        SuggestionFlows flows = ConvertUtils.getGson().fromJson(
                DefaultTemplateLoader.getInstance().getString("SUGGESTION_FLOWS"), SuggestionFlows.class);

        // The bundled string holds three flows. Each must have a positive minimum duration, at
        // least one template whose audio is an android.resource URI, and exactly one group-by
        // entry.
        assertEquals(3, flows.size());
        for (SuggestionFlow flow : flows) {
            assertTrue(flow.getId(), flow.getMinDurationMs() > 0);
            assertFalse(flow.getId(), flow.getTemplates().isEmpty());
            assertTrue(flow.getId(), flow.getTemplates().get(0).getAudio().toString().startsWith("android.resource://"));
            assertEquals(flow.getId(), 1, flow.getGroupBy().size());
        }
    }

    @Test
    public void periodCountsWholeUnitsBackFromTheEventDate() {
        // Wednesday 2024-03-13, 10:30
        EventDate event = at(2024, Calendar.MARCH, 13, 10);

        // Counting back 3 days from March 13 gives March 10 00:00 up to March 12 23:59:59.999, so
        // the event day itself is not included.
        DateRange days = parse("{\"period\": {\"unit\": \"DAY\", \"offset\": -3, \"count\": 3}}").getDateRange(event);
        assertEquals(at(2024, Calendar.MARCH, 10, 0).clearTime().getTime(), days.getDateFrom());
        EventDate lastDay = date(days, false);
        assertEquals(12, lastDay.get(Calendar.DAY_OF_MONTH));
        assertEquals(23, lastDay.get(Calendar.HOUR_OF_DAY));
        assertEquals(999, lastDay.get(Calendar.MILLISECOND));

        // A MONTH period with offset -1 and no count covers all of February, from the 1st to the
        // 29th.
        DateRange month = parse("{\"period\": {\"unit\": \"MONTH\", \"offset\": -1}}").getDateRange(event);
        assertEquals(at(2024, Calendar.FEBRUARY, 1, 0).clearTime().getTime(), month.getDateFrom());
        // 2024 is a leap year
        assertEquals(29, date(month, false).get(Calendar.DAY_OF_MONTH));

        // The previous week starts on the locale's first day of the week, ends before the event,
        // and holds March 6.
        DateRange week = parse("{\"period\": {\"unit\": \"WEEK\", \"offset\": -1}}").getDateRange(event);
        EventDate weekStart = date(week, true);
        assertEquals(weekStart.getFirstDayOfWeek(), weekStart.get(Calendar.DAY_OF_WEEK));
        assertTrue(week.getDateTo().before(event.getTime()));
        assertTrue(week.inRange(at(2024, Calendar.MARCH, 6, 12)));
        // 7 × 24 × 3600 × 1000 − 1 = 604,799,999 ms: the range runs from its first millisecond to
        // its last, both included.
        assertEquals(7 * 24 * 3600_000L - 1, week.getDateTo().getTime() - week.getDateFrom().getTime());

        // A flow with no period has no date range.
        assertNull(parse("{\"id\": \"no_period\"}").getDateRange(event));
    }

    @Test
    public void scheduleGivesActiveHoursAndTheNextStart() {
        // Active on Mondays and Thursdays, from hour 10 up to hour 22.
        SuggestionFlow flow = parse("{\"schedule\": {\"days\": [\"MONDAY\", \"THURSDAY\"], \"hourFrom\": 10, \"hourTo\": 22}}");

        // Monday 2024-03-11
        assertTrue(flow.isActive(at(2024, Calendar.MARCH, 11, 10)));
        // 22:30 on Monday is past hourTo, so the flow is inactive.
        assertFalse(flow.isActive(at(2024, Calendar.MARCH, 11, 22)));
        // Tuesday is not a scheduled day, so noon does not count.
        assertFalse(flow.isActive(at(2024, Calendar.MARCH, 12, 12)));

        // Tuesday evening: the next start is Thursday at 10:00
        EventDate next = flow.getNextEventTime(at(2024, Calendar.MARCH, 12, 20));
        assertEquals(new GregorianCalendar(2024, Calendar.MARCH, 14, 10, 0).getTime(), next.getTime());
        // Thursday 10:30 is after that day's start: the next is Monday
        next = flow.getNextEventTime(at(2024, Calendar.MARCH, 14, 10));
        assertEquals(new GregorianCalendar(2024, Calendar.MARCH, 18, 10, 0).getTime(), next.getTime());

        // A flow with no schedule is active at any hour and has no next start, so getNextEventTime
        // returns null.
        SuggestionFlow always = parse("{\"id\": \"always\"}");
        assertTrue(always.isActive(at(2024, Calendar.MARCH, 12, 3)));
        assertNull(always.getNextEventTime(at(2024, Calendar.MARCH, 12, 3)));
    }
}
