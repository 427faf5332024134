/*
 * Shows a bar chart of workout statistics over a chosen time window and lets the user pick the
 * period length, move the window, choose which value is charted and filter by sport. The period,
 * window end, chosen field and sport filter are restored from activity preferences in onResume and
 * written back in onPause. Data arrives in two asynchronous stages: onResume loads the sport list,
 * whose callback starts the statistics load, whose callback binds the series to the plot. Window
 * changes, dialog results and the sport load all end in getStatistics, and results are applied
 * only while the fragment is resumed.
 */
package com.mivatec.fragments.reports.statistics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivatec.R;
import com.mivatec.dataplot.DataPlot;
import com.mivatec.dataplot.axis.IAxisLabelFormatter;
import com.mivatec.dataplot.series.Series;
import com.mivatec.fragments.selectdialog.Dialog_MenuItem;
import com.mivatec.fragments.selectdialog.IOnDialogDoneListener;
import com.mivatec.fragments.selectdialog.IOnSportFilterDialogDoneListener;
import com.mivatec.fragments.selectdialog.SelectDialogFragment;
import com.mivatec.fragments.selectdialog.SportFilterDialogFragment;
import com.mivatec.utils.LoadSportArrayWithContentProvider;
import com.mivatec.utils.LoadStatisticsWithContentProvider;
import com.mivatec.utils.SportFilter_ArrayAdapter;
import com.mivatec.utils.WorkoutFormater;

import java.util.GregorianCalendar;

/**
 * Acts as the callback for both content-provider loaders, the period adapter, the view buttons and
 * both selection dialogs, so every reload path passes through this one object.
 */
