/*
 * Shows the user's current training plan, or a list of plan templates when there is none, through
 * a chain of cursor loaders. onResume starts the plan query. A found plan sets planUuid and starts
 * the goals query, whose result fills GoalAdapter and starts the statistics query that fills the
 * header and planProgress. When no plan is found, the template query fills PlanListAdapter
 * instead. planUuid, planProgress and hasPlan are shared by these callbacks, the options menu and
 * GoalAdapter's holders, and ending a plan runs StatusUpdateTask.
 */
package app.ui.list;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalsarix.db.MatDbProvider;
import com.mivatec.R;
import com.mivatec.activity.PlanHistoryActivity;
import com.mivatec.receiver.plans.PlanScheduleReceiver;
import com.mivatec.services.dataservice.DataWorker;

import java.lang.ref.WeakReference;
import java.util.Calendar;

import app.broadcast.ServiceEventReceiver;
import app.prefs2.DateUtils2;
import app.prefs2.TimeSource;
import app.workout2.PremiumManager;
import app.workout2.UnitFormatter;

import tabs.NumberedTabPage;

import androidx.loader.app.LoaderManager;

import app.locale.LanguageLocale;

public class PlanFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, NumberedTabPage, PlanListener, ItemHost, PremiumManager.StatusListener {

    /**
     * Loader ids. Each callback switches on them, and the goals and statistics loaders are started
     * only from the previous loader's result.
     */
    private static final int LOADER_PLAN = 1;
    private static final int LOADER_SUMMARY = 2;
    private static final int LOADER_PLAN_WORKOUTS = 3;
    private static final int LOADER_POPULAR_PLANS = 4;
    /**
     * Captured in onCreate and used for the loaders, the formatter and the delete dialog.
     */
    public Context context;
    public PlanListAdapter planAdapter;
    public GoalAdapter goalAdapter;
    public View headerView;
    public ImageView planImage;
    public TextView totalText;
    public TextView doneText;
    public TextView lostText;
    public TextView dateText;
    public RelativeLayout emptyView;
    public ProgressBar progressBar;
    public LinearLayout contentLayout;
    public RecyclerView recyclerView;
    public UnitFormatter timeFormatter;
    public PremiumManager planManager;
    public ServiceEventReceiver broadcasts;
    /**
     * Uuid of the newest plan with status 1, taken from the plan loader. The goals and statistics
     * queries read it when they are created, so they have to be restarted after it changes.
     */
    public String planUuid;
    /**
     * Built from the statistics row and null until that loader returns one; while it is null,
     * neither the delete dialog nor the goal action button ends the plan.
     */
    public PlanProgress planProgress;
    /**
     * Kept from onCreateOptionsMenu so that loader results can toggle the delete item later.
     */
    public Menu optionsMenu;
    /**
     * Records whether the plan query found a row; it drives the visibility of the delete item.
     */
    public boolean hasPlan;


    public PlanFragment() {}


    @Override
    public void onRefresh() {
    }


    @Override
    public void onTitleChanged() {
    }


    @Override
    public void onStatusChanged() {
    }


    @Override
    public int getNum() {
        // Reads the "num" argument, or 0 if it is absent; the fragment has to be created with an
        // arguments bundle.
        return getArguments().getInt("num", 0);
    }


    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onStart later gives planAdapter a reference to this fragment, which relies on the
        // adapter already existing from this step.
        planAdapter = new PlanListAdapter(getActivity());

        goalAdapter = new GoalAdapter(getActivity());
        // The listener has to be set before any goal row is bound, because each holder copies it
        // at bind time.
        goalAdapter.listener = this;

        Context context = getContext();
        if(context != null) {
            // Queues background data work for the key "dat"; this is skipped when the fragment has
            // no context.
            DataWorker.enqueueDataWork(context, new String[] {"dat"}, null);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes the framework call onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);

        context = getContext();
        timeFormatter = new UnitFormatter(context);

