package com.mivatec.services;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;

import androidx.test.core.app.ApplicationProvider;

import app.workout.model.TrackPoint;
import app.workout.model.TrackRecorder;
import app.workout.model.WorkoutSummary;

import com.jalsarix.db.MatDbProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the recording service stores a workout by: each point adds its distance, moving time,
 * climb and descent to the summary, except the first point of a new segment after a pause; the
 * points go into the provider with their running distance and segment.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkoutRecordingTest {

    @Test
    public void pointsAddDistanceClimbAndTimeExceptAcrossAPause() {
        Context context = ApplicationProvider.getApplicationContext();
        TrackRecorder recorder = new TrackRecorder(context);
        recorder.summary.status = 1;
        recorder.summary.startTime = 1_000_000L;
        recorder.summary.id = recorder.store.insertWorkout(recorder.summary);
        recorder.state = 1;
        recorder.firstPoint = true;
        recorder.newSegment = true;
        recorder.summary.segments = 1;

        // 0.001 degrees of latitude is about 111 m.
        recorder.addPoint(47.000, 8.0, 400.0, 0L, 1_000_000L, 0.0, 0.0, 0.0, null, false, 1);
        recorder.addPoint(47.001, 8.0, 410.0, 0L, 1_010_000L, 11.0, 0.0, 0.0, null, false, 0);
        // Resumed after a pause somewhere else: the step to the new segment does not count.
        recorder.summary.segments = 2;
        recorder.newSegment = true;
        recorder.addPoint(47.005, 8.0, 405.0, 0L, 1_060_000L, 0.0, 0.0, 0.0, null, false, 3);
        recorder.addPoint(47.006, 8.0, 399.0, 0L, 1_070_000L, 11.0, 0.0, 0.0, 402.0, false, 0);
        recorder.stop(1_080_000L);

        WorkoutSummary stored = recorder.store.loadWorkoutById(recorder.summary.id);
        assertEquals(1, stored.status);
        assertEquals(222.4, stored.totDist, 0.5);
        assertEquals(20_000L, stored.segmentsDuration);
        assertEquals(80_000L, stored.overallDuration);
        // The elevation model's 402 m replaces the GPS altitude of the last point.
        assertEquals(10.0, stored.totEleClimbing, 1e-6);
        assertEquals(3.0, stored.totEleDescent, 1e-6);

        TrackPoint last = recorder.store.lastWaypoint(recorder.summary.id);
        assertEquals(2, last.segment);
        assertEquals(222.4, last.distance, 0.5);
        try (Cursor points = context.getContentResolver().query(MatDbProvider.WAYPOINTS_URI, null,
                "workoutid=?", new String[]{Long.toString(recorder.summary.id)}, null)) {
            assertEquals(4, points.getCount());
        }
    }
}
