/*
 * Drives the main screen's workout history end to end under Robolectric, against the real content
 * provider. Each test first stores workouts through store, then opens the history from the drawer
 * with openHistory, which sets the shared main and history fields. rows waits for the fragment's
 * loaders and turns every adapter row into a string, so one expected list can hold both period
 * head rows with their totals and plain rows. AsyncTasks run inline, and the main looper is idled
 * by hand after each action so that posted work runs.
 */
package app.workoutlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;

import app.dialog.SelectableItem;
import app.dialog.SportSelectDialogFragment;
import app.dialogs.DeleteWarningDialog;
import app.prefs2.DateUtils2;
import app.storage.StoragePaths;
import app.workout.model.MatDbProviderUtils;
import app.workout.model.TrackPoint;
import app.workout.model.UserSettings;
import app.workout.model.WorkoutSegment;
import app.workout.model.WorkoutSummary;

import com.google.android.material.navigation.NavigationView;
import com.jalsarix.db.MatDbProvider;
import com.mivatec.R;
import com.mivatec.activity.MainActivity;
import com.mivatec.activity.WorkoutDetailsV2Activity;
import com.mivatec.services.TcxExportIntentService;
import com.mivatec.utils.Sports;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Four workouts of two sports over two months in the history: the yearly and monthly periods head
 * each period with its count and summed distance, the sport filter leaves one sport's rows, the
 * search finds by title; a workout deleted from its details leaves the list.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryListJobTest {
    /**
     * Application context of the test; store and the provider queries go through its content
     * resolver.
     */
    private final Context context = ApplicationProvider.getApplicationContext();
    /**
     * Set by openHistory; rows and km read main and history, so a test must open the history
     * before calling either.
     */
    private MainActivity main;
    private WorkoutListFragment history;

    @Before
    public void setUp() {
        // Runs every AsyncTask at once on the calling thread, so the list's background work is
        // done by the time the looper idles below return.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // the details' chart spinner reports its selection after layout, as on a device
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // an earlier test's later animation time would keep a scroll on the details running
        AnimationUtils.unlockAnimationClock();
        AnimationUtils.currentAnimationTimeMillis();
    }

    @After
    public void tearDown() {
        // Undoes the property set in setUp, so test classes run after this one get the default
        // spinner behaviour.
        System.clearProperty("robolectric.useRealSpinnerSelection");
        // the details' pages made the settings singleton on this test's application
        UserSettings.instance = null;
    }

    /**
     * Saves one finished workout with no track points and no segments; the title doubles as uuid,
     * which the later uuid queries rely on, and each workout lasts one hour with the given
     * distance as its segment distance.
     */
    private void store(String title, int sport, int month, int day, double distance) throws Exception {
        WorkoutSummary summary = new WorkoutSummary();
        summary.uuid = title;
        summary.title = title;
        summary.sport = sport;
        Calendar start = Calendar.getInstance();
        // Noon on the given day of 2026, where the month is a zero-based Calendar constant; the
        // millisecond field is not cleared, so the stored start carries the current millisecond.
        start.set(2026, month, day, 12, 0, 0);
        summary.startTime = start.getTimeInMillis();
        summary.endTime = summary.startTime + 3600000;
        summary.distSegments = distance;
        summary.segmentsDuration = 3600000;
        context.getContentResolver().applyBatch(MatDbProvider.AUTHORITY, MatDbProviderUtils.buildSaveOperations(
                context, summary, new ArrayList<TrackPoint>(), new ArrayList<WorkoutSegment>(), null, "inst"));
    }

    /** Waits for the list's loaders, then gives "period: title count distance" for each row that heads its period, "title" for the others. */
    private List<String> rows() throws Exception {
        // Runs queued main-thread work first, which lets the loaders start.
        shadowOf(Looper.getMainLooper()).idle();
        // Polls up to 500 times at 20 ms, about ten seconds, until the fragment has stopped
        // loading and the adapter holds a cursor; without this wait the list could still be empty.
        for (int i = 0; i < 500 && (history.loading || history.adapter.getCursor() == null); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = main.findViewById(R.id.workoutList);
        List<String> rows = new ArrayList<>();
        for (int pos = 0; pos < list.getAdapter().getCount(); pos++) {
            // Builds each row fresh, with no recycled view, so every row is rendered whether or
            // not the list has laid it out.
            View row = list.getAdapter().getView(pos, null, list);
            WorkoutListAdapter.WorkoutViewHolder h = (WorkoutListAdapter.WorkoutViewHolder) row.getTag();
            // A visible bottom layout marks the row that opens a period: its headline is the
            // period, and its count and speed fields hold that period's workout count and summed
            // distance.
            rows.add(h.bottomLayout.getVisibility() == View.VISIBLE
                    ? h.headlineText.getText() + ": " + h.nameText.getText() + " " + h.countText.getText() + " " + h.speedText.getText()
                    : h.nameText.getText().toString());
        }
        return rows;
    }

    private String km(double meters) {
        // Formats with the adapter's own formatter, so expected totals match whatever units and
        // locale the list uses.
        return history.adapter.formatter.formatDistance(meters, true);
    }

    /** The main screen with the drawer's history shown. */
    private ActivityController<MainActivity> openHistory() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // Picking the history entry in the drawer menu swaps in the workout list fragment; the
        // idle below lets that transaction run.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu()
                .findItem(R.id.menu_workout_list));
        shadowOf(Looper.getMainLooper()).idle();
        // Keeps the last WorkoutListFragment found; history stays null if none was added.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof WorkoutListFragment) {
                history = (WorkoutListFragment) f;
            }
        }
        return controller;
    }

    @Test
    public void historyFiltersSearchesAndSumsByYearAndMonth() throws Exception {
        store("Lake run", 1, Calendar.MARCH, 10, 5000);
        store("Park ride", 2, Calendar.MARCH, 12, 20000);
        store("Hill run", 1, Calendar.APRIL, 14, 8000);
        store("Lake ride", 2, Calendar.APRIL, 16, 30000);

        openHistory();
        // The options menu must be built before its actions can be performed.
        assertNotNull(history.optionsMenu);
        // a fresh install sums by year
        assertEquals(List.of("2026: Lake ride 4 " + km(63000), "Hill run", "Park ride", "Lake run"), rows());

        // The yearly head above counts all four workouts and sums 5000 + 20000 + 8000 + 30000 =
        // 63000, shown on the newest, Lake ride.
        history.optionsMenu.performIdentifierAction(R.id.action_statistics_monthly, 0);
        // Monthly sums: April 8000 + 30000 = 38000 over two workouts, March 5000 + 20000 = 25000;
        // newest first, and each month is headed by its latest workout.
        assertEquals(List.of("Apr 26: Lake ride 2 " + km(38000), "Hill run", "Mar 26: Park ride 2 " + km(25000), "Lake run"), rows());

        // the filter dialog lists the stored sports; unchecking the rides leaves the runs
        history.optionsMenu.performIdentifierAction(R.id.action_filter, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The filter dialog is found by its fragment tag; the idle above let its show transaction
        // run.
        SportSelectDialogFragment sports = (SportSelectDialogFragment) main.getSupportFragmentManager().findFragmentByTag("DIALOG_TAG");
        // Two entries, one for each stored sport (1 and 2).
        assertEquals(2, sports.listView.getAdapter().getCount());
        assertEquals(context.getString(R.string.range_all), ((TextView) sports.getDialog().findViewById(R.id.buttonSelAll)).getText().toString());
        for (int pos = 0; pos < 2; pos++) {
            // The dialog's order is not assumed: the loop finds the entry whose value is 2 and
            // clicks it to uncheck the rides.
            if (SportSelectDialogFragment.sports[pos].value == 2) {
                sports.listView.performItemClick(null, pos, pos);
            }
        }
        ((AlertDialog) sports.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Only the runs remain, one per month: April 8000, March 5000.
        assertEquals(List.of("Apr 26: Hill run 1 " + km(8000), "Mar 26: Lake run 1 " + km(5000)), rows());

        // a search inside the filter
        SearchView search = (SearchView) history.optionsMenu.findItem(R.id.action_search).getActionView();
        // Submitting the query reloads the list; Lake ride stays filtered out, so only Lake run
        // matches.
        search.setQuery("Lake", true);
        assertEquals(List.of("Mar 26: Lake run 1 " + km(5000)), rows());
    }

    @Test
    public void searchStillFiltersAfterAWorkoutsDetailsWereOpened() throws Exception {
        store("Lake run", 1, Calendar.MARCH, 10, 5000);
        store("Hill run", 1, Calendar.MARCH, 14, 8000);
        ActivityController<MainActivity> controller = openHistory();
        assertEquals(2, rows().size());
        ListView list = main.findViewById(R.id.workoutList);
        // Clicks the second row, Lake run, the older of the two; Robolectric only records the
        // details as started and does not run them.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getAdapter().getItemId(1));
        assertEquals(WorkoutDetailsV2Activity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // back from the details, a search filters the list again
        controller.pause().stop().restart().start().resume();
        assertEquals(2, rows().size());
        SearchView search = (SearchView) history.optionsMenu.findItem(R.id.action_search).getActionView();
        search.setQuery("Lake", true);
        // The search still narrows the list to Lake run, and since the default sums by year, its
        // head reads 2026 with one workout of 5000.
        assertEquals(List.of("2026: Lake run 1 " + km(5000)), rows());
    }

    @Test
    public void sportsAreNamedAsTheSportTableNamesThemAndExportedAlike() throws Exception {
        // Five sports on consecutive days from 10 March, each titled, and so given a uuid, by its
        // sport number.
        int[] sports = {0, 7, 16, 39, 21};
        for (int i = 0; i < sports.length; i++) {
            store("Sport " + sports[i], sports[i], Calendar.MARCH, 10 + i, 5000);
        }
        openHistory();
        history.optionsMenu.performIdentifierAction(R.id.action_filter, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // One dialog entry for each stored sport; the static sports array holds what the dialog
        // listed.
        assertEquals(5, SportSelectDialogFragment.sports.length);
        for (SelectableItem item : SportSelectDialogFragment.sports) {
            // only swimming in a pool (21) is labelled with its pool; the treadmill (39) is not
            String name = context.getString(Sports.getSportParameter(item.value).name);
            // Every other label is the sport table's name resource, unchanged.
            assertEquals(item.value == 21 ? name + " (pool)" : name, item.label);
        }

        // the TCX export names a running (0) and a skiing (7) workout by the same table
        new File(StoragePaths.gpxExportPath).mkdirs();
        // The service writes into gpxExportPath, which is created just above so that the directory
        // exists.
        for (int sport : new int[]{0, 7}) {
            long id;
            long start;
            // Finds the workout by uuid, which store set to its title.
            try (Cursor c = context.getContentResolver().query(MatDbProvider.WORKOUTS_URI, null, "uuid=?", new String[]{"Sport " + sport}, null)) {
                assertTrue(c.moveToFirst());
                id = c.getLong(c.getColumnIndexOrThrow("_id"));
                // The start is read back from the provider because the export names its file from
                // it, and store's start carries an arbitrary millisecond.
                start = c.getLong(c.getColumnIndexOrThrow("starttime"));
            }
            Intent export = new Intent(context, TcxExportIntentService.class).putExtra("workoutId", id);
            // Calls onHandleIntent directly, so the export runs on this thread and the file exists
            // when it returns.
            Robolectric.buildIntentService(TcxExportIntentService.class, export).create().get().onHandleIntent(export);
            File tcx = new File(StoragePaths.gpxExportPath, "Workout-" + DateUtils2.formatFileStamp(start) + ".tcx");
            String text = new String(Files.readAllBytes(tcx.toPath()), StandardCharsets.UTF_8);
            // The file text is the failure message, so a mismatch shows what was written; running
            // must export as Running and skiing as Other.
            assertTrue(text, text.contains(sport == 0 ? "Sport=\"Running\"" : "Sport=\"Other\""));
        }
    }

    @Test
    public void workoutDeletedFromItsDetailsLeavesTheHistory() throws Exception {
        store("Lake run", 1, Calendar.MARCH, 10, 5000);
        store("Hill run", 1, Calendar.MARCH, 14, 8000);
        long id;
        // The id of Hill run, the later workout, which the details are opened with.
        try (Cursor c = context.getContentResolver().query(MatDbProvider.WORKOUTS_URI, null, "uuid=?", new String[]{"Hill run"}, null)) {
            assertTrue(c.moveToFirst());
            id = c.getLong(c.getColumnIndexOrThrow("_id"));
        }
        ActivityController<MainActivity> controller = openHistory();
        assertEquals(2, rows().size());
        // The main screen goes to the background, as it does behind the details.
        controller.pause().stop();

        Intent intent = new Intent(context, WorkoutDetailsV2Activity.class).putExtra("workoutid", id);
        WorkoutDetailsV2Activity details = Robolectric.buildActivity(WorkoutDetailsV2Activity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // clickMenuItem returns true only if the delete item was found and handled.
        assertTrue(shadowOf(details).clickMenuItem(R.id.menu_delete_workout));
        shadowOf(Looper.getMainLooper()).idle();
        // The warning dialog is found by its tag; confirming it deletes the workout and finishes
        // the details.
        DeleteWarningDialog warning = (DeleteWarningDialog) details.getSupportFragmentManager().findFragmentByTag("dialog");
        ((AlertDialog) warning.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(details.isFinishing());

        // No undeleted row with this id may remain, so a removed row and a row flagged as deleted
        // both pass.
        try (Cursor c = context.getContentResolver().query(MatDbProvider.WORKOUTS_URI, null, "_id=? AND deleted=0",
                new String[]{Long.toString(id)}, null)) {
            assertEquals(0, c.getCount());
        }
        controller.restart().resume();
        // the list reloads on its return; the old rows stay until then
        for (int i = 0; i < 100 && history.adapter.getCount() == 2; i++) {
            // Up to 100 polls of 20 ms, until the adapter no longer holds two rows.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Lake run is left alone under the 2026 head, with 5000.
        assertEquals(List.of("2026: Lake run 1 " + km(5000)), rows());
    }
}
