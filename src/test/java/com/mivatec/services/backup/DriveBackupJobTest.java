package com.mivatec.services.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.gms.auth.api.signin.internal.zbn;
import com.google.firebase.messaging.RemoteMessage;
import com.jalsarix.db.MatDbProvider;
import com.mivatec.R;
import com.mivatec.activity.MainActivity;
import com.mivatec.activity.ProviderLoginAcivity;
import com.mivatec.services.MivatecMessagingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.UUID;

import javax.net.ssl.SSLContext;

import app.billing.BillingManager;
import app.billing.SignedPurchase;
import app.drive.ShadowGoogleAuthUtil;
import app.prefs.SettingsFragment;
import app.prefs2.ProviderPreferences;
import app.sync.Backend;
import app.sync.EnqueuedWork;
import app.userdata.CloudSync;
import app.workout.model.MatDbProviderUtils;
import app.workout.model.PointCursorIterator;
import app.workout.model.TrackPoint;
import app.workout.model.WorkoutSummary;
import app.workout2.InstIdManager;
import backendserver.BackendServer;
import driveserver.DriveServer;

/**
 * The Drive backup as the program runs it once the premium check passed: the settings screen's backup
 * row opens the Drive login, whose sync (ConstraintsSyncWorker, BackupEnqueueRunnable) runs BackupWorker;
 * a push message from another device starts the next run. The cipher comes with the server parameters
 * (DataWorker's work after a fresh install's first start got its install id).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleAuthUtil.class)
public class DriveBackupJobTest {
    private final Context context = ApplicationProvider.getApplicationContext();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    private BackendServer server;
    private DriveServer drive;

    @Before
    public void start() throws Exception {
        ProviderPreferences.instance = null;
        InstIdManager.instance = null;
        SSLContext ssl = Backend.trust();
        server = new BackendServer(ssl);
        drive = new DriveServer(ssl);
        ProviderPreferences.getInstance(context).edit().putString("beu", server.url())
                .putString("iidu", server.url() + "/v1/instid").putString("gdru", drive.url()).commit();
        server.publish("/v1/parameters", "{\"bilpdi1\":\"premium_monthly\",\"eal\":\"AES\","
                + "\"etf\":\"AES/ECB/PKCS5Padding\",\"eba\":17,\"ebb\":42,\"ebc\":99}");
        EnqueuedWork.inMemory(context);
        // the device is on Wi-Fi (the backup's wifi-only default holds)
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));
        // the device's Google account, signed in for Drive's app-data folder
        ShadowGoogleAuthUtil.signIn(context, "runner@example.com", drive.grant());
    }

    @After
    public void stop() throws Exception {
        ShadowGoogleAuthUtil.signOut();
        Backend.stop(server);
        drive.stop();
        EnqueuedWork.drop();
        BillingManager.instance = null;
        CloudSync.instance = null;
        InstIdManager.instance = null;
        ProviderPreferences.instance = null;
    }

    /** A fresh install's first start, the test's own premium purchase and the Drive login from the settings' backup row. */
    private void loginFromSettings() throws Exception {
        CloudSync.instance = null;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the server parameters come with the work the arriving install id enqueues
        for (int i = 0; i < 500 && ProviderPreferences.getInstance(context).getString("eal", "").isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        SignedPurchase.hand(context, true).connected = true;
        main.showFragment(4);
        shadowOf(Looper.getMainLooper()).idle();
        SettingsFragment settings = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof SettingsFragment)
                settings = (SettingsFragment) f;
        settings.findPreference(context.getString(R.string.key_backup)).performClick();
        Intent login = shadowOf(main).getNextStartedActivity();
        Robolectric.buildActivity(ProviderLoginAcivity.class, login).setup().get()
                .findViewById(R.id.synchronizer_action_button).performClick();
        assertEquals(1, EnqueuedWork.ran(context, BackupWorker.class, 1));
    }

    /** The next backup run, as a push message from another device starts it (it takes the place of the last in its queue). */
    private void pushedRun() throws Exception {
        pushedRun("workout");
    }

    private void pushedRun(String sync) throws Exception {
        WorkManager work = WorkManager.getInstance(context);
        UUID last = work.getWorkInfosForUniqueWork("ChainedQueue").get().get(0).getId();
        Robolectric.buildService(MivatecMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("sender").addData("sync", "[\"" + sync + "\"]").build());
        for (int i = 0; i < 750; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            WorkInfo run = work.getWorkInfosForUniqueWork("ChainedQueue").get().get(0);
            if (!run.getId().equals(last) && run.getState() == WorkInfo.State.SUCCEEDED)
                return;
            Thread.sleep(20);
        }
        fail("no backup run");
    }

    /** Workout w-1 with one track point, as recorded on this device. */
    private long addWorkout(String title, long version) {
        MatDbProviderUtils db = new MatDbProviderUtils(context);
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

    private void deleteWorkout(long id) {
        new MatDbProviderUtils(context).deleteWaypoints(id);
        context.getContentResolver().delete(MatDbProvider.WORKOUTS_URI, null, null);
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

    /** The login's backup puts the workout on Drive; after the database was emptied, the next run brings it back. */
    @Test
    public void workoutBackedUpToDriveIsRestored() throws Exception {
        long id = addWorkout("Hill run", 3);
        loginFromSettings();

        // the workout volume and the manifest naming it are in the app-data folder
        assertEquals(2, drive.names().stream().filter(n -> n.contains(".workout.")).count());
        assertTrue(prefs.getLong("BACKUP_LAST_COMPLETE_SUCCESSFULL_SYNCDATE_KEY", 0) > 0);

        deleteWorkout(id);
        pushedRun();

        WorkoutSummary back = storedWorkout();
        assertEquals("Hill run", back.title);
        PointCursorIterator points = new PointCursorIterator(new MatDbProviderUtils(context), back.id);
        assertEquals(47.3, ((TrackPoint) points.next()).latitude, 1e-9);
        points.closeCursor();
    }

    /** Another device backed up a newer version of the workout: this device's next backup run takes it over. */
    @Test
    public void newerVersionFromAnotherDeviceReplacesTheLocalOne() throws Exception {
        long id = addWorkout("Hill run", 3);
        loginFromSettings();
        String thisDevice = prefs.getString("budn", "");

        // the tablet (its own backup id) edited the workout to version 5 and backed it up
        prefs.edit().putString("budn", "DNtablet").commit();
        deleteWorkout(id);
        id = addWorkout("Hill intervals", 5);
        pushedRun();

        // back on this device, which still holds version 3
        prefs.edit().putString("budn", thisDevice).commit();
        deleteWorkout(id);
        addWorkout("Hill run", 3);
        pushedRun();

        WorkoutSummary back = storedWorkout();
        assertEquals("Hill intervals", back.title);
        assertEquals(5, back.workoutVersion);
    }

    /** A goal another device backed up in a newer version replaces this device's row of it instead of adding a second. */
    @Test
    public void newerGoalFromAnotherDeviceUpdatesTheLocalRow() throws Exception {
        ContentValues goal = new ContentValues();
        goal.put("type", 8);
        goal.put("uuid", "g-1");
        goal.put("title", "10 km a week");
        goal.put("version", 3);
        goal.put("deleted", 0);
        context.getContentResolver().insert(MatDbProvider.TRAININGS_URI, goal);
        loginFromSettings();
        String thisDevice = prefs.getString("budn", "");

        // the tablet raised the goal to 20 km, version 5, and backed it up
        prefs.edit().putString("budn", "DNtablet").commit();
        goal.put("title", "20 km a week");
        goal.put("version", 5);
        context.getContentResolver().update(MatDbProvider.TRAININGS_URI, goal, "uuid=?", new String[]{"g-1"});
        pushedRun("goals");

        // back on this device, which still holds version 3
        prefs.edit().putString("budn", thisDevice).commit();
        goal.put("title", "10 km a week");
        goal.put("version", 3);
        context.getContentResolver().update(MatDbProvider.TRAININGS_URI, goal, "uuid=?", new String[]{"g-1"});
        pushedRun("goals");

        try (Cursor c = context.getContentResolver().query(MatDbProvider.TRAININGS_URI, null, "uuid=?",
                new String[]{"g-1"}, null)) {
            assertEquals(1, c.getCount());
            c.moveToNext();
            assertEquals("20 km a week", c.getString(c.getColumnIndex("title")));
        }
    }

    /** The Google account was signed out after the login: the next run records that a login is needed and says so. */
    @Test
    public void backupWithoutAccountAsksForLogin() throws Exception {
        loginFromSettings();
        // the account left the device's Google sign-in
        zbn.zbc(context).zbd();
        ShadowGoogleAuthUtil.signOut();

        pushedRun();

        assertEquals(context.getString(R.string.login_required), prefs.getString("BACKUP_LAST_ERROR_MESSAGE_SYNCDATE_KEY", ""));
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(43));
    }
}
