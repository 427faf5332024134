package stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;

import app.chart.type.ReportsFragment;

import com.google.android.material.navigation.NavigationView;
import com.jalsarix.db.MatDbProvider;
import com.mivatec.R;
import com.mivatec.activity.MainActivity;

import java.util.ArrayList;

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

    private static boolean chartsTheCurrentYear(ReportsFragment reports) {
        return reports != null && reports.plot.primaryData != null
                && reports.plot.primaryData.cachedData.size() == 7
                && ((double[]) reports.plot.primaryData.cachedData.get(6))[1] > 0;
    }

    @Test
    public void statisticsScreenChartsTheDistanceOfStoredWorkouts() throws Exception {
        ContentResolver resolver = ApplicationProvider.getApplicationContext().getContentResolver();
        long now = System.currentTimeMillis();
        storeWorkout(resolver, now - 60000L, 5000.0);
        storeWorkout(resolver, now - 120000L, 7000.0);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(drawer.getMenu().findItem(R.id.menu_statistics));

        // The chart loads once with the period and again when the stored sports are known.
        ReportsFragment reports = null;
        for (int i = 0; i < 200 && !chartsTheCurrentYear(reports); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            Fragment stats = activity.getSupportFragmentManager().findFragmentByTag("4");
            for (Fragment page : stats.getChildFragmentManager().getFragments()) {
                if (page instanceof ReportsFragment) {
                    reports = (ReportsFragment) page;
                }
            }
        }
        assertNotNull(reports);
        assertNotNull(reports.plot.primaryData);
        // one bar per year, the current year holding both workouts
        ArrayList rows = reports.plot.primaryData.cachedData;
        assertEquals(7, rows.size());
        assertEquals(12000.0, ((double[]) rows.get(6))[1], 1e-6);
        assertTrue(reports.plot.leftAxisView.getMax() >= 12000f);
    }
}
