/*
 * Shows a workout as a chart of elevation, speed or pace and heart rate, or of heart rate alone
 * for indoor sports, inside a host that supplies placeholder heights. On start it asks a broadcast
 * communicator for the unit length and the workout id. onWorkoutId clears the plot, loads the
 * workout header and starts a series load, and the two content-provider callbacks then set the
 * subplot count, the axis choices and the plotted data. Two toolbar spinners switch the bottom
 * axis between distance and duration and the curve between speed and pace; for outdoor workouts,
 * single taps on the chart show and hide the toolbar, and the spinner positions are kept in
 * activity preferences across pause and resume. Two flags guard the series load so that only one
 * runs at a time, and a result for an outdated workout id is replaced by a new load.
 */
package com.mivatec.fragments.chart;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.Spinner;

import com.jalsarix.db.MatDbWorkoutHeader;
import com.jalsarix.global.types.Gender;
import com.jalsarix.global.types.TTSStatus;
import com.jalsarix.global.types.UnitEnergy;
import com.jalsarix.global.types.UnitLength;
import com.jalsarix.global.types.UnitTemperature;
import com.jalsarix.global.utils.RecordingState;
import com.jalsarix.global.utils.Weather;
import com.jalsarix.global.utils.WeatherServiceState;
import com.mivatec.R;
import com.mivatec.dataplot.DataPlotV2;
import com.mivatec.dataplot.series.Series;
import com.mivatec.fragments.chart.formater.DistanceAxisLabelFormaterV2;
import com.mivatec.fragments.chart.formater.TimeAxisLabelFormater;
import com.mivatec.fragments.workout.WorkoutFragmentViewPager;
import com.mivatec.fragments.workout.WorkoutLayoutMetrics;
import com.mivatec.services.BroadcastCommunicator;
import com.mivatec.services.BroadcastCommunicatorSettingsCallback;
import com.mivatec.services.BroadcastCommunicatorUiCallback;
import com.mivatec.utils.HighLightArrayAdpater;
import com.mivatec.utils.LoadSeriesWithContentProvider;
import com.mivatec.utils.SpinnerItem;
import com.mivatec.utils.Sport;
import com.mivatec.utils.Sports;
import com.mivatec.utils.UpdateWorkoutHeaderWithContentProvider;

/**
 * Registers itself as the listener for the broadcast communicator, both content-provider loaders,
 * both spinners and the chart touch events during the lifecycle; the pager's enlarge interface is
 * answered but not registered here.
 */
public class WorkoutChartFragment extends Fragment implements AdapterView.OnItemSelectedListener, WorkoutFragmentViewPager.EnlargeFragment, BroadcastCommunicatorSettingsCallback, UpdateWorkoutHeaderWithContentProvider.ICallback, BroadcastCommunicatorUiCallback, View.OnTouchListener, LoadSeriesWithContentProvider.Callback {

    //*************************************************************************************************
    //Constants
    //*************************************************************************************************
    private static final String TAG = WorkoutChartFragment.class.getSimpleName();
    private static final boolean DEBUG = false;
    @SuppressWarnings("PointlessBooleanExpression")
    private static final boolean IS_PLACEHOOLDER_SCALING = true;

    //*************************************************************************************************
    //Memebers
    //*************************************************************************************************
    private Context mContext;
    private DataPlotV2 mDataPlotV2;
    /**
     * Created in onCreate; this fragment is set as its callback in onResume and removed in
     * onPause.
     */
    private LoadSeriesWithContentProvider mLoadSeriesWithContentProvidet;

    //defaults
    private UnitLength mUnitLength = UnitLength.METRIC;
    private String mPreferencesId = "";
    /**
     * Read only by formatAxis and not reassigned in this class, so it stays DISTANCE.
     */
    private AxisFormat mAxisFormat = AxisFormat.DISTANCE;
    //**** Layout

    private ViewGroup mUpperPlaceholderViewGroup;
    private ViewGroup mLowerPlaceholderViewGroup;
    private ChartLayout mChartLayout;
    private GestureDetector mGestureDetector;
    private ViewGroup mToolbarViewGroup;
    private ViewGroup mNoContentContainer;
    /**
     * True only while the plot holds valid data; updateToolbar does nothing while it is false, so
     * the toolbar cannot be toggled over the no-content view.
     */
    private boolean mToolbarActivated;
    /**
     * Requested toolbar state, flipped by single taps and cleared after any spinner selection;
     * updateToolbar turns it into visibility and alpha.
     */
    private boolean mIsToolbarVisible;

