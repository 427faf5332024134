/*
 * Drives one stat row, bound to a pair of text views, through several stat types while feeding it
 * a workout, a location and a GPS status. The binder rewrites the value text when it receives new
 * data or a new stat type, so each assertion reads the view right after the call that changes it.
 */
package app.workout.metrics;

import static org.junit.Assert.assertEquals;

import android.location.Location;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.workout.model.WorkoutSummary;

import com.mivatec.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The live screen's stat rows: what they show from the recorded workout and the GPS state. */
@RunWith(RobolectricTestRunner.class)
public class StatsRowBinderTest {
    @Test
    public void rowsShowTheRecordedWorkoutAndLiveSpeedOnlyWithAFix() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        TextView value = new TextView(activity);
        TextView label = new TextView(activity);
        StatsRowBinder row = new StatsRowBinder(activity, false);
        row.setStatTypeFromString("1");
        row.bindViews(value, label);

        WorkoutSummary workout = new WorkoutSummary();
        row.setWorkout(workout);
        // A fresh summary shows the default time text; once an id and a duration are set, the same
        // stat type formats the duration instead.
        assertEquals(activity.getString(R.string.default_time), value.getText().toString());
        workout.id = 7;
        workout.segmentsDuration = 3723000L;
        row.setWorkout(workout);
        // 3723000 ms is 3723 s, which is 1 h, 2 min and 3 s, hence 01:02:03.
        assertEquals("01:02:03", value.getText().toString());

        row.setStatType(4);
        workout.distSegments = 12345;
        row.setWorkout(workout);
        assertEquals(row.formatter.formatDistancePrecise(12345, false), value.getText().toString());

        row.setStatType(2);
        Location location = new Location("gps");
        location.setSpeed(5f);
        row.setLocation(location);
        // Speed shows dashes until a GPS status arrives; the later setGpsStatus call makes the
        // stored 5 m/s appear without the location being set again.
        assertEquals("---", value.getText().toString());
        row.setGpsStatus(4, 7, 9);
        assertEquals(row.formatter.formatSpeed(5f, false), value.getText().toString());

        row.setStatType(6);
        // Type 6 shows the second and third arguments of the last setGpsStatus call, 7 and 9, as a
        // fraction.
        assertEquals("7/9", value.getText().toString());
    }
}
