package com.mivatec.fragments.crop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;

import app.prefs2.ProviderPreferences;
import app.workout.StoredRun;
import app.workout.model.TrackPoint;
import app.workout.model.WorkoutSummary;
import app.workout2.InstIdManager;

import com.jalsarix.db.MatDbProvider;
import com.mivatec.R;
import com.mivatec.activity.CropActivity;
import com.mivatec.activity.WorkoutDetailsV2Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/**
 * A stored 2 km run split from its details' menu with the end mark moved back to the 1 km point:
 * the kept part is stored as a new workout with its own distance, time and heart rate, the run stays.
 */
@RunWith(RobolectricTestRunner.class)
public class CropJobTest {
    private final Context context = ApplicationProvider.getApplicationContext();

    @Before
    public void setUp() {
        StoredRun.prepareDetailsScreen();
        // the install id the app holds after its setup; the split stores its workout under it
        InstIdManager.instance = null;
        String instKey = context.getString(R.string.savedInstId);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(instKey, "inst-1").commit();
        ProviderPreferences.getInstance(context).edit().putString(instKey, "inst-1").commit();
    }

    @After
    public void tearDown() {
        // the split's calorie count makes the settings singleton too
        StoredRun.resetDetailsScreen();
        InstIdManager.instance = null;
    }

    /** 21 points 100 m apart, 30 s each; heart rate once a second, 120 bpm in the first 5 minutes, 160 after. */
    private long storeRun() throws Exception {
        WorkoutSummary summary = new WorkoutSummary();
        summary.uuid = "run-1";
        summary.title = "Morning run";
        summary.startTime = 1777622400000L;
        summary.endTime = summary.startTime + 600000;
        summary.gps = 21;
        summary.hr = 600;
        return StoredRun.store(context, summary, StoredRun.track(21, 30000L),
                StoredRun.heartRate(600, second -> second <= 300 ? 120 : 160));
    }

    private int count(Uri uri, long workoutId) {
        try (Cursor c = context.getContentResolver().query(uri, null, "workoutid=?", new String[]{Long.toString(workoutId)}, null)) {
            return c.getCount();
        }
    }

    @Test
    public void keptPartIsStoredAsNewWorkout() throws Exception {
        long id = storeRun();
        Intent intent = new Intent(context, WorkoutDetailsV2Activity.class).putExtra("workoutid", id);
        WorkoutDetailsV2Activity details = Robolectric.buildActivity(WorkoutDetailsV2Activity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(details).clickMenuItem(R.id.menu_split));
        Intent open = shadowOf(details).getNextStartedActivity();
        assertEquals(CropActivity.class.getName(), open.getComponent().getClassName());

        CropActivity crop = Robolectric.buildActivity(CropActivity.class, open).setup().get();
        CropFragment fragment = (CropFragment) crop.getSupportFragmentManager().findFragmentById(R.id.crop_fragment);
        // the track loads on the screen's own thread
        for (int i = 0; i < 100 && fragment.workout == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(20, fragment.seekBar.getMax());
        for (int i = 0; i < 10; i++) {
            crop.findViewById(R.id.button_previous).performClick();
        }
        crop.findViewById(R.id.save_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 100 && !crop.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(crop.isFinishing());

        try (Cursor c = context.getContentResolver().query(MatDbProvider.WORKOUTS_URI,
                new String[]{"_id", "title", "distsegments", "segmentsduration", "gps", "hr", "evrhr", "maxhr", "uuid"},
                "_id<>?", new String[]{Long.toString(id)}, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("Morning run", c.getString(1));
            assertEquals(1000.0, c.getDouble(2), 1e-6);
            assertEquals(300000L, c.getLong(3));
            assertEquals(11, c.getInt(4));
            // the samples up to the 5-minute point
            assertEquals(300, c.getInt(5));
            assertEquals(120.0, c.getDouble(6), 1e-6);
            assertEquals(120, c.getInt(7));
            assertEquals(11, count(MatDbProvider.WAYPOINTS_URI, c.getLong(0)));
            assertEquals("inst-1_" + c.getLong(0), c.getString(8));
        }
        assertEquals(21, count(MatDbProvider.WAYPOINTS_URI, id));
    }

    /** A track with a pause (two segments): the kept part's moving time, distance and speed leave the pause out, its overall time does not. */
    @Test
    public void keptPartLeavesThePauseOutOfMovingTimeAndDistance() {
        CropFragment.CroppedWorkout run = new CropFragment.CroppedWorkout();
        run.summary = new WorkoutSummary();
        run.summary.startTime = 1777622400000L;
        run.points = new ArrayList<>();
        run.samples = new ArrayList<>();
        long[] times = {0, 30000, 60000, 120000, 150000, 180000};
        for (int i = 0; i < times.length; i++) {
            TrackPoint p = new TrackPoint();
            p.latitude = 48.0 + i * 0.0009;
            p.longitude = 11.0;
            // the track goes on after the pause from where it stopped
            p.distance = (i < 3 ? i : i - 1) * 100.0;
            p.timeRelative = times[i];
            p.segment = i < 3 ? 1 : 2;
            run.points.add(p);
        }
        CropFragment.CroppedWorkout kept = run.cropTo(context, 4);
        assertEquals(5, kept.points.size());
        assertEquals(2, kept.summary.segments);
        assertEquals(300.0, kept.summary.distSegments, 1e-9);
        assertEquals(90000L, kept.summary.segmentsDuration);
        assertEquals(150000L, kept.summary.overallDuration);
        assertEquals(300.0 / 90.0, kept.summary.evrV, 1e-9);
    }
}
