package app.workout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;

import app.prefs2.DateUtils2;
import app.storage.StoragePaths;
import app.workout.model.TrackPoint;
import app.workout.model.WorkoutSummary;
import app.workout.ui.HrHistogramFragment;

import com.mivatec.R;
import com.mivatec.activity.MainActivity;
import com.mivatec.activity.WorkoutDetailsV2Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/** A stored 2 km run with heart rate: its details show the laps and the heart-rate zones, and it exports as GPX. */
@RunWith(RobolectricTestRunner.class)
public class WorkoutDetailsJobTest {
    private final Context context = ApplicationProvider.getApplicationContext();
    private static final long START = 1777622400000L;

    @Before
    public void setUp() {
        StoredRun.prepareDetailsScreen();
    }

    @After
    public void tearDown() {
        StoredRun.resetDetailsScreen();
    }

    /** 21 points 100 m apart, 30 s each, and one heart-rate sample a second at 150 bpm. */
    private long storeRun() throws Exception {
        WorkoutSummary summary = new WorkoutSummary();
        summary.uuid = "run-1";
        summary.title = "Morning run";
        summary.note = "easy";
        summary.startTime = START;
        summary.endTime = START + 600000;
        summary.gps = 21;
        summary.hr = 1;
        summary.segments = 1;
        summary.evrHr = 150;
        summary.minLat = 48.0;
        summary.maxLat = 48.018;
        summary.minLon = summary.maxLon = 11.0;
        ArrayList<TrackPoint> points = StoredRun.track(21, 30000L);
        for (TrackPoint p : points) {
            p.altitude = p.gpsAltitude = 500;
        }
        return StoredRun.store(context, summary, points, StoredRun.heartRate(600, second -> 150));
    }

    private static <T> T find(WorkoutDetailsV2Activity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    @Test
    public void detailsOpenFromTheListWithLapsAndHeartRateZones() throws Exception {
        long id = storeRun();
        // the main screen's drawer entry for the history
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.showFragment(1);
        ListView list = null;
        Intent opened = null;
        for (int i = 0; i < 100 && opened == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            list = main.findViewById(R.id.workoutList);
            if (list != null) {
                for (int pos = 0; pos < list.getAdapter().getCount(); pos++) {
                    if (list.getAdapter().getItemId(pos) == id) {
                        View row = list.getAdapter().getView(pos, null, list);
                        list.performItemClick(row, pos, id);
                        opened = shadowOf(main).getNextStartedActivity();
                    }
                }
            }
            if (opened == null) {
                Thread.sleep(50);
            }
        }
        assertNotNull(opened);
        assertEquals(WorkoutDetailsV2Activity.class.getName(), opened.getComponent().getClassName());

        WorkoutDetailsV2Activity activity = Robolectric.buildActivity(WorkoutDetailsV2Activity.class, opened).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        WorkoutDetailFragment details = find(activity, WorkoutDetailFragment.class);
        // 2000 m in 500 m laps
        assertEquals(4, details.adapter.getCount());

        HrHistogramFragment histogram = find(activity, HrHistogramFragment.class);
        long counted = 0;
        for (long d : histogram.histogramView.zoneDurations) {
            counted += d;
        }
        // the time from the first heart-rate sample to the last
        assertEquals(599000L, counted);
    }

    @Test
    public void workoutExportsAsGpx() throws Exception {
        long id = storeRun();
        new File(StoragePaths.gpxExportPath).mkdirs();
        Intent intent = new Intent(context, WorkoutDetailsV2Activity.class).putExtra("workoutid", id);
        WorkoutDetailsV2Activity activity = Robolectric.buildActivity(WorkoutDetailsV2Activity.class, intent).setup().get();
        activity.onRequestPermissionsResult(1, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();

        File gpx = new File(StoragePaths.gpxExportPath, "Workout-" + DateUtils2.formatFileStamp(START) + ".gpx");
        String text = new String(Files.readAllBytes(gpx.toPath()), StandardCharsets.UTF_8);
        assertEquals(21, text.split("<trkpt ").length - 1);
        assertTrue(text.contains("<name>Morning run</name>"));
        assertTrue(text.contains("<time>" + DateUtils2.formatIso(START + 600000) + "</time>"));
        assertTrue(text.contains("<gpxtpx:hr>150</gpxtpx:hr>"));
    }
}
