package com.mivatec.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.os.Looper;


import app.workout.model.MatDbProviderUtils;
import app.workout.model.WorkoutSummary;

import com.jalsarix.db.MatDbProvider;
import com.mivatec.R;
import com.mivatec.activity.MainActivity;
import com.mivatec.fragments.workout.WorkoutFragment;
import com.mivatec.widget.reccontrolview.RecControlView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The rules the recording service stores a workout by, with a pause from the workout screen:
 * the pause closes the segment, fixes while paused are not stored, the resume opens a second
 * segment whose jump counts in the total distance only, and the moving time leaves the pause out.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkoutRecordingTest {

    @Test
    public void aPauseEndsTheSegmentAndItsJumpAndTimeCountOnlyInTheTotals() throws Exception {
        Application context = RecordingJobTest.recordingApp();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WorkoutFragment screen = (WorkoutFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        ServiceController<DataCollectorService> controller = RecordingJobTest.startedService(context);
        DataCollectorService service = controller.get();
        RecControlView control = screen.recControlView;

        RecordingJobTest.start(main, control);
        RecordingJobTest.runWorkers(service);
        long workoutId = service.workout.summary.id;
        // 6 fixes about 22 m apart.
        RecordingJobTest.feedFixes(service, 6, 0.0002, 3f);
        // Pause: unlock, then the pause side.
        RecordingJobTest.tap(control, control.lockRect);
        RecordingJobTest.tap(control, control.rightSegmentRect);
        RecordingJobTest.runWorkers(service);
        int pointsAtPause = points(context, workoutId);
        // 30 fixes (60 s) while paused are not stored.
        RecordingJobTest.feedFixes(service, 30, 0.0, 0f);
        assertEquals(pointsAtPause, points(context, workoutId));
        // Resume: unlock, then the resume side; the track starts over from its first place.
        RecordingJobTest.tap(control, control.lockRect);
        RecordingJobTest.tap(control, control.rightSegmentRect);
        RecordingJobTest.runWorkers(service);
        RecordingJobTest.feedFixes(service, 6, 0.0002, 3f);
        RecordingJobTest.tap(control, control.lockRect);
        RecordingJobTest.tap(control, control.leftSegmentRect);
        RecordingJobTest.runWorkers(service);

        WorkoutSummary stored = new MatDbProviderUtils(context).loadWorkoutById(workoutId);
        assertEquals(3, stored.status);
        assertEquals(2, stored.segments);
        // The jump back to where the track starts over is in the total distance only.
        assertTrue(stored.totDist - stored.distSegments > 40.0);
        assertTrue(stored.distSegments > 130.0);
        assertEquals(60_000L, stored.overallDuration - stored.segmentsDuration, 1_000L);
        assertEquals(2, new MatDbProviderUtils(context).lastWaypoint(workoutId).segment);
        assertEquals(stored.gps, points(context, workoutId));
        controller.destroy();
    }

    private static int points(Application context, long workoutId) {
        try (Cursor points = context.getContentResolver().query(MatDbProvider.WAYPOINTS_URI, null,
                "workoutid=?", new String[]{Long.toString(workoutId)}, null)) {
            return points.getCount();
        }
    }
}
