/*
 * Inserts five workouts straight into the provider around a fixed local midnight, then runs the
 * chart task synchronously over three daily buckets for sport 1 and reads each bucket's value. The
 * fixtures put two workouts on one day, one of another sport, one marked deleted and one on the
 * third day. Each sum, count and average therefore checks that the task filters by sport and by
 * the deleted flag and buckets by start time.
 */
package app.workout2;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import app.chart.layers.DataSeries;

import com.jalsarix.db.MatDbProvider;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The statistics screen's per-period values: sums, counts and average speeds per day. */
@RunWith(RobolectricTestRunner.class)
public class ChartDataTaskTest {
    private static final long HOUR = 3600000L;
    private final Context context = ApplicationProvider.getApplicationContext();
    private ContentResolver resolver;
    private long start;

    /**
     * Every row gets status 1; only the start, sport, distance, duration and deleted flag vary
     * between fixtures.
     */
    private void store(long time, int sport, double distance, long duration, int deleted) {
        ContentValues values = new ContentValues();
        values.put("starttime", time);
        values.put("sport", sport);
        values.put("distsegments", distance);
        values.put("segmentsduration", duration);
        values.put("status", 1);
        values.put("deleted", deleted);
        resolver.insert(MatDbProvider.WORKOUTS_URI, values);
    }

    /** The three days' values of one chart: period 0 (days), sport 1 only. */
    private float[] days(String measurement, int mode) {
        // doInBackground is called directly on the test thread, and commitPending is called before
        // cachedData is read; each cached entry is a double array with the value at index 1.
        DataSeries series = new ChartDataTask(context, measurement, mode, new int[] {1}, start,
                start + 72 * HOUR, 3, 0, resolver, null).doInBackground();
        series.commitPending();
        float[] values = new float[series.cachedData.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = (float) ((double[]) series.cachedData.get(i))[1];
        }
        return values;
    }

    @Before
    public void storeWorkouts() {
        resolver = context.getContentResolver();
        Calendar calendar = Calendar.getInstance();
        // Calendar months are zero-based, hence the named constant; clearing the milliseconds
        // makes start an exact local midnight, so the 24-hour buckets line up with whole days.
        calendar.set(2026, Calendar.MARCH, 2, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        start = calendar.getTimeInMillis();
        store(start + 8 * HOUR, 1, 5000, HOUR / 2, 0);
        store(start + 18 * HOUR, 1, 3000, HOUR / 3, 0);
        store(start + 30 * HOUR, 2, 9000, HOUR, 0);      // another sport
        store(start + 50 * HOUR, 1, 4000, HOUR, 1);      // deleted
        store(start + 60 * HOUR, 1, 2000, HOUR / 6, 0);
    }

    @Test
    public void daysSumCountAndAverageOnlyTheChosenSportsStoredWorkouts() {
        // Day 0 sums the 8 h and 18 h workouts to 8000 m. Day 1 holds only the other sport's
        // workout at 30 h, so it is 0. Day 2 leaves out the deleted 4000 m at 50 h and keeps the
        // 2000 m at 60 h.
        assertEquals(3, days("distsegments", 0).length);
        assertEquals(8000f, days("distsegments", 0)[0], 1e-3f);
        assertEquals(0f, days("distsegments", 0)[1], 0f);
        assertEquals(2000f, days("distsegments", 0)[2], 1e-3f);

        // Mode 1 yields counts per day: two on day 0, none on day 1, one on day 2.
        float[] counts = days("segmentsduration", 1);
        assertEquals(2f, counts[0], 0f);
        assertEquals(0f, counts[1], 0f);
        assertEquals(1f, counts[2], 0f);

        // speed of a day: its distance over its moving time, in m/s
        float[] speeds = days("evrv", 3);
        // Day 0 is 8000 m over 1800000 + 1200000 = 3000000 ms, times 1000, which gives about 2.667
        // m/s. Averaging the two runs' own speeds, 2.78 and 2.5, would give about 2.64, so the
        // day's totals are divided, not its speeds averaged.
        assertEquals(8000f / (HOUR / 2 + HOUR / 3) * 1000f, speeds[0], 1e-4f);
        assertEquals(0f, speeds[1], 0f);
        assertEquals(2000f / (HOUR / 6) * 1000f, speeds[2], 1e-4f);
    }
}
