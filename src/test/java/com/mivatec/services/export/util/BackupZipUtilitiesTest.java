/*
 * Tests the Drive backup zip round trip under Robolectric, plus the ranking of reported statuses.
 * Workouts are inserted through the content provider and written to a zip in the Drive app folder
 * under a device name and version number. The local workouts are then deleted, and the zips are
 * read back as another device and listed by title. All helpers share one resolver, Drive client,
 * app folder and errors list. A test must call backup before restore, because backup is what
 * empties the database that restore fills.
 */
package com.mivatec.services.export.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import androidx.test.core.app.ApplicationProvider;

import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.tasks.Tasks;
import com.jalsarix.db.MatDbProvider;
import com.mivatec.R;
import com.mivatec.services.export.util.BackupZipUtilities.GdsStatusCodes;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class BackupZipUtilitiesTest {
    private final Context context = ApplicationProvider.getApplicationContext();
    /**
     * Passed to every write and read in a test but never inspected here, so a recorded failure
     * does not fail these tests by itself.
     */
    private final ArrayList<Integer[]> errors = new ArrayList<>();
    private ContentResolver resolver;
    private DriveResourceClient drive;
    private DriveFolder folder;

    @Before
    public void setUp() throws Exception {
        resolver = context.getContentResolver();
        drive = Drive.getDriveResourceClient(context, null);
        // Fetched once per test and used both as the target of every backup and as the source of
        // every restore.
        folder = offMain(() -> Tasks.await(drive.getAppFolder()));
    }

    /** The app runs the zip work off the main thread, where Tasks.await is allowed. */
    private static <T> T offMain(Callable<T> work) throws Exception {
        // Each call gets its own single-thread executor; get() blocks the test thread until the
        // work ends and rethrows a failure wrapped in an ExecutionException.
        return Executors.newSingleThreadExecutor().submit(work).get();
    }

    /**
     * The uuid and file name are derived from the title, so titles must be distinct within a test.
     */
    private void addWorkout(String title) {
        ContentValues w = new ContentValues();
        w.put("title", title);
        w.put("note", "");
        w.put("filename", title + ".mat");
        w.put("uuid", title);
        w.put("status", 1);
        w.put("type", 0);
        // insert returns the new row's URI, whose last path segment is the row id that the
        // waypoint row below is linked to.
        long id = Long.parseLong(resolver.insert(MatDbProvider.WORKOUTS_URI, w).getLastPathSegment());
        ContentValues p = new ContentValues();
        p.put("workoutid", id);
        resolver.insert(MatDbProvider.WAYPOINTS_URI, p);
    }

    /**
     * Deleting every workout after the write means a later restore starts from an empty table, so
     * its result shows only what came from the zips.
     */
    private void backup(String device, long version) throws Exception {
        offMain(() -> {
            BackupZipUtilities.writeBackupZipV2(context, drive, null, folder, device, version, () -> false, errors);
            return null;
        });
        resolver.delete(MatDbProvider.WORKOUTS_URI, null, null);
    }

    private List<String> restore(String device) throws Exception {
        offMain(() -> {
            BackupZipUtilities.readBackupZipV2(context, drive, null, folder, device, () -> false, errors);
            return null;
        });
        List<String> titles = new ArrayList<>();
        // Sorted by title, so the returned list is alphabetical and not in insertion or import
        // order.
        try (Cursor c = resolver.query(MatDbProvider.WORKOUTS_URI, null, null, null, "title")) {
            while (c.moveToNext())
                titles.add(c.getString(c.getColumnIndexOrThrow("title")));
        }
        return titles;
    }

    /** Two workouts go into device A's backup zip on Drive; device B restores them into an empty database. */
    @Test
    public void backupOfTwoWorkoutsRestoresIntoAnEmptyDatabase() throws Exception {
        addWorkout("Morning-run");
        addWorkout("Evening-ride");
        backup("devA", 1000L);

        // The order comes from the title sort in restore: "Evening-ride" sorts before
        // "Morning-run".
        assertEquals(List.of("Evening-ride", "Morning-run"), restore("devB"));
    }

    /** Per device only the newest zip is imported and the older ones are deleted; a device skips its own zips. */
    @Test
    public void newestZipOfADeviceWinsAndOwnZipsAreSkipped() throws Exception {
        addWorkout("Old");
        // After this backup the table is emptied, so the version-2000 zip written next holds only
        // "New".
        backup("devA", 1000L);
        addWorkout("New");
        backup("devA", 2000L);

        // devA skips its own two zips, and nothing else exists, so the table stays empty.
        assertEquals(List.of(), restore("devA"));
        assertEquals(List.of("New"), restore("devB"));
        // The zip name is version, device and "backup.zip" joined by double underscores; only 2000
        // remains, so reading as devB deleted the older 1000 zip.
        assertArrayEquals(new String[]{"2000__devA__backup.zip"}, folder.getDriveId().file.list());
    }

    /** The reported outcome is the highest-ranked status recorded: a stop by intent beats a network error and success; nothing recorded reads as success from cache. */
    @Test
    public void prioritisedMessagePicksTheHighestRankedStatus() {
        ArrayList<Integer[]> results = new ArrayList<>();
        BackupZipUtilities.setErrorResult(context, results, 70, GdsStatusCodes.NETWORK_ERROR, null);
        BackupZipUtilities.setErrorResult(context, results, 74, GdsStatusCodes.STOPPED_WITH_INTENT, null);
        // Recorded in the order 70, 74, 10; the result below depends on rank, not on which entry
        // came last.
        BackupZipUtilities.setErrorResult(context, results, 10, GdsStatusCodes.SUCCESS, null);

        // The message is the top status's text followed by its recorded number in parentheses,
        // here "(74)".
        assertArrayEquals(new String[]{context.getString(R.string.Stopped_with_intent), "(74)"},
                BackupZipUtilities.getPriorisizedMessage(context, results));
        assertEquals(context.getString(R.string.Success_cache),
                BackupZipUtilities.getPriorisizedMessage(context, new ArrayList<>())[0]);
    }
}
