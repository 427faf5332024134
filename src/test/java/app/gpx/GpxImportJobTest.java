/*
 * Drives the GPX import end to end under Robolectric. A GPX file is written to the cache directory
 * and the history screen is opened from the drawer. The history's import menu item yields a
 * document picker intent, which the test answers with the file's URI. The import then runs through
 * the in-memory enqueued work, and the test checks the result notification, the stored workout and
 * route rows and, in the first test, the history list. setUp and tearDown bracket every test so
 * the work queue and the install id singleton don't carry into the next one.
 */
package app.gpx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.navigation.NavigationView;
import com.jalsarix.db.MatDbProvider;
import com.mivatec.R;
import com.mivatec.activity.MainActivity;
import com.mivatec.utils.tcx.GpxImportWorker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;

import app.sync.EnqueuedWork;
import app.workout.model.TrackPoint;
import app.workout2.InstIdManager;

/**
 * GPX import from the history's menu: the document picker hands back a GPX file, the import
 * worker runs and the workout with its points, distance, time and heart rate is stored and listed.
 */
@RunWith(RobolectricTestRunner.class)
public class GpxImportJobTest {
    private final Context context = ApplicationProvider.getApplicationContext();

    @Before
    public void setUp() {
        // Runs every AsyncTask on the thread that submits it, so whatever the history starts in
        // the background has finished by the time the main looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // work enqueued by the history runs at once, as on a device whose network meets its constraints
        EnqueuedWork.inMemory(context);
    }

    @After
    public void tearDown() {
        EnqueuedWork.drop();
        // the import named its workout through the install id store of this test's application
        InstIdManager.instance = null;
    }