    private Spinner mBottomAxisSpinner;
    /**
     * Stored bottom-axis position, 0 distance and 1 duration, persisted under
     * BottomAxisSpinnerPos; setTimebase(true) shows duration without changing it.
     */
    private int mBottomAxisSpinnerPos;
    private HighLightArrayAdpater mBottomAxisHighLightArrayAdpater;

    private Spinner mPaceSpeedSpinner;
    /**
     * Stored position, 0 speed and 1 pace, persisted under PaceSpeedSpinnerPos; unlike the axis
     * position, setPace(true) overwrites it with 1.
     */
    private int mPaceSpeedSpinnerPos;
    private HighLightArrayAdpater mPaceSpeedHighLightArrayAdpater;

    //**** State
    private SharedPreferences mLocalPreferences;
    /**
     * App-wide default preferences, read here only for the duration/distance axis setting; the
     * unit length and spinner positions come from mLocalPreferences instead.
     */
    private SharedPreferences mSharedPreferences;
    /**
     * Set from the sport of the last applied workout header; while true, spinner selections and
     * single taps are ignored and series loads request type 1.
     */
    private boolean mIsIndoor;

    //**** Series
    private ElevationSeries mElevationSeries;
    /**
     * The three series objects are created once and reused for every workout; onWorkoutId clears
     * and rebinds them when the id changes.
     */
    private SpeedPaceSeries mSpeedPaceSeries;
    private HeartrateSeries mHeartrateSeries;

    private MatDbWorkoutHeader mWorkoutHeader;
    /**
     * Starts at 0, so an onWorkoutId call with id 0 before any other id is not treated as a change
     * and skips the clearing and the header load.
     */
    private long mWorkoutId;
    /**
     * True while a series load started by onWorkoutId is pending, so a second onWorkoutId does not
     * start another; onStart, onPause, onStop and a finished load reset it.
     */
    private boolean mLoadingSpeedPaceSeries;
    /**
     * Set when the workout id changes while a load is pending, so that load's result is discarded
     * in onFinshedLoadSeries.
     */
    private boolean mReloadSeries;

    private BroadcastCommunicator mBroadcastCommunicator;
    private UpdateWorkoutHeaderWithContentProvider mUpdateWorkoutHeaderWithContentProvider;
    /**
     * The host activity, or the parent fragment when nested; updateDisplay reads the placeholder
     * heights from it.
     */
    private WorkoutLayoutMetrics mWorkoutLayoutMetrics;

    //*************************************************************************************************
    //
    //*************************************************************************************************

    public void setPreferencesId(String id) {
        mPreferencesId = id;
    }

    /**
     * Stores num in the arguments bundle, where getShownIndex reads it back; fragment arguments
     * are kept when the system recreates the fragment.
     */
    static public WorkoutChartFragment newInstance(int num) {
        WorkoutChartFragment f = new WorkoutChartFragment();
        Bundle args = new Bundle();
        args.putInt("num", num);
        f.setArguments(args);
        return f;
    }

