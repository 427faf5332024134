package com.mivatec.services.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import androidx.test.core.app.ApplicationProvider;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.futures.SettableFuture;

import com.jalsarix.db.MatDbProvider;
import com.mivatec.R;
import com.mivatec.activity.ProviderLoginAcivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.UUID;

import app.drive.ShadowGoogleAuthUtil;
import app.drive.SignedInDrive;
import app.workout.model.MatDbProviderUtils;
import app.workout.model.PointCursorIterator;
import app.workout.model.TrackPoint;
import app.workout.model.WorkoutSummary;
import driveserver.DriveServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleAuthUtil.class)
public class DriveBackupJobTest {
    private final Context context = ApplicationProvider.getApplicationContext();
    private DriveServer drive;

    @Before
    public void start() throws Exception {
        drive = SignedInDrive.start(context);
    }

    @After
    public void stop() throws Exception {
        SignedInDrive.stop(drive);
    }

    private void login() {
        ProviderLoginAcivity login = Robolectric.buildActivity(ProviderLoginAcivity.class,
                new Intent(context, ProviderLoginAcivity.class).putExtra("synchronizer_name", "GoogleDriveBackup")).setup().get();
        login.findViewById(R.id.synchronizer_action_button).performClick();
    }

    /** Workout w-1 with one track point, as recorded on this device. */
    private long addWorkout(MatDbProviderUtils db, String title, long version) {
        WorkoutSummary w = new WorkoutSummary();
        w.uuid = "w-1";
        w.status = 1;
        w.title = title;
        w.note = "";
        w.startTime = 1000L;
        w.workoutVersion = version;
        w.gps = 1;
        w.id = db.insertWorkout(w);
        TrackPoint p = new TrackPoint();
        p.routeId = w.id;
        p.latitude = 47.3;
        p.longitude = 8.5;
        db.bulkInsertWaypoints(new TrackPoint[]{p}, 1);
        return w.id;
    }

    private WorkoutSummary storedWorkout() {
        try (Cursor c = context.getContentResolver().query(MatDbProvider.WORKOUTS_URI, null, "uuid=?",
                new String[]{"w-1"}, null)) {
            assertEquals(1, c.getCount());
            c.moveToNext();
            WorkoutSummary back = new WorkoutSummary();
            MatDbProviderUtils.readWorkout(back, c);
            return back;
        }
    }

    private ListenableWorker.Result runBackup() {
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.<String>emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, WorkerFactory.getDefaultWorkerFactory(),
                null, (ctx, id, info) -> {
                    SettableFuture<Void> done = SettableFuture.create();
                    done.set(null);
                    return done;
                });
        return new BackupWorker(context, params).doWork();
    }

    /** Drive login from the provider screen, a backup, an emptied database and a second run bring the workout back. */
    @Test
    public void workoutBackedUpToDriveIsRestored() throws Exception {
        login();
        MatDbProviderUtils db = new MatDbProviderUtils(context);
        long id = addWorkout(db, "Hill run", 3);

        assertEquals(new ListenableWorker.Result.Success(), runBackup());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        assertTrue(prefs.getLong("BACKUP_LAST_COMPLETE_SUCCESSFULL_SYNCDATE_KEY", 0) > 0);
        // the workout volume and the manifest naming it are in the app-data folder
        assertEquals(2, drive.names().stream().filter(n -> n.contains(".workout.")).count());

        db.deleteWaypoints(id);
        context.getContentResolver().delete(MatDbProvider.WORKOUTS_URI, null, null);

        assertEquals(new ListenableWorker.Result.Success(), runBackup());

        WorkoutSummary back = storedWorkout();
        assertEquals("Hill run", back.title);
        PointCursorIterator points = new PointCursorIterator(db, back.id);
        assertEquals(47.3, ((TrackPoint) points.next()).latitude, 1e-9);
        points.closeCursor();
    }

    /** Another device backed up a newer version of the workout: this device's next backup run takes it over. */
    @Test
    public void newerVersionFromAnotherDeviceReplacesTheLocalOne() throws Exception {
        login();
        MatDbProviderUtils db = new MatDbProviderUtils(context);
        long id = addWorkout(db, "Hill run", 3);
        assertEquals(new ListenableWorker.Result.Success(), runBackup());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String thisDevice = prefs.getString("budn", "");

        // the tablet (its own backup id) edited the workout to version 5 and backed it up
        prefs.edit().putString("budn", "DNtablet").commit();
        db.deleteWaypoints(id);
        context.getContentResolver().delete(MatDbProvider.WORKOUTS_URI, null, null);
        id = addWorkout(db, "Hill intervals", 5);
        assertEquals(new ListenableWorker.Result.Success(), runBackup());

        // back on this device, which still holds version 3
        prefs.edit().putString("budn", thisDevice).commit();
        db.deleteWaypoints(id);
        context.getContentResolver().delete(MatDbProvider.WORKOUTS_URI, null, null);
        addWorkout(db, "Hill run", 3);
        assertEquals(new ListenableWorker.Result.Success(), runBackup());

        WorkoutSummary back = storedWorkout();
        assertEquals("Hill intervals", back.title);
        assertEquals(5, back.workoutVersion);
    }
}
