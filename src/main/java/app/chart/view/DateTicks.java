package app.chart.view;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * values and labels are parallel lists, and labels may be one entry shorter.
 */
public final class DateTicks {
    public final ArrayList<String> labels;
    public int mode;
    public final ArrayList<Float> values;

    public DateTicks() {
        this.values = new ArrayList<Float>();
        this.mode = 2;
        this.labels = new ArrayList<String>();
    }

    public static String formatDate(final Calendar calendar) {
        // Style 3 is DateFormat.SHORT in the default locale.
        return DateFormat.getDateInstance(3, Locale.getDefault()).format(calendar.getTime());
    }

    public static void setNoon(final Calendar calendar) {
        // Fields 11 to 14 are hour of day, minute, second and millisecond. Noon leaves twelve
        // hours on either side before the date would change.
        calendar.set(11, 12);
        calendar.set(12, 0);
        calendar.set(13, 0);
        calendar.set(14, 0);
    }

    public static void truncateToPeriod(final Calendar calendar, final int period) {
        if (period != 0) {
            if (period != 1) {
                if (period == 2) {
                    // Field 7 is DAY_OF_WEEK, set to the locale's first day of the week.
                    calendar.set(7, calendar.getFirstDayOfWeek());
                    setNoon(calendar);
                    // Calendar.set is lazy; getTime forces the fields to be recomputed.
                    calendar.getTime();
                }
            }
            else {
                calendar.set(5, 1);
                setNoon(calendar);
                calendar.getTime();
            }
        }
        else {
            calendar.get(2);
            // MONTH is zero-based, so / 3 * 3 gives the quarter's first month. For example, May
            // (4) becomes April (3).
            calendar.set(2, calendar.get(2) / 3 * 3);
            calendar.set(5, 1);
            setNoon(calendar);
            calendar.getTime();
        }
    }
}
