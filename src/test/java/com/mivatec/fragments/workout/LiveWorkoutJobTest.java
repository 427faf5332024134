package com.mivatec.fragments.workout;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.os.Looper;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import app.broadcast.ServiceEventReceiver;
import app.workout.model.TrackRecorder;

import com.jalsarix.db.MatDbProvider;
import com.mivatec.R;
import com.mivatec.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The live workout screen while recording: the service's broadcasts (workout id, GPS status,
 * location) reach the main screen's workout page, whose rows show the recorded distance and time
 * and the live speed.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveWorkoutJobTest {

    @Test
    public void rowsShowDistanceTimeAndSpeedTheServiceSends() throws Exception {
        // receivers an earlier test left on the shared broadcast manager would see these broadcasts first
        java.lang.reflect.Field lbm = androidx.localbroadcastmanager.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        lbm.setAccessible(true);
        lbm.set(null, null);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Context context = ApplicationProvider.getApplicationContext();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WorkoutFragment screen = (WorkoutFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame);

        // The service records a workout: 0.001 degrees of latitude (about 111 m) in 40 s.
        TrackRecorder recorder = new TrackRecorder(context);
        recorder.summary.status = 1;
        recorder.summary.startTime = 1_000_000L;
        recorder.summary.id = recorder.store.insertWorkout(recorder.summary);
        recorder.state = 1;
        recorder.firstPoint = true;
        recorder.newSegment = true;
        recorder.summary.segments = 1;
        recorder.addPoint(47.000, 8.0, 400.0, 0L, 1_000_000L, 0.0, 0.0, 0.0, null, false, 1);
        recorder.addPoint(47.001, 8.0, 400.0, 0L, 1_040_000L, 2.5, 0.0, 0.0, null, false, 0);
        recorder.refresh();

        ServiceEventReceiver service = new ServiceEventReceiver(context, null);
        service.register();
        service.sendGpsStatus(0, 0, true, 4, 9, 7);
        service.sendWorkoutId(recorder.summary.id);
        Location fix = new Location("gps");
        fix.setLatitude(47.001);
        fix.setLongitude(8.0);
        fix.setSpeed(2.5f);
        service.sendLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(screen.bindableView0.formatter.formatMilesPrecise(recorder.summary.distSegments, false),
                value(screen, R.id.bindableview0_textview1));
        assertEquals("00:40", value(screen, R.id.bindableview1_textview1));
        assertEquals(screen.bindableView2.formatter.formatSpeed(2.5f, false),
                value(screen, R.id.bindableview2_textview1));
    }

    private static String value(WorkoutFragment screen, int id) {
        return ((TextView) screen.getView().findViewById(id)).getText().toString();
    }
}
