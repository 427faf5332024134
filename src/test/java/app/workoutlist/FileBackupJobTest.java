/*
 * Drives backup and restore end to end from the main activity's history screen. Each step is a
 * menu click, an optional confirmation dialog, a picker intent answered with a folder or file URI,
 * then the enqueued WorkManager job run by hand and its result notification read. setUp makes
 * AsyncTask and WorkManager synchronous and writes cipher parameters into the provider preferences
 * before any job runs. tearDown clears those static instances, so the next test starts from
 * scratch.
 */
package app.workoutlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.test.core.app.ApplicationProvider;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.SynchronousExecutor;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.google.android.material.navigation.NavigationView;
import com.jalsarix.db.MatDbProvider;
import com.mivatec.R;
import com.mivatec.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import app.prefs2.ProviderPreferences;
import app.workout.PickedFolder;
import app.workout2.InstIdManager;

/**
 * Local backup and restore from the history's menu: the backup goes into the folder picked once, the
 * restore brings its workout back into an emptied store, and a picked file that is no backup is refused;
 * each run's notification says how it went.
 */
@RunWith(RobolectricTestRunner.class)
public class FileBackupJobTest {
    private final Context context = ApplicationProvider.getApplicationContext();
    private MainActivity main;

    /**
     * The documents folder that backup pickers are answered with; the written backup file is then
     * found by listing PickedFolder.dir.
     */
    private Uri tree;

    @Before
    public void setUp() {
        // AsyncTasks run inline, and WorkManager gets one synchronous executor for both work and
        // tasks; setDelegate makes WorkManager.getInstance hand back this instance for the rest of
        // the test.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SynchronousExecutor sync = new SynchronousExecutor();
        Configuration configuration = new Configuration.Builder().setExecutor(sync).setTaskExecutor(sync).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context, configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
        // the backup cipher's parameters, as the server's answer stores them
        ProviderPreferences.instance = null;
        ProviderPreferences.getInstance(context).edit().putString("eal", "AES").putString("etf", "AES/ECB/PKCS5Padding")
                .putInt("eba", 17).putInt("ebb", 42).putInt("ebc", 99).commit();
        tree = PickedFolder.register(new File(context.getCacheDir(), "Documents"));
    }

