/*
 * Checks MatDbProvider through the application's ContentResolver: each test inserts rows through
 * its URIs and reads them back by query, delete or the helper classes
 * SaveWorkoutWithContentProvider and MatDbProviderUtils. The tests cover saving a header, deleting
 * a workout together with its points, a full select statement passed as the selection, path
 * arguments given as selection arguments, summary rows and reading points and markers back in
 * order. The only shared state is the resolver, set before each test.
 */
package com.jalsarix.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.jalsarix.db.interfaces.IMatDbProviderUtils.MatDbMarkerIterator;
import com.jalsarix.db.interfaces.IMatDbProviderUtils.MatDbWaypointIterator;
import com.mivatec.utils.SaveWorkoutWithContentProvider;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MatDbProviderTest {
    private ContentResolver resolver;

    @Before
    public void setUp() {
        resolver = ApplicationProvider.getApplicationContext().getContentResolver();
    }

    @Test
    public void savedHeaderIsReadBackThroughItsHeaderUri() {
        MatDbWorkoutHeader header = new MatDbWorkoutHeader();
        header.setTitle("Morning run");
        header.setFilename("run.mat");
        header.setTotdist(5230.5);
        AtomicReference<MatDbWorkoutHeader> saved = new AtomicReference<>();
        // Makes the async save run its background step at once on this thread; its callback is
        // then posted to the main looper, which is idled next.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        new SaveWorkoutWithContentProvider(new SaveWorkoutWithContentProvider.ICallback() {
            @Override public void onStatusSaveWorkout(int progress) { }
            @Override public void onErrorSaveWorkout() { }
            @Override public void onFinishedSaveWorkoutHeader(MatDbWorkoutHeader h) { saved.set(h); }
        }).save(header, resolver);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(saved.get());
        // A positive id shows the header was inserted and given its row id.
        assertTrue(saved.get().getId() > 0);

        // The header item URI ends in the saved id, so the query returns that one row.
        Uri uri = Uri.parse("content://com.sport2track.db/workout/header/" + saved.get().getId());
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            // The fields class holds column indexes, read here by position.
            assertEquals("Morning run", c.getString(MatDb_WorkoutFields.title));
            assertEquals(5230.5, c.getDouble(MatDb_WorkoutFields.totdist), 1e-9);
        }
        // Saving also writes the file named by the header under the workout directory.
        assertTrue(new File(com.jalsarix.global.interfaces.Global.WORKOUT_DIRECTORY, "run.mat").exists());
    }

    @Test
    public void itemUriAddressesOneRowAndDeletingAWorkoutTakesItsPoints() {
        ContentValues workout = new ContentValues();
        workout.put("title", "a");
        Uri first = resolver.insert(MatDbProvider.WORKOUTS_URI, workout);
        // The second workout must survive the delete below.
        Uri second = resolver.insert(MatDbProvider.WORKOUTS_URI, workout);
        long id = Long.parseLong(first.getLastPathSegment());
        ContentValues point = new ContentValues();
        point.put("workoutid", id);
        // Both points belong to the first workout.
        resolver.bulkInsert(MatDbProvider.WAYPOINTS_URI, new ContentValues[]{point, point});

        Uri item = Uri.withAppendedPath(MatDbProvider.WORKOUTHEADER_ITEM_URI, Long.toString(id));
        // Deleting by item URI with an empty selection removes exactly the one row whose id is in
        // the path.
        assertEquals(1, resolver.delete(item, "", null));
        // No points remain for the deleted id, so deleting a workout also deletes its points.
        try (Cursor c = resolver.query(MatDbProvider.WAYPOINTS_URI, null, "workoutid=?",
                new String[]{Long.toString(id)}, null)) {
            assertEquals(0, c.getCount());
        }
        try (Cursor c = resolver.query(MatDbProvider.WORKOUTS_URI, null, null, null, null)) {
            assertEquals(1, c.getCount());
        }
        assertNotNull(second);
    }

    @Test
    public void aSelectStatementRunsAsGivenAndPathArgumentsGetTheirOwnClause() {
        ContentValues m = new ContentValues();
        m.put("date", 100L);
        m.put("weight", 70.5);
        m.put("deleted", 0);
        // Inserts through the item URI with id 0 appended by the helper below.
        resolver.insert(ContentUris_appendZero(MatDbProvider.ZALRETEC_ITEM_URI), m);
        try (Cursor c = resolver.query(MatDbProvider.ZALRETEC_DIR_URI, null,
                "Select * FROM zalretec WHERE weight>? AND deleted=0 ORDER BY date desc", new String[]{"0"}, null)) {
            assertEquals(1, c.getCount());
        }
        ContentValues p = new ContentValues();
        p.put("workoutid", 7);
        resolver.insert(MatDbProvider.WAYPOINTS_URI, p);
        // With no selection the argument still filters points by workout id: 8 matches none, 7
        // matches the one inserted.
        try (Cursor c = resolver.query(MatDbProvider.WORKOUTPOINTS_URI, null, null, new String[]{"8"}, null)) {
            assertEquals(0, c.getCount());
        }
        try (Cursor c = resolver.query(MatDbProvider.WORKOUTPOINTS_URI, null, null, new String[]{"7"}, null)) {
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void summaryRowsCarryTheirPeriodsTotalsAndTheSportFilter() {
        // Each row holds sport, start time in milliseconds and distance; the first two are
        // running, sport 1.
        long[][] rows = {{1, 1735992000000L, 5000}, {1, 1736942400000L, 3000}, {4, 1741003200000L, 9000}};
        for (long[] r : rows) {
            ContentValues w = new ContentValues();
            w.put("sport", r[0]);
            w.put("starttime", r[1]);
            w.put("distsegments", (double) r[2]);
            w.put("status", 1);
            w.put("deleted", 0);
            resolver.insert(MatDbProvider.WORKOUTS_URI, w);
        }
        // the workout list's monthly mode with running (sport 1) picked in its sport filter
        try (Cursor c = resolver.query(MatDbProvider.SUMMARY_EXTENDED, null, null,
                new String[]{"%Y %m", " AND ( sport = 1)", ""}, null)) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            // The first row totals both running workouts: count 2, distance 5000 + 3000 = 8000,
            // the later start in column 8 and the earlier one in column 1.
            assertEquals(1736942400000L, c.getLong(8));
            assertEquals(2, c.getInt(c.getColumnIndex("count")));
            assertEquals(8000, c.getDouble(c.getColumnIndex("statDist")), 1e-9);
            assertEquals(1735992000000L, c.getLong(1));
        }
        try (Cursor c = resolver.query(MatDbProvider.SUMMARY_EXTENDED, null, null, new String[]{"%Y", "", ""}, null)) {
            // With the year format and no sport clause, column 2 of the first row counts all 3
            // workouts.
            assertEquals(3, c.getCount());
            c.moveToFirst();
            assertEquals(3, c.getInt(2));
        }
    }

    @Test
    public void aWorkoutsPointsAndLapMarkersAreReadBackInOrder() {
        MatDbProviderUtils utils = new MatDbProviderUtils(ApplicationProvider.getApplicationContext());
        ContentValues w = new ContentValues();
        w.put("title", "laps");
        long id = android.content.ContentUris.parseId(resolver.insert(MatDbProvider.WORKOUTS_URI, w));
        MatDbWaypoint[] points = new MatDbWaypoint[3];
        for (int i = 0; i < points.length; i++) {
            points[i] = new MatDbWaypoint();
            // An id of -1 marks a point not yet stored; setId gives it the workout's id.
            points[i].setWaypointId(-1);
            points[i].setId(id);
            // The latitude rises by 0.001 per point, so strictly rising values read back prove the
            // insert order is kept.
            points[i].setLat(48.0 + i / 1000.0);
            points[i].setTimeRelative(i * 1000L);
        }
        // The bulk insert returns the number of points stored, 3.
        assertEquals(3, utils.bulkInsertWaypoint(points, -1));
        MatDbMarker lap = new MatDbMarker();
        lap.setId(-1);
        lap.setWorkoutId(id);
        lap.setDistance(1000.0);
        utils.insertMarker(lap);

        // The iterator holds the points' query open until close.
        MatDbWaypointIterator it = utils.getMatDbWaypointIterator(id, -1, false);
        double lat = 0;
        int n = 0;
        while (it.hasNext()) {
            MatDbWaypoint p = it.next();
            assertTrue(p.getLat() > lat);
            lat = p.getLat();
            n++;
        }
        it.close();
        assertEquals(3, n);
        // The workout's one lap marker is read back with its 1000.0 distance.
        MatDbMarkerIterator markers = utils.getMatDbMarkerIterator(id, -1, false, 0);
        assertTrue(markers.hasNext());
        assertEquals(1000.0, markers.next().getDistance(), 1e-9);
        markers.close();
    }

    /**
     * Appends id 0 to the URI's path.
     */
    private static Uri ContentUris_appendZero(Uri uri) {
        return android.content.ContentUris.appendId(uri.buildUpon(), 0).build();
    }
}
