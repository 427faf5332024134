package app.workout;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.view.animation.AnimationUtils;

import app.workout.model.MatDbProviderUtils;
import app.workout.model.TrackPoint;
import app.workout.model.UserSettings;
import app.workout.model.WorkoutSegment;
import app.workout.model.WorkoutSummary;

import com.jalsarix.db.MatDbProvider;

import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.function.IntUnaryOperator;

/** A run stored as a finished recording stores it, and the set-up of the details screen that shows it. */
public final class StoredRun {

    /** count points northwards from 48.0, 11.0, 100 m and msPerPoint apart, in one segment. */
    public static ArrayList<TrackPoint> track(int count, long msPerPoint) {
        ArrayList<TrackPoint> points = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            TrackPoint p = new TrackPoint();
            p.latitude = 48.0 + i * 0.0009;
            p.longitude = 11.0;
            p.distance = i * 100.0;
            p.duration = i * msPerPoint;
            p.segment = 1;
            points.add(p);
        }
        return points;
    }

    /** One heart-rate sample a second for the given seconds, at bpm(second). */
    public static ArrayList<WorkoutSegment> heartRate(int seconds, IntUnaryOperator bpm) {
        ArrayList<WorkoutSegment> samples = new ArrayList<>();
        for (int i = 1; i <= seconds; i++) {
            WorkoutSegment s = new WorkoutSegment();
            s.heartRate = bpm.applyAsInt(i);
            s.duration = i * 1000L;
            s.segment = 1;
            samples.add(s);
        }
        return samples;
    }

    /** Saves the workout through the manifest's provider and gives its row id, found by its uuid. */
    public static long store(Context context, WorkoutSummary summary, ArrayList<TrackPoint> points,
            ArrayList<WorkoutSegment> samples) throws Exception {
        context.getContentResolver().applyBatch(MatDbProvider.AUTHORITY,
                MatDbProviderUtils.buildSaveOperations(context, summary, points, samples, null, "inst"));
        try (Cursor c = context.getContentResolver().query(MatDbProvider.WORKOUTS_URI, null, "uuid=?", new String[]{summary.uuid}, null)) {
            assertTrue(c.moveToFirst());
            return c.getLong(c.getColumnIndexOrThrow("_id"));
        }
    }

    /** Before the details screen opens: its tasks run at once and its spinners report a selection after layout, as on a device. */
    public static void prepareDetailsScreen() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // the animation clock would otherwise keep an earlier test's later time, and a scroll
        // started in a frame on the details would never end
        AnimationUtils.unlockAnimationClock();
        AnimationUtils.currentAnimationTimeMillis();
    }

    /** After it: the details' pages made the settings singleton on this test's application. */
    public static void resetDetailsScreen() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
        UserSettings.instance = null;
    }
}
