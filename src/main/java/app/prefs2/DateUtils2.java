/*
 * Converts between epoch milliseconds, Calendar objects and text. The shared SimpleDateFormat
 * fields are fixed to UTC in the static block, except the offset formatter, which uses the default
 * zone. parseXmlDateTime reads the base date and time with xmlFormat, then matches the rest of the
 * text against xmlZonePattern to add fractional seconds and a zone offset. parseDateToCalendar,
 * formatDate and formatDateTime work with "yyyy-MM-dd"-style text and the local fields of a
 * Calendar.
 */
package app.prefs2;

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

public final class DateUtils2
{
    /**
     * Millisecond UTC timestamp with a literal 'Z' suffix; formatIso uses it, and
     * formatIsoWithOffset falls back to it.
     */
    public static final SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    /**
     * UTC stamp with no colons or spaces, so it can be used inside a file name.
     */
    public static final SimpleDateFormat fileStampFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
    /**
     * Parses only up to whole seconds; parseXmlDateTime handles the fraction and the zone suffix
     * separately.
     */
    public static final SimpleDateFormat xmlFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    /**
     * Group 1 is an optional fraction such as ".250", group 2 the offset sign, group 3 the hours
     * and group 4 the minutes. The suffix may also be empty or just "Z".
     */
    public static final Pattern xmlZonePattern;

    static {
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Anchored at both ends, so matches() only succeeds if the whole suffix fits the pattern.
        xmlZonePattern = Pattern.compile("^(\\.\\d+)?(?:Z|([+-])(\\d{2}):(\\d{2}))?$");

        isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        fileStampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        xmlFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    // inserts a colon into the zone offset, e.g. +0100 -> +01:00
    public static final class OffsetDateFormat extends SimpleDateFormat {
        /**
         * The Z letter gives the default zone's offset as +hhmm, for example +0100, which format
         * then rewrites.
         */
        public OffsetDateFormat() {
            super("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        }

        /**
         * A colon is inserted two characters before the end, so "…12:00:00.000+0100" becomes
         * "…12:00:00.000+01:00". This relies on the four-digit offset being the last thing
         * appended.
         */
        @Override
        public StringBuffer format(Date date, StringBuffer toAppendTo,
                                   FieldPosition pos) {
            StringBuffer stringBuffer = super.format(date, toAppendTo, pos);
            return stringBuffer.insert(stringBuffer.length()-2, ':');
        }
    }

    public static final OffsetDateFormat isoOffsetFormat = new OffsetDateFormat();

    /**
     * If offset formatting throws, the exception is printed and the UTC 'Z' form from formatIso is
     * returned instead.
     */
    public static String formatIsoWithOffset(long millis) {
        String dateTime = "";
        try {
            dateTime = isoOffsetFormat.format(millis);
        } catch (Exception ex) {
            ex.printStackTrace();

            dateTime = formatIso(millis);
        }

        return dateTime;
    }

    /**
     * Only the text before the first space is read; it is split on '-' into year, month and day,
     * and the 1-based month becomes 0-based. For example, "2021-03-05 10:00" gives local midnight
     * on 5 March. If parsing throws, set is never reached, so the Calendar comes back holding the
     * current time.
     */
    public static Calendar parseDateToCalendar(String date)
    {
        Calendar calendar = null;
        try {
            calendar = Calendar.getInstance();
            String[] dateParts = date.split(" ")[0].split("-");
            calendar.set(Integer.parseInt(dateParts[0]), Integer.parseInt(dateParts[1]) - 1, Integer.parseInt(dateParts[2]));
            DateUtils2.truncateToDay(calendar);
            // Forces the Calendar to compute its time from the fields just set; the returned value
            // is not used.
            calendar.getTimeInMillis();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return calendar;
    }

    /**
     * Adds the raw zone offset and the current DST offset, so a UTC+1 zone in summer time gives
     * 7,200,000 ms.
     */
    public static long getUtcOffsetMillis()
    {
        TimeZone timezone = TimeZone.getDefault();
        Locale locale = Locale.getDefault();
        GregorianCalendar c = new GregorianCalendar(locale);
        c.setTimeZone(timezone);
        return c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET);
    }

    public static String formatIso(long time)
    {
        return isoFormat.format(time);
    }

    public static String formatFileStamp(long time)
    {
        return fileStampFormat.format(time);
    }

    /**
     * Fields are read in the Calendar's own zone and the month is shifted to 1-based, giving text
     * like "2021-03-05 07:04:09". Formatting uses the default locale.
     */
    public static String formatDateTime(Calendar dateTime)
    {
        String format = "%d-%02d-%02d %02d:%02d:%02d";
        int year = dateTime.get(Calendar.YEAR);
        int month = dateTime.get(Calendar.MONTH) + 1;
        int day = dateTime.get(Calendar.DAY_OF_MONTH);
        int hour = dateTime.get(Calendar.HOUR_OF_DAY);
        int minute = dateTime.get(Calendar.MINUTE);
        int second = dateTime.get(Calendar.SECOND);
        return String.format(
                Locale.getDefault(),
                format,
                year,
                month,
                day,
                hour,
                minute,
                second
        );
    }

    /**
     * Parsing with a ParsePosition returns null instead of throwing; pos then holds the error
     * index for the message. On success, pos.getIndex() marks where the zone suffix begins.
     */
    public static long parseXmlDateTime(String str) {
        // Try to parse a dateTime from str
        ParsePosition pos = new ParsePosition(0);
        Date date = xmlFormat.parse(str, pos);
        if (date == null) {
            throw new IllegalArgumentException("Invalid XML dateTime value: " +
                    str + " (at position " + pos.getErrorIndex() + ")");
        }

        // Try to parse the time zone bit, if present

        String zone = str.substring(pos.getIndex());

        Matcher m = xmlZonePattern.matcher(zone);
        if (!m.matches()) {
            throw new IllegalArgumentException("Invalid XML dateTime value: " + str);
        }

        // Apply the fractional seconds
        long time = date.getTime();
        String frac = m.group(1);
        // The fraction text is read as a float and scaled, so ".5" adds 500 ms and ".123" adds
        // about 123 ms.
        if (frac != null) time += (long) (Float.parseFloat(frac) * 1000.0F);

        // Apply the time zone offset (if non-zero)
        String sign = m.group(2), offh = m.group(3), offm = m.group(4);
        if (sign != null && offh != null && offm != null) {
            // A "+" offset means local time is ahead of UTC, so the offset is subtracted to reach
            // UTC: "10:00:00+02:00" gives 08:00 UTC. A "-" offset is added.
            boolean neg = sign.equals("+");
            int offset = Integer.parseInt(offh), offmin = Integer.parseInt(offm);
            // Sanity-check the offset
            if (offset > 14 || offmin > 59) {
                throw new IllegalArgumentException("Bad timezone: " + str);
            }
            // For "+05:30", this adds 60000 × 330 × -1 = -19,800,000 ms.
            time += 60000 * (offset * 60L + offmin) * (neg ? -1 : 1);
        }

        return time;

    }

    /**
     * Date-only counterpart of formatDateTime, for example "2021-03-05", using the Calendar's own
     * zone.
     */
    public static String formatDate(Calendar calendar)
    {
        String format = "%d-%02d-%02d";
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        return String.format(
                Locale.getDefault(),
                format,
                year,
                month,
                day
        );
    }

    /**
     * Clears the time-of-day fields and leaves the date fields alone; the Calendar recomputes its
     * time the next time it is read.
     */
    public static void truncateToDay(Calendar calendar)
    {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }
}
