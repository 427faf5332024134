/*
 * Shows the user's global goals in a list and works out each goal's progress off the main thread.
 * On every resume a cursor loader reads the non-deleted goals ordered by position. onLoadFinished
 * turns each row into a GlobalGoal and hands the list to GoalStatsLoader, which queries workout
 * totals for the current period and the eleven before it, then swaps the resulting items into the
 * adapter. On pause, PositionSaver writes each item's list index back as its position, so the
 * order held by the adapter is what the next load returns. The add button opens the editor only
 * while fewer than five goals exist.
 */
package app.goals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.jalsarix.db.MatDbProvider;
import com.mivatec.R;
import com.mivatec.activity.BadgesListActivity;
import com.mivatec.activity.GlobalGoalEditorActivity;

import app.prefs2.TimeSource;
import app.workout2.UnitFormatter;
import androidx.loader.app.LoaderManager;
import app.util.StringUtils2;
import ui.elevation.ElevationCallback;
import ui.elevation.GoalEventListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Serves as click handler, adapter event listener and loader callback; loader id -1 is the only
 * loader it starts.
 */
public class GoalListFragment extends Fragment implements View.OnClickListener, GoalEventListener, LoaderManager.LoaderCallbacks {
    /**
     * Workouts table that every progress and history query sums over; the goals themselves come
     * from GLOBAL_GOALS_URI.
     */
    public static final Uri uri = MatDbProvider.WORKOUTS_URI;
    /**
     * Bound to the "deleted=?" selection in onCreateLoader, so only rows with deleted equal to 0
     * load.
     */
    public static final String[] selectionArgs = {"0"};
    public RecyclerView recyclerView;
    public GlobalGoalAdapter adapter;
    public RelativeLayout emptyView;
    public ItemTouchHelper itemTouchHelper;
    /**
     * Application context taken in onCreate; the background tasks read it, so none of them keeps
     * the activity reachable through it.
     */
    public Context context;

    /**
     * Builds the SQL fragment placed between the time-range condition and the status condition.
     * Null or empty input yields "AND sport = -1", which restricts the query to sport -1.
     * Otherwise each id is OR-ed inside parentheses, e.g. {32, 39} gives " AND (sport = 32 OR
     * sport = 39)". The empty-case string has no leading space, which works because the preceding
     * condition ends in a space.
     */
    public static String buildSportFilter(int[] sports) {
        String result = "AND sport = -1";
        if (sports != null && sports.length != 0) {
            boolean first = true;
            String filter = "";
            for (int sport : sports) {
                if (first) {
                    filter = " AND (sport = " + sport;
                    first = false;
                } else {
                    filter = filter + " OR sport = " + sport;
                }
            }
            // The loop ran at least once on this branch, so filter is never empty here and the
            // closing parenthesis is always added.
            result = !filter.isEmpty() ? filter.concat(")") : filter;
        }
        return result;
    }

