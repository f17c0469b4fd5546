/*
 * Checks that AnalyticsManager.sendFa logs an event with its parameters rendered as text.
 * Parameters are typed values, joined strings, floats and exceptions. The event is sent off the
 * test thread, so the test polls Robolectric's log under the FA tag until a matching line appears.
 * The log is cleared before each test so earlier events cannot match.
 */
package com.talrivel.video.managers;

import static org.junit.Assert.assertTrue;

import com.talrivel.video.consts.FA;
import com.utils.PackageUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsManagerTest {

    @Before
    public void setUp() {
        PackageUtils.setAppContext(RuntimeEnvironment.getApplication());
        ShadowLog.clear();
    }

    /**
     * Polls up to 200 times at 10 ms, about 2 s. The trailing comma in the prefix stops a name
     * from matching a longer name that starts with it.
     */
    private static String waitForEvent(String name) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FA")) {
                if (item.msg.startsWith("Logging event: name=" + name + ",")) {
                    return item.msg;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("Event not logged: " + name);
    }

    @Test
    public void eventReachesAnalyticsWithTypedParams() throws InterruptedException {
        AnalyticsManager.sendFa("Parameters_User",
                FA.Parameters.FILES_COUNT.as(3),
                FA.Parameters.DURATION.as(30_500L));
        String event = waitForEvent("Parameters_User");
        assertTrue(event, event.contains("files_count=3"));
        assertTrue(event, event.contains("duration=30500"));
    }

    @Test
    public void severalValuesJoinAndErrorsShowTheirCause() throws InterruptedException {
        // The three strings are joined with underscores, giving first_frame_rate_4.
        AnalyticsManager.sendFa("Rate_app", FA.Rates.ACTION.as("first_frame", "rate", "4"), FA.Rates.RATING.as(4.5f));
        String rate = waitForEvent("Rate_app");
        assertTrue(rate, rate.contains("action=first_frame_rate_4"));
        assertTrue(rate, rate.contains("rating=4.5"));

        // An exception is shown as its simple class name, a colon and its message.
        AnalyticsManager.sendFa("Errors", FA.Errors.EXCEPTION_DOWNLOAD.as(new IOException("timeout")));
        String error = waitForEvent("Errors");
        assertTrue(error, error.contains("exception_download=IOException: timeout"));
    }
}
