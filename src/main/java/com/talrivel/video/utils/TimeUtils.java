package com.talrivel.video.utils;

import android.text.format.DateUtils;

import com.utils.PackageUtils;

public class TimeUtils {

    /**
     * A date as month and day in the device's language, e.g. "March 7"; the year is added when it
     * is not this year.
     */
    public static String formatAsMonthDate(long timeMs) {
        return DateUtils.formatDateTime(PackageUtils.getAppContext(), timeMs, DateUtils.FORMAT_SHOW_DATE);
    }
}