public class StatisticsFragment extends Fragment
        implements LoadStatisticsWithContentProvider.ICallback, LoadSportArrayWithContentProvider.ICallback, View.OnClickListener, IOnDialogDoneListener, IOnSportFilterDialogDoneListener, TimePeriodePicker_Adapter.ICallback {
    /**
     * Item ids for the two action-bar entries built in onPrepareOptionsMenu and matched in
     * onOptionsItemSelected.
     */
    private static final int UNITSELECTORID = 1;
    private static final int FILTERSELECTORID = 2;
    private final String CURRENT_DIALOG_OPEND_KEY = "CURRENT_DIALOG_OPEND_KEY";
    private static final String TAG = "StatisticsFragment";
    private SharedPreferences mSharedPreferences;
    private Context mContext;
    private Menu mOptionsMenu;

    private TextView mUnitTextView;
    private DataPlot mDataPlot;
    private Button mReports_button_day;
    private Button mReports_button_week;
    private Button mReports_button_month;
    private Button mReports_button_year;

    private ImageButton mReports_button_timepicker_leftleft;
    private ImageButton mReports_button_timepicker_left;
    private TextView mReports_textview_timepicker_startdate;
    private TextView mReports_textview_timepicker_enddate;

    private ImageButton mReports_button_timepicker_right;
    private ImageButton mReports_button_timepicker_rightright;

    private LinearLayout mReports_linearlayout_timespan;
    private SportFilter_ArrayAdapter mSportFilter_ArrayAdapter;
    private FieldSelector_ArrayAdapter mFieldSelector_ArrayAdapter;
    private TimePeriodePicker_Adapter mTimePeriodePicker_Adapter;

    private WorkoutFormater mWorkoutFormater;
    private TimeAxisLabelFormater mTimeAxisLabelFormater;
    private YAxisLabelFormater mYAxisLabelFormater;
    private ColumnLabelFormater mColumnLabelFormater;

    public StatisticsFragment() {
        super();
    }

    /**
     * Stores the index in the arguments bundle rather than a field, so it is kept when the system
     * recreates the fragment through the empty constructor.
     */
    public static StatisticsFragment newInstance(int index) {
        StatisticsFragment fragment = new StatisticsFragment();
        Bundle args = new Bundle();
        args.putInt("index", index);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only works on instances made by newInstance; a fragment built with the bare constructor has
     * no arguments and getArguments returns null. A bundle without the key yields 0.
     */
    public int getShownIndex() {
        return getArguments().getInt("index", 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the activity's own preference file, so the Reports_* keys are shared by anything
        // else that reads that activity's preferences.
        mSharedPreferences = getActivity().getPreferences(Context.MODE_PRIVATE);
        // Needed so the framework calls onCreateOptionsMenu and onPrepareOptionsMenu, which add
        // the unit and filter items.
        setHasOptionsMenu(true);
        mContext = getActivity().getApplication().getApplicationContext();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every clickable view below is routed to the single onClick of this fragment and told
        // apart there by view id.
        View view = inflater.inflate(R.layout.statisticst_fragment, container, false);
        mUnitTextView = view.findViewById(R.id.statistics_value_textView);

        mDataPlot = view.findViewById(R.id.reports_dataplot);
        mReports_button_day = view.findViewById(R.id.reports_button_day);
        mReports_button_day.setOnClickListener(this);
        mReports_button_week = view.findViewById(R.id.reports_button_week);
        mReports_button_week.setOnClickListener(this);
        mReports_button_month = view.findViewById(R.id.reports_button_month);
        mReports_button_month.setOnClickListener(this);
        mReports_button_year = view.findViewById(R.id.reports_button_year);
        mReports_button_year.setOnClickListener(this);

        mReports_button_timepicker_leftleft = view.findViewById(R.id.reports_button_timepicker_leftleft);
        mReports_button_timepicker_leftleft.setOnClickListener(this);
        mReports_button_timepicker_left = view.findViewById(R.id.reports_button_timepicker_left);
        mReports_button_timepicker_left.setOnClickListener(this);
        mReports_textview_timepicker_startdate = view.findViewById(R.id.reports_textview_timepicker_startdate);
        mReports_textview_timepicker_enddate = view.findViewById(R.id.reports_textview_timepicker_enddate);
        mReports_button_timepicker_right = view.findViewById(R.id.reports_button_timepicker_right);
        mReports_button_timepicker_right.setOnClickListener(this);
        mReports_button_timepicker_rightright = view.findViewById(R.id.reports_button_timepicker_rightright);
        mReports_button_timepicker_rightright.setOnClickListener(this);
        mReports_linearlayout_timespan = view.findViewById(R.id.reports_linearlayout_timespan);
        mReports_linearlayout_timespan.setOnClickListener(this);
        // The adapters are created with the view, before onResume, so the preference restore in
        // onResume always has objects to write into.
        mSportFilter_ArrayAdapter = new SportFilter_ArrayAdapter(getActivity());
        mFieldSelector_ArrayAdapter = new FieldSelector_ArrayAdapter(getActivity());
        mTimePeriodePicker_Adapter = new TimePeriodePicker_Adapter(getActivity());
        // The callback must be set before onNow, so a window change can reach onChanged; while the
        // fragment is not yet resumed, onChanged ignores it.
        mTimePeriodePicker_Adapter.setCallback(this);
        // Starts the window at the current time; onResume may then replace the end time and period
        // with the stored ones.
        mTimePeriodePicker_Adapter.onNow();
        mWorkoutFormater = new WorkoutFormater(getActivity());
        mTimeAxisLabelFormater = new TimeAxisLabelFormater();
        mYAxisLabelFormater = new YAxisLabelFormater();
        mColumnLabelFormater = new ColumnLabelFormater();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores in a fixed order: filter, end time, then period. If any read throws, for
        // example because a key holds a value of another type, the rest of the restore is skipped
        // and the adapters keep their current values.
        try {
            String filterString = mSharedPreferences.getString("Reports_SportFilter_Filter", "");
            mSportFilter_ArrayAdapter.setFilterPreferences(filterString);
            // A missing key gives end time 0 and, two lines down, the year period by its ordinal;
            // the ordinal must match what onPause stores, so reordering Periode would change what
            // old preferences map to.
            long endtimestamp = mSharedPreferences.getLong("Reports_TimePeriodePicker_Endtime", 0);
            mTimePeriodePicker_Adapter.setEndtime(endtimestamp);
            int periodeOrdinal = mSharedPreferences.getInt("Reports_TimePeriodePicker_Periode", Periode.YEAR.ordinal());
            mTimePeriodePicker_Adapter.setPeriode(periodeOrdinal);
            int fieldPosition = mSharedPreferences.getInt("Reports_FieldSelector_SelectedPosition", 0);
            mFieldSelector_ArrayAdapter.setSelectedPosition(fieldPosition);
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }

        // The sport list loads first; its callback onFinshedLoadSportArray triggers the statistics
        // load, so the chart is refreshed on every resume.
        LoadSportArrayWithContentProvider taks = new LoadSportArrayWithContentProvider(this);
        taks.load(getActivity().getContentResolver());

        // Clears all four period buttons and then selects only the one for the restored period, so
        // the highlight matches the adapter even when the period came from preferences.
        mReports_button_day.setSelected(false);
        mReports_button_week.setSelected(false);
        mReports_button_month.setSelected(false);
        mReports_button_year.setSelected(false);
        switch (mTimePeriodePicker_Adapter.getPeriode()) {
            case DAY:
                mReports_button_day.setSelected(true);
                break;
            case WEEK:
                mReports_button_week.setSelected(true);
                break;
            case MONTH:
                mReports_button_month.setSelected(true);
                break;
            case YEAR:
                mReports_button_year.setSelected(true);
                break;
        }
        // Shows the name of the chosen field above the chart; it must follow the preference
        // restore to show the stored choice.
        mUnitTextView.setText(mFieldSelector_ArrayAdapter.getSelectedFieldString());

    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the same four keys that onResume reads. apply writes in the background, so the
        // values are committed in memory before the next onResume reads them.
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt("Reports_FieldSelector_SelectedPosition", mFieldSelector_ArrayAdapter.getSelectedPosition());
        editor.putInt("Reports_TimePeriodePicker_Periode", mTimePeriodePicker_Adapter.getPeriode().ordinal());
        editor.putLong("Reports_TimePeriodePicker_Endtime", mTimePeriodePicker_Adapter.getEndtime());
        editor.putString("Reports_SportFilter_Filter", mSportFilter_ArrayAdapter.getFilterPreferences());
        editor.apply();
    }

    /**
     * Adds nothing to the bundle; the report settings survive through the shared preferences
     * written in onPause instead.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Clears whatever the activity placed in the menu, leaving only the two items this
        // fragment adds during prepare.
        menu.clear();
        mOptionsMenu = menu;
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both dialogs use request code 23456 and the tag "DIALOG"; they are told apart on return
        // by the tag id set below, 51 for the field list and 52 for the sport filter.
        FragmentManager manager = getFragmentManager();

        switch (item.getItemId()) {
            case UNITSELECTORID: {

                SelectDialogFragment dialog = SelectDialogFragment.newInstance(23456, false);
                dialog.setTargetFragment(this, 23456);
                dialog.setTagId(51);
                dialog.setDialog_MenuItemArray(mFieldSelector_ArrayAdapter.getDialogItems());
                dialog.show(manager, "DIALOG");
                break;
            }
            case FILTERSELECTORID: {

                SportFilterDialogFragment dialog = SportFilterDialogFragment.newInstance(23456, true);
                dialog.setTargetFragment(this, 23456);
                dialog.setTagId(52);
                dialog.setDialog_MenuItemArray(mSportFilter_ArrayAdapter.getDialogItems());
                dialog.show(manager, "DIALOG");
                break;
            }
        }
        // Returns false for every item, its own items included.
        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Items are added only while resumed, because their title and icon read adapter state that
        // is restored in onResume. Removing them first keeps one copy each, since this runs again
        // on every invalidateOptionsMenu.
        if (isResumed()) {
            menu.removeItem(UNITSELECTORID);
            menu.removeItem(FILTERSELECTORID);
            menu.add(0, UNITSELECTORID, 0, mFieldSelector_ArrayAdapter.getSelectedFieldString()).
                    setIcon(mFieldSelector_ArrayAdapter.getSelectedFieldRessourceIdWhite()).
                    setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            // The filter item's icon shows whether a sport filter is active; it is rebuilt after
            // each dialog closes because the dialog handlers invalidate the menu.
            if (mSportFilter_ArrayAdapter.isFiltered()) {
                menu.add(0, FILTERSELECTORID, 0, getString(R.string.Sport_Filter)).
                        setIcon(R.drawable.ic_sel_filter_checked_wh).
                        setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            } else {
                menu.add(0, FILTERSELECTORID, 0, getString(R.string.Sport_Filter)).
                        setIcon(R.drawable.ic_sel_filter_wh).
                        setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        }
    }

    @Override
    public void onClick(View view) {
        getFragmentManager();
        // The four period buttons act as a single choice: each case selects its own button, clears
        // the other three and hands the new period to the adapter. The arrow buttons and the date
        // strip move the window through the adapter, which reports back through onChanged.
        switch (view.getId()) {
            case R.id.reports_button_day:
                mReports_button_day.setSelected(true);
                mReports_button_week.setSelected(false);
                mReports_button_month.setSelected(false);
                mReports_button_year.setSelected(false);
                mTimePeriodePicker_Adapter.setPeriode(Periode.DAY);
                break;
            case R.id.reports_button_week:
                mReports_button_day.setSelected(false);
                mReports_button_week.setSelected(true);
                mReports_button_month.setSelected(false);
                mReports_button_year.setSelected(false);
                mTimePeriodePicker_Adapter.setPeriode(Periode.WEEK);
                break;
            case R.id.reports_button_month:
                mReports_button_day.setSelected(false);
                mReports_button_week.setSelected(false);
                mReports_button_month.setSelected(true);
                mReports_button_year.setSelected(false);
                mTimePeriodePicker_Adapter.setPeriode(Periode.MONTH);
                break;
            case R.id.reports_button_year:
                mReports_button_day.setSelected(false);
                mReports_button_week.setSelected(false);
                mReports_button_month.setSelected(false);
                mReports_button_year.setSelected(true);
                mTimePeriodePicker_Adapter.setPeriode(Periode.YEAR);
                break;
            case R.id.reports_button_timepicker_leftleft:
                mTimePeriodePicker_Adapter.onLeftLeft();
                break;
            case R.id.reports_button_timepicker_left:
                mTimePeriodePicker_Adapter.onLeft();
                break;
            case R.id.reports_button_timepicker_right:
                mTimePeriodePicker_Adapter.onRight();
                break;
            case R.id.reports_button_timepicker_rightright:
                mTimePeriodePicker_Adapter.onRightRight();
                break;
            // Tapping the date range itself jumps the window back to the current time.
            case R.id.reports_linearlayout_timespan:
                mTimePeriodePicker_Adapter.onNow();
                break;
        }
    }

    /**
     * Both selection dialogs report here by their tag id; only id 51, the field list, changes the
     * charted value. Every call removes the dialog, rebuilds the menu and reloads the chart.
     */
    @Override
    public void onSelectDialogDone(int index, int id) {
        if (id == 51) {
            mFieldSelector_ArrayAdapter.setSelectedPosition(index);
            mUnitTextView.setText(mFieldSelector_ArrayAdapter.getSelectedFieldString());
        }
        // The dialog is found by the tag it was shown with, "DIALOG"; if it is already gone, the
        // transaction just commits with nothing to remove.
        FragmentTransaction ft = getFragmentManager().beginTransaction();

        Fragment prev = getFragmentManager().findFragmentByTag("DIALOG");
        if (null != prev)
            ft.remove(prev);
        ft.commit();
        FragmentActivity activity = getActivity();
        if (null != activity) {
            // Forces onPrepareOptionsMenu to run again so the unit item shows the new field's name
            // and icon.
            activity.invalidateOptionsMenu();
        }
        // The reload uses the new field number, so the chart and its labels switch value.
        getStatistics(mTimePeriodePicker_Adapter.getBoundArray(), mFieldSelector_ArrayAdapter.getFieldnumber(), mSportFilter_ArrayAdapter.getSportList(), mTimePeriodePicker_Adapter.getPeriode());
    }

    /**
     * Result of the sport filter dialog. When hasany is false the old filter items are kept; the
     * dialog is still removed and the chart reloaded with the current filter.
     */
    @Override
    public void OnSelectDialogDone(Dialog_MenuItem[] item, boolean hasany) {
        if (hasany) {
            mSportFilter_ArrayAdapter.setDialogItems(item);
        }
        FragmentTransaction ft = getFragmentManager().beginTransaction();

        Fragment prev = getFragmentManager().findFragmentByTag("DIALOG");
        if (null != prev)
            ft.remove(prev);
        ft.commit();
        FragmentActivity activity = getActivity();
        if (null != activity) {
            activity.invalidateOptionsMenu();
        }
        getStatistics(mTimePeriodePicker_Adapter.getBoundArray(), mFieldSelector_ArrayAdapter.getFieldnumber(), mSportFilter_ArrayAdapter.getSportList(), mTimePeriodePicker_Adapter.getPeriode());
    }

    /**
     * Called through the period adapter's callback whenever its window changes. Before onResume,
     * or after onPause, nothing is updated, which is why the onNow call in onCreateView draws
     * nothing.
     */
    @Override
    public void onChanged() {
        if (isResumed()) {
            long starttime = mTimePeriodePicker_Adapter.getStarttime();
            long endtime = mTimePeriodePicker_Adapter.getEndtime();
            // The two date views are checked for null before being written; both use date style 3
            // of the workout formatter.
            if (null != mReports_textview_timepicker_startdate) {
                mReports_textview_timepicker_startdate.setText(mWorkoutFormater.formatDate(starttime, 3));
            }
            if (null != mReports_textview_timepicker_enddate) {
                mReports_textview_timepicker_enddate.setText(mWorkoutFormater.formatDate(endtime, 3));
            }
            getStatistics(mTimePeriodePicker_Adapter.getBoundArray(), mFieldSelector_ArrayAdapter.getFieldnumber(), mSportFilter_ArrayAdapter.getSportList(), mTimePeriodePicker_Adapter.getPeriode());
        }

    }

    /**
     * binds holds the window boundaries in order; only its first and last entries and its length
     * are passed on. For example, 13 boundaries give the range binds[0] to binds[12] and
     * lastbarindex 12. binds must hold at least one entry, since an empty array throws on the
     * first read.
     */
    private void getStatistics(long[] binds, int calcinstruction, int[] size, Periode periode) {
        long first = binds[0];
        long last = binds[binds.length - 1];
        int lastbarindex = binds.length - 1;
        // A new loader is created for each request, and its result comes back through
        // onFinshedLoadStatistics.
        LoadStatisticsWithContentProvider statisticsTask = new LoadStatisticsWithContentProvider(getActivity(), this);
        statisticsTask.load(calcinstruction, size, first, last, lastbarindex, periode, getActivity().getContentResolver());
    }

    /**
     * Results that arrive after the fragment has paused are dropped; otherwise the sport list is
     * stored and the statistics for the current window, field and filter are requested.
     */
    @Override
    public void onFinshedLoadSportArray(Integer[] integers) {
        if (isResumed()) {
            mSportFilter_ArrayAdapter.setSportList(integers);
            getStatistics(mTimePeriodePicker_Adapter.getBoundArray(), mFieldSelector_ArrayAdapter.getFieldnumber(), mSportFilter_ArrayAdapter.getSportList(), mTimePeriodePicker_Adapter.getPeriode());
        }
    }

    /**
     * Late statistics results are dropped as well. The formatters are set on every result, so the
     * axes always use the current period and field.
     */
    @Override
    public void onFinshedLoadStatistics(Series series) {
        if (isResumed()) {
            if (null != mDataPlot) {
                mDataPlot.setBottomAxisLabelFormatter(mTimeAxisLabelFormater);
                mDataPlot.setLeftAxisLabelFormatter(mYAxisLabelFormater);
                mDataPlot.setGraphLabelFormatter(mColumnLabelFormater);
                mDataPlot.bindLeftAxis(series, 0, 1);
                // onDataChanged comes before invalidate, so the plot takes in the new series
                // before it redraws.
                mDataPlot.onDataChanged();
                mDataPlot.invalidate();
            }
        }
    }

    /**
     * Labels the time axis. The float value is cast to a millisecond timestamp, and the period is
     * read from the adapter at format time, so the labels follow the period in force when the plot
     * draws.
     */
    private class TimeAxisLabelFormater implements IAxisLabelFormatter {

        @Override
        public String Format(float inValue) {
            String text = "";
            long a = (long) inValue;
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.setTimeInMillis(a);
            // axis format style: 0 = day, 1 = week, 2 = month, 3 = year
            switch (mTimePeriodePicker_Adapter.getPeriode()) {
                case DAY:
                    text = mWorkoutFormater.formatDateAxis(a, 0);
                    break;
                case WEEK:
                    text = mWorkoutFormater.formatDateAxis(a, 1);
                    break;
                case MONTH:
                    text = mWorkoutFormater.formatDateAxis(a, 2);
                    break;
                case YEAR:
                    text = mWorkoutFormater.formatDateAxis(a, 3);
                    break;
            }
            return text;
        }
    }

    /**
     * Labels the value axis by the current field number: field 39 is shown as a duration, 32 as
     * distance, 48 as speed, 100 as pace, 54 as heart rate, 42 and 43 both as elevation, 56 as
     * energy, and 101 as a plain whole number. Any other field gives an empty label.
     */
    private class YAxisLabelFormater implements IAxisLabelFormatter {
        @Override
        public String Format(float numvalue) {
            String legende = "";
            switch (mFieldSelector_ArrayAdapter.getFieldnumber()) {
                case 39:
                    legende = mWorkoutFormater.formatDuration((long) numvalue);
                    break;
                case 32:
                    legende = mWorkoutFormater.formatDistance(numvalue, false);
                    break;
                case 48:
                    legende = mWorkoutFormater.formatSpeed(numvalue, false);
                    break;
                case 100:
                    legende = mWorkoutFormater.formatPace(numvalue, false);
                    break;
                case 54:
                    legende = mWorkoutFormater.formatHeartrate(numvalue, false);
                    break;
                case 42:
                    legende = mWorkoutFormater.formatElevation(numvalue, false, false);
                    break;
                case 43:
                    legende = mWorkoutFormater.formatElevation(numvalue, false, false);
                    break;
                case 56:
                    legende = mWorkoutFormater.formatEnergy(numvalue, false);
                    break;
                case 101:
                    // The cast truncates toward zero, so 3.9 is shown as 3.
                    legende = "" + (int) numvalue;
                    break;
            }
            return legende;
        }
    }

    /**
     * Labels the values on the bars. It uses the same field mapping as the value axis but passes
     * true instead of false as the formatter's flag; field 39 and field 101 are formatted the same
     * way in both.
     */
    private class ColumnLabelFormater implements IAxisLabelFormatter {
        @Override
        public String Format(float numvalue) {
            String legende = "";
            switch (mFieldSelector_ArrayAdapter.getFieldnumber()) {
                case 39:
                    legende = mWorkoutFormater.formatDuration((long) numvalue);
                    break;
                case 32:
                    legende = mWorkoutFormater.formatDistance(numvalue, true);
                    break;
                case 48:
                    legende = mWorkoutFormater.formatSpeed(numvalue, true);
                    break;
                case 100:
                    legende = mWorkoutFormater.formatPace(numvalue, true);
                    break;
                case 54:
                    legende = mWorkoutFormater.formatHeartrate(numvalue, true);
                    break;
                case 42:
                    legende = mWorkoutFormater.formatElevation(numvalue, true, false);
                    break;
                case 43:
                    legende = mWorkoutFormater.formatElevation(numvalue, true, false);
                    break;
                case 56:
                    legende = mWorkoutFormater.formatEnergy(numvalue, true);
                    break;
                case 101:
                    legende = "" + (int) numvalue;
                    break;
            }

            // Returns an empty string for a field number that has no case, so such bars get no
            // label.
            return legende;
        }
    }
}
