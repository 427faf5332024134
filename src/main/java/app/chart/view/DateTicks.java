/*
 * Holds tick positions as Float milliseconds with a parallel list of labels and a period mode,
 * plus static helpers that format a date and snap a Calendar to the start of its period at noon.
 */
package app.chart.view;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public final class DateTicks {
    public final ArrayList<String> labels;
    public int mode;
    public final ArrayList<Float> values;

    public DateTicks() {
        this.values = new ArrayList<Float>();
        // mode starts at 2, the week period of truncateToPeriod.
        this.mode = 2;
        this.labels = new ArrayList<String>();
    }

    public static String formatDate(final Calendar calendar) {
        // The short date style in the default locale.
        return DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(calendar.getTime());
    }

    public static void setNoon(final Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Changes calendar in place: period 0 moves it to the first day of its quarter, 1 to the first
     * of its month, 2 to the locale's first weekday of its week, each at noon; any other period
     * leaves it untouched.
     */
    public static void truncateToPeriod(final Calendar calendar, final int period) {
        if (period != 0) {
            if (period != 1) {
                if (period == 2) {
                    // DAY_OF_WEEK is set to the locale's first day of the week.
                    calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
                    setNoon(calendar);
                    // getTime makes the Calendar resolve the fields just set, so a later add
                    // starts from the resolved date.
                    calendar.getTime();
                }
            }
            else {
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                setNoon(calendar);
                calendar.getTime();
            }
        }
        else {
            calendar.get(Calendar.MONTH);
            // Integer division rounds the zero-based month down to its quarter's first month:
            // August is 7, and 7 / 3 * 3 = 6, July.
            calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) / 3 * 3);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            setNoon(calendar);
            calendar.getTime();
        }
    }
}
