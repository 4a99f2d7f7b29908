package com.welbefen.kit;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * "Now" and "today" as text, for the step counter. today, getToday and getTodayString give the
 * same day key ("yyyy-MM-dd"), which the stored step records start with.
 */
public class DateUtils2 {

    private static final String DAY_PATTERN = "yyyy-MM-dd";

    public static String format(SimpleDateFormat format) {
        return format.format(new Date());
    }

    public static String formatNow(SimpleDateFormat format) {
        return format.format(new Date());
    }

    public static String formatCurrentDate(SimpleDateFormat format) {
        return format.format(new Date());
    }

    public static String today() {
        return new SimpleDateFormat(DAY_PATTERN).format(new Date());
    }

    public static String getToday() {
        return today();
    }

    public static String getTodayString() {
        return today();
    }
}
