/*
 * Builds a formatter after writing the length-unit preference, "0" for metric and "1" for
 * imperial. It checks distance, speed and pace strings in both, plus the rounding of the static
 * time formatters.
 */
package app.workout2;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Units and times are formatted as the unit settings say. */
@RunWith(RobolectricTestRunner.class)
public class UnitFormatterTest {

    private UnitFormatter withLengthUnit(String unit) {
        Context context = ApplicationProvider.getApplicationContext();
        // The settings screen's own key for the length unit
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(com.mivatec.R.string.settings_app_unit_length_key), unit).commit();
        // The unit is committed before the formatter is constructed, and a new formatter is built
        // for each unit.
        return new UnitFormatter(context);
    }

    @Test
    public void metricAndImperialFollowTheSetting() {
        UnitFormatter metric = withLengthUnit("0");
        assertEquals("10.00 km", metric.formatDistance(10000, true));
        assertEquals("36.0 km/h", metric.formatSpeed(10, true));
        // 1000/300 m/s covers a kilometre in 300 s, hence 05:00 per km; 10 m/s times 3.6 gives
        // 36.0 km/h.
        assertEquals("05:00 min/km", metric.formatSpeedAsPace(1000.0 / 300, true));

        UnitFormatter imperial = withLengthUnit("1");
        assertEquals("10.00 mi", imperial.formatDistance(16093.44, true));
        assertEquals("22.4 mph", imperial.formatSpeed(10, true));
        // 10 m/s is 36000 m an hour, and divided by 1609.344 that is about 22.37 mph. A speed of
        // 1609.344/480 m/s takes 480 s per mile, hence 08:00.
        assertEquals("08:00 min/mi", imperial.formatSpeedAsPace(1609.344 / 480, true));
    }

    @Test
    public void timesRoundToTheSecond() {
        // 3725000 ms is 3725 s, which is 1 h, 2 min and 5 s.
        assertEquals("01:02:05", UnitFormatter.formatHms(3725000));
        // 1500 ms gives 00:00:01 and 1501 ms gives 00:00:02, so exactly half a second rounds down
        // and anything above it rounds up.
        assertEquals("00:00:01", UnitFormatter.formatHms(1500));
        assertEquals("00:00:02", UnitFormatter.formatHms(1501));
        assertEquals("01:02", UnitFormatter.formatMinSec(62000));
    }
}
