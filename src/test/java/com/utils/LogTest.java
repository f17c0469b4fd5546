package com.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.util.List;

/**
 * A tag made with a minimum level (AniLogoView's) keeps the lower levels quiet, and a trailing
 * Throwable is logged with its stack trace.
 */
@RunWith(RobolectricTestRunner.class)
public class LogTest {

    static class Quiet {
    }

    @Test
    public void tagWithMinimumLevelDropsLowerLevelsAndThrowableIsPrinted() {
        String tag = Log.getTag(Quiet.class, Log.Level.ERROR);
        ShadowLog.clear();
        Log.d(tag, "hidden ", 1);
        Log.w(tag, "hidden too");
        Log.e(tag, "failed: ", "x", new IOException("disk"));

        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag(tag);
        assertEquals(1, items.size());
        assertEquals(android.util.Log.ERROR, items.get(0).type);
        assertTrue(items.get(0).msg, items.get(0).msg.startsWith("failed: x\n"));
        assertTrue(items.get(0).msg, items.get(0).msg.contains("java.io.IOException: disk"));
    }
}
