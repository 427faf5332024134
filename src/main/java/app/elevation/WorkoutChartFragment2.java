/*
 * Shows an elevation chart for the workout whose id arrives through a broadcast receiver, with
 * tap-toggled overlay controls for switching the bottom axis and the pace/speed display. onStart
 * wires the listeners and asks the receiver for the workout id. When the id changes, onWorkoutId
 * fills the plot with empty series and asks chartDataLoader for a summary. The summary callback
 * decides indoor or outdoor, applies one-time plot setup and requests series from seriesProvider.
 * The series callback fills the subplots and switches between the chart and a placeholder. Spinner
 * positions are saved in activity preferences on pause and restored on resume, and loadInProgress
 * and loadPending stop duplicate requests.
 */
package app.elevation;

import com.mivatec.R;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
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

import androidx.activity.MiscHelpers;
import androidx.fragment.app.Fragment;

import com.mivatec.dataplot.DataPlotV2;
import com.mivatec.fragments.chart.ChartLayout;
import com.mivatec.fragments.workout.WorkoutFragmentViewPagerSp5;

import app.broadcast.SettingsChangeListener;
import app.broadcast.ServiceEventReceiver;
import app.broadcast.TrackingCallbacks;
import app.chart.layers.DataSeries;
import app.chart.view.DistanceLabelFormatter;
import app.sensor.model.WeatherData;
import app.workout.model.WorkoutSummary;
import app.workout2.KeyCount;
import app.workout2.SelectableItemAdapter;
import app.workout2.SportTypes;
import app.workout2.WorkoutLoader;
import app.workout2.WorkoutLoader2;

/**
 * Fragment with workout chart
 */
