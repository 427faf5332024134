package app.gpx;

import static org.junit.Assert.assertEquals;

import androidx.test.core.app.ApplicationProvider;

import app.workout.model.WorkoutSummary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the imported tracks' summaries rest on: moving time, segments, climbing, heart rate. */
@RunWith(RobolectricTestRunner.class)
public class ActivityRecorderTest {

    @Test
    public void pauseIsNoMovingTimeAndClimbCountsOncePastTheThreshold() {
        ActivityRecorder recorder = new ActivityRecorder(ApplicationProvider.getApplicationContext(), 5);
        long t0 = 1_000_000L;
        recorder.start(t0);
        recorder.addPoint(48.000, 11.0, 100, t0, null, null, true);
        recorder.addRecord(120, t0);
        recorder.addPoint(48.001, 11.0, 106, t0 + 10_000, null, null, true);
        recorder.addRecord(140, t0 + 10_000);
        recorder.pause(t0 + 10_000);
        recorder.resume(t0 + 60_000);
        recorder.addPoint(48.002, 11.0, 108, t0 + 60_000, null, null, true);
        recorder.addPoint(48.003, 11.0, 110, t0 + 70_000, null, null, true);
        recorder.stop(t0 + 70_000);

        WorkoutSummary s = recorder.getStats();
        assertEquals(2, s.segments);
        assertEquals(4, s.gps);
        assertEquals(70_000, s.overallDuration);
        // the 50 s pause between the segments is not moving time
        assertEquals(20_000, s.segmentsDuration);
        // 100 -> 106 passes the 5 m threshold; after the pause the anchor restarts at 108, and
        // 110 stays under it. The plain climb adds every rise within a segment.
        assertEquals(6.0, s.eleThresholdClimbing, 1e-9);
        assertEquals(8.0, s.totEleClimbing, 1e-9);
        assertEquals(120, s.minHr);
        assertEquals(140, s.maxHr);
        assertEquals(130.0, s.evrHr, 1e-9);
        assertEquals(3, s.status);
    }
}
