package com.mivatec.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import androidx.test.core.app.ApplicationProvider;

import app.workout.model.MatDbProviderUtils;
import app.workout.model.WorkoutSummary;

import com.jalsarix.db.MatDbProvider;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Recording with a goal, as the workout screen commands it: the goal id, then the start with a
 * sport; GPS fixes from the location provider go through the filter into the stored workout of
 * that sport, and the goal tracer is fed the recorded values for that goal until the stop.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingJobTest {

    @Test
    public void startWithGoalAndSportRecordsTheTrackUntilStop() throws Exception {
        Application context = ApplicationProvider.getApplicationContext();
        shadowOf(context).grantPermissions("android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION");
        // A one-hour duration goal, so the short track below does not reach it.
        ContentValues goalRow = new ContentValues();
        goalRow.put("xml", "{\"parametergoaltype\":1,\"parameter\":3600000}");
        goalRow.put("type", 9);
        goalRow.put("deleted", 0);
        long goalId = Long.parseLong(context.getContentResolver().insert(MatDbProvider.GOALS_URI, goalRow).getLastPathSegment());
        ServiceController<DataCollectorService> controller = Robolectric.buildService(DataCollectorService.class).create();
        DataCollectorService service = controller.get();

        service.eventReceiver.sendGoalId(goalId);
        runWorkers(service);
        service.eventReceiver.sendStartRecording(3, goalId);
        runWorkers(service);
        // 8 fixes 0.0002 degrees (about 22 m) apart, 2 s apart.
        feedFixes(service, 8, 0.0002, 3f);
        long workoutId = service.workout.summary.id;
        service.eventReceiver.sendStopRecording();
        runWorkers(service);

        WorkoutSummary stored = new MatDbProviderUtils(context).loadWorkoutById(workoutId);
        assertEquals(3, stored.sport);
        assertEquals(1, stored.status);
        // The filter lags the last fixes a little: about 148 m of the 155 m track.
        assertTrue(stored.totDist > 130.0 && stored.totDist < 160.0);
        assertEquals(goalId, service.trackRecorder.session.id);
        // The goal tracer was fed the recorded distance.
        assertEquals(stored.distSegments, service.trackRecorder.dataBuffer.distSegments, 1e-6);
        assertTrue(stored.distSegments > 130.0);
        controller.destroy();
    }

    /** count GPS fixes northwards from 47.0, 8.0, step degrees and 2 s apart, each run through the service's threads. */
    static void feedFixes(DataCollectorService service, int count, double step, float speed) throws InterruptedException {
        LocationManager locations = (LocationManager) service.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        for (int i = 0; i < count; i++) {
            Location fix = new Location("gps");
            fix.setLatitude(47.0 + i * step);
            fix.setLongitude(8.0);
            fix.setAltitude(400.0);
            fix.setAccuracy(5f);
            fix.setSpeed(speed);
            ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locations).simulateLocation(fix);
            runWorkers(service);
        }
    }

    static void runWorkers(DataCollectorService service) throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            shadowOf(service.workerThread.getLooper()).idle();
            shadowOf(service.trackRecorder.handlerThread.getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
