package stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;

import app.chart.type.ReportsFragment;

import com.google.android.material.navigation.NavigationView;
import com.jalsarix.db.MatDbProvider;
import com.mivatec.R;
import com.mivatec.activity.MainActivity;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Statistics: the drawer's statistics screen charts the distance of the stored workouts. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsReportJobTest {

    private static void storeWorkout(ContentResolver resolver, long start, double distance) {
        ContentValues values = new ContentValues();
        values.put("starttime", start);
        values.put("distsegments", distance);
        values.put("segmentsduration", 1800000L);
        values.put("sport", 1);
        values.put("status", 1);
        values.put("deleted", 0);
        resolver.insert(MatDbProvider.WORKOUTS_URI, values);
    }

    /** The chart's bar heights, one per period, or null before the first load. */
    private static double[] bars(ReportsFragment reports) {
        if (reports == null || reports.plot.primaryData == null) {
            return null;
        }
        List<?> rows = reports.plot.primaryData.cachedData;
        double[] bars = new double[rows.size()];
        for (int i = 0; i < bars.length; i++) {
            bars[i] = ((double[]) rows.get(i))[1];
        }
        return bars;
    }

    /** Runs the main looper until the reports page's chart holds the given number of bars. */
    private static ReportsFragment chartWith(MainActivity activity, int count) throws InterruptedException {
        ReportsFragment reports = null;
        for (int i = 0; i < 500 && (bars(reports) == null || bars(reports).length != count); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            Fragment stats = activity.getSupportFragmentManager().findFragmentByTag("4");
            for (Fragment page : stats.getChildFragmentManager().getFragments()) {
                if (page instanceof ReportsFragment) {
                    reports = (ReportsFragment) page;
                }
            }
        }
        return reports;
    }

    @Test
    public void statisticsScreenChartsTheDistanceOfStoredWorkoutsPerMonth() throws Exception {
        ContentResolver resolver = ApplicationProvider.getApplicationContext().getContentResolver();
        // two workouts in the middle of this month, one two months before
        Calendar day = Calendar.getInstance();
        day.set(Calendar.DAY_OF_MONTH, 15);
        day.set(Calendar.HOUR_OF_DAY, 12);
        storeWorkout(resolver, day.getTimeInMillis(), 5000.0);
        storeWorkout(resolver, day.getTimeInMillis() + 3600000L, 7000.0);
        day.add(Calendar.MONTH, -2);
        storeWorkout(resolver, day.getTimeInMillis(), 3500.0);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(drawer.getMenu().findItem(R.id.menu_statistics));

        // the screen opens on the years: seven bars, this year's holding all three workouts
        ReportsFragment reports = chartWith(activity, 7);
        assertNotNull(reports);
        assertEquals("Day", reports.dayButton.getText().toString());
        assertEquals("Week", reports.weekButton.getText().toString());
        assertEquals("Month", reports.monthButton.getText().toString());
        assertEquals("Year", reports.yearButton.getText().toString());
        assertTrue(reports.yearButton.isSelected());

        reports.monthButton.performClick();
        reports = chartWith(activity, 12);
        assertTrue(reports.monthButton.isSelected());
        double[] bars = bars(reports);
        // a bar per month of the last twelve, this month's last
        assertEquals(12, bars.length);
        for (int month = 0; month < 12; month++) {
            double expected = month == 11 ? 12000.0 : month == 9 ? 3500.0 : 0.0;
            assertEquals("month " + month, expected, bars[month], 1e-6);
        }

        // drawn in the window, the plot lays its bars out within its own room, up to an axis that
        // reaches the tallest bar
        View window = activity.getWindow().getDecorView();
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        RectF graph = reports.plot.graphView.bounds;
        assertTrue(graph.right <= reports.plot.getWidth() && graph.bottom <= reports.plot.getHeight());
        assertTrue(graph.height() > reports.plot.getHeight() / 2f);
        assertTrue(reports.plot.leftAxisView.getMax() >= 12000f);
    }
}
