/*
 * Builds a SummaryAdapter in a themed host activity and feeds it one outdoor and one indoor
 * WorkoutSummary. The row types it produces are compared as a comma-joined string. The same
 * adapter gets each workout in turn, so setWorkout must replace the rows rather than add to them.
 */
package app.overview;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import app.workout.model.WorkoutSummary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The rows the workout details' summary list shows for a workout, by its kind and values. */
@RunWith(RobolectricTestRunner.class)
public class SummaryAdapterTest {

    public static class Host extends FragmentActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate so that views the adapter creates resolve the
            // app's attributes.
            setTheme(com.mivatec.R.style.AppTheme);
            super.onCreate(savedInstanceState);
        }
    }

    /**
     * Joins each row's type in adapter order with commas and no leading comma, for example
     * 1,12,13.
     */
    private static String types(SummaryAdapter adapter) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            b.append(b.length() == 0 ? "" : ",").append(adapter.getItem(i).type);
        }
        return b.toString();
    }

    @Test
    public void rowsFollowTheWorkoutKindAndItsValues() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        SummaryAdapter adapter = new SummaryAdapter(host, new ArrayList<SummaryAdapter.RowItem>());

        WorkoutSummary outdoor = new WorkoutSummary();
        outdoor.type = 0;
        outdoor.segments = 2;
        outdoor.evrV = 2.5;
        outdoor.eleThreshold = 5;
        outdoor.minHr = 110;
        outdoor.evrHr = 140.7;
        outdoor.maxHr = 170;
        outdoor.fitness = 3;
        // A weather of -1 yields no weather row, so type 14 does not appear in the outdoor list.
        outdoor.weather = -1;
        outdoor.note = "Felt good";
        adapter.setWorkout(outdoor, null);
        // date, pause, pace, speed, ascent, descent, elevation, heart rate, route, fitness, note
        assertEquals("1,2,3,4,5,6,7,11,12,13,16", types(adapter));
        // the ascent row carries the elevation threshold for its dialog
        assertEquals(5, adapter.getItem(4).extra);
        // The row shows the minimum, average and maximum heart rate; the average of 140.7 appears
        // as 140, so it is cut off, not rounded.
        assertEquals("110/140/170 " + host.getString(com.mivatec.R.string.strokerate), adapter.getItem(7).value);

        WorkoutSummary indoor = new WorkoutSummary();
        indoor.type = 1;
        indoor.segments = 1;
        indoor.weather = 2;
        indoor.hasTemperature = true;
        indoor.temperature = 21;
        adapter.setWorkout(indoor, null);
        // no distance: only date, route, fitness, weather and temperature
        assertEquals("1,12,13,14,15", types(adapter));
        // A distance on the indoor workout adds rows 8, 9 and 10 after the date row.
        indoor.distSegments = 5000;
        adapter.setWorkout(indoor, null);
        assertEquals("1,8,9,10,12,13,14,15", types(adapter));
    }
}
