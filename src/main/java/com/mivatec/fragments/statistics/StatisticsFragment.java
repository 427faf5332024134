/*
 * Shows a chart of workout statistics for a chosen field, time window and sport filter.
 * onCreateView wires every button to onClick and builds the adapters. onResume restores their
 * state from the activity's preferences and starts loading the sport list. When that finishes,
 * onFinshedLoadSportArray requests statistics, and onFinshedLoadStatistics binds the returned
 * Series to the DataPlot. Time-window changes arrive through onChanged, and dialog results through
 * onSelectDialogDone and OnSelectDialogDone; each of these requests statistics again. onPause
 * writes the state back. Every loader callback does nothing unless the fragment is resumed.
 */
package com.mivatec.fragments.statistics;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AppCompatActivity;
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
import com.mivatec.activity.MainActivity;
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
 * Fragment, which holds the Chart Statistcs view
 *
 */
public class StatisticsFragment extends Fragment
            implements LoadStatisticsWithContentProvider.ICallback,
                       LoadSportArrayWithContentProvider.ICallback,
                       View.OnClickListener,
                       IOnDialogDoneListener,
                       IOnSportFilterDialogDoneListener,
                       TimePeriodePicker_Adapter.ICallback {

    /**
     * Log tag for the message written when restoring saved state fails in onResume.
     */
    private static final String TAG = "StatisticsFragment";

    /**
     * Application context, set once in onCreate and used only to fetch the filter drawable and its
     * tint colours.
     */
    private Context             mContext;
    /**
     * Preferences private to the hosting activity. onResume and onPause read and write the same
     * four "Reports_" keys here.
     */
    private SharedPreferences   mSharedPreferences;

    // UI
    private Button              mReports_button_unitselector;
    /**
     * Opens the sport filter dialog. Its right-hand compound drawable is tinted orange while a
     * filter is active and dark gray otherwise.
     */
    private Button              mReports_button_sportfilter;

    // DataPlot
    private DataPlot                    mDataPlot;
    /**
     * The four period buttons act as one choice: exactly one is selected when the adapter's period
     * is DAY, WEEK, MONTH or YEAR, and none in any other case.
     */
    private Button                      mReports_button_day;
    private Button                      mReports_button_week;
    private Button                      mReports_button_month;
    private Button                      mReports_button_year;
    /**
     * Left and right arrows step the time window, delegating to onLeftLeft, onLeft, onRight and
     * onRightRight of the period adapter.
     */
    private ImageButton                 mReports_button_timepicker_leftleft;
    private ImageButton                 mReports_button_timepicker_left;
    /**
     * The start and end date labels are refreshed only in onChanged, using formatDate with style
     * 3.
     */
    private TextView                    mReports_textview_timepicker_startdate;
    private TextView                    mReports_textview_timepicker_enddate;
    private ImageButton                 mReports_button_timepicker_right;
    private ImageButton                 mReports_button_timepicker_rightright;
    /**
     * Tapping the time span area resets the window through onNow.
     */
    private LinearLayout                mReports_linearlayout_timespan;



    // Adapter
    private FieldSelector_ArrayAdapter  mFieldSelector_ArrayAdapter;
    /**
     * Supplies the period, start and end times and the bound array that drives every statistics
     * request. It reports changes back through onChanged.
     */
    private TimePeriodePicker_Adapter   mTimePeriodePicker_Adapter;
    /**
     * Holds the sport list and which sports are excluded. It also produces the int sport list
     * passed to the loader.
     */
    private SportFilter_ArrayAdapter    mSportFilter_ArrayAdapter;
    /**
     * Formats the date labels and all chart labels, and is shared by the three label formatters
     * below.
     */
    private WorkoutFormater             mWorkoutFormater;


    // Dialog
    private final String    CURRENT_DIALOG_OPEND_KEY = "CURRENT_DIALOG_OPEND_KEY";

    // axislabel Formatter
    private TimeAxisLabelFormater mTimeAxisLabelFormater;
    /**
     * Created once per view and installed on the DataPlot again on every statistics result.
     */
    private YAxisLabelFormater   mYAxisLabelFormater;
    private ColumnLabelFormater  mColumnLabelFormater;


    // Fragment Factory

    /**
     * Create a new Instance of the Fragment
     *
     * @param index index stored in the arguments
     * @return StatisticsFragment
     */
    public static StatisticsFragment newInstance(int index) {
        // Factory that stores the index in the argument bundle, so it survives fragment
        // re-creation by the system.
        StatisticsFragment f = new StatisticsFragment();

        // Supply index input as an argument.
        Bundle args = new Bundle();
        args.putInt("index", index);
        f.setArguments(args);

        return f;
    }

    public int getShownIndex() {
        // Falls back to 0 when the bundle has no "index" key. A fragment built without newInstance
        // has no arguments, so getArguments() returns null and this call throws.
        return getArguments().getInt("index", 0);
    }


    // Fragment Lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before onCreateView, so the preferences and context exist before any view or
        // adapter is created.
        super.onCreate(savedInstanceState);

        // Get SharedPreferences
        mSharedPreferences = getActivity().getPreferences(Context.MODE_PRIVATE);

        // Needed so onCreateOptionsMenu is called, where the menu is cleared.
        setHasOptionsMenu(true);

        // Get the ApplicationContext; this does not change, so we do this onCreate
        mContext = getActivity().getApplication().getApplicationContext();
    }


    /**
     * Rebuilds the views and all adapters each time the view is created. Any in-memory adapter
     * state is therefore lost until onResume restores it from preferences.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Add View
        View view = inflater.inflate(R.layout.statisticst_fragment, container, false);

        // Field Selector
        mReports_button_unitselector = (Button)view.findViewById(R.id.reports_button_unitselector);
        // Every clickable view uses this fragment as its listener; onClick tells them apart by
        // view id.
        mReports_button_unitselector.setOnClickListener(this);

        // Sport filter
        mReports_button_sportfilter = (Button)view.findViewById(R.id.reports_button_sportfilter);
        mReports_button_sportfilter.setOnClickListener(this);

        // DataPLot
        mDataPlot = (DataPlot)view.findViewById(R.id.reports_dataplot);

        // Time Period Picker Buttons
        mReports_button_day = (Button)view.findViewById(R.id.reports_button_day);
        mReports_button_day.setOnClickListener(this);
        mReports_button_week = (Button) view.findViewById(R.id.reports_button_week);
        mReports_button_week.setOnClickListener(this);
        mReports_button_month = (Button) view.findViewById(R.id.reports_button_month);
        mReports_button_month.setOnClickListener(this);
        mReports_button_year = (Button) view.findViewById(R.id.reports_button_year);
        mReports_button_year.setOnClickListener(this);
        mReports_button_timepicker_leftleft = (ImageButton)view.findViewById(R.id.reports_button_timepicker_leftleft);
        mReports_button_timepicker_leftleft.setOnClickListener(this);
        mReports_button_timepicker_left = (ImageButton)view.findViewById(R.id.reports_button_timepicker_left);
        mReports_button_timepicker_left.setOnClickListener(this);
        mReports_textview_timepicker_startdate = (TextView)view.findViewById(R.id.reports_textview_timepicker_startdate);
        mReports_textview_timepicker_enddate = (TextView)view.findViewById(R.id.reports_textview_timepicker_enddate);
        mReports_button_timepicker_right = (ImageButton)view.findViewById(R.id.reports_button_timepicker_right);
        mReports_button_timepicker_right.setOnClickListener(this);
        mReports_button_timepicker_rightright = (ImageButton)view.findViewById(R.id.reports_button_timepicker_rightright);
        mReports_button_timepicker_rightright.setOnClickListener(this);

        mReports_linearlayout_timespan = (LinearLayout)view.findViewById(R.id.reports_linearlayout_timespan);
        // The timespan layout is clickable as a whole and resets the window to now.
        mReports_linearlayout_timespan.setOnClickListener(this);

        // Filter Adapter
        mSportFilter_ArrayAdapter = new SportFilter_ArrayAdapter(getActivity());
        // FieldSelector Adapter
        mFieldSelector_ArrayAdapter = new FieldSelector_ArrayAdapter(getActivity());
        // TimePeriode Picker
        mTimePeriodePicker_Adapter = new TimePeriodePicker_Adapter(getActivity());
        // The callback is registered before onNow so that any change notification reaches
        // onChanged. Since the fragment is not yet resumed, onChanged ignores it and no load
        // starts here.
        mTimePeriodePicker_Adapter.setCallback(this);
        // Sets a window around the current time. Its end time becomes the fallback value in
        // onResume when nothing has been saved yet.
        mTimePeriodePicker_Adapter.onNow();

        // WorkoutFormater
        mWorkoutFormater = new WorkoutFormater(getActivity());

        // Label formater
        mTimeAxisLabelFormater = new TimeAxisLabelFormater();
        mYAxisLabelFormater = new YAxisLabelFormater();
        mColumnLabelFormater = new ColumnLabelFormater();

        return view;
    }


    /**
     * Assumes the host is an AppCompatActivity with a support action bar; otherwise the cast or
     * getSupportActionBar() fails.
     */
    @Override
    public  void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Set the title for this fragment
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.Reports);
    }


    /**
     * Restores state first and only then starts the sport list load, so the later statistics
     * request uses the restored period, end time, field and filter.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Restore previous state
        try {
            // Filter
            String strExclude = mSharedPreferences.getString("Reports_SportFilter_Filter", "");
            // The filter string is the value getFilterPreferences wrote in onPause; a missing key
            // yields the empty default.
            mSportFilter_ArrayAdapter.setFilterPreferences(strExclude);

            // Time
            long endTime = mSharedPreferences.getLong("Reports_TimePeriodePicker_Endtime", mTimePeriodePicker_Adapter.getEndtime());
            // With no saved end time, the window set by onNow in onCreateView is kept.
            mTimePeriodePicker_Adapter.setEndtime(endTime);

            // Periode
            int periode = mSharedPreferences.getInt("Reports_TimePeriodePicker_Periode", 0);
            // The period is stored as the enum ordinal (see onPause). Reordering the Periode
            // constants would change which period a saved value restores.
            mTimePeriodePicker_Adapter.setPeriode(periode);

            // Field Selector
            int fieldSelectorPos = mSharedPreferences.getInt("Reports_FieldSelector_SelectedPosition", 0);
            mFieldSelector_ArrayAdapter.setSelectedPosition(fieldSelectorPos);
        } catch (Exception e) {
            // If any preference read or adapter setter throws, for example because a key holds a
            // value of another type, the message is logged and the remaining restore steps are
            // skipped.
            Log.d(TAG, e.getMessage());
        }

        // Load the Sport Array; the chart is updated once loading has finished
        LoadSportArrayWithContentProvider loadSportArray = new LoadSportArrayWithContentProvider(this);
        // No statistics are requested directly here. The request follows in
        // onFinshedLoadSportArray, which runs only if the fragment is resumed by then.
        loadSportArray.load(getActivity().getContentResolver());

        // Set Button Text
        mReports_button_unitselector.setText(mFieldSelector_ArrayAdapter.getSelectedFieldString());

        // Set the Sport Filter icon
        if (mSportFilter_ArrayAdapter.isFiltered()) {
            // Filter active
            Drawable drawable = ContextCompat.getDrawable(mContext, R.drawable.ic_sel_filter_bl);
            // SRC_ATOP tints only the drawable's opaque pixels, keeping its shape while changing
            // its colour.
            drawable.setColorFilter(ContextCompat.getColor(mContext, R.color.mivatec20_orange_500), PorterDuff.Mode.SRC_ATOP);
            mReports_button_sportfilter.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
        } else {
            // Filter not active
            Drawable drawable = ContextCompat.getDrawable(mContext, R.drawable.ic_sel_filter_bl);
            drawable.setColorFilter(ContextCompat.getColor(mContext, R.color.mivatec20_font_gray_dark), PorterDuff.Mode.SRC_ATOP);
            mReports_button_sportfilter.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
        }

        // Set the Selection of Day, Week, Month, Year
        mReports_button_day.setSelected(false);
        mReports_button_week.setSelected(false);
        mReports_button_month.setSelected(false);
        mReports_button_year.setSelected(false);
        // Re-derives the button selection from the restored period, because newly created buttons
        // start unselected.
        switch(mTimePeriodePicker_Adapter.getPeriode()) {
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
            default:
        }

        // Set elevation of the app bar
        float appbarElevation = 4 * getResources().getDisplayMetrics().density;

        // appbarElevation is 4 dp converted to pixels, e.g. 8 px at a density of 2.0. Only a
        // MainActivity host receives it.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setAppbarElevation(appbarElevation);
        }
    }


    /**
     * Saves the same four keys onResume reads, so the screen reopens with the last field, period,
     * window end and filter.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Save UI State changes.
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        // Selected Field
        editor.putInt("Reports_FieldSelector_SelectedPosition", mFieldSelector_ArrayAdapter.getSelectedPosition());
        // Periode & time
        editor.putInt("Reports_TimePeriodePicker_Periode", mTimePeriodePicker_Adapter.getPeriode().ordinal());
        // Only the end time is stored; the start time is rebuilt by the adapter from the end time
        // and the period.
        editor.putLong("Reports_TimePeriodePicker_Endtime", mTimePeriodePicker_Adapter.getEndtime());
        // Filter
        editor.putString("Reports_SportFilter_Filter", mSportFilter_ArrayAdapter.getFilterPreferences());
        // apply() writes asynchronously and does not report failure, unlike commit().
        editor.apply();
    }


    /**
     * Only the default behaviour; this screen's state is kept in SharedPreferences rather than in
     * the bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Clearing the menu first removes items added by the activity or other fragments, so this
        // screen shows no options menu items.
        menu.clear();
        super.onCreateOptionsMenu(menu, menuInflater);
    }


    /**
     * Period buttons update the selection and the adapter's period. Arrows and the timespan area
     * move the window. This method requests no statistics itself; time changes reload through
     * onChanged. Both dialogs use request code 23456 and the tag "DIALOG", and are told apart by
     * their tagId.
     */
    @Override
    public void onClick(View v) {
        FragmentManager fm = getFragmentManager();

        switch (v.getId()) {
            case R.id.reports_button_day:
                mReports_button_day.setSelected(true);
                mReports_button_week.setSelected(false);
                mReports_button_month.setSelected(false);
                mReports_button_year.setSelected(false);
                // The button states are set here by hand, mirroring the switch in onResume; keep
                // the two in step.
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
            case R.id.reports_linearlayout_timespan:
                mTimePeriodePicker_Adapter.onNow();
                break;

            case R.id.reports_button_unitselector:
                // The field selector dialog lists the FieldSelector adapter's items.
                SelectDialogFragment selectDialogFragment = SelectDialogFragment.newInstance(23456, false);
                selectDialogFragment.setTargetFragment(this, 23456);
                // tagId 51 is the value onSelectDialogDone checks before changing the selected
                // field.
                selectDialogFragment.setTagId(51);
                selectDialogFragment.setDialog_MenuItemArray(mFieldSelector_ArrayAdapter.getDialogItems());
                selectDialogFragment.show(fm, "DIALOG");
                break;

            case R.id.reports_button_sportfilter:
                // This dialog is created with a true flag, unlike the field selector; its result
                // arrives in OnSelectDialogDone rather than onSelectDialogDone.
                SportFilterDialogFragment sportFilterDialogFragment = SportFilterDialogFragment.newInstance(23456, true);
                sportFilterDialogFragment.setTargetFragment(this, 23456);
                // tagId 52 never changes the field in onSelectDialogDone, since only 51 does.
                sportFilterDialogFragment.setTagId(52);
                sportFilterDialogFragment.setDialog_MenuItemArray(mSportFilter_ArrayAdapter.getDialogItems());
                sportFilterDialogFragment.show(fm, "DIALOG");
                break;
        }
    }


    /**
     * Callback from the SelectDialogFragment
     * @param selectedPosition position selected in the dialog
     * @param tagId tag id of the dialog
     */
    @Override
    public void onSelectDialogDone(int selectedPosition, int tagId) {
        // If the field needs to be changed load new data
        if (tagId == 51) {
            // Set the selected field
            mFieldSelector_ArrayAdapter.setSelectedPosition(selectedPosition);
            // Set Button Text
            mReports_button_unitselector.setText(mFieldSelector_ArrayAdapter.getSelectedFieldString());
        }

        // Remove the Dialog
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        // For any tagId, the dialog is removed and statistics are reloaded. Only tagId 51 also
        // changes the selected field and the button text.
        Fragment prev = getChildFragmentManager().findFragmentByTag("DIALOG");
        if (prev != null) {
            ft.remove(prev);
        }
        // The transaction is committed even when nothing was found to remove.
        ft.commit();

        // Update the Statistics
        getStatistics(mTimePeriodePicker_Adapter.getBoundArray(),
                mFieldSelector_ArrayAdapter.getFieldnumber(),
                mSportFilter_ArrayAdapter.getSportList(),
                mTimePeriodePicker_Adapter.getPeriode());
    }

    /**
     * Dialog items are applied only when accepted. The icon is refreshed, the dialog removed and
     * statistics reloaded in both cases, so cancelling still triggers a reload with the unchanged
     * filter.
     */
    @Override
    public void OnSelectDialogDone(Dialog_MenuItem[] dialogMenuItems, boolean accepted) {
        // Take over the dialog items only if the selection was accepted
        if (accepted) {
            // Set the selected field
            mSportFilter_ArrayAdapter.setDialogItems(dialogMenuItems);
        }
        // Same tint logic as in onResume and onFinshedLoadSportArray; all three copies must stay
        // in step.
        if (mSportFilter_ArrayAdapter.isFiltered()) {
            // Filter active
            Drawable drawable = ContextCompat.getDrawable(mContext, R.drawable.ic_sel_filter_bl);
            drawable.setColorFilter(ContextCompat.getColor(mContext, R.color.mivatec20_orange_500), PorterDuff.Mode.SRC_ATOP);
            mReports_button_sportfilter.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
        } else {
            // Filter not active
            Drawable drawable = ContextCompat.getDrawable(mContext, R.drawable.ic_sel_filter_bl);
            drawable.setColorFilter(ContextCompat.getColor(mContext, R.color.mivatec20_font_gray_dark), PorterDuff.Mode.SRC_ATOP);
            mReports_button_sportfilter.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
        }
        // Remove the Dialog
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        // Looks up the dialog by the shared "DIALOG" tag used when showing it.
        Fragment prev = getChildFragmentManager().findFragmentByTag("DIALOG");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.commit();

        // Update the Statistics
        getStatistics(mTimePeriodePicker_Adapter.getBoundArray(),
                mFieldSelector_ArrayAdapter.getFieldnumber(),
                mSportFilter_ArrayAdapter.getSportList(),
                mTimePeriodePicker_Adapter.getPeriode());
    }


    /**
     * Call this, if anything has changed in the Time Picker
     */
    @Override
    public void onChanged() {
        // Check if fragment is resumed
        if (isResumed()) {
            // Skipped entirely when the fragment is not resumed, so changes made during
            // onCreateView or after onPause neither update labels nor start loads.
            long starttime = mTimePeriodePicker_Adapter.getStarttime();
            long endtime = mTimePeriodePicker_Adapter.getEndtime();
            if (mReports_textview_timepicker_startdate != null) {
                // Style 3 is also the style the time axis uses for YEAR; here it applies to both
                // labels whatever the period.
                mReports_textview_timepicker_startdate.setText(mWorkoutFormater.formatDate(starttime, 3));
            }
            if (mReports_textview_timepicker_enddate != null) {
                mReports_textview_timepicker_enddate.setText(mWorkoutFormater.formatDate(endtime, 3));
            }

            // Each time change starts a new load with the adapter's current bounds, field number
            // and sport list.
            getStatistics(mTimePeriodePicker_Adapter.getBoundArray(),
                    mFieldSelector_ArrayAdapter.getFieldnumber(),
                    mSportFilter_ArrayAdapter.getSportList(),
                    mTimePeriodePicker_Adapter.getPeriode());
        }
    }


    /**
     * Start loading the statistics between the first and the last bound.
     */
    private void getStatistics(long[] boundArray, int selectedField, int[] sportList, Periode periode) {
        // The bounds split the window into columns, so n+1 bounds give n columns. Example: bounds
        // [t0, t1, t2, t3, t4] give start t0, end t4 and numberOfBounds 4. The array must hold at
        // least one element; a single bound gives start equal to end and 0 columns.
        long start = boundArray[0];
        long end = boundArray[boundArray.length - 1];

        int numberOfBounds = boundArray.length - 1;
        // A new loader is created per request, and its result arrives in onFinshedLoadStatistics
        // on this fragment.
        LoadStatisticsWithContentProvider assyncLoadTour = new LoadStatisticsWithContentProvider(getActivity(), this);
        assyncLoadTour.load(selectedField, sportList, start, end, numberOfBounds, periode, getActivity().getContentResolver());
    }


    /**
     * Called when the sport array has been loaded; updates the filter icon and the chart.
     */
    @Override
    public void onFinshedLoadSportArray(Integer[] sportList) {
        // Check if fragment is resumed
        if (isResumed()) {
            // The boxed Integer list is handed to the adapter, which later returns the int array
            // used by getStatistics.
            mSportFilter_ArrayAdapter.setSportList(sportList);
            // Guards against a callback arriving when no view has been created yet.
            if (mReports_button_sportfilter != null) {
                if (mSportFilter_ArrayAdapter.isFiltered()) {
                    // Filter active
                    Drawable drawable = ContextCompat.getDrawable(mContext, R.drawable.ic_sel_filter_bl);
                    drawable.setColorFilter(ContextCompat.getColor(mContext, R.color.mivatec20_orange_500), PorterDuff.Mode.SRC_ATOP);
                    mReports_button_sportfilter.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                } else {
                    // Filter not active
                    Drawable drawable = ContextCompat.getDrawable(mContext, R.drawable.ic_sel_filter_bl);
                    drawable.setColorFilter(ContextCompat.getColor(mContext, R.color.mivatec20_font_gray_dark), PorterDuff.Mode.SRC_ATOP);
                    mReports_button_sportfilter.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                }
            }

            // Update the Statistics
            getStatistics(mTimePeriodePicker_Adapter.getBoundArray(),
                    mFieldSelector_ArrayAdapter.getFieldnumber(),
                    mSportFilter_ArrayAdapter.getSportList(),
                    mTimePeriodePicker_Adapter.getPeriode());
        }
    }


    /**
     * Installs all three formatters on every result, then binds the series and redraws.
     */
    @Override
    public void onFinshedLoadStatistics(Series series) {
        // Check if fragment is resumed
        if (isResumed()) {
            // Null when no view has been created; the result is then dropped.
            if (mDataPlot != null) {
                // Apply Axis Label formater for time axis
                mDataPlot.setBottomAxisLabelFormatter(mTimeAxisLabelFormater);
                mDataPlot.setLeftAxisLabelFormatter(mYAxisLabelFormater);
                mDataPlot.setGraphLabelFormatter(mColumnLabelFormater);

                // Bind and redraw
                mDataPlot.bindLeftAxis(series, 0, 1);
                // onDataChanged is called before invalidate so the plot recomputes from the new
                // series before the redraw is scheduled.
                mDataPlot.onDataChanged();
                mDataPlot.invalidate();
            }
        }
    }

    /**
     * Returning false leaves menu items to other handlers.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }


    /**
     * Formater for the time axis of the DataPlot.
     */
    private class TimeAxisLabelFormater implements IAxisLabelFormatter {
        /**
         * The axis value is epoch milliseconds carried in a float. Its 24-bit significand rounds
         * present-day times, about 2^40 ms, to steps of 2^17 = 131072 ms, roughly two minutes.
         */
        @Override
        public String Format(float value) {
            String label = "";

            long time = (long)value;
            GregorianCalendar date = new GregorianCalendar();
            date.setTimeInMillis(time);

            // The current period chooses the formatDateAxis style: DAY 0, WEEK 1, MONTH 2, YEAR 3.
            // Any other period yields an empty label.
            switch (mTimePeriodePicker_Adapter.getPeriode()){
                case DAY:
                    label = mWorkoutFormater.formatDateAxis(time, 0);
                    break;
                case WEEK:
                    label = mWorkoutFormater.formatDateAxis(time, 1);
                    break;
                case MONTH:
                    label = mWorkoutFormater.formatDateAxis(time, 2);
                    break;
                case YEAR:
                    label = mWorkoutFormater.formatDateAxis(time, 3);
                    break;
                default:
                    break;
            }
            return label;
        }
    }


    /**
     * Formater for the Y-Axis of the DataPlot.
     */
    private class YAxisLabelFormater implements IAxisLabelFormatter {
        /**
         * The selected field number chooses the WorkoutFormater method and passes false as its
         * flag, where ColumnLabelFormater passes true. An unmatched field number gives an empty
         * label.
         */
        @Override
        public String Format(float value) {
            String label = "";
            switch (mFieldSelector_ArrayAdapter.getFieldnumber()) {
                case 48:
                    label = mWorkoutFormater.formatSpeed(value, false);
                    break;
                case 39:
                    // The cast to long drops any fractional part before formatting the duration.
                    label = mWorkoutFormater.formatDuration((long)value);
                    break;
                case 32:
                    label = mWorkoutFormater.formatDistance(value, false);
                    break;
                case 56:
                    label = mWorkoutFormater.formatEnergy(value, false);
                    break;
                case 54:
                    label = mWorkoutFormater.formatHeartrate(value, false);
                    break;
                case 100:
                    label = mWorkoutFormater.formatPace(value, false);
                    break;
                // Fields 42 and 43 share the elevation formatter.
                case 42:
                case 43:
                    label = mWorkoutFormater.formatElevation(value, false, false);
                    break;
                case 101:
                    // Case 101 falls into default, which only breaks, so the label stays the
                    // truncated integer.
                    label = "" + (int)value;
                default:
                    break;
            }
            return label;
        }
    }


    /**
     * Formater for the column labels of the DataPlot.
     */
    private class ColumnLabelFormater implements IAxisLabelFormatter {
        /**
         * Mirrors YAxisLabelFormater's field mapping but passes true to each formatter. A field
         * added to one formatter must be added to the other, or its labels come out empty.
         */
        @Override
        public String Format(float value) {
            String label = "";
            switch (mFieldSelector_ArrayAdapter.getFieldnumber()) {
                case 48:
                    label = mWorkoutFormater.formatSpeed(value, true);
                    break;
                case 39:
                    label = mWorkoutFormater.formatDuration((long)value);
                    break;
                case 32:
                    label = mWorkoutFormater.formatDistance(value, true);
                    break;
                case 56:
                    label = mWorkoutFormater.formatEnergy(value, true);
                    break;
                case 54:
                    label = mWorkoutFormater.formatHeartrate(value, true);
                    break;
                case 100:
                    label = mWorkoutFormater.formatPace(value, true);
                    break;
                case 42:
                case 43:
                    // The third argument stays false here as in the Y axis; only the second one
                    // differs.
                    label = mWorkoutFormater.formatElevation(value, true, false);
                    break;
                case 101:
                    // As in the Y axis, case 101 falls into default without changing the label,
                    // leaving the truncated integer.
                    label = "" + (int)value;
                default:
                    break;
            }
            return label;
        }
    }
}
