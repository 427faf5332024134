/*
 * Runs the TCX import through the history screen. Test files are written to the cache directory,
 * and the picker intent is taken from the workout list fragment. The picker's result is answered
 * with one or more file URIs. The enqueued TCX worker then runs in memory, and the stored workouts
 * are read back ordered by start time. setUp fixes the install id in both preference stores after
 * dropping their singletons, and tearDown drops them again.
 */
package app.gpx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.navigation.NavigationView;
import com.jalsarix.db.MatDbProvider;
import com.mivatec.R;
import com.mivatec.activity.MainActivity;
import com.mivatec.utils.tcx.TcxImportWorker;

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

import app.prefs2.ProviderPreferences;
import app.sync.EnqueuedWork;
import app.workout2.InstIdManager;
import app.workoutlist.WorkoutListFragment;

/**
 * TCX import of several files picked at once: the history hands the picked documents to the TCX
 * import worker through its list file, and each file's activity is stored as a workout.
 */
@RunWith(RobolectricTestRunner.class)
public class TcxImportJobTest {
    private final Context context = ApplicationProvider.getApplicationContext();

    @Before
    public void setUp() {
        // AsyncTasks run on the submitting thread, so background steps the history starts complete
        // before the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // the install id the first start fetched: the import names its workouts by it
        InstIdManager.instance = null;
        // Both singletons are dropped first, so getInstance below and the import build fresh
        // instances that read the id written here.
        ProviderPreferences.instance = null;
        String instKey = context.getString(R.string.savedInstId);
        // The id is written with commit, which is synchronous, under the same key in both the
        // default preferences and the provider preferences.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(instKey, "inst-1").commit();
        ProviderPreferences.getInstance(context).edit().putString(instKey, "inst-1").commit();
        EnqueuedWork.inMemory(context);
    }

    @After
    public void tearDown() {
        EnqueuedWork.drop();
        InstIdManager.instance = null;
        ProviderPreferences.instance = null;
    }

    /**
     * Writes one running activity with a single lap of three trackpoints 10 s apart at the given
     * hour. Each point is 0.001° of latitude (about 111 m) north of the last, with cumulative
     * DistanceMeters of 0, 111.2 and 222.4.
     */
    private Uri tcx(String name, String hour) throws Exception {
        File file = new File(context.getCacheDir(), name);
        try (Writer w = new FileWriter(file)) {
            w.write("<?xml version=\"1.0\"?><TrainingCenterDatabase><Activities><Activity Sport=\"Running\"><Id>2026-05-01T"
                    + hour + ":00:00Z</Id><Lap StartTime=\"2026-05-01T" + hour + ":00:00Z\"><Track>");
            for (int i = 0; i < 3; i++) {
                w.write("<Trackpoint><Time>2026-05-01T" + hour + ":00:" + i + "0Z</Time><Position><LatitudeDegrees>" + (48.0 + i * 0.001)
                        + "</LatitudeDegrees><LongitudeDegrees>11.0</LongitudeDegrees></Position><AltitudeMeters>500</AltitudeMeters>"
                        + "<DistanceMeters>" + i * 111.2 + "</DistanceMeters></Trackpoint>");
            }
            w.write("</Track></Lap></Activity></Activities></TrainingCenterDatabase>");
        }
        return Uri.fromFile(file);
    }

    @Test
    public void pickedTcxFilesAreImported() throws Exception {
        // The two files start at 08:00 and 17:00, nine hours apart, so ordering by start time
        // separates them.
        Uri first = tcx("a.tcx", "08");
        Uri second = tcx("b.tcx", "17");

        ActivityController<MainActivity> history = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = history.get();
        Intent picker = openPicker(main);
        ShadowActivity shadow = shadowOf(main);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // The picker must allow several documents, since the history passes every picked file to
        // one worker run.
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        Intent picked = new Intent();
        // Several picks come back as ClipData, one item per URI, and not as the intent's data.
        ClipData clip = ClipData.newRawUri("", first);
        clip.addItem(new ClipData.Item(second));
        picked.setClipData(clip);
        // The result reaches the history while it is stopped, as when the picker covers it.
        history.pause().stop();
        shadow.receiveResult(picker, Activity.RESULT_OK, picked);
        shadowOf(Looper.getMainLooper()).idle();

        // Both files are handled by a single run of the worker.
        assertEquals(1, EnqueuedWork.ran(context, TcxImportWorker.class, 1));

        try (Cursor c = context.getContentResolver().query(MatDbProvider.WORKOUTS_URI,
                new String[]{"starttime", "distsegments"}, "deleted=0", null, "starttime")) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            // The first workout starts at the 08:00 file's Id time in epoch milliseconds and has
            // 222.4 m, the last trackpoint's cumulative DistanceMeters. The second starts 9 ×
            // 3,600,000 ms later.
            assertEquals(1777622400000L, c.getLong(0));
            assertEquals(222.4, c.getDouble(1), 0.5);
            c.moveToNext();
            assertEquals(1777622400000L + 9 * 3600_000L, c.getLong(0));
        }
        Notification done = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(24);
        // The result text joins the counts of imported files, problems and errors: two imported,
        // and none with problems or errors.
        assertEquals(context.getString(R.string.imported) + ": 2 / " + context.getString(R.string.problems) + ": 0 / "
                + context.getString(R.string.alert_error) + ": 0", done.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void lapDistancesCountOnlyForTheirOwnActivity() throws Exception {
        // an indoor file: two activities whose points have no position, only their laps a distance
        File file = new File(context.getCacheDir(), "indoor.tcx");
        try (Writer w = new FileWriter(file)) {
            w.write("<?xml version=\"1.0\"?><TrainingCenterDatabase><Activities>");
            // Both activities carry a 2000 m lap and one trackpoint with no position, so the lap's
            // distance is their only source of distance.
            for (String hour : new String[]{"08", "17"}) {
                w.write("<Activity Sport=\"Running\"><Lap StartTime=\"2026-05-01T" + hour + ":00:00Z\"><DistanceMeters>2000</DistanceMeters><Track>"
                        + "<Trackpoint><Time>2026-05-01T" + hour + ":10:00Z</Time></Trackpoint></Track></Lap></Activity>");
            }
            w.write("</Activities></TrainingCenterDatabase>");
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).receiveResult(openPicker(main), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, EnqueuedWork.ran(context, TcxImportWorker.class, 1));
        try (Cursor c = context.getContentResolver().query(MatDbProvider.WORKOUTS_URI,
                new String[]{"distsegments"}, "deleted=0", null, "starttime")) {
            assertEquals(2, c.getCount());
            // The later activity, last by start time, must show its own 2000 m, not the 4000 m it
            // would have if the first activity's lap distance carried over.
            c.moveToLast();
            assertEquals(2000, c.getDouble(0), 0.5);
        }
    }

    /** The history's TCX import picker, opened from the drawer's workout list. */
    private static Intent openPicker(MainActivity main) {
        // Opens the workout list from the drawer and idles so that its fragment is attached before
        // the fragments are searched.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.menu_workout_list));
        shadowOf(Looper.getMainLooper()).idle();
        // the menu's TCX import opens this picker on a yearly plan, which the billing here never
        // reports; the test opens it as the menu does then
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof WorkoutListFragment) {
                ((WorkoutListFragment) f).pickTcxFiles();
            }
        }
        // Returns the intent of the newest activity started for result, which is the picker that
        // pickTcxFiles opened.
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }
}