    /**
     * Runs every task queued on the main looper; it is called after each UI step so that posted
     * fragment transactions, dialogs and results have taken effect before the next check.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pickedGpxFileIsImportedAndListed() throws Exception {
        // Three track points 30 s apart, each 0.0009° of latitude (about 100 m) north of the last,
        // at one elevation and with heart rates 120, 130 and 140.
        File gpx = new File(context.getCacheDir(), "morning.gpx");
        try (Writer w = new FileWriter(gpx)) {
            w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<gpx version=\"1.1\" creator=\"test\"><trk><name>Morning run</name><trkseg>\n"
                    + "<trkpt lat=\"48.0000\" lon=\"11.0000\"><ele>500</ele><time>2026-05-01T08:00:00Z</time><hr>120</hr></trkpt>\n"
                    + "<trkpt lat=\"48.0009\" lon=\"11.0000\"><ele>500</ele><time>2026-05-01T08:00:30Z</time><hr>130</hr></trkpt>\n"
                    + "<trkpt lat=\"48.0018\" lon=\"11.0000\"><ele>500</ele><time>2026-05-01T08:01:00Z</time><hr>140</hr></trkpt>\n"
                    + "</trkseg></trk></gpx>\n");
        }

        // setup() takes the activity through create, start and resume; the controller is kept so
        // the test can stop the history and later restart it.
        ActivityController<MainActivity> history = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = history.get();
        // Calls the navigation listener directly to switch the drawer to the workout list, the
        // screen whose menu holds the GPX import item.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.menu_workout_list));
        idle();
        ShadowActivity shadow = shadowOf(main);
        Intent picker = pickFromMenu(main);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());

        // the picker covers the history and hands back the file
        history.pause().stop();
        // The result is delivered while the history is stopped, as it would be while the picker's
        // activity covers it; the returned intent carries the file's URI as its data.
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gpx)));
        idle();

        // the history enqueued the import, which ran
        assertEquals(1, EnqueuedWork.ran(context, GpxImportWorker.class, 1));
        // Notification 24 is where the import's result is shown, and its text must be the
        // pinned_7f130290 string.
        Notification done = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(24);
        assertEquals(context.getString(R.string.pinned_7f130290), done.extras.getString(Notification.EXTRA_TEXT));

        long id;
        // The expected distance is the haversine span from the first to the last point, 0.0018° of
        // latitude or about 200 m; the middle point lies on that line, so both legs summed give
        // the same figure within the 1 m tolerance.
        double distance = TrackPoint.haversineDistance(48.0, 11.0, 48.0018, 11.0);
        // Only rows with deleted=0 are counted, so exactly one live workout must exist after the
        // import.
        try (Cursor c = context.getContentResolver().query(MatDbProvider.WORKOUTS_URI,
                new String[]{"_id", "title", "starttime", "distsegments", "segmentsduration", "evrhr", "maxhr"}, "deleted=0", null, null)) {
            assertEquals(1, c.getCount());
            assertTrue(c.moveToFirst());
            id = c.getLong(0);
            assertEquals("Morning run", c.getString(1));
            // The start time is the first point's time in epoch milliseconds, and the 60000 ms
            // duration runs from 08:00:00 to 08:01:00; the average heart rate is (120 + 130 + 140)
            // / 3 = 130, and the maximum is 140.
            assertEquals(1777622400000L, c.getLong(2));
            assertEquals(distance, c.getDouble(3), 1.0);
            assertEquals(60000L, c.getLong(4));
            assertEquals(130.0, c.getDouble(5), 0.5);
            assertEquals(140, c.getInt(6));
        }
        // Route rows come back in _id order, one per track point. The latitude is an integer in
        // millionths of a degree, so the last point's 48.0018 reads as 48001800, allowing 1 unit
        // of rounding.
        try (Cursor c = context.getContentResolver().query(MatDbProvider.ROUTES_URI,
                new String[]{"lat"}, "workoutid=?", new String[]{Long.toString(id)}, "_id")) {
            assertEquals(3, c.getCount());
            c.moveToLast();
            assertEquals(48001800, c.getInt(0), 1);
        }

        // back in the history, it lists the workout
        history.restart().resume();
        // Polls the list up to 100 times, 50 ms apart (about 5 s in all), since the list may fill
        // only after work off the main looper ends; idling each round lets that result reach the
        // adapter.
        boolean listed = false;
        for (int i = 0; i < 100 && !listed; i++) {
            idle();
            ListView list = main.findViewById(R.id.workoutList);
            for (int pos = 0; pos < list.getAdapter().getCount(); pos++) {
                listed |= list.getAdapter().getItemId(pos) == id;
            }
            if (!listed) {
                Thread.sleep(50);
            }
        }
        assertTrue(listed);
    }

    @Test
    public void sameGpxFilePickedAgainIsNotImportedTwice() throws Exception {
        // Two points with no heart rate; the same URI is handed back from two separate picks in
        // the history's menu.
        File gpx = new File(context.getCacheDir(), "evening.gpx");
        try (Writer w = new FileWriter(gpx)) {
            w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<gpx version=\"1.1\" creator=\"test\"><trk><name>Evening run</name><trkseg>\n"
                    + "<trkpt lat=\"48.0000\" lon=\"11.0000\"><ele>500</ele><time>2026-05-01T18:00:00Z</time></trkpt>\n"
                    + "<trkpt lat=\"48.0009\" lon=\"11.0000\"><ele>500</ele><time>2026-05-01T18:00:30Z</time></trkpt>\n"
                    + "</trkseg></trk></gpx>\n");
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.menu_workout_list));
        idle();
        // the same file is picked from the history's menu twice
        shadowOf(main).receiveResult(pickFromMenu(main), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gpx)));
        idle();
        // The second pick enqueues and runs the worker again, so the run count reaches 2. Yet only
        // one undeleted workout may exist, and the result notification then shows the
        // pinned_7f1300bb string rather than the one a fresh import shows.
        assertEquals(1, EnqueuedWork.ran(context, GpxImportWorker.class, 1));
        shadowOf(main).receiveResult(pickFromMenu(main), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gpx)));
        idle();
        assertEquals(2, EnqueuedWork.ran(context, GpxImportWorker.class, 2));

        try (Cursor c = context.getContentResolver().query(MatDbProvider.WORKOUTS_URI, new String[]{"_id"}, "deleted=0", null, null)) {
            assertEquals(1, c.getCount());
        }
        Notification done = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(24);
        assertEquals(context.getString(R.string.pinned_7f1300bb), done.extras.getString(Notification.EXTRA_TEXT));
    }

    /** The document picker that the history's import item opens, past the fresh install's confirmation. */
    private static Intent pickFromMenu(MainActivity main) {
        ShadowActivity shadow = shadowOf(main);
        // clickMenuItem reports whether the activity handled the item, so the assert stops the
        // test here instead of failing later on an absent picker.
        assertTrue(shadow.clickMenuItem(R.id.action_import_gpx));
        idle();
        DialogFragment confirm = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("DIALOG_TAG");
        // The confirmation is clicked only when it is shown; otherwise the menu click itself
        // started the picker.
        if (confirm != null) {
            ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        // Takes and removes the newest activity started for result, so a second call returns the
        // next picker and not this one.
        return shadow.getNextStartedActivityForResult().intent;
    }
}
