/*
 * Checks that a workout volume written by WorkoutBackup restores workouts into an emptied
 * database. Two workouts, each with one track point, are inserted through MatDbProviderUtils;
 * writeVolumeEntries streams them as JSON through a Jackson generator into memory. The workouts
 * and their points are then deleted, readVolume replays the bytes with a map naming both uuids,
 * and the test checks title, version, first point and row count of what comes back.
 */
package app.sync2;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;

import androidx.test.core.app.ApplicationProvider;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.jalsarix.db.MatDbProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import app.workout.model.MatDbProviderUtils;
import app.workout.model.PointCursorIterator;
import app.workout.model.TrackPoint;
import app.workout.model.WorkoutSummary;

@RunWith(RobolectricTestRunner.class)
public class WorkoutBackupVolumeTest {
    private final Context context = ApplicationProvider.getApplicationContext();

    @Before
    public void setUp() {
    }

    /**
     * The row id returned by insertWorkout becomes the point's routeId, which links the track to
     * its workout; the id is returned so the caller can delete that workout's points later.
     */
    private long addWorkout(MatDbProviderUtils db, String uuid, String title, long start, double lat) {
        WorkoutSummary w = new WorkoutSummary();
        w.uuid = uuid;
        w.status = 1;
        w.title = title;
        w.note = "";
        w.startTime = start;
        w.workoutVersion = 4;
        w.gps = 1;
        w.id = db.insertWorkout(w);
        TrackPoint p = new TrackPoint();
        p.routeId = w.id;
        p.latitude = lat;
        p.longitude = 8.5;
        db.bulkInsertWaypoints(new TrackPoint[]{p}, 1);
        return w.id;
    }

    /** The Drive backup's workout volume: two workouts written out come back into an emptied database. */
    @Test
    public void twoWorkoutsBackedUpAreRestored() throws Exception {
        MatDbProviderUtils db = new MatDbProviderUtils(context);
        long first = addWorkout(db, "w-1", "Läufe am Morgen", 1000L, 47.1);
        long second = addWorkout(db, "w-2", "Evening", 2000L, 47.2);
        // The two nulls suffice here because only writing and reading a volume are exercised.
        WorkoutBackup backup = new WorkoutBackup(context, null, null);

        ByteArrayOutputStream volume = new ByteArrayOutputStream();
        JsonGenerator generator = new JsonFactory().createGenerator(volume);
        // Both start times, 1000 and 2000, lie inside the range 0 to 5000, so each workout yields
        // one entry.
        ArrayList entries = backup.writeVolumeEntries(generator, 0L, 5000L, "vol1");
        // The generator buffers its output; closing it flushes the JSON into the byte stream
        // before that stream is read back.
        generator.close();
        assertEquals(2, entries.size());

        db.deleteWaypoints(first);
        db.deleteWaypoints(second);
        // Points are removed per workout and then every workout row, so the restore has to
        // recreate both and cannot find leftovers.
        context.getContentResolver().delete(MatDbProvider.WORKOUTS_URI, null, null);

        // the manifest comparison asks for both (2: take the remote copy)
        HashMap<String, Integer> wanted = new HashMap<>();
        wanted.put("w-1", 2);
        wanted.put("w-2", 2);
        backup.readVolume(new BufferedInputStream(new ByteArrayInputStream(volume.toByteArray())), wanted);

        try (Cursor c = context.getContentResolver().query(MatDbProvider.WORKOUTS_URI, null, "uuid=?",
                new String[]{"w-1"}, null)) {
            c.moveToNext();
            WorkoutSummary back = new WorkoutSummary();
            MatDbProviderUtils.readWorkout(back, c);
            // The umlaut checks that non-ASCII text survives the write and read.
            assertEquals("Läufe am Morgen", back.title);
            assertEquals(4, back.workoutVersion);
            // After a restore the workout gets a new local id, so its points are looked up through
            // back.id and not through first.
            PointCursorIterator points = new PointCursorIterator(db, back.id);
            assertEquals(47.1, ((TrackPoint) points.next()).latitude, 1e-9);
            points.closeCursor();
        }
        try (Cursor c = context.getContentResolver().query(MatDbProvider.WORKOUTS_URI, null, null, null, null)) {
            // Exactly two rows means both workouts came back and neither was duplicated.
            assertEquals(2, c.getCount());
        }
    }
}
