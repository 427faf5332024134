package stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;

import app.chart.type.ReportsFragment;

import com.google.android.material.navigation.NavigationView;
import com.jalsarix.db.MatDbProvider;
import com.mivatec.R;
import com.mivatec.dataplot.DataPlot;
import com.mivatec.activity.MainActivity;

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

    private static double total(ReportsFragment reports) {
        double total = 0;
        if (reports != null && reports.plot.primaryData != null) {
            for (Object row : reports.plot.primaryData.cachedData) {
                total += ((double[]) row)[1];
            }
        }
        return total;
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
        for (int i = 0; i < 500 && total(reports) == 0; i++) {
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
        // one bar per year of the last seven, together holding both workouts, drawn on an axis
        // that reaches the tallest bar
        assertEquals(7, reports.plot.primaryData.cachedData.size());
        assertEquals(12000.0, total(reports), 1e-6);
        DataPlot plot = reports.plot;
        plot.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        plot.layout(0, 0, 600, 400);
        plot.draw(new Canvas(Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888)));
        assertTrue(plot.graphView.bounds.height() > 0);
        assertTrue(plot.leftAxisView.getMax() >= 12000f);
    }
}