        final Activity activity = getActivity();

        final Context appContext = activity.getApplicationContext();
        // Built on the application context; registered in onStart and unregistered in onStop.
        broadcasts = new ServiceEventReceiver(appContext, null);

        // Its status listener is attached in onResume and detached in onPause.
        planManager = new PremiumManager(context);
    }


    /**
     * Builds the query for one loader id, and an unknown id returns null. Queries that use
     * planUuid take its value at the moment they are created.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = null;
        switch (id) {
            case LOADER_PLAN :
                // Fetch current plans
                Uri uri = MatDbProvider.PLANS_URI;
                // Only plans whose status equals 1 count as current; with _id descending, the
                // first row is the newest such plan.
                String[] selectionArgs = {Integer.toString(1)};

                cursorLoader = new CursorLoader(context, uri, null, "status=?", selectionArgs, "_id desc");
                break;

            case LOADER_PLAN_WORKOUTS :
                // Fetch active plan statistics
                uri = MatDbProvider.PLAN_STATS_URI;

                final Calendar todayCalendar = Calendar.getInstance();
                DateUtils2.truncateToDay(todayCalendar);

                final String todayString = DateUtils2.formatDateTime(todayCalendar);

                // No selection string is given, so the plan uuid and today's date, truncated to
                // midnight and formatted, are passed to the statistics URI as bare arguments.
                selectionArgs = new String[] {
                        planUuid, // plan_uuid
                        todayString
                };

                cursorLoader = new CursorLoader(context, uri, null, null, selectionArgs, null);
                break;

            case LOADER_SUMMARY :
                // Fetch the goals of the active plan with their workout counts
                uri = MatDbProvider.GOALS_URI;

                // "*" returns every goal column, and the appended subquery counts the goal's
                // workouts whose deleted flag is 0; GoalAdapter reads that count from column 16.
                String[] projection = new String[] {
                        "*",
                        "( Select count() FROM workout where workout.goal_uuid = goal.uuid AND workout.deleted = 0 )"
                };

                String[] whereargs = {
                        "10", // type
                        planUuid // plan_uuid
                };

                cursorLoader = new CursorLoader(context, uri, projection, "type=? AND plan_uuid=?", whereargs, "_id desc");
                break;

            case LOADER_POPULAR_PLANS :
                // Fetch the available plans for the current language
                uri = MatDbProvider.PLAN_TEMPLATES_URI;
                selectionArgs = new String[] {
                        "1",
                        "1",
                        LanguageLocale.getLanguage()
                };

                // Templates are filtered by active, type and the current language, and ordered by
                // position.
                cursorLoader = new CursorLoader(context, uri, null, "active=? AND type=? AND language=?", selectionArgs, "position ASC");
                break;
        }

        return cursorLoader;
    }


    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case LOADER_PLAN :
                // A null cursor changes nothing here, so the progress bar shown by onResume stays
                // visible.
                if(cursor != null) {
                    if (cursor.getCount() > 0) {
                        // If there is an active plan
                        // Fetch cursor data
                        cursor.moveToFirst();

                        // Column 1 is the plan uuid and column 7 an optional image blob. A blob
                        // that does not decode gives a null bitmap, which clears the image view.
                        planUuid = cursor.getString(1);
                        byte[] drawable_byte_array = cursor.getBlob(7);
                        if (drawable_byte_array != null) {
                            Bitmap theimage = BitmapFactory.decodeByteArray(drawable_byte_array, 0, drawable_byte_array.length);
                            planImage.setImageBitmap(theimage);
                        }

                        headerView.setVisibility(View.VISIBLE);

                        // initLoader would return an existing loader without calling
                        // onCreateLoader again, so an existing loader is restarted to pick up the
                        // new planUuid.
                        Loader<Cursor> summaryLoader = getLoaderManager().getLoader(LOADER_SUMMARY);
                        if(summaryLoader == null || summaryLoader.isReset()) {
                            getLoaderManager().initLoader(LOADER_SUMMARY, null, this);
                        } else {
                            getLoaderManager().restartLoader(LOADER_SUMMARY, null, this);
                        }

                        hasPlan = true;
                        // The menu may be created before or after this result arrives, so both
                        // paths call updateDeleteItem.
                        updateDeleteItem();

                    } else {
                        // Else show popular plans
                        headerView.setVisibility(View.GONE);
                        // Uses the same init-or-restart pattern for the template loader, so each
                        // plan-less result re-queries the templates.
                        Loader<Cursor> popularPlansLoader = getLoaderManager().getLoader(LOADER_POPULAR_PLANS);
                        if(popularPlansLoader == null || popularPlansLoader.isReset()) {
                            getLoaderManager().initLoader(LOADER_POPULAR_PLANS, null, this);
                        } else {
                            getLoaderManager().restartLoader(LOADER_POPULAR_PLANS, null, this);
                        }

                        hasPlan = false;
                        updateDeleteItem();
                    }
                }
                break;

            case LOADER_SUMMARY :
                // Tell the goal adapter to show the workouts for the active plan
                recyclerView.setAdapter(goalAdapter);

                goalAdapter.swapCursor(cursor);

                // Chaining here means the statistics result, which scrolls the list, arrives after
                // the goal cursor is already in the adapter.
                Loader<Cursor> planWorkoutsLoader = getLoaderManager().getLoader(LOADER_PLAN_WORKOUTS);

                if(planWorkoutsLoader == null || planWorkoutsLoader.isReset()) {
                    getLoaderManager().initLoader(LOADER_PLAN_WORKOUTS, null, this);
                } else {
                    getLoaderManager().restartLoader(LOADER_PLAN_WORKOUTS, null, this);
                }

                break;

            case LOADER_PLAN_WORKOUTS :
                // For a plan, the spinner is hidden only here, so the screen shows the spinner
                // until the statistics arrive.
                progressBar.setVisibility(View.INVISIBLE);
                contentLayout.setVisibility(View.VISIBLE);

                long startTimeMillis = 0;
                long endTimeMillis = 0;
                if(cursor != null) {
                    if(cursor.getCount() > 0) {
                        emptyView.setVisibility(View.INVISIBLE);

                        cursor.moveToFirst();

                        // Row layout: 0 total, 1 done and 2 lost workouts, 3 and 4 the start and
                        // end dates, and 5 the list position to scroll to.
                        int totalWorkouts = cursor.getInt(0);
                        int doneWorkouts = cursor.getInt(1);
                        int lostWorkouts = cursor.getInt(2);

                        // Compute plan time info
                        Calendar startCal = DateUtils2.parseDateToCalendar(cursor.getString(3));
                        // An unreadable date leaves 0 millis in planProgress and in the header
                        // text.
                        if(startCal != null) {
                            startTimeMillis = startCal.getTimeInMillis();
                        }


                        Calendar endCal = DateUtils2.parseDateToCalendar(cursor.getString(4));
                        if(endCal != null) {
                            endTimeMillis = endCal.getTimeInMillis();
                        }

                        // Replaced on every load that returns a row; with an empty result, the
                        // previous planProgress stays.
                        planProgress = new PlanProgress(startTimeMillis, endTimeMillis, totalWorkouts, doneWorkouts, lostWorkouts);

                        int firstVisiblePosition = cursor.getInt(5);

                        String dateTimeText = timeFormatter.formatDate(3, startTimeMillis) + " - " +
                                timeFormatter.formatDate(3, endTimeMillis);

                        // Update the summary values
                        dateText.setText(dateTimeText);
                        totalText.setText(Integer.toString(totalWorkouts));
                        doneText.setText(Integer.toString(doneWorkouts));
                        lostText.setText(Integer.toString(lostWorkouts));

                        recyclerView.scrollToPosition(firstVisiblePosition);
                    } else {
                        // An empty statistics result shows the empty view but leaves the plan
                        // header visible.
                        emptyView.setVisibility(View.VISIBLE);
                    }
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }
                break;

            case LOADER_POPULAR_PLANS :
                // Tell the plan adapter to show the popular plans
                recyclerView.setAdapter(planAdapter);

                progressBar.setVisibility(View.INVISIBLE);
                contentLayout.setVisibility(View.VISIBLE);

                // Update the plan adapter cursor
                planAdapter.swapCursor(cursor);

                // A null cursor or zero templates shows the empty view.
                if(cursor != null) {
                    if (cursor.getCount() > 0) {
                        emptyView.setVisibility(View.GONE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }
                break;

        }
    }


    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Only the template cursor is released on reset, and goalAdapter keeps its cursor.
        switch (loader.getId()) {
            case LOADER_POPULAR_PLANS:
                planAdapter.swapCursor(null);
                break;
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean hideMenuItems = super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.action_history :
                // Open the plans history screen
                Intent intent = new Intent(getActivity(), PlanHistoryActivity.class);
                startActivity(intent);
                break;

            case R.id.action_delete :
                // Delete the current plan
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                String title = getString(R.string.deleteplan);
                builder.setTitle(title);
                builder.setMessage(getString(R.string.deleteplan_are_you_sure));
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // If there is an active plan, stop it
                        if(planProgress != null) {
                            // Without loaded statistics, confirming does nothing. The end time is
                            // now, and the offset goes in as seconds, so 19,800,000 ms becomes
                            // 19800. Status 3 is written, so the plan leaves the status-1 query.
                            planProgress.endTime = TimeSource.getInstance2().now();

                            // Add time zone offset to plan progress
                            final long timeZoneOffsetMillis = DateUtils2.getUtcOffsetMillis();
                            planProgress.timeZoneOffset = (int) (timeZoneOffsetMillis / 1000L);
                            new StatusUpdateTask(PlanFragment.this, 3).execute(planUuid, planProgress.toJson());
                        }
                    }
                });
                builder.setNegativeButton(android.R.string.no, null);
                builder.show();
                break;
        }

        return hideMenuItems;
    }


    /**
     * Runs from both the plan result and menu creation. It does nothing until the menu exists, or
     * when the menu has no delete item.
     */
    private void updateDeleteItem() {
        if(optionsMenu != null) {
            MenuItem deleteItem = optionsMenu.findItem(R.id.action_delete);
            if(deleteItem != null) {
                deleteItem.setVisible(hasPlan);
            }
        }
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

    }


    @Override
    public void onDestroy() {
        // Drops the listener and the receiver reference; unregistering already happened in onStop.
        super.onDestroy();

        optionsMenu = null;

        broadcasts.settingsListener = null;
        broadcasts = null;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        optionsMenu = menu;

        // Start plans options menu
        menu.clear();
        // Clearing the menu before inflating keeps items from an earlier inflation from appearing
        // twice.
        inflater.inflate(R.menu.plan, menu);
        super.onCreateOptionsMenu(menu, inflater);

        updateDeleteItem();
    }


    @Override
    public void onPause() {
        super.onPause();
        // Paired with attachListener in onResume, so status callbacks reach only a resumed
        // fragment.
        planManager.detachListener();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Add listener for account class
        planManager.attachListener(this);

        // Every resume starts from the spinner and re-runs the whole loader chain.
        progressBar.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.INVISIBLE);
        contentLayout.setVisibility(View.INVISIBLE);

        Loader<Cursor> planLoader = getLoaderManager().getLoader(LOADER_PLAN);
        // Restarting instead of re-initializing forces a fresh plan query, so a plan ended while
        // away is gone on return.
        if(planLoader == null || planLoader.isReset()) {
            getLoaderManager().initLoader(LOADER_PLAN, null, this);
        } else {
            getLoaderManager().restartLoader(LOADER_PLAN, null, this);
        }
    }


    @Override
    public void onStart() {
        super.onStart();

        // Registering here pairs with unregistering in onStop.
        broadcasts.register();
        progressBar.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.INVISIBLE);
        contentLayout.setVisibility(View.INVISIBLE);

        // planAdapter holds this fragment only between onStart and onStop.
        planAdapter.fragment = this;
    }


    @Override
    public void onStop() {
        super.onStop();

        broadcasts.unregister();

        planAdapter.fragment = null;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Choose our layout...
        View view = inflater.inflate(R.layout.fragment_plan, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_list);
        // Declares that adapter changes do not change the RecyclerView's own size.
        recyclerView.setHasFixedSize(true);

        Activity activity = getActivity();
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(mLayoutManager);

        headerView = view.findViewById(R.id.stats_layout);
        planImage = (ImageView) view.findViewById(R.id.plan_image);
        dateText = (TextView) view.findViewById(R.id.plan_date_text);
        totalText = (TextView) view.findViewById(R.id.totalWorkoutsText);
        doneText = (TextView) view.findViewById(R.id.doneWorkoutsText);
        lostText = (TextView) view.findViewById(R.id.lostWorkoutsText);
        emptyView = (RelativeLayout) view.findViewById(R.id.empty_list_layout);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        contentLayout = (LinearLayout) view.findViewById(R.id.content_layout);

        // The header stays hidden until the plan query finds a plan.
        headerView.setVisibility(View.GONE);

        return view;
    }



    /**
     * Writes the result JSON and a new status to the plan row off the main thread, then cancels
     * the plan schedule alarm on the main thread. The fragment is held weakly, so a destroyed or
     * detached fragment skips both steps.
     */
    public static final class StatusUpdateTask extends AsyncTask<String, Object, Integer> {
        public final WeakReference<PlanFragment> activityRef;
        /**
         * The status value to write; the goal action button passes 2 and the delete dialog passes
         * 3.
         */
        public final int status;

        public StatusUpdateTask(PlanFragment activity, int status) {
            this.activityRef = new WeakReference<>(activity);
            this.status = status;
        }

        @Override
        public Integer doInBackground(String... params) {
            // Returns the number of updated rows, or 0 when the fragment or its context is gone.
            int count = 0;
            final PlanFragment activity = this.activityRef.get();
            if(activity != null) {
                final Context context = activity.getContext();
                if(context != null) {

                    Uri uri = MatDbProvider.PLANS_URI;
                    // params[0] is the plan uuid, which selects the row, and params[1] is the
                    // PlanProgress JSON for the result column.
                    String planId = params[0];
                    String[] whereArgs = {planId};

                    ContentResolver resolver = context.getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put("result", params[1]);
                    values.put("status", status);

                    // last_change_date takes now from TimeSource, the same clock the callers use
                    // for the end time.
                    values.put("last_change_date", TimeSource.getInstance2().now());

                    count = resolver.update(uri, values, "uuid=?", whereArgs);
                }
            }
            return count;
        }


        @Override
        public void onPostExecute(Integer rowcount) {

            PlanFragment activity = this.activityRef.get();
            if(activity != null) {
                final Context context = activity.getContext();
                if(context != null) {
                    // The alarm is cancelled whatever row count the update returned.
                    AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                    if(manager != null) {

                        PendingIntent alarmSender;
                        Intent alarmIntent;

                        alarmIntent = new Intent(context, PlanScheduleReceiver.class);
                        // FLAG_CANCEL_CURRENT cancels any existing PendingIntent with this intent
                        // and request code 200 before returning a new one. AlarmManager.cancel
                        // then removes every alarm whose intent matches by Intent.filterEquals,
                        // which here means any alarm aimed at PlanScheduleReceiver.
                        alarmSender = PendingIntent.getBroadcast(context, 200, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                        if(alarmSender != null) {
                            alarmSender.cancel();
                            manager.cancel(alarmSender);
                        }
                    }
                }
            }
        }
    }
}
