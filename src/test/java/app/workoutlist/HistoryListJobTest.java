package app.workoutlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;

import app.dialog.SportSelectDialogFragment;
import app.workout.model.MatDbProviderUtils;
import app.workout.model.TrackPoint;
import app.workout.model.WorkoutSegment;
import app.workout.model.WorkoutSummary;

import com.google.android.material.navigation.NavigationView;
import com.jalsarix.db.MatDbProvider;
import com.mivatec.R;
import com.mivatec.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Four workouts of two sports over two months in the history: the monthly period heads each month
 * with its count and summed distance, the sport filter leaves one sport's rows, the search finds by
 * title.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryListJobTest {
    private final Context context = ApplicationProvider.getApplicationContext();
    private MainActivity main;
    private WorkoutListFragment history;

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private void store(String title, int sport, int month, int day, double distance) throws Exception {
        WorkoutSummary summary = new WorkoutSummary();
        summary.uuid = title;
        summary.title = title;
        summary.sport = sport;
        Calendar start = Calendar.getInstance();
        start.set(2026, month, day, 12, 0, 0);
        summary.startTime = start.getTimeInMillis();
        summary.endTime = summary.startTime + 3600000;
        summary.distSegments = distance;
        summary.segmentsDuration = 3600000;
        context.getContentResolver().applyBatch(MatDbProvider.AUTHORITY, MatDbProviderUtils.buildSaveOperations(
                context, summary, new ArrayList<TrackPoint>(), new ArrayList<WorkoutSegment>(), null, "inst"));
    }

    /** Waits for the list's loaders, then gives "title count distance" for each row that heads its period, "title" for the others. */
    private List<String> rows() throws Exception {
        for (int i = 0; i < 100 && (history.loading || history.adapter.getCursor() == null); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = main.findViewById(R.id.workoutList);
        List<String> rows = new ArrayList<>();
        for (int pos = 0; pos < list.getAdapter().getCount(); pos++) {
            View row = list.getAdapter().getView(pos, null, list);
            WorkoutListAdapter.WorkoutViewHolder h = (WorkoutListAdapter.WorkoutViewHolder) row.getTag();
            rows.add(h.bottomLayout.getVisibility() == View.VISIBLE
                    ? h.nameText.getText() + " " + h.countText.getText() + " " + h.speedText.getText()
                    : h.nameText.getText().toString());
        }
        return rows;
    }

    private String km(double meters) {
        return history.adapter.formatter.formatDistance(meters, true);
    }

    @Test
    public void historyFiltersSearchesAndSumsByMonth() throws Exception {
        store("Lake run", 1, Calendar.MARCH, 10, 5000);
        store("Park ride", 2, Calendar.MARCH, 12, 20000);
        store("Hill run", 1, Calendar.APRIL, 14, 8000);
        store("Lake ride", 2, Calendar.APRIL, 16, 30000);

        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu()
                .findItem(R.id.menu_workout_list));
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof WorkoutListFragment) {
                history = (WorkoutListFragment) f;
            }
        }
        assertNotNull(history.optionsMenu);

        history.optionsMenu.performIdentifierAction(R.id.action_statistics_monthly, 0);
        assertEquals(List.of("Lake ride 2 " + km(38000), "Hill run", "Park ride 2 " + km(25000), "Lake run"), rows());

        // the filter dialog lists the stored sports; unchecking the rides leaves the runs
        history.optionsMenu.performIdentifierAction(R.id.action_filter, 0);
        shadowOf(Looper.getMainLooper()).idle();
        SportSelectDialogFragment sports = (SportSelectDialogFragment) main.getSupportFragmentManager().findFragmentByTag("DIALOG_TAG");
        assertEquals(2, sports.listView.getAdapter().getCount());
        for (int pos = 0; pos < 2; pos++) {
            if (SportSelectDialogFragment.sports[pos].value == 2) {
                sports.listView.performItemClick(null, pos, pos);
            }
        }
        ((AlertDialog) sports.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(List.of("Hill run 1 " + km(8000), "Lake run 1 " + km(5000)), rows());

        // a search inside the filter
        SearchView search = (SearchView) history.optionsMenu.findItem(R.id.action_search).getActionView();
        search.setQuery("Lake", true);
        assertEquals(List.of("Lake run 1 " + km(5000)), rows());
    }
}