    @Override
    public int getShownIndex() {
        // Returns 0 when the key is absent; getArguments returns null if no arguments were set, as
        // when the fragment was not made through newInstance, and this line then throws.
        return getArguments().getInt("num", 0);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The application context outlives the activity and is used for the communicator, series,
        // gesture detector and loaders created later.
        mContext = context.getApplicationContext();

        try {
            // A nested fragment takes its metrics from its parent fragment and a top-level one
            // from its activity; either must implement WorkoutLayoutMetrics, or attaching fails
            // with the message below.
            if (getParentFragment() == null) {
                mWorkoutLayoutMetrics = (WorkoutLayoutMetrics) getActivity();
            } else {
                Fragment parentFragment = getParentFragment();
                mWorkoutLayoutMetrics = (WorkoutLayoutMetrics) parentFragment;
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement WorkoutLayoutMetrics");
        }

        // Only the workout-id broadcast is listed; the communicator is activated in onStart and
        // deactivated in onStop.
        String[] broadcasts = new String[]{"BC_SEND_WORKOUTID"};
        mBroadcastCommunicator = new BroadcastCommunicator(mContext, broadcasts, TAG);
        mBroadcastCommunicator.setUiCallback(this);
        mBroadcastCommunicator.setSettingsCallback(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mUpdateWorkoutHeaderWithContentProvider = new UpdateWorkoutHeaderWithContentProvider();
        mUpdateWorkoutHeaderWithContentProvider.setCallback(this);

        Activity parenttActivity = getActivity();
        // getPreferences returns preferences private to the host activity, which hold the unit
        // length and both spinner positions.
        mLocalPreferences = parenttActivity.getPreferences(Context.MODE_PRIVATE);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        //**** OneShot Metrics

        // FIXME Refactor: Put DisplayMetrics to a Util function
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);

        //**** Series Setup
        mElevationSeries = new ElevationSeries(mContext);
        mSpeedPaceSeries = new SpeedPaceSeries(mContext);
        mHeartrateSeries = new HeartrateSeries(mContext);

        //**** Gesture Setup
        mGestureDetector = new GestureDetector(mContext, new GestureListener());

        mLoadSeriesWithContentProvidet = new LoadSeriesWithContentProvider(mContext, 1);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //**** Inflate View
        View rootView = inflater.inflate(R.layout.workoutchart_fragment, container, false);

        //**** Adjust Layout
        mChartLayout = (ChartLayout) rootView.findViewById(R.id.overviewchart_scrollviewcontainer_chartLayout);
        ViewGroup mChartContainer = (ViewGroup) rootView.findViewById(R.id.overviewchart_chartcontainer_linearLayout);
        mNoContentContainer = (ViewGroup) rootView.findViewById(R.id.overviewchart_no_content_relativeLayout);
        // Every touch on the chart layout goes to the gesture detector through onTouch, while
        // dataplot touch events are disabled on the layout.
        mChartLayout.setOnTouchListener(this);
        mChartLayout.disableDataplotTouchEvents(true);

        HorizontalScrollView horizontalScrollView = (HorizontalScrollView) rootView.findViewById(R.id.overviewchart_horizontalScrollView);

        //**** Set Componentens
        mDataPlotV2 = (DataPlotV2) rootView.findViewById(R.id.overviewchart_chartcontainer_dataplotV2);
        // Initial formatter only; onResume calls setTimebase, which picks the formatter from the
        // stored spinner position.
        mDataPlotV2.setBottomAxisLabelFormatter(new TimeAxisLabelFormater());

        mChartLayout.setChartViews(mChartContainer, mDataPlotV2, horizontalScrollView);

        //**** Toolbar View
        mToolbarViewGroup = (ViewGroup) rootView.findViewById(R.id.overviewchart_select_linearLayout);

        // Each item's value matches its position, 0 distance and 1 duration; onItemSelected reads
        // that value from the selected view's tag to choose the axis.
        SpinnerItem[] bottomAxisSpinnerItems = new SpinnerItem[2];
        bottomAxisSpinnerItems[0] = new SpinnerItem(getResources().getString(R.string.Distance), 0);
        bottomAxisSpinnerItems[1] = new SpinnerItem(getResources().getString(R.string.Duration), 1);

        mBottomAxisSpinner = (Spinner) rootView.findViewById(R.id.overviewchart_bottomaxisunit_spinner);

        mBottomAxisHighLightArrayAdpater = new HighLightArrayAdpater(mContext, R.layout.chart_spinner_item, bottomAxisSpinnerItems,true);
        mBottomAxisHighLightArrayAdpater.setDropDownViewResource(R.layout.chart_spinner_dropdownitem);
        mBottomAxisSpinner.setAdapter(mBottomAxisHighLightArrayAdpater);
        mBottomAxisSpinner.setOnItemSelectedListener(this);

        // Value 0 is speed and 1 is pace, matching the positions kept in mPaceSpeedSpinnerPos.
        SpinnerItem[] paceSpeedSpinnerItems = new SpinnerItem[2];
        paceSpeedSpinnerItems[0] = new SpinnerItem(getResources().getString(R.string.Speed_short), 0);
        paceSpeedSpinnerItems[1] = new SpinnerItem(getResources().getString(R.string.Pace), 1);

        mPaceSpeedSpinner = (Spinner) rootView.findViewById(R.id.overviewchart_pacespeed_spinner);

        mPaceSpeedHighLightArrayAdpater = new HighLightArrayAdpater(mContext, R.layout.chart_spinner_item, paceSpeedSpinnerItems,true);
        mPaceSpeedHighLightArrayAdpater.setDropDownViewResource(R.layout.chart_spinner_dropdownitem);
        mPaceSpeedSpinner.setAdapter(mPaceSpeedHighLightArrayAdpater);
        mPaceSpeedSpinner.setOnItemSelectedListener(this);


        //**** Placeholders
        mUpperPlaceholderViewGroup = (ViewGroup) rootView.findViewById(R.id.empty_fragment_upper_placeholder_realtiveLayout);
        // updateDisplay sizes these placeholders, the upper one to the large display height and
        // the lower one to the recording container height.
        mLowerPlaceholderViewGroup = (ViewGroup) rootView.findViewById(R.id.empty_fragment_lower_placeholder_realtiveLayout);
        return rootView;

    }

    /**
     * Applies mIsToolbarVisible to the toolbar, with a 300 ms fade when animate is true; while
     * mToolbarActivated is false nothing changes and the toolbar keeps its current state.
     */
    private void updateToolbar(boolean animate) {
        if (mToolbarActivated) {
            if (animate) {
                if (mIsToolbarVisible) {


                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            super.onAnimationEnd(animation);
                            // Visibility is set when the fade-in starts, so the rising alpha is
                            // seen from the first frame.
                            mToolbarViewGroup.setVisibility(View.VISIBLE);
                        }
                    });

                    ObjectAnimator alpha = ObjectAnimator.ofFloat(mToolbarViewGroup, "alpha", 0f, 1f);
                    alpha.setDuration(300);
                    animatorSet.play(alpha);
                    animatorSet.start();

                } else {

                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            // Visibility is dropped only after the fade-out ends so the fade stays
                            // visible; INVISIBLE keeps the toolbar's layout space.
                            mToolbarViewGroup.setVisibility(View.INVISIBLE);
                        }
                    });

                    ObjectAnimator alpha = ObjectAnimator.ofFloat(mToolbarViewGroup, "alpha", 1f, 0f);
                    alpha.setDuration(300);
                    animatorSet.play(alpha);
                    animatorSet.start();

                }
            } else {

                // Alpha is set along with visibility, because a fade-out leaves alpha at 0 and
                // VISIBLE alone would show a transparent toolbar.
                if (mIsToolbarVisible) {
                    mToolbarViewGroup.setVisibility(View.VISIBLE);
                    mToolbarViewGroup.setAlpha(1f);
                } else {
                    mToolbarViewGroup.setVisibility(View.INVISIBLE);
                    mToolbarViewGroup.setAlpha(0f);

                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        
        // The unit length is stored as a string holding an enum index, default "0" for
        // UnitLength.values()[0]; a non-numeric value makes parseInt throw, and an out-of-range
        // one makes the array access throw.
        String unitLengthId = mLocalPreferences.getString(mContext.getResources().getString(R.string.settings_app_unit_length_key), "0");
        mUnitLength = UnitLength.values()[Integer.parseInt(unitLengthId)];

        String distanceDuationString = mSharedPreferences.getString(getString(R.string.settings_duration_distance_axis_key), "0");

        // Only the exact string "1" turns netto off; any other value, including the default "0",
        // turns it on.
        if (distanceDuationString.equals("1")) {
            mDataPlotV2.setBottomAxisNetto(false);
        }else{
            mDataPlotV2.setBottomAxisNetto(true);
        }
        // Resetting the flag lets the workout id requested below start a fresh series load even if
        // the id is unchanged, so the series load again on every start.
        mLoadingSpeedPaceSeries = false;
        mBroadcastCommunicator.activate();
        // The replies arrive through onUnitLengthChanged and onWorkoutId.
        mBroadcastCommunicator.requestUnitLenght();
        mBroadcastCommunicator.requestWorkoutId();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Attached here and cleared in onPause, so load results reach this fragment only through
        // the callback set while it is resumed.
        mLoadSeriesWithContentProvidet.setCallback(this);
        mBottomAxisSpinnerPos = mLocalPreferences.getInt("BottomAxisSpinnerPos", 0);
        // Position 0 goes through setTimebase(false), which uses the stored position; any other
        // stored value forces duration, so a stored 1 gives duration either way.
        if (mBottomAxisSpinnerPos == 0) {
            setTimebase(false);
        } else {
            setTimebase(true);
        }

        mPaceSpeedSpinnerPos = mLocalPreferences.getInt("PaceSpeedSpinnerPos", 0);
        // Any nonzero stored value is replaced by 1 inside setPace.
        if (mPaceSpeedSpinnerPos == 0) {
            setPace(false);
        } else {
            setPace(true);
        }
        // Without animation, so the restored toolbar state shows at once.
        updateToolbar(false);

        updateDisplay();
    }

    @Override
    public void onPause() {
        super.onPause();

        mLoadSeriesWithContentProvidet.setCallback(null);
        // A load still pending at pause no longer has this fragment as its callback, so the flag
        // is cleared to let the next onWorkoutId start a new one.
        mLoadingSpeedPaceSeries = false;
        SharedPreferences.Editor editor = mLocalPreferences.edit();
        editor.putInt("BottomAxisSpinnerPos", mBottomAxisSpinnerPos);
        editor.putInt("PaceSpeedSpinnerPos", mPaceSpeedSpinnerPos);
        // apply writes in the background; onResume reads both positions back from the same
        // preferences.
        editor.apply();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Paired with activate in onStart, which also requests the workout id again.
        mBroadcastCommunicator.deactivate();
        mLoadingSpeedPaceSeries = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Callbacks are detached before the communicator is dropped; onAttach creates a new one if
        // the fragment is attached again.
        mBroadcastCommunicator.setSettingsCallback(null);
        mBroadcastCommunicator.setUiCallback(null);
        mBroadcastCommunicator = null;
    }

    //*************************************************************************************************
    //
    //*************************************************************************************************
    private void bindSeries() {
        // Binds this fragment's own series objects at index 0; loaded results arrive as separate
        // Series objects in onFinshedLoadSeries.
        mDataPlotV2.bindElevationSeries(mElevationSeries, 0);
        mDataPlotV2.bindSpeedPaceSeries(mSpeedPaceSeries, 0);
        mDataPlotV2.bindHeartrateSeries(mHeartrateSeries, 0);
    }

    private void updateDisplay() {

        // The layout params need the created views and the metrics owner; calls before onResume
        // are skipped, and onResume calls this again.
        if (isResumed()) {
            ViewGroup.LayoutParams layoutParams1 = mUpperPlaceholderViewGroup.getLayoutParams();
            layoutParams1.height = mWorkoutLayoutMetrics.getBigDisplayHeigt();
            mUpperPlaceholderViewGroup.setLayoutParams(layoutParams1);

            ViewGroup.LayoutParams layoutParams2 = mLowerPlaceholderViewGroup.getLayoutParams();
            layoutParams2.height = mWorkoutLayoutMetrics.getRecordingContainerHeight();
            mLowerPlaceholderViewGroup.setLayoutParams(layoutParams2);

        }
    }

    /**
     * true forces position 1 (duration) without changing the stored position. The adapter
     * highlight, the spinner and the plot are all updated from the resulting position. If the
     * spinner reports this selection through onItemSelected, the positions already match there,
     * so the axis is not applied twice.
     */
    private void setTimebase(boolean time) {
        int pos = time ? 1 : mBottomAxisSpinnerPos;
        mBottomAxisHighLightArrayAdpater.setSelection(pos);
        mBottomAxisSpinner.setSelection(pos);
        // Example: stored position 0 with time false gives pos 0 and the distance axis; stored 0
        // with time true gives pos 1 and the duration axis while mBottomAxisSpinnerPos stays 0.
        if (pos == 0) {
            mDataPlotV2.setBottomAxisTimeBase(false);//DISTANCE
            mDataPlotV2.setBottomAxisLabelFormatter(new DistanceAxisLabelFormaterV2(mContext));
        } else {
            mDataPlotV2.setBottomAxisTimeBase(true);
            mDataPlotV2.setBottomAxisLabelFormatter(new TimeAxisLabelFormater());

        }
    }

    /**
     * Shows pace when pace is true, otherwise the curve of the stored position, where 0 means
     * setSpeed(true); pace true writes 1 into the stored position, which onPause then persists.
     */
    private void setPace(boolean pace) {
        if (pace) {
            mPaceSpeedSpinnerPos = 1;
        }
        mPaceSpeedHighLightArrayAdpater.setSelection(mPaceSpeedSpinnerPos);
        mPaceSpeedSpinner.setSelection(mPaceSpeedSpinnerPos);
        if (mPaceSpeedSpinnerPos == 0) {
            mDataPlotV2.setSpeed(true);
        } else {
            mDataPlotV2.setSpeed(false);
        }
    }


    /**
     * onFinshedUpdateWorkoutHeader calls this before setTimebase, which sets the bottom axis again
     * from the spinner state.
     */
    private void formatAxis() {

        if (mAxisFormat == AxisFormat.DISTANCE) {

            mDataPlotV2.setBottomAxisTimeBase(false);//DISTANCE
            mDataPlotV2.setBottomAxisLabelFormatter(new DistanceAxisLabelFormaterV2(mContext));

        } else {
            mDataPlotV2.setBottomAxisTimeBase(true);
            mDataPlotV2.setBottomAxisLabelFormatter(new TimeAxisLabelFormater());
        }
        mDataPlotV2.invalidate();
    }

    //*************************************************************************************************
    //OnTouchListerner
    //*************************************************************************************************
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // GestureListener turns confirmed single taps on the layout into toolbar toggles.
        return mGestureDetector.onTouchEvent(event);
    }

    //*************************************************************************************************
    //EnlargableFragment
    //*************************************************************************************************

    @Override
    public boolean isEnlargeable() {
        // Not enlargeable, so isEnlarged always returns false and setEnlarge does nothing.
        return false;
    }

    @Override
    public boolean isEnlarged() {
        return false;
    }

    @Override
    public void setEnlarge(boolean isEnlarged, boolean animate) {

    }

    @Override
    public void setLargeHeaderHeight(int height) {
        // All three height setters ignore the passed height; updateDisplay re-reads both heights
        // from mWorkoutLayoutMetrics and does nothing unless the fragment is resumed.
        updateDisplay();
    }

    @Override
    public void setSmallHeaderHeight(int height) {
        updateDisplay();
    }

    @Override
    public void setFooterHeight(int height) {
        updateDisplay();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // Both spinners report here and are told apart by view id.
        int parentId = parent.getId();
        // For indoor workouts every selection is ignored, including the toolbar hiding below,
        // since only heart rate is shown there on a forced duration axis.
        if (!mIsIndoor) {
            switch (parentId) {
                case R.id.overviewchart_bottomaxisunit_spinner:
                    // Equal positions are skipped, so setSelection calls from setTimebase or
                    // setPace that match the stored position change nothing here.
                    if (mBottomAxisSpinnerPos != pos) {
                        mBottomAxisSpinnerPos = pos;
                        // The axis follows the value in the view's SpinnerItem tag, not pos; with
                        // a null view or a missing tag only the position is stored and the plot
                        // redrawn. Example: choosing Duration stores 1 and, with value 1, switches
                        // to the time base with TimeAxisLabelFormater.
                        if (view != null && view.getTag() != null && view.getTag() instanceof SpinnerItem) {
                            SpinnerItem spinnerItem = (SpinnerItem) view.getTag();
                            if (spinnerItem.value == 0) {
                                mDataPlotV2.setBottomAxisTimeBase(false);//DISTANCE
                                mDataPlotV2.setBottomAxisLabelFormatter(new DistanceAxisLabelFormaterV2(mContext));
                            } else {
                                mDataPlotV2.setBottomAxisTimeBase(true);
                                mDataPlotV2.setBottomAxisLabelFormatter(new TimeAxisLabelFormater());
                            }
                        }
                        mDataPlotV2.invalidate();
                        mBottomAxisHighLightArrayAdpater.setSelection(pos);
                    }
                    break;
                case R.id.overviewchart_pacespeed_spinner:
                    if (mPaceSpeedSpinnerPos != pos) {
                        mPaceSpeedSpinnerPos = pos;
                        // As for the axis spinner, value 0 selects speed and any other value pace.
                        if (view != null && view.getTag() != null && view.getTag() instanceof SpinnerItem) {
                            SpinnerItem spinnerItem = (SpinnerItem) view.getTag();
                            if (spinnerItem.value == 0) {
                                mDataPlotV2.setSpeed(true);
                            } else {
                                mDataPlotV2.setSpeed(false);
                            }
                        }
                        mDataPlotV2.invalidate();
                        mPaceSpeedHighLightArrayAdpater.setSelection(pos);
                    }
                    break;
            }

            // Any selection handled here, changed or not, hides the toolbar with a fade.
            mIsToolbarVisible = false;
            updateToolbar(true);
        }
    }


    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    //*************************************************************************************************
    //UpdateWorkoutHeaderWithContentProvider
    //*************************************************************************************************

    @Override
    public void onFinshedUpdateWorkoutHeader(MatDbWorkoutHeader result) {
        // The header is stored even when the fragment is not resumed, but the axis and subplot
        // setup below runs only while it is resumed.
        mWorkoutHeader = result;

        if (isResumed()) {

            formatAxis();
            if (isAdded()) {
                // The sport type chooses the layout: INDOOR gives one subplot, a hidden toolbar
                // and a forced duration axis; any other type gives three subplots with axis and
                // curve restored from the stored spinner positions.
                Sport sport = Sports.getSportParameter(result.getSport());

                if (sport.type == Sport.Type.INDOOR) {

                    mIsToolbarVisible = false;
                    updateToolbar(true);
                    mIsIndoor = true;
                    mDataPlotV2.setGlobal_SubplotsNumber(1);
                    bindSeries();
                    // setTimebase(true) leaves mBottomAxisSpinnerPos untouched, so an outdoor
                    // workout shown later gets back the stored axis choice.
                    setTimebase(true);
                } else {
                    mIsIndoor = false;
                    mDataPlotV2.setGlobal_SubplotsNumber(3);
                    bindSeries();
                    if (mBottomAxisSpinnerPos == 0) {
                        setTimebase(false);
                    } else {
                        setTimebase(true);
                    }

                    if (mPaceSpeedSpinnerPos == 0) {
                        setPace(false);
                    } else {
                        setPace(true);
                    }
                }
            }
        }
    }

    //*************************************************************************************************
    //LoadSeriesWithContentProvider
    //*************************************************************************************************
    @Override
    public void onFinshedLoadSeries(Series[] series, int resolution, int type) {
        // The workout id changed while this load ran, so its result is dropped and the current
        // id is loaded instead.
        if (mReloadSeries) {
            mReloadSeries = false;
            // The reload takes its type from the current mIsIndoor and leaves
            // mLoadingSpeedPaceSeries true, because a load is pending again.
            mLoadSeriesWithContentProvidet.setType(mIsIndoor ? 1 : 2);
            mLoadSeriesWithContentProvidet.load(mWorkoutId);
            return;
        }


        // A null array keeps whatever series are already bound, and a type other than 1 or 2 binds
        // nothing; the visibility check below runs in every case.
        if (series != null) {
            switch (type) {
                case 1: // heartrate only
                    mDataPlotV2.bindHeartrateSeries(series[0], 0);
                    mDataPlotV2.onDataChangengedNew();
                    mDataPlotV2.invalidate();

                    break;
                case 2: // elevation, speed/pace and heartrate

                    mDataPlotV2.bindElevationSeries(series[0], 0);
                    mDataPlotV2.bindSpeedPaceSeries(series[1], 0);
                    mDataPlotV2.bindHeartrateSeries(series[2], 0);
                    mDataPlotV2.onDataChangengedNew();
                    mDataPlotV2.invalidate();

                    break;
            }
        }

        // hasValidData chooses between the chart with a usable toolbar and the no-content view.
        if (mDataPlotV2.hasValidData()) {

            mChartLayout.setVisibility(View.VISIBLE);
            mToolbarActivated = true;
            mNoContentContainer.setVisibility(View.INVISIBLE);

        } else {
            mChartLayout.setVisibility(View.GONE);
            mToolbarActivated = false;
            mNoContentContainer.setVisibility(View.VISIBLE);
        }

        // Cleared last, so the next onWorkoutId can start a new load.
        mLoadingSpeedPaceSeries = false;
    }
    //*************************************************************************************************
    //BroadcastCommunicator
    //*************************************************************************************************


    @Override
    public void onCountdown(int count) {

    }

    /**
     * Of the broadcast callbacks in this section, only onUnitLengthChanged and onWorkoutId act;
     * this and the other empty ones satisfy the interfaces.
     */
    @Override
    public void onWeather(Weather weather) {

    }

    @Override
    public void onSportChanged(int sport) {

    }

    /**
     * Applies the new length unit to the chart and redraws it.
     */
    @Override
    public void onUnitLengthChanged(UnitLength lenghtUnit) {
        // Ignored while the fragment is not attached; onWorkoutId also passes mUnitLength to the
        // plot.
        if (isAdded()) {
            mUnitLength = lenghtUnit;
            mDataPlotV2.setUnitLength(mUnitLength);

            mDataPlotV2.invalidate();
        }
    }

    @Override
    public void onUnitEnergyChanged(UnitEnergy unitEnergy) {

    }

    @Override
    public void onUnitTemperatureChanged(UnitTemperature unitTemperature) {

    }

    @Override
    public void onGenderChanged(Gender gender) {

    }

    @Override
    public void onSensorState(int sensorState) {

    }

    @Override
    public void onCompassBearing(double bearing) {

    }

    @Override
    public void onLocation(Location location) {

    }

    @Override
    public void onServiceWeatherState(WeatherServiceState serviceWeatherState) {

    }

    @Override
    public void onLastKnownLocation(Location lastKnownLocation) {

    }

    @Override
    public void onGpsStatus(int status, int satellites, boolean hasFix, int elapsedMillis, int mask, int distance) {

    }

    @Override
    public void onUserChanged(boolean isCurrentUserAdded, String currentUserName, String currentUserId) {

    }

    @Override
    public void onSensorDataSet(int index, int sensorDataSet) {

    }

    @Override
    public void onRecordingState(RecordingState recordingState) {

    }

    @Override
    public void onIsWorkoutSaving(long workoutId, boolean workoutSaving) {

    }

    @Override
    public void onGoalId(long goalId) {

    }

    @Override
    public void onIsSelfStarted(boolean selfStarted) {

    }

    @Override
    public void onGoalUpdate(long status, int currentLapIndex, Bundle values) {

    }

    @Override
    public void onTextToSpeechStatus(TTSStatus status) {

    }

    @Override
    public void onShowEnergyManagerWarning(boolean show) {

    }

    @Override
    public void onAutopauseState(int state) {

    }

    @Override
    public void onWorkoutId(long id) {

        // Example: current id 5, broadcast id 7 while a load for 5 is pending; mReloadSeries
        // becomes true, the plot is cleared, the header for 7 is requested and no second load
        // starts; when the load for 5 finishes, its result is dropped and 7 is loaded.
        if (mWorkoutId != id) {
            mWorkoutId = id;
            // Marks a pending load as outdated; with no load pending it becomes false.
            mReloadSeries = mLoadingSpeedPaceSeries;
            // A fresh header holding only the id is handed to the header loader, whose callback
            // applies the sport layout.
            mWorkoutHeader = new MatDbWorkoutHeader();
            mWorkoutHeader.setId(id);

            // Clearing and rebinding the reused series removes the previous workout's curves
            // before new data arrives; hasValidData below then decides which view shows.
            mElevationSeries.clearData();
            mSpeedPaceSeries.clearData();
            mHeartrateSeries.clearData();

            mDataPlotV2.bindElevationSeries(mElevationSeries, 0);
            mDataPlotV2.bindSpeedPaceSeries(mSpeedPaceSeries, 0);
            mDataPlotV2.bindHeartrateSeries(mHeartrateSeries, 0);

            mDataPlotV2.setUnitLength(mUnitLength);
            mDataPlotV2.onDataChanged();
            mDataPlotV2.invalidate();

            if (mDataPlotV2.hasValidData()) {

                mChartLayout.setVisibility(View.VISIBLE);
                mToolbarActivated = true;
                mNoContentContainer.setVisibility(View.INVISIBLE);

            } else {
                mChartLayout.setVisibility(View.GONE);
                mToolbarActivated = false;
                mNoContentContainer.setVisibility(View.VISIBLE);
            }

            mUpdateWorkoutHeaderWithContentProvider.load(mWorkoutHeader, mContext);
        }
        // Runs even when the id is unchanged, so a repeated broadcast loads the series again
        // unless a load is already pending.
        if (!mLoadingSpeedPaceSeries) {
            mLoadingSpeedPaceSeries = true;
            mReloadSeries = false;
            // mIsIndoor is set only in onFinshedUpdateWorkoutHeader, so the type follows the last
            // header applied; type 1 loads heart rate alone and type 2 all three series.
            if (mIsIndoor) {
                mLoadSeriesWithContentProvidet.setType(1);

            } else {
                mLoadSeriesWithContentProvidet.setType(2);
            }
            mLoadSeriesWithContentProvidet.load(mWorkoutId);
        }
    }

    /**
     * Values for mAxisFormat, read by formatAxis.
     */
    private enum AxisFormat {
        DISTANCE, DURATION
    }


    /**
     * Handles gestures on the chart layout; a confirmed single tap toggles the toolbar for outdoor
     * workouts.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {


        @Override
        public boolean onDown(MotionEvent e) {
            super.onDown(e);
            return true;//Very important, always "reseive" onDown events otherwise no other listener will be called
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // A confirmed single tap excludes the first tap of a double tap, so the toggle waits
            // until no second tap follows.
            boolean result = super.onSingleTapConfirmed(e);

            if (!mIsIndoor) {
                // The flag flips even while the toolbar is not activated; updateToolbar then
                // leaves the view unchanged.
                mIsToolbarVisible = !mIsToolbarVisible;
                updateToolbar(true);
            }
            return result;
        }
    }
}
