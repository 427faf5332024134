package com.mivatec.fragments.workout;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.TextView;


import app.workout.model.WorkoutSummary;

import com.mivatec.R;
import com.mivatec.activity.MainActivity;
import com.mivatec.services.DataCollectorService;
import com.mivatec.services.RecordingJobTest;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The live workout screen while recording: the service the main screen starts records the GPS
 * fixes, and its broadcasts reach the main screen's workout page, whose rows show the recorded
 * distance and time and the live speed.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveWorkoutJobTest {

    @Test
    public void rowsShowDistanceTimeAndSpeedTheServiceSends() throws Exception {
        Application context = RecordingJobTest.recordingApp();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WorkoutFragment screen = (WorkoutFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame);
        ServiceController<DataCollectorService> controller = RecordingJobTest.startedService(context);
        DataCollectorService service = controller.get();

        // The service records a workout: 10 fixes about 22 m and 2 s apart.
        RecordingJobTest.start(activity, screen.recControlView);
        RecordingJobTest.runWorkers(service);
        RecordingJobTest.feedFixes(service, 10, 0.0002, 3f);
        shadowOf(service.workerThread.getLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(Looper.getMainLooper()).idle();

        WorkoutSummary recorded = service.workout.summary;
        assertEquals(screen.bindableView0.formatter.formatDistancePrecise(recorded.distSegments, false),
                value(screen, R.id.bindableview0_textview1));
        // 20 s of moving time.
        assertEquals(20, recorded.segmentsDuration / 1000);
        assertEquals("00:20", value(screen, R.id.bindableview1_textview1));
        // The filter's speed of the latest fix: about 11 m/s.
        assertEquals(screen.bindableView2.formatter.formatSpeed((float) service.workout.currentSpeed, false),
                value(screen, R.id.bindableview2_textview1));
        controller.destroy();
    }

    private static String value(WorkoutFragment screen, int id) {
        return ((TextView) screen.getView().findViewById(id)).getText().toString();
    }
}