    @After
    public void tearDown() {
        // The delegate and both singletons are static, so clearing them keeps this test's
        // executor, cipher values and instance-id manager from reaching later tests.
        WorkManagerImpl.setDelegate(null);
        ProviderPreferences.instance = null;
        InstIdManager.instance = null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backupRestoresIntoEmptiedStoreAndOtherFileIsRefused() throws Exception {
        openHistoryWith("Evening ride", "3f2a", 1);

        // backup: the folder picker hands back a folder of the documents provider
        Intent picker = pick(R.id.action_backup);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        // Backup and restore both report success as the same text with " (0)" appended; only the
        // notification title, checked in runWork, tells them apart.
        assertEquals(context.getString(R.string.pinned_7f130290) + " (0)", runWork(R.string.backup));
        // The backup writes exactly one file into the picked folder, named with a backup_ prefix
        // and the .sbz extension.
        File[] backups = PickedFolder.dir.listFiles();
        assertEquals(1, backups.length);
        assertTrue(backups[0].getName().startsWith("backup_") && backups[0].getName().endsWith(".sbz"));

        // restore of that file into an emptied store
        context.getContentResolver().delete(MatDbProvider.WORKOUTS_URI, "uuid=?", new String[]{"3f2a"});
        // The restore picker is answered with a plain file URI of the backup, not a tree URI, and
        // with no permission flags.
        shadowOf(main).receiveResult(pick(R.id.action_restore), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(backups[0])));
        assertEquals(context.getString(R.string.pinned_7f130290) + " (0)", runWork(R.string.restore));
        try (Cursor c = context.getContentResolver().query(MatDbProvider.WORKOUTHEADER_DIR_URI, null, "uuid=?", new String[]{"3f2a"}, null)) {
            // The workout's row was deleted above, so finding it with the title set by
            // openHistoryWith shows the restore rebuilt it from the backup.
            assertTrue(c.moveToFirst());
            assertEquals("Evening ride", c.getString(c.getColumnIndex("title")));
        }

        // a picked file that is no backup: the restore's stream could not be opened (33) in its read step (12)
        File other = new File(context.getCacheDir(), "notes.sbz");
        try (FileWriter w = new FileWriter(other)) {
            w.write("not a backup");
        }
        shadowOf(main).receiveResult(pick(R.id.action_restore), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(other)));
        // runWork asserts SUCCEEDED even here, so a refused file still ends the job normally; the
        // failure shows only in the notification text with its two codes.
        assertEquals(context.getString(R.string.pinned_7f1300b8) + " 33 (12)", runWork(R.string.restore));
    }

    @Test
    public void restoreBringsBackTheBackupsNewerCopyOfAStoredWorkout() throws Exception {
        // The backup is taken at version 2; the store is then moved back to version 1 under
        // another title, so the original title returns only if the restore takes the higher
        // version.
        openHistoryWith("Morning run", "9c1b", 2);
        shadowOf(main).receiveResult(pick(R.id.action_backup), Activity.RESULT_OK, new Intent().setData(tree)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        assertEquals(context.getString(R.string.pinned_7f130290) + " (0)", runWork(R.string.backup));

        // the store holds an older version of it; the restore takes the backup's newer one
        ContentValues older = new ContentValues();
        older.put("title", "Run");
        older.put("workoutversion", 1);
        // The update matches by uuid and changes only the stored row; the backup file already
        // written still holds "Morning run" at version 2.
        context.getContentResolver().update(MatDbProvider.WORKOUTS_URI, older, "uuid=?", new String[]{"9c1b"});
        shadowOf(main).receiveResult(pick(R.id.action_restore), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(PickedFolder.dir.listFiles()[0])));
        assertEquals(context.getString(R.string.pinned_7f130290) + " (0)", runWork(R.string.restore));
        try (Cursor c = context.getContentResolver().query(MatDbProvider.WORKOUTHEADER_DIR_URI, null, "uuid=?", new String[]{"9c1b"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Morning run", c.getString(c.getColumnIndex("title")));
            assertEquals(2, c.getInt(c.getColumnIndex("workoutversion")));
            // type is still 0, as openHistoryWith stored it.
            assertEquals(0, c.getInt(c.getColumnIndex("type")));
        }
    }

    /** Stores a finished workout and opens the history from the main screen's drawer. */
    private void openHistoryWith(String title, String uuid, int version) {
        // status 1 and type 0 are the values these tests treat as a finished workout; the uuid is
        // the key that every later query, update and delete uses.
        ContentValues workout = new ContentValues();
        workout.put("title", title);
        workout.put("note", "");
        workout.put("status", 1);
        workout.put("type", 0);
        workout.put("uuid", uuid);
        workout.put("workoutversion", version);
        context.getContentResolver().insert(MatDbProvider.WORKOUTS_URI, workout);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The drawer choice is made by calling the listener directly with the history's menu item;
        // the idle that follows attaches the history before its menu is clicked.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.menu_workout_list));
        idle();
    }

    /** The history's menu item, past the fresh install's confirmation; the picker it opens. */
    private Intent pick(int item) {
        ShadowActivity shadow = shadowOf(main);
        // clickMenuItem reports whether the click was handled, so the assertion fails at once if
        // the item is not available.
        assertTrue(shadow.clickMenuItem(item));
        idle();
        DialogFragment confirm = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("DIALOG_TAG");
        // The dialog is optional: when present, its positive button leads on to the picker; when
        // absent, the menu click has already started the picker.
        if (confirm != null && confirm.getDialog() instanceof AlertDialog) {
            ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        // getNextStartedActivityForResult takes the intent off the queue, so each call to pick
        // returns the picker started by its own click.
        return shadow.getNextStartedActivityForResult().intent;
    }

    /** Runs the backup/restore work the history enqueued; the text of its result notification under title. */
    private String runWork(int title) throws Exception {
        // Up to 100 rounds of idling with 20 ms pauses wait for an unfinished job with the
        // BackupRestoreWork tag. Finished jobs from an earlier run in the same test are dropped,
        // so the first one left is this run's.
        List<WorkInfo> work = null;
        for (int i = 0; i < 100; i++) {
            idle();
            work = WorkManager.getInstance(context).getWorkInfosByTag("BackupRestoreWork").get();
            work.removeIf(w -> w.getState().isFinished());
            if (!work.isEmpty())
                break;
            Thread.sleep(20);
        }
        // The job is started by its id on the synchronous executor from setUp, so after the next
        // idle its state is final and can be asserted.
        WorkManagerImpl.getInstance(context).startWork(work.get(0).getId().toString());
        idle();
        assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(context).getWorkInfoById(work.get(0).getId()).get().getState());
        // Backup and restore results use the same notification id, so a later notice replaces an
        // earlier one and each call reads the latest; its title says which run it reports.
        Notification done = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0x54);
        assertEquals(context.getString(title), done.extras.getString(Notification.EXTRA_TITLE));
        return done.extras.getString(Notification.EXTRA_TEXT);
    }
}
