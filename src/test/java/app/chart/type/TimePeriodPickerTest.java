/*
 * Checks that TimePeriodPicker.updateRange moves endTime to the last millisecond of its year or
 * month. It also checks that startTime and periodBounds then cover whole periods back from that
 * end.
 */
package app.chart.type;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The statistics screen's period window: whole periods ending with the one that holds the date. */
@RunWith(RobolectricTestRunner.class)
public class TimePeriodPickerTest {

    /**
     * clear drops the current time that getInstance holds, so only the given fields and the
     * default time zone count.
     */
    private static long at(int year, int month, int day, int hour, int minute, int second, int milli) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day, hour, minute, second);
        calendar.set(Calendar.MILLISECOND, milli);
        return calendar.getTimeInMillis();
    }

    private static long endOf(int year, int month, int day) {
        // 23:59:59.999 is the last millisecond of the day.
        return at(year, month, day, 23, 59, 59, 999);
    }

    @Test
    public void yearsAndMonthsEndOnTheirLastMillisecond() {
        TimePeriodPicker picker = new TimePeriodPicker();
        // The expected bounds below show that periodType 3 makes the periods years.
        picker.periodType = 3;
        picker.endTime = at(2026, Calendar.MAY, 14, 10, 0, 0, 0);
        picker.updateRange();
        // seven whole years, 2020 to 2026
        assertEquals(endOf(2026, Calendar.DECEMBER, 31), picker.endTime);
        assertEquals(at(2020, Calendar.JANUARY, 1, 0, 0, 0, 0), picker.startTime);
        // The bounds hold the window start and then the end of each period in turn. Seven years
        // give 8 entries, and bounds[6] closes 2025, the sixth year.
        assertEquals(8, picker.periodBounds.length);
        assertEquals(picker.startTime, picker.periodBounds[0]);
        assertEquals(endOf(2025, Calendar.DECEMBER, 31), picker.periodBounds[6]);

        // twelve whole months of 2026; a step back from the 31st ends on the shorter month's end
        picker.periodType = 2;
        // The first call already moved endTime to 31 December 2026 23:59:59.999, so the month
        // window ends in December and starts in January.
        picker.updateRange();
        assertEquals(at(2026, Calendar.JANUARY, 1, 0, 0, 0, 0), picker.startTime);
        assertEquals(13, picker.periodBounds.length);
        // Twelve months give 13 bounds. November ends on the 30th even though the stepping starts
        // from the 31st.
        assertEquals(endOf(2026, Calendar.NOVEMBER, 30), picker.periodBounds[11]);
        assertEquals(endOf(2026, Calendar.DECEMBER, 31), picker.periodBounds[12]);
    }
}
