/*
 * Converts between epoch milliseconds and ISO-8601 style text, and reports the default time zone's
 * offset. getTime parses a base date-time as UTC, then applies any fractional seconds and numeric
 * offset that a regex matches in the leftover text. The format methods render milliseconds in UTC,
 * in a dash-separated file-name form, or in local time with a colon in the offset. The formatters
 * are shared static SimpleDateFormat objects, which hold mutable state, so concurrent callers need
 * outside synchronization.
 */
package com.mivatec.global_utils;

import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static methods to convert time formats into each other and to get the
 * localdate timezone offset.
 */
public class TimeConverter {
    private final static String TAG = TimeConverter.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * The 'Z' is a literal that is printed but never computed, so the static block must set UTC
     * for the suffix to be correct.
     */
    private static final SimpleDateFormat ISO_8601_DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    private static final SimpleDateFormat ISO_8601_DATE_FILE_FORMAT = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

    private static final SimpleDateFormat ISO_8601_BASE = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    /**
     * Group 1 is an optional fraction such as .25, and groups 2 to 4 are the sign, hours and
     * minutes of an offset. A bare Z or no suffix leaves groups 2 to 4 null.
     */
    private static final Pattern ISO_8601_EXTRAS = Pattern.compile("^(\\.\\d+)?(?:Z|([+-])(\\d{2}):(\\d{2}))?$");

    private static final SimpleDateFormat ISO_8601_DATE_TIME_FORMAT_LOCAL_TIMEZONE = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ") {
        // The Z pattern prints the offset as +0200; inserting a colon two characters from the end
        // turns it into +02:00.
        public StringBuffer format(Date date, StringBuffer toAppendTo, java.text.FieldPosition pos) {
            StringBuffer sb = super.format(date, toAppendTo, pos);
            return sb.insert(sb.length() - 2, ':');
        }
    };

    static {
        // Only these three formatters are set to UTC; the local-timezone formatter keeps the
        // default zone.
        ISO_8601_DATE_TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
        ISO_8601_DATE_FILE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
        ISO_8601_BASE.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public static long getTime(String xmlDateTime) {
        ParsePosition pos = new ParsePosition(0);
        // ParsePosition lets parsing stop after the seconds without failing and leaves the index
        // at the start of the remaining suffix.
        Date date = ISO_8601_BASE.parse(xmlDateTime, pos);
        if (date == null)
            throw new IllegalArgumentException(
                    "Invalid XML dateTime value: " + xmlDateTime + " (at position " + pos.getErrorIndex() + ")");

        // The whole remainder must match, so any text after the offset is rejected.
        Matcher m = ISO_8601_EXTRAS.matcher(xmlDateTime.substring(pos.getIndex()));
        if (!m.matches())
            throw new IllegalArgumentException("Invalid XML dateTime value: " + xmlDateTime);

        long time = date.getTime();
        String secFracs = m.group(1);
        if (secFracs != null)
            time += (long) (Float.parseFloat(secFracs) * 1000);
        String offsetSign = m.group(2);						// Extract timezone
        String offsetHours = m.group(3);
        String offsetMinutes = m.group(4);

        // With a Z or no suffix, the base UTC value is returned unchanged.
        if (offsetSign == null || offsetHours == null || offsetMinutes == null)	// If any timezone info is missing
            return time;
        boolean plusOffset = offsetSign.equals("+");		// Figure out the sign of timezone offset
        int offset1 = Integer.parseInt(offsetHours);
        int offset2 = Integer.parseInt(offsetMinutes);
        // Hours above 14 or minutes above 59 are rejected; 14 hours is the largest offset in use.
        if (offset1 > 14 || offset2 > 59)
            throw new IllegalArgumentException("Bad timezone: " + xmlDateTime);

        // For +05:30, (5*60+30)*60000 = 19,800,000 ms. It is subtracted because that local time is
        // ahead of UTC.
        long offset = ((long) offset1 * 60 + (long) offset2) * 60000L;
        if (plusOffset) time -= offset;	// Do the correction
        else time += offset;

        return time;
    }

    public static String formatFileDateTimeIso8601(long timeInMillis) {
        // Gives a UTC stamp with dashes only, without milliseconds or zone, which suits file
        // names.
        return ISO_8601_DATE_FILE_FORMAT.format(timeInMillis);
    }

    public static String formatDateTimeIso8601(long timeInMillis) {
        return ISO_8601_DATE_TIME_FORMAT.format(timeInMillis);
    }

    public static String formatDateTimeIso8601LocalTimezone(long timeInMillis) {
        String time;
        try {
            // If formatting fails, the fallback is the UTC form, which ends in Z instead of an
            // offset.
            time = ISO_8601_DATE_TIME_FORMAT_LOCAL_TIMEZONE.format(timeInMillis);
        } catch (Exception e) {
            e.printStackTrace();// fall back to UTC
            time = ISO_8601_DATE_TIME_FORMAT.format(timeInMillis);
        }
        return time;
    }

    public static long getLocalDateOffset() {
        TimeZone tz = TimeZone.getDefault();
        Locale locale = Locale.getDefault();
        GregorianCalendar d = new GregorianCalendar(locale);
        d.setTimeZone(tz);
        // The calendar starts at the current instant. In a UTC+1 zone during summer time, the sum
        // is 3,600,000 + 3,600,000 = 7,200,000 ms.
        long currentOffset = d.get(Calendar.ZONE_OFFSET) + d.get(Calendar.DST_OFFSET);
        return currentOffset; // millis
    }

    public static long getLocalDateOffset(long timeInMillis) {
        TimeZone tz = TimeZone.getDefault();
        Locale locale = Locale.getDefault();
        GregorianCalendar d = new GregorianCalendar(tz, locale);
        // Gives the same sum for the given instant, so daylight saving is judged at that time
        // rather than now.
        d.setTimeInMillis(timeInMillis);
        long currentOffset = d.get(Calendar.ZONE_OFFSET) + d.get(Calendar.DST_OFFSET);
        return currentOffset; // millis
    }
}
