package com.welbefen.kit;

import android.content.Context;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers. The server sends and takes times as ISO 8601 text (for example
 * "2016-05-03T10:20:30.000+08:00"); the kit keeps times as epoch milliseconds in text, and shows
 * them in the patterns of the mx_date_format_* strings.
 */
public class DateUtils {

    /**
     * Pattern of getCurrentDateTime, parseDateTime and secondsBetweenStrings.
     */
    private static final String DATE_TIME_PATTERN = "yyyy-M-d HH:mm:ss";

    /**
     * Reads a server time (ISO 8601, or epoch milliseconds in text) and gives it in the pattern,
     * or as epoch milliseconds in text when the pattern is null. Null or empty input gives it back
     * unchanged, and so does text that is no time.
     */
    public static String formatDateString(String date, String pattern) {
        if (date == null || date.trim().length() == 0) {
            return date;
        }
        long millis;
        try {
            millis = toMillis(date.trim());
        } catch (IllegalArgumentException e) {
            return date;
        }
        if (pattern == null) {
            return String.valueOf(millis);
        }
        return new SimpleDateFormat(pattern).format(new Date(millis));
    }

    private static long toMillis(String date) {
        if (date.matches("\\d+")) {
            return Long.parseLong(date);
        }
        return ISODateTimeFormat.dateTimeParser().withOffsetParsed().parseDateTime(date).getMillis();
    }

    /**
     * The time as ISO 8601 text with milliseconds and the local offset.
     */
    public static String formatIso8601(long millis) {
        return ISODateTimeFormat.dateTime().print(new DateTime(millis));
    }

    /**
     * The time as ISO 8601 text to the minute, with the local offset.
     */
    public static String formatIsoMinutes(long millis) {
        return new DateTime(millis).toString("yyyy-MM-dd'T'HH:mmZZ");
    }

    /**
     * Reads the text in the pattern and gives it as ISO 8601 text for the server; text that does
     * not fit the pattern gives null.
     */
    public static String parseDateWithPattern(String pattern, String date) {
        try {
            Date parsed = new SimpleDateFormat(pattern).parse(date);
            return formatIso8601(parsed.getTime());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Now, as "yyyy-M-d HH:mm:ss".
     */
    public static String getCurrentDateTime() {
        return new SimpleDateFormat(DATE_TIME_PATTERN).format(new Date());
    }

    /**
     * Epoch milliseconds of a "yyyy-M-d HH:mm:ss" text; 0 when it does not fit.
     */
    public static long parseDateTime(String dateTime) {
        try {
            return new SimpleDateFormat(DATE_TIME_PATTERN).parse(dateTime).getTime();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Seconds from the second time to the first, both "yyyy-M-d HH:mm:ss": positive while the
     * first is later.
     */
    public static int secondsBetweenStrings(String first, String second) {
        return (int) ((parseDateTime(first) - parseDateTime(second)) / 1000);
    }

    /**
     * Milliseconds from start to end.
     */
    public static int differenceMillis(long end, long start) {
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, end - start));
    }

    /**
     * A time for lists: the clock time for today, month and day within this year, otherwise the
     * full date.
     */
    public static String formatRelativeDate(Context context, long millis) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(millis);
        String pattern;
        if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR)) {
            pattern = "HH:mm";
        } else if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)) {
            pattern = context.getString(R.string.mx_date_format_m_d);
        } else {
            pattern = context.getString(R.string.mx_date_format_y_m_d);
        }
        return new SimpleDateFormat(pattern).format(then.getTime());
    }
}