    @Override
    public final void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
    }

    @Override
    public final void onClick(View view) {
        if (view.getId() == R.id.fabGoalAdd) {
            GlobalGoalAdapter globalGoalAdapter = this.adapter;
            // A null adapter or a null item list also falls through to the limit toast instead of
            // opening the editor; four existing goals still allow one more.
            if (globalGoalAdapter != null && globalGoalAdapter.items != null && globalGoalAdapter.items.size() < 5) {
                startActivity(new Intent(this.context, GlobalGoalEditorActivity.class));
                return;
            }
            Toast.makeText(this.context, R.string.atMax5Goals, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public final Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // All columns are projected, and onLoadFinished reads them by index; "position asc" is the
        // order that PositionSaver writes on pause.
        return new CursorLoader(this.context, MatDbProvider.GLOBAL_GOALS_URI, null, "deleted=?", selectionArgs, "position asc");
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Needs the fragment to be attached, because getActivity() is dereferenced without a
        // check.
        this.context = getActivity().getApplicationContext();
        setHasOptionsMenu(true);
        Bundle arguments = getArguments();
        arguments.getInt("num", 0);
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Removes any entries already in the menu before this fragment's own menu is inflated into
        // it.
        menu.clear();
        menuInflater.inflate(R.menu.goallist, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        super.onCreateView(layoutInflater, viewGroup, bundle);
        View inflate = layoutInflater.inflate(R.layout.global_goal_list, viewGroup, false);
        ((FloatingActionButton) inflate.findViewById(R.id.fabGoalAdd)).setOnClickListener(this);
        // onLoadFinished toggles this view, so the view must be created before the first load
        // result arrives.
        this.emptyView = (RelativeLayout) inflate.findViewById(R.id.emptyView);
        return inflate;
    }

    @Override
    public final void onLoadFinished(Loader loader, Object data) {
        List arrayList;
        Cursor cursor = (Cursor) data;
        if (cursor != null) {
            cursor.getCount();
            // Synchronized because this list is handed to a thread-pool task below.
            arrayList = Collections.synchronizedList(new ArrayList());
            while (cursor.moveToNext()) {
                // Column 2 is a string that the GlobalGoal constructor turns into the goal;
                // columns 0 and 3 supply its id and version. These indices depend on the
                // provider's column order, since the projection is null.
                String string = cursor.getString(2);
                GlobalGoal globalGoal = new GlobalGoal(string);
                long id = cursor.getLong(0);
                long version = cursor.getLong(3);
                globalGoal.goalId = id;
                globalGoal.version = version;
                arrayList.add(globalGoal);
            }
            // The loader owns this cursor and may deliver it again, so it is rewound, not closed.
            cursor.moveToPosition(-1);
        } else {
            arrayList = null;
        }
        // A null cursor and an empty result both show the empty view; the stats task still runs
        // and returns an empty list for a null input.
        if (arrayList == null || arrayList.size() <= 0) {
            this.emptyView.setVisibility(View.VISIBLE);
        } else {
            this.emptyView.setVisibility(View.GONE);
        }
        // THREAD_POOL_EXECUTOR runs this task in parallel instead of queuing it behind serial
        // AsyncTasks such as PositionSaver, which uses plain execute().
        new GoalStatsLoader(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new List[]{arrayList});
    }

    @Override
    public final void onLoaderReset(Loader loader) {
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.badges) {
            startActivity(new Intent(getActivity(), BadgesListActivity.class));
        }
        // Reports every item as handled, not only the badges item.
        return true;
    }

    @Override
    public final void onPause() {
        super.onPause();
        GlobalGoalAdapter globalGoalAdapter = this.adapter;
        if (globalGoalAdapter != null) {
            List<GoalItem> list = globalGoalAdapter.items;
            // Saves only when items exist; the task gets the adapter's list reference itself, so
            // it writes the order as it stands when the task runs.
            if (list != null && list.size() > 0) {
                new PositionSaver(this.context).execute(this.adapter.items);
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // An existing loader is restarted rather than reused, so the goal list and its stats are
        // rebuilt on every return to this screen; a missing or reset loader is created instead.
        Loader loader = getLoaderManager().getLoader(-1);
        if (loader == null || loader.isReset()) {
            getLoaderManager().initLoader(-1, null, this);
        } else {
            getLoaderManager().restartLoader(-1, null, this);
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
    }

    @Override
    public final void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // A new adapter is created for each view, with this fragment as its GoalEventListener.
        GlobalGoalAdapter globalGoalAdapter = new GlobalGoalAdapter(this.context);
        this.adapter = globalGoalAdapter;
        globalGoalAdapter.listener = this;
        RecyclerView goalList = (RecyclerView) view.findViewById(R.id.goalList);
        this.recyclerView = goalList;
        goalList.setHasFixedSize(true);
        this.recyclerView.setAdapter(this.adapter);
        RecyclerView layoutTarget = this.recyclerView;
        layoutTarget.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The callback gets the adapter, the same object whose item order onPause saves.
        ItemTouchHelper helper = new ItemTouchHelper(new ElevationCallback(this.adapter));
        this.itemTouchHelper = helper;
        // Attaches the touch helper to the goal list, detaching it from any previous list first
        helper.attachToRecyclerView(this.recyclerView);
    }

    /**
     * Turns loaded goals into GoalItems that carry a progress range and a twelve-period history.
     * It holds the fragment weakly, so a pending task does not keep it alive, and each early
     * return gives an empty list, which the adapter then shows.
     */
    public static final class GoalStatsLoader extends AsyncTask<List<GlobalGoal>, Void, List<GoalItem>> {
        public final WeakReference<GoalListFragment> fragmentRef;

        public GoalStatsLoader(GoalListFragment goalListFragment) {
            this.fragmentRef = new WeakReference<>(goalListFragment);
        }

        @Override
        public final List<GoalItem> doInBackground(List<GlobalGoal>[] goalLists) {
            ArrayList<GoalItem> arrayList = new ArrayList<>();
            GoalListFragment goalListFragment = this.fragmentRef.get();
            if (goalListFragment == null) {
                return arrayList;
            }
            Context context = goalListFragment.context;
            if (context == null) {
                return arrayList;
            }
            List<GlobalGoal> list = goalLists[0];
            if (list == null) {
                return arrayList;
            }
            // One timestamp for every goal, so all goals in a pass measure their periods from the
            // same moment.
            long timeInMillis = Calendar.getInstance().getTimeInMillis();
            Iterator<GlobalGoal> it = list.iterator();
            int position = 0;
            while (it.hasNext()) {
                GlobalGoal next = it.next();
                double goalValue = next.value;
                int[] sports = next.sports;
                int type = next.type;
                int period = next.period;
                // achieved value, value expected by today, goal value
                Double[] range = new Double[3];
                range[1] = range[0] = 0.0;
                range[2] = (double) goalValue;
                ContentResolver contentResolver = context.getContentResolver();
                Calendar instance = Calendar.getInstance();
                instance.setTimeInMillis(timeInMillis);
                long periodStart;
                long periodEnd;
                // Period 0 is weekly, 1 monthly and 2 yearly. Any other value leaves both bounds at
                // 0, and the half-open time range then matches no workout.
                if (period != 0) {
                    if (period != 1) {
                        if (period != 2) {
                            periodStart = 0L;
                            periodEnd = 0L;
                        } else {
                            // Truncates to midnight, then moves to day 1 of the year.
                            instance.set(Calendar.HOUR_OF_DAY, 0);
                            instance.clear(Calendar.MINUTE);
                            instance.clear(Calendar.SECOND);
                            instance.clear(Calendar.MILLISECOND);
                            instance.set(Calendar.DAY_OF_YEAR, 1);
                            periodStart = instance.getTimeInMillis();
                            instance.add(Calendar.YEAR, 1);
                            periodEnd = instance.getTimeInMillis();
                            // elapsedDays counts today as well, so the expected value grows
                            // linearly. For example, a 3650 goal on February 1 of a 365-day year
                            // is on day 32, so it expects 32 * 3650 / 365 = 320.
                            int periodDays = (int) ((periodEnd - periodStart) / 86400000L);
                            int elapsedDays = (int) ((timeInMillis - periodStart) / 86400000L) + 1;
                            if (periodDays > 0) {
                                range[1] = Double.valueOf((((double) elapsedDays) * goalValue) / ((double) periodDays));
                            }
                        }
                    } else {
                        instance.set(Calendar.HOUR_OF_DAY, 0);
                        instance.clear(Calendar.MINUTE);
                        instance.clear(Calendar.SECOND);
                        instance.clear(Calendar.MILLISECOND);
                        instance.set(Calendar.DAY_OF_MONTH, 1);
                        periodStart = instance.getTimeInMillis();
                        instance.add(Calendar.MONTH, 1);
                        periodEnd = instance.getTimeInMillis();
                        // Rounded instead of truncated, so a month that crosses a daylight-saving
                        // change, and is one hour short or long, still counts its whole days.
                        // Example: a goal of 300 on the 10th of a 30-day month expects 10 * 300 /
                        // 30 = 100.
                        int periodDays = (int) Math.round((periodEnd - periodStart) / 86400000.0d);
                        int elapsedDays = (int) ((timeInMillis - periodStart) / 86400000L) + 1;
                        if (periodDays > 0) {
                            range[1] = Double.valueOf((((double) elapsedDays) * goalValue) / ((double) periodDays));
                        }
                    }
                } else {
                    instance.set(Calendar.HOUR_OF_DAY, 0);
                    instance.clear(Calendar.MINUTE);
                    instance.clear(Calendar.SECOND);
                    instance.clear(Calendar.MILLISECOND);
                    // Moves back to the locale's first weekday within the current week. On the
                    // third day of a 7-day week, a goal of 70 expects 3 * 70 / 7 = 30.
                    instance.set(Calendar.DAY_OF_WEEK, instance.getFirstDayOfWeek());
                    periodStart = instance.getTimeInMillis();
                    instance.add(Calendar.WEEK_OF_YEAR, 1);
                    periodEnd = instance.getTimeInMillis();
                    int periodDays = (int) ((periodEnd - periodStart) / 86400000L);
                    int elapsedDays = (int) ((timeInMillis - periodStart) / 86400000L) + 1;
                    if (periodDays > 0) {
                        range[1] = Double.valueOf((((double) elapsedDays) * goalValue) / ((double) periodDays));
                    }
                }
                String sportFilter = GoalListFragment.buildSportFilter(sports);
                String[] projection = new String[1];
                // Types 0 to 4 sum a workout column and type 5 counts workouts; any other type
                // leaves projection[0] null.
                if (type == 0) {
                    projection[0] = "SUM(distsegments)";
                } else if (type == 1) {
                    projection[0] = "SUM(segmentsduration)";
                } else if (type == 2) {
                    projection[0] = "SUM(energy)";
                } else if (type == 3) {
                    projection[0] = "SUM(ele_threshold_climbing)";
                } else if (type == 4) {
                    projection[0] = "SUM(ele_threshold_descent)";
                } else if (type == 5) {
                    projection[0] = "COUNT(_id)";
                }
                // Matches workouts with status 1 and deleted 0 whose start time lies in the
                // half-open range from periodStart up to but excluding periodEnd, narrowed by the
                // sport filter.
                Cursor query = contentResolver.query(uri, projection, StringUtils2.concat("starttime >= ? AND starttime < ? ", sportFilter, " AND status = 1 AND deleted = 0"), new String[]{Long.toString(periodStart), Long.toString(periodEnd)}, null);
                if (query != null) {
                    // An aggregate without GROUP BY returns exactly one row, so moveToFirst lands
                    // on the total.
                    query.moveToFirst();
                    range[0] = Double.valueOf(query.getDouble(0));
                    query.close();
                }
                GoalItem goalItem = new GoalItem(next);
                goalItem.range = range;
                Double[] history = new Double[12];
                // Each goal fills its own twelve-slot buffer; the returned primitive array becomes
                // the item's history values.
                goalItem.values = GoalListFragment.loadHistory(context, next, history);
                int nextPosition = position + 1;
                // Position is the goal's index in load order, which follows the stored position
                // column.
                goalItem.position = position;
                arrayList.add(goalItem);
                position = nextPosition;
            }
            return arrayList;
        }

        @Override
        public final void onPostExecute(List<GoalItem> list) {
            GoalListFragment goalListFragment = this.fragmentRef.get();
            if (goalListFragment != null) {
                GlobalGoalAdapter globalGoalAdapter = goalListFragment.adapter;
                if (globalGoalAdapter != null) {
                    // Clearing and notifying before setting the new list makes the view drop every
                    // old row before it binds the new ones.
                    globalGoalAdapter.items = null;
                    globalGoalAdapter.notifyDataSetChanged();
                    GlobalGoalAdapter currentAdapter = goalListFragment.adapter;
                    currentAdapter.items = list;
                    currentAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stores each item's index in the list as that goal's position column, with one update per
     * goal matched by _id. The next load orders by this column.
     */
    public static final class PositionSaver extends AsyncTask<List<GoalItem>, Void, Void> {
        public final WeakReference<Context> contextRef;

        public PositionSaver(Context context) {
            this.contextRef = new WeakReference<>(context);
        }

        @Override
        @SafeVarargs
        public final Void doInBackground(List<GoalItem>... goalLists) {
            List<GoalItem> list = goalLists[0];
            // The context is held weakly; if it has been collected, nothing is saved.
            Context context = this.contextRef.get();
            if (context != null) {
                ContentResolver contentResolver = context.getContentResolver();
                int size = list.size();
                for (int index = 0; index < size; index++) {
                    GlobalGoal globalGoal = list.get(index).goal;
                    String idString = "" + globalGoal.goalId;
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("position", Integer.valueOf(index));
                    contentResolver.update(MatDbProvider.GLOBAL_GOALS_URI, contentValues, "_id=?", new String[]{idString});
                }
            }
            return null;
        }
    }

    // Sums the goal's measure for the current and the eleven preceding periods
    static double[] loadHistory(Context context, GlobalGoal globalGoal, Double[] history) {
        new UnitFormatter(context);
        if (globalGoal.goalId >= 0) {
            Calendar instance = Calendar.getInstance();
            // now is read once from TimeSource, so all twelve slots shift from the same instant,
            // independent of the timestamp GoalStatsLoader took.
            long now = TimeSource.getInstance2().now();
            for (int index = 0; index < 12; index++) {
                instance.setTimeInMillis(now);
                int shiftPeriod = globalGoal.period;
                if (shiftPeriod != 0) {
                    if (shiftPeriod == 1) {
                        // Slot 11 is the current period and slot 0 lies eleven periods back. For a
                        // monthly goal, slot 9 shifts back two months before the month bounds are
                        // taken.
                        instance.add(Calendar.MONTH, index - 11);
                    } else if (shiftPeriod == 2) {
                        instance.add(Calendar.YEAR, index - 11);
                    }
                } else {
                    // Shifting whole weeks and then snapping to the first weekday gives the bounds
                    // of the week that holds the shifted date.
                    instance.add(Calendar.WEEK_OF_YEAR, index - 11);
                }
                int period = globalGoal.period;
                long timeInMillis = instance.getTimeInMillis();
                Calendar instance2 = Calendar.getInstance();
                instance2.setTimeInMillis(timeInMillis);
                // An unknown period leaves both bounds at 0, so that slot queries an empty time
                // range.
                long[] bounds = {0, 0};
                if (period != 0) {
                    if (period == 1) {
                        instance2.set(Calendar.HOUR_OF_DAY, 0);
                        instance2.clear(Calendar.MINUTE);
                        instance2.clear(Calendar.SECOND);
                        instance2.clear(Calendar.MILLISECOND);
                        instance2.set(Calendar.DAY_OF_MONTH, 1);
                        bounds[0] = instance2.getTimeInMillis();
                        instance2.add(Calendar.MONTH, 1);
                        bounds[1] = instance2.getTimeInMillis();
                        long start = bounds[0];
                        long periodDays = (bounds[1] - start) / 86400000;
                        long elapsedDays = (timeInMillis - start) / 86400000;
                    } else if (period == 2) {
                        instance2.set(Calendar.HOUR_OF_DAY, 0);
                        instance2.clear(Calendar.MINUTE);
                        instance2.clear(Calendar.SECOND);
                        instance2.clear(Calendar.MILLISECOND);
                        instance2.set(Calendar.DAY_OF_YEAR, 1);
                        bounds[0] = instance2.getTimeInMillis();
                        instance2.add(Calendar.YEAR, 1);
                        bounds[1] = instance2.getTimeInMillis();
                        long start = bounds[0];
                        long periodDays = (bounds[1] - start) / 86400000;
                        long elapsedDays = (timeInMillis - start) / 86400000;
                    }
                } else {
                    instance2.set(Calendar.HOUR_OF_DAY, 0);
                    instance2.clear(Calendar.MINUTE);
                    instance2.clear(Calendar.SECOND);
                    instance2.clear(Calendar.MILLISECOND);
                    instance2.set(Calendar.DAY_OF_WEEK, instance2.getFirstDayOfWeek());
                    bounds[0] = instance2.getTimeInMillis();
                    instance2.add(Calendar.WEEK_OF_YEAR, 1);
                    bounds[1] = instance2.getTimeInMillis();
                    long start = bounds[0];
                    long periodDays = (bounds[1] - start) / 86400000;
                    long elapsedDays = (timeInMillis - start) / 86400000;
                }
                long periodStart = bounds[0];
                long periodEnd = bounds[1];
                double goalValue = globalGoal.value;
                int[] sports = globalGoal.sports;
                int type = globalGoal.type;
                // Only range[0], the period total, is kept here; it becomes history[index].
                Double[] range = new Double[3];
                range[1] = range[0] = 0.0d;
                range[2] = (double) goalValue;
                ContentResolver contentResolver = context.getContentResolver();
                String sportFilter = buildSportFilter(sports);
                String[] projection = new String[1];
                if (type == 0) {
                    projection[0] = "SUM(distsegments)";
                } else if (type == 1) {
                    projection[0] = "SUM(segmentsduration)";
                } else if (type == 2) {
                    projection[0] = "SUM(energy)";
                } else if (type == 3) {
                    projection[0] = "SUM(ele_threshold_climbing)";
                } else if (type == 4) {
                    projection[0] = "SUM(ele_threshold_descent)";
                } else if (type == 5) {
                    projection[0] = "COUNT(_id)";
                }
                String concatThree = StringUtils2.concat("starttime >= ? AND starttime < ? ", sportFilter, " AND status = 1 AND deleted = 0");
                Cursor query = contentResolver.query(uri, projection, concatThree, new String[]{Long.toString(periodStart), Long.toString(periodEnd)}, (String) null);
                if (query != null) {
                    query.moveToFirst();
                    range[0] = Double.valueOf(query.getDouble(0));
                    query.close();
                }
                history[index] = range[0];
            }
        }
        // Copies the boxed history into the primitive array that GoalItem stores, slot for slot.
        double[] values = new double[12];
        int index = 0;
        while (index < 12) {
            values[index] = history[index].doubleValue();
            index++;
        }
        return values;
    }
}