public class WorkoutChartFragment2 extends Fragment implements
        Spinner.OnItemSelectedListener, WorkoutFragmentViewPagerSp5.ChildCallback,
        SettingsChangeListener, WorkoutLoader.Listener, TrackingCallbacks,
        View.OnTouchListener, WorkoutLoader2.OnLoadedListener {
    // Chart data loader
    public WorkoutLoader chartDataLoader;
    // Main plot component
    public DataPlotV2 plot;
    // Chart data available flag
    public boolean hasData;
    // Selector items adapters
    public SelectableItemAdapter bottomAxisAdapter, paceAdapter;
    // Controls overlay
    public ViewGroup controlsOverlay;
    /**
     * Area shown in place of the chart whenever the plot reports no multiple subplots; it is
     * hidden again once hasMultipleSubplots is true.
     */
    public ViewGroup placeholderView;
    // Current bottom axis spinner selection
    public int bottomAxisSpinnerPos;
    // Current Pace/Speed spinner selection
    public int paceSpinnerPos;
    // Controls visibility flag
    public boolean controlsVisible;
    /**
     * Holds the plot and the horizontal scroll view, is locked in onCreateView, and forwards
     * touches to this fragment only between onStart and onStop.
     */
    public ChartLayout chartLayout;
    // Activity shared preferences
    public SharedPreferences activityPrefs;
    // Default shared preferences
    public SharedPreferences defaultPrefs;
    // Currently displayed workout ID
    public long workoutId;
    // Currently loaded workout data
    public WorkoutSummary workoutData;
    // Workout Pace/Speed selection spinners
    public Spinner paceSpinner, bottomAxisSpinner;
    // Application context
    public Context context;
    // Unit length setting
    public int unitLength;
    // Gesture detector for chart taps
    public GestureDetector gestureDetector;
    /**
     * Set when a series request goes to seriesProvider and cleared when the series arrive or on
     * onStart, onStop and onPause. While it is set, a further summary does not request the series
     * again.
     */
    public boolean loadPending;
    /**
     * Its listener field points at this fragment only between onResume and onPause.
     */
    public WorkoutLoader2 seriesProvider;
    /**
     * Set while chartDataLoader has a summary request out, so onWorkoutId does not queue another
     * load for the same workout.
     */
    public boolean loadInProgress;
    /**
     * Derived from the sport type in onLoaded. While true, spinner changes and chart taps leave
     * the plot and overlay unchanged, apart from hiding the controls.
     */
    public boolean indoorWorkout;
    /**
     * Set for each new workout id, so the subplot count and spinner selections are applied once,
     * by the first summary received while the fragment is resumed.
     */
    public boolean pendingSetup;
    /**
     * Delivers the workout id and settings events to this fragment. It is registered in onStart
     * and unregistered in onStop.
     */
    public ServiceEventReceiver workoutBroadcaster;

    /**
     * Default constructor needed by Android
     */
    public WorkoutChartFragment2() {
        // Stays 0 until onStart reads the stored unit length preference.
        unitLength = 0;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        System.currentTimeMillis();

        // The context is kept because the loaders, preferences and chart series created later all
        // need it.
        this.context = context;

        // The receiver is built for the single workout id action here, but its listeners are
        // attached and it is registered only in onStart.
        this.workoutBroadcaster = new ServiceEventReceiver(this.context, new String[]{
                "BC_SEND_WORKOUTID"});
    }

    /**
     * Primary Android lifecycle callback
     *
     * @param savedInstanceState recreate data (not used)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The summary loader gets its listener in onStart, so results are delivered to this
        // fragment only while it is started.
        this.chartDataLoader = new WorkoutLoader();

        // Private to the hosting activity; these preferences hold the saved spinner positions and
        // the unit length string.
        this.activityPrefs = getActivity().getPreferences(Context.MODE_PRIVATE);
        this.defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this.context);

        // Determine display size
        WindowManager wm = (WindowManager) getActivity().getSystemService(this.context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        Point size = new Point(); // Dimensions -> size.x and size.y
        wm.getDefaultDisplay().getSize(size);

        // onTouch passes every chart touch to this detector. onDown returns true so that the
        // detector keeps receiving the rest of the gesture; otherwise no single tap would ever be
        // confirmed.
        gestureDetector = new GestureDetector(getActivity(),
                new GestureDetector.SimpleOnGestureListener() {

                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent event) {
                        boolean result = super.onSingleTapConfirmed(event);

                        // A confirmed tap flips the overlay between shown and hidden, but only for
                        // outdoor workouts.
                        if (!indoorWorkout) {
                            controlsVisible = !controlsVisible;
                            animateControls(true);
                        }

                        return result;
                    }

                    @Override
                    public boolean onDown(MotionEvent event) {
                        super.onDown(event);
                        return true;
                    }
                });

        seriesProvider = new WorkoutLoader2(this.context);
    }

    /**
     * Primary Android lifecycle callback
     *
     * @param inflater           inflater instance
     * @param container          parent view container
     * @param savedInstanceState recreate data (not used)
     * @return UI layout hierarchy instance
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // View container
        View container_view = inflater.inflate(R.layout.route_elevation_chart2, container, false);

        // Prepare chart layout
        ViewGroup chartContainer = container_view.findViewById(R.id.chartArea);
        placeholderView = container_view.findViewById(R.id.message_area);
        chartLayout = container_view.findViewById(R.id.chartContainerElevation);
        // The chart layout is locked before the plot and scroll view are handed to it.
        this.chartLayout.locked = true;
        HorizontalScrollView dataLayout = container_view.findViewById(R.id.data_scroll);
        plot = container_view.findViewById(R.id.chart);
        // The time-based formatter is only a starting value; onResume replaces it according to the
        // saved bottom axis position.
        plot.setBottomAxisLabelFormatter(new MiscHelpers());
        chartLayout.plot = plot;
        chartLayout.scrollView = dataLayout;

        // Workout controls overlay
        controlsOverlay = container_view.findViewById(R.id.workout_controls);

        // The count of each item is read back from the row view tag in onItemSelected: 0 selects
        // the distance base and any other value the time base.
        KeyCount bottomAxisItems[] = {
                new KeyCount(getResources().getString(R.string.elevation_by_distance), 0),
                new KeyCount(getResources().getString(R.string.elevation_by_duration), 1)};

        bottomAxisSpinner = container_view.findViewById(R.id.bottom_axis_spinner);
        bottomAxisAdapter = new SelectableItemAdapter(getActivity(),
                R.layout.section_list_item, bottomAxisItems, true);
        bottomAxisAdapter.setDropDownViewResource(R.layout.section_list_item_dropdown);
        bottomAxisSpinner.setAdapter(bottomAxisAdapter);
        bottomAxisSpinner.setOnItemSelectedListener(this);

        // In onItemSelected, a count of 0 (the first item) calls setSpeed(true) and a count of 1
        // calls setSpeed(false).
        KeyCount paceItems[] = {
                new KeyCount(getResources().getString(R.string.pace), 0),
                new KeyCount(getResources().getString(R.string.speed), 1)};

        paceSpinner = container_view.findViewById(R.id.pace_spinner);
        paceAdapter = new SelectableItemAdapter(getActivity(),
                R.layout.section_list_item, paceItems, true);
        paceAdapter.setDropDownViewResource(R.layout.section_list_item_dropdown);
        paceSpinner.setAdapter(paceAdapter);
        paceSpinner.setOnItemSelectedListener(this);

        return container_view;
    }

    /**
     * Cleanup Android lifecycle callback
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The formatter is dropped here, so the plot no longer holds a reference to it once the
        // fragment is destroyed.
        plot.setBottomAxisLabelFormatter(null);
    }

    /**
     * Event handler for all spinner items
     *
     * @param parent   parent element
     * @param view     child view
     * @param position index of selected item
     * @param id       row id of selected item
     */
    @Override
    public void onItemSelected(AdapterView<?> parent,
                               View view, int position, long id) {
        // Both spinners share this handler and are told apart by the view id of the spinner.
        int parentId = parent.getId();

        // For indoor workouts the selection is ignored, though the overlay is still hidden below.
        if (!this.indoorWorkout) {
            if (parentId == R.id.bottom_axis_spinner) {
                // When applyBottomAxisSelection has already stored a position and called
                // setSelection, a callback carrying that same position is skipped here, so the
                // plot is not set up twice.
                if (this.bottomAxisSpinnerPos != position) {
                    this.bottomAxisSpinnerPos = position;

                    // Without a KeyCount tag the position and highlight are still updated, but the
                    // axis base and formatter stay as they were.
                    if (view != null && view.getTag() != null &&
                            view.getTag() instanceof KeyCount) {
                        if (((KeyCount) view.getTag()).count == 0) {
                            plot.setBottomAxisTimeBase(false);
                            plot.setBottomAxisLabelFormatter(new DistanceLabelFormatter(this.context));
                        } else {
                            plot.setBottomAxisTimeBase(true);
                            plot.setBottomAxisLabelFormatter(new MiscHelpers());
                        }
                    }

                    plot.invalidate();
                    this.bottomAxisAdapter.setSelectedPosition(position);
                }
            } else if (parentId == R.id.pace_spinner) {
                if (paceSpinnerPos != position) {
                    paceSpinnerPos = position;

                    if (view != null && view.getTag() != null
                            && view.getTag() instanceof KeyCount) {
                        plot.setSpeed(((KeyCount) view.getTag()).count == 0);
                    }

                    plot.invalidate();
                    this.paceAdapter.setSelectedPosition(position);
                }
            }
        }

        // Hide controls
        controlsVisible = false;
        animateControls(true);
    }

    /**
     * Event handler for spinner when nothing is selected
     *
     * @param parent parent element
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // do nothing
    }

    /**
     * Primary Android life cycle event handler
     */
    @Override
    public void onPause() {
        super.onPause();

        // Clearing both flags lets the first summary after the next resume or start request the
        // series again.
        this.seriesProvider.listener = null;
        loadPending = false;
        loadInProgress = false;

        // These keys are read back in onResume. apply() writes asynchronously without blocking the
        // pause.
        SharedPreferences.Editor editor = activityPrefs.edit();
        editor.putInt("BottomAxisSpinnerPos",
                bottomAxisSpinnerPos);
        editor.putInt("PaceSpeedSpinnerPos",
                paceSpinnerPos);
        editor.apply();
    }

    /**
     * Primary Android lifecycle event handler
     */
    @Override
    public void onResume() {
        super.onResume();

        this.seriesProvider.listener = this;

        // A saved value is turned into a boolean, so any nonzero position becomes 1. For example,
        // a saved 1 gives the time base with the MiscHelpers formatter, and a saved 0 gives the
        // distance base.
        bottomAxisSpinnerPos = activityPrefs.getInt(
                "BottomAxisSpinnerPos", 0);
        applyBottomAxisSelection(bottomAxisSpinnerPos != 0);

        paceSpinnerPos = activityPrefs.getInt(
                "PaceSpeedSpinnerPos", 0);
        applyPaceSpeedSelection(paceSpinnerPos != 0);

        // Restores the overlay state immediately, without animation, and only once chart data
        // exists.
        animateControls(false);
    }

    /**
     * Primary Android lifecycle event handler
     */
    @Override
    public void onStart() {
        super.onStart();

        // Resetting to 0 makes the next onWorkoutId with a different id rebuild the chart, even for
        // the workout shown before the stop.
        workoutId = 0;

        // The unit length is stored as a string and parsed here. A non-numeric stored value makes
        // parseInt throw NumberFormatException.
        this.unitLength = Integer.parseInt(activityPrefs.getString(
                context.getResources().getString(R.string.pref_unit_length_metric_key), "0"));

        String nettoText = this.defaultPrefs.getString(
                getString(R.string.pref_units_netto_key), "0");
        // Only the text "1" turns netto off; any other value, including the default "0", calls
        // setBottomAxisNetto(true).
        plot.setBottomAxisNetto(!"1".equals(nettoText));

        loadPending = false;
        loadInProgress = false;

        // The listeners are attached before register and requestWorkoutId, so the id sent in reply
        // reaches onWorkoutId.
        chartLayout.setOnTouchListener(this);
        chartDataLoader.listener = this;

        workoutBroadcaster.dataListener = this;
        workoutBroadcaster.settingsListener = this;
        workoutBroadcaster.register();
        workoutBroadcaster.applyStoredGoal();
        workoutBroadcaster.requestWorkoutId();
    }

    /**
     * Primary Android lifecycle event handler
     */
    @Override
    public void onStop() {
        super.onStop();

        // Drop event subscriptions
        this.chartLayout.setOnTouchListener(null);
        this.chartDataLoader.listener = null;
        this.workoutBroadcaster.dataListener = null;
        this.workoutBroadcaster.settingsListener = null;
        this.workoutBroadcaster.unregister();

        loadPending = false;
        loadInProgress = false;
    }

    /**
     * Apply controls state
     *
     * @param animated use animation for controls changes
     */
    public void animateControls(boolean animated) {
        // Without chart data the overlay is left exactly as it is, whatever the value of
        // controlsVisible.
        if (!hasData) {
            return;
        }

        if (animated) {
            if (controlsVisible) {
                // Fade-in over 300 ms. The overlay becomes visible when the animation starts, so
                // the alpha change can be seen.
                AnimatorSet set = new AnimatorSet();
                set.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator a) {
                        onAnimationEnd(a);
                        controlsOverlay.setVisibility(View.VISIBLE);
                    }
                });
                ObjectAnimator anim = ObjectAnimator.ofFloat(controlsOverlay,
                        "alpha", 0.0f, 1.0f);
                anim.setDuration(300);
                set.play(anim);
                set.start();
            } else {
                // Fade-out over 300 ms. The overlay is made invisible only when the animation
                // ends, after the alpha reaches 0.
                AnimatorSet set = new AnimatorSet();
                set.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator a) {
                        super.onAnimationEnd(a);
                        controlsOverlay.setVisibility(View.INVISIBLE);
                    }
                });
                ObjectAnimator anim = ObjectAnimator.ofFloat(controlsOverlay,
                        "alpha", 1.0f, 0.0f);
                anim.setDuration(300);
                set.play(anim);
                set.start();
            }
        } else {
            // Without animation, visibility and alpha are set together, so a later fade starts
            // from a consistent state.
            if (controlsVisible) {
                controlsOverlay.setVisibility(View.VISIBLE);
                controlsOverlay.setAlpha(1.0f);
            } else {
                controlsOverlay.setVisibility(View.INVISIBLE);
                controlsOverlay.setAlpha(0.0f);
            }
        }
    }

    /**
     * Apply bottom axis spinner selection to plotting component
     *
     * @param first force selection of the second item
     */
    public void applyBottomAxisSelection(boolean first) {
        // Passing true forces position 1 and passing false keeps the current position; this method
        // never resets the position to 0.
        if (first) {
            bottomAxisSpinnerPos = 1;
        }

        // The position is stored before setSelection, so the onItemSelected callback this may
        // trigger carries the same position and is skipped.
        bottomAxisAdapter.setSelectedPosition(bottomAxisSpinnerPos);
        bottomAxisSpinner.setSelection(bottomAxisSpinnerPos);

        // Position 0 is distance based. Any other position uses the time base and the MiscHelpers
        // formatter.
        if (bottomAxisSpinnerPos == 0) {
            this.plot.setBottomAxisTimeBase(false);
            this.plot.setBottomAxisLabelFormatter(new DistanceLabelFormatter(this.context));
        } else {
            this.plot.setBottomAxisTimeBase(true);
            this.plot.setBottomAxisLabelFormatter(new MiscHelpers());
        }
    }

    /**
     * Apply pace/speed selection to plotting component
     *
     * @param first force selection of the second item
     */
    public void applyPaceSpeedSelection(boolean first) {
        if (first) {
            paceSpinnerPos = 1;
        }

        // Like the bottom axis, true forces position 1. Position 0 then calls setSpeed(true) and
        // position 1 calls setSpeed(false).
        paceAdapter.setSelectedPosition(paceSpinnerPos);
        paceSpinner.setSelection(paceSpinnerPos);
        plot.setSpeed(paceSpinnerPos == 0);
    }

    @Override
    public void onServiceWeatherState(int weatherServiceState) {
    }

    @Override
    public void onProxyChanged() {
    }

    @Override
    public void onEnergyStoreChanged() {
    }

    @Override
    public void onLastKnownLocation(Location location) {
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onShowEnergyManagerWarning(boolean showWarning) {
    }

    @Override
    public void onIsWorkoutSaving(long workoutId, int goalStatus, String goalUuid, int goalType) {
    }

    @Override
    public void onSensorState(int sensorState) {
    }

    @Override
    public void onWeather(WeatherData sample) {
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Every touch on the chart layout goes through the gesture detector, and the detector's
        // result decides whether the layout keeps receiving the gesture.
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public void onDistanceUnitChanged() {
    }

    @Override
    public void onVo2maxChanged() {
    }

    @Override
    public void onIsSelfStarted() {
    }

    @Override
    public void onRecordingState(int recordingState) {
    }

    @Override
    public void onGpsStatus(int gpsError, int providerLocationMode, boolean isInternetOn,
                          int gpsViewMode, int satellitesInView, int satellitesUsedInFix) {
    }

    @Override
    public void onCountdownChanged(int countdown) {
        // The value is only applied while the fragment is attached. It is also stored, so
        // onWorkoutId can reapply it to new subplots.
        if (isAdded()) {
            this.unitLength = countdown;
            this.plot.setUnitLength(countdown);
            this.plot.invalidate();
        }
    }

    @Override
    public void onCompassBearing() {
    }

    @Override
    public void onGoalUpdate(long goalId, String goalStatus) {
    }

    @Override
    public void onSensorDataSet(int heartRate, int batteryLeft) {
    }

    @Override
    public void onTextToSpeechStatus(int ttsStatus) {
    }

    @Override
    public void onAutoPauseState(int autoPauseState) {
    }

    @Override
    public void onCountdown(int countdown) {
    }

    @Override
    public void onSportChanged(int sportType) {
    }

    @Override
    public void onLoaded(WorkoutSummary workout) {
        // Clearing loadInProgress lets the next onWorkoutId request a new summary.
        this.workoutData = workout;

        loadInProgress = false;

        // A sport type of 1 marks the workout as indoor. This decides the subplot count and the
        // mode of the series request below.
        indoorWorkout = SportTypes.getById(workout.sport).type == 1;

        // If the fragment is not resumed, pendingSetup stays true and a later summary does the
        // setup.
        if (pendingSetup && isResumed()) {
            if (indoorWorkout) {
                controlsVisible = false;
                animateControls(true);
                // Indoor workouts get one subplot and a forced time base. The user's position is
                // restored afterwards, so a saved 0 is still 0 when onPause stores it, even though
                // the plot shows the time base.
                plot.setGlobal_SubplotsNumber(1);
                int storedBottomAxisPos = bottomAxisSpinnerPos;
                applyBottomAxisSelection(true);
                bottomAxisSpinnerPos = storedBottomAxisPos;
            } else {
                // Outdoor workouts get three subplots, and the saved axis and pace selections are
                // applied again.
                this.plot.setGlobal_SubplotsNumber(3);
                applyBottomAxisSelection(bottomAxisSpinnerPos != 0);
                applyPaceSpeedSelection(paceSpinnerPos != 0);
            }

            pendingSetup = false;
        }

        // Only one series request is sent at a time. Mode 1 asks for indoor series and mode 2 for
        // outdoor series, with the same distance and duration parameters.
        if (!loadPending) {
            loadPending = true;

            if (indoorWorkout) {
                this.seriesProvider.mode = 1;
                this.seriesProvider.setWorkoutParams(workout.totDist,
                        workout.overallDuration, workout.segmentsDuration);
                this.seriesProvider.loadWorkout(workout.id);
            } else {
                this.seriesProvider.mode = 2;
                this.seriesProvider.setWorkoutParams(workout.totDist,
                        workout.overallDuration, workout.segmentsDuration);
                this.seriesProvider.loadWorkout(workout.id);
            }
        }
    }

    @Override
    public void onLoaded(DataSeries[] series, int mode) {
        // A null result leaves the existing subplots in place, though visibility is still updated
        // below.
        if (series != null) {
            if (mode == 1) {
                plot.setFirstSubplot(series[0]);
                plot.updateChart();
                plot.invalidate();
            } else if (mode == 2) {
                // Mode 2 fills the subplots in reverse order: series 0 goes to the third subplot
                // and series 2 to the first, the same placement onWorkoutId uses.
                plot.setThirdSubplot(series[0]);
                plot.setSecondSubplot(series[1]);
                plot.setFirstSubplot(series[2]);
                plot.updateChart();
                plot.invalidate();
            }
        }

        // Whether the chart or the placeholder is shown depends on the plot's subplot state, not
        // on whether this result was null.
        if (plot.hasMultipleSubplots()) {
            chartLayout.setVisibility(View.VISIBLE);
            hasData = true;
            placeholderView.setVisibility(View.INVISIBLE);
        } else {
            chartLayout.setVisibility(View.GONE);
            hasData = false;
            placeholderView.setVisibility(View.VISIBLE);
        }

        loadPending = false;
    }

    @Override
    public void onWorkoutId(long workoutId) {
        // For the same id the plot is not rebuilt, but a summary may still be requested below.
        if (this.workoutId != workoutId) {
            this.workoutId = workoutId;

            pendingSetup = true;
            // Until onLoaded replaces it, the summary carries only the id.
            this.workoutData = new WorkoutSummary();
            this.workoutData.id = workoutId;

            // Empty series replace the previous workout's data, so the old chart is not shown
            // while the new one loads.
            DataSeries renderer1 = new ElevationChart(context, 0);
            DataSeries renderer2 = new ElevationChart3(context, 0);
            DataSeries renderer3 = new ElevationChart2(context, 0);

            renderer1.clearData();
            renderer2.clearData();
            renderer3.clearData();

            plot.setThirdSubplot(renderer1);
            plot.setSecondSubplot(renderer2);
            plot.setFirstSubplot(renderer3);

            // The unit length from onStart or onCountdownChanged is applied again to the new
            // series.
            plot.setUnitLength(unitLength);
            plot.refresh();
            plot.invalidate();

            if (plot.hasMultipleSubplots()) {
                chartLayout.setVisibility(View.VISIBLE);
                hasData = true;
                placeholderView.setVisibility(View.INVISIBLE);
            } else {
                chartLayout.setVisibility(View.GONE);
                hasData = false;
                placeholderView.setVisibility(View.VISIBLE);
            }
        }

        // A negative id never triggers a load. loadInProgress lets only one summary request run
        // until onLoaded, onPause, onStart or onStop clears it.
        if (workoutData != null && workoutId >= 0 && !loadInProgress) {
            loadInProgress = true;
            chartDataLoader.load(workoutId, this.context);
        }
    }
}
