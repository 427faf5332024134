/*
 * Shows the charts of one recorded workout in a plot, with two spinners that switch the bottom
 * axis between a distance and a time base and toggle the plot's speed setting. onStart registers a
 * broadcast receiver and asks for the current workout id. onWorkoutId clears the plot and asks
 * loader for the summary. onLoaded(WorkoutSummary) sets up the plot for an indoor or outdoor sport
 * and starts chartDataFeeder, and onLoaded(DataSeries[], int) puts the returned series into the
 * subplots. The flags requested, loading, reloadSeries and pendingSetup are shared by these
 * callbacks so that only one request of each kind runs and series for an outdated id are dropped,
 * while spinner positions are saved in the activity preferences between onPause and onResume.
 */
package app.elevation;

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

import app.broadcast.SettingsChangeListener;
import app.broadcast.ServiceEventReceiver;
import app.broadcast.TrackingCallbacks;
import app.chart.layers.DataSeries;
import app.sensor.model.WeatherData;
import app.workout.metrics.WorkoutInfoProvider;
import app.workout.model.WorkoutSummary;
import app.workout2.KeyCount;
import app.workout2.SelectableItemAdapter;
import app.workout2.SportTypes;
import app.workout2.WorkoutLoader;
import app.workout2.WorkoutLoader2;

import com.mivatec.R;
import com.mivatec.dataplot.DataPlotV2;
import com.mivatec.fragments.chart.ChartLayout;
import com.mivatec.fragments.workout.WorkoutFragmentViewPager;

import app.chart.view.DistanceLabelFormatter;

/**
 * Chart page for one workout. The workout id arrives through the receiver and is handled in
 * onWorkoutId, the summary comes from loader, and the series come from chartDataFeeder. Listeners
 * are attached in onStart/onResume and detached in onStop/onPause.
 */
public class WorkoutChartFragment extends Fragment implements
        AdapterView.OnItemSelectedListener, WorkoutFragmentViewPager.WorkoutPage, SettingsChangeListener,
        WorkoutLoader.Listener, TrackingCallbacks, View.OnTouchListener,
        WorkoutLoader2.OnLoadedListener {

    /**
     * Created in onAttach, registered in onStart and unregistered in onStop; it delivers the
     * workout id to onWorkoutId and settings callbacks to this fragment.
     */
    public ServiceEventReceiver workoutIdReceiver;
    /**
     * Holds a placeholder with only the id set until the summary from loader replaces it in
     * onLoaded; it stays null until the first changed id arrives.
     */
    public WorkoutSummary workout;
    /**
     * Starts at 0 after each onStart, so an id of 0 is never treated as a change and a negative id
     * never starts a load.
     */
    public long workoutId;

    /**
     * Parent fragment, or the activity when there is no parent; supplies the header and footer
     * heights used by updatePanelHeights.
     */
    public WorkoutInfoProvider layoutMetrics;
    /**
     * Target state read by setOverlayVisible; callers set it first and then call setOverlayVisible
     * to apply it.
     */
    public boolean overlayVisible;

    /**
     * Set for every new workout id and cleared once onLoaded(WorkoutSummary) has configured the
     * plot while resumed, so that setup runs once per workout.
     */
    public boolean pendingSetup;
    /** chart data load in progress */
    public boolean loading;
    /** the workout id changed while the chart data load ran */
    public boolean reloadSeries;
    /**
     * A summary load through loader is in flight; this blocks repeated loader.load calls when the
     * same id is sent again.
     */
    public boolean requested;

    /**
     * True when the loaded sport's locationType is 1; then spinner changes and chart taps leave
     * the plot as it is, and a single subplot is used.
     */
    public boolean indoor;
    public Context context;

    public DataPlotV2 plot;
    public ChartLayout chartLayout;
    public SharedPreferences activityPrefs;
    public SharedPreferences defaultPrefs;

    /** which spinner item chosen (distance/ time)?*/
    public int bottomAxisSpinnerPos;
    public int paceSpeedSpinnerPos;

    public ViewGroup overlayPanel;
    public ViewGroup emptyView;
    public ViewGroup topPanel2;
    public ViewGroup topPanel;
    /**
     * True only while the plot has several subplots; setOverlayVisible does nothing while it is
     * false.
     */
    public boolean hasData;

    /**
     * Length unit code read from the activity preferences in onStart and passed to the plot.
     */
    public int unitLength = 0;

    public GestureDetector gestureDetector;

    /** chart layer entries*/
    public SelectableItemAdapter bottomAxisAdapter;
    public SelectableItemAdapter paceSpeedAdapter;

    public Spinner bottomAxisSpinner;
    public Spinner paceSpeedSpinner;

    /**
     * Loads the series for a workout in the mode set before loadWorkout and reports them to
     * onLoaded(DataSeries[], int) while its listener is set.
     */
    public WorkoutLoader2 chartDataFeeder;

    /**
     * Loads the workout summary and reports it to onLoaded(WorkoutSummary) while its listener is
     * set between onStart and onStop.
     */
    public WorkoutLoader loader;

    @Override
    public void onCountdownChanged(int countdown) {}
    @Override
    public void onVo2maxChanged() {}
    @Override
    public void onTextToSpeechStatus(int ttsStatus) {}
    @Override
    public void onLastKnownLocation(Location location) {}
    @Override
    public void onCountdown(int countdown) {}
    @Override
    public void setScrollEnabled(boolean enabled) {}
    @Override
    public void onAutoPauseState(int autoPauseState) {}
    @Override
    public void onRecordingState(int recordingState) {}
    @Override
    public void onServiceWeatherState(int weatherServiceState) {}
    @Override
    public void onIsWorkoutSaving(long workoutId, int goalStatus, String goalUuid, int goalType) {}
    @Override
    public void onSensorState(int sensorState) {}
    @Override
    public void onSensorDataSet(int heartRate, int batteryLeft) {}
    @Override
    public void onIsSelfStarted() {}
    @Override
    public void onWeather(WeatherData sample) {}
    /**
     * The three height callbacks ignore the passed value and reread all heights from
     * layoutMetrics.
     */
    @Override
    public void setFooterHeight2(int h) {
        updatePanelHeights();
    }
    @Override
    public void setLargeHeaderHeight2(int h) {
        updatePanelHeights();
    }
    @Override
    public void setSmallHeaderHeight2(int h) {
        updatePanelHeights();
    }
    @Override
    public void onDistanceUnitChanged() {}
    @Override
    public void onGoalUpdate(long goalId, String goalStatus) {}
    @Override
    public boolean isBlocked() {
        return false;
    }
    @Override
    public void onCompassBearing() {}
    @Override
    public void onSportChanged(int sport) {
        // The sport setting does not change the chart page.
    }

    /**
     * Ignored while the fragment is not added; otherwise the new unit is stored so onWorkoutId can
     * reapply it to fresh subplots.
     */
    public void onUnitLengthChanged(int unitLength) {
        if (isAdded()) {
            this.unitLength = unitLength;
            plot.setUnitLength(unitLength);
            plot.invalidate();
        }
    }
    @Override
    public void onShowEnergyManagerWarning(boolean showWarning) {}
    @Override
    public void onLocationChanged(Location location) {}
    @Override
    public void onProxyChanged() {}
    @Override
    public void onEnergyStoreChanged() {}

    @Override
    public void onWorkoutId(final long id) {
        if (workoutId != id) {
            workoutId = id;
            // If a series load is running for the old id, its result must be thrown away;
            // onLoaded(DataSeries[], int) checks this flag.
            reloadSeries = loading;
            pendingSetup = true;
            workout = new WorkoutSummary();
            workout.id = id;

            // Empty subplots replace the previous workout's curves while loading. They are
            // assigned third, second, first, matching the order used for mode 2 in onLoaded.
            ElevationChart chart = new ElevationChart(context, 0);
            ElevationChart3 chart3 = new ElevationChart3(context, 0);
            ElevationChart2 chart2 = new ElevationChart2(context, 0);

            chart.clearData();
            chart2.clearData();
            chart3.clearData();

            plot.setThirdSubplot(chart);
            plot.setSecondSubplot(chart3);
            plot.setFirstSubplot(chart2);
            plot.setUnitLength(unitLength);
            plot.refresh();
            plot.invalidate();

            // Same rule as in onLoaded: only a plot with several subplots counts as data.
            // setOverlayVisible does nothing while hasData is false.
            if (plot.hasMultipleSubplots()) {
                overlayPanel.setVisibility(View.VISIBLE);
                hasData = true;
                emptyView.setVisibility(View.INVISIBLE);
            }
            else {
                overlayPanel.setVisibility(View.GONE);
                hasData = false;
                emptyView.setVisibility(View.VISIBLE);
            }
        }
        // Example: after onStart, id 42 arrives, workoutId goes 0 to 42 and a load starts. A
        // second send of 42 skips the reset above and returns here, since requested stays true
        // until onLoaded(WorkoutSummary).
        if (workout == null || workoutId < 0 || requested) {
            return;
        }
        // Set before the load so a repeated broadcast of the same id during the load does not
        // start a second one.
        requested = true;

        loader.load(id, context);
    }

    @Override
    public void onGpsStatus(int gpsError, int providerLocationMode, boolean isInternetOn, int gpsViewMode, int satellitesInView, int satellitesUsedInFix) {
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        long t1 = System.currentTimeMillis();

        this.context = context;

        // Page metrics come from the parent fragment when nested, else from the hosting activity;
        // a host of the wrong type fails here at attach time with a descriptive
        // ClassCastException.
        try {
            if (getParentFragment() != null) {
                layoutMetrics = (WorkoutInfoProvider) getParentFragment();
            }
            else {
                layoutMetrics = (WorkoutInfoProvider) getActivity();
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement WorkoutLayoutMetrics");
        }

        // The receiver listens only for this single action.
        String[] actions = { "BC_SEND_WORKOUTID" };
        workoutIdReceiver = new ServiceEventReceiver(this.context, actions);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Listeners for loader and chartDataFeeder are attached later, in onStart and onResume.
        loader = new WorkoutLoader();

        activityPrefs = getActivity().getPreferences(Context.MODE_PRIVATE);
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);

        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);

        // Touches on the chart layout are routed here through onTouch once onStart has set the
        // touch listener.
        gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                super.onDown(e);
                // Returning true on down makes the detector keep receiving the gesture, which
                // single tap confirmation needs.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                boolean res = super.onSingleTapConfirmed(event);

                // For indoor workouts taps leave the overlay unchanged; otherwise each confirmed
                // tap flips it and fades it in or out.
                if (!indoor) {
                    overlayVisible = !overlayVisible;
                    setOverlayVisible(true);
                }
                return res;
            }
        });

        chartDataFeeder = new WorkoutLoader2(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.workout_chart_fragment2, container, false);

        chartLayout = view.findViewById(R.id.chart_layout);
        ViewGroup plotPanel = view.findViewById(R.id.plot_layout);
        emptyView = view.findViewById(R.id.empty_view);
        // The plot is referenced by the chart layout along with the horizontal scroller that holds
        // it.
        chartLayout.locked = true;

        HorizontalScrollView scroller = view.findViewById(R.id.scrollView1);

        plot = view.findViewById(R.id.workout_chart);
        // Starts with the MiscHelpers formatter, the one applyBottomAxisChoice uses for the time
        // base.
        plot.setBottomAxisLabelFormatter(new MiscHelpers());
        chartLayout.plot = plot;
        chartLayout.scrollView = scroller;

        overlayPanel = view.findViewById(R.id.overlayPan);

        // chart layers spinners
        KeyCount[] bottomAxisEntries = new KeyCount[2];
        bottomAxisEntries[0] = new KeyCount(getResources().getString(R.string.text_dist), 0);
        bottomAxisEntries[1] = new KeyCount(getResources().getString(R.string.time), 1);

        bottomAxisSpinner = view.findViewById(R.id.switcherSpiner);
        // The adapter keeps its own selected position, which is updated whenever the spinner
        // selection changes.
        bottomAxisAdapter = new SelectableItemAdapter(getActivity(), R.layout.spinner_item, bottomAxisEntries, true);
        bottomAxisAdapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
        bottomAxisSpinner.setAdapter(bottomAxisAdapter);
        bottomAxisSpinner.setOnItemSelectedListener(this);

        KeyCount[] paceSpeedEntries = new KeyCount[2];
        paceSpeedEntries[0] = new KeyCount(getResources().getString(R.string.title_pace_diagram), 0);
        paceSpeedEntries[1] = new KeyCount(getResources().getString(R.string.title_speed_diagram), 1);
        paceSpeedSpinner = view.findViewById(R.id.paceSpeedSpiner);
        paceSpeedAdapter = new SelectableItemAdapter(getActivity(), R.layout.spinner_item, paceSpeedEntries, true);
        paceSpeedAdapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
        paceSpeedSpinner.setAdapter(paceSpeedAdapter);
        paceSpeedSpinner.setOnItemSelectedListener(this);

        topPanel2 = view.findViewById(R.id.top_panel2);
        topPanel = view.findViewById(R.id.top_panel);

        return view;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Drops the formatter object held by the plot and the reference to the host, which were
        // set in onCreateView and onAttach.
        plot.setBottomAxisLabelFormatter(null);
        layoutMetrics = null;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        int viewId = parent.getId();

        // Indoor workouts keep their axis and speed settings, but the overlay is still hidden
        // below.
        if (!indoor) {
            if (viewId == R.id.switcherSpiner) {

                // The spinner may report a position that is already current, for example after
                // setSelection in applyBottomAxisChoice, so plot work runs only on a real change.
                if (bottomAxisSpinnerPos != position) {
                    bottomAxisSpinnerPos = position;

                    // Without a KeyCount tag on the item view, the position is still stored and
                    // highlighted but the plot axis is not changed.
                    if (view != null && view.getTag() != null && view.getTag() instanceof KeyCount) {
                        KeyCount keyCount = (KeyCount) view.getTag();

                        // Count 0 gives a distance base with DistanceLabelFormatter; any other
                        // count gives a time base with MiscHelpers, the same mapping as
                        // applyBottomAxisChoice.
                        if (keyCount.count == 0) {
                            plot.setBottomAxisTimeBase(false);
                            plot.setBottomAxisLabelFormatter(new DistanceLabelFormatter(context));
                        } else {
                            plot.setBottomAxisTimeBase(true);
                            plot.setBottomAxisLabelFormatter(new MiscHelpers());
                        }
                    }
                    plot.invalidate();
                    bottomAxisAdapter.setSelectedPosition(position);
                }
            } else if (viewId == R.id.paceSpeedSpiner) {
                if (paceSpeedSpinnerPos != position) {

                    paceSpeedSpinnerPos = position;

                    if (view != null && view.getTag() != null && view.getTag() instanceof KeyCount) {

                        KeyCount keyCount = (KeyCount) view.getTag();
                        // Entry count 0 passes true to setSpeed and count 1 passes false, matching
                        // applyPaceSpeedChoice for positions 0 and 1.
                        plot.setSpeed(keyCount.count == 0);
                    }
                    plot.invalidate();
                    paceSpeedAdapter.setSelectedPosition(position);
                }
            }
        }
        // Any selection, changed or not, fades the overlay out when there is data.
        overlayVisible = false;
        setOverlayVisible(true);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    public void setOverlayVisible(boolean animated)
    {
        // Without data nothing changes, so the overlay remains as onLoaded or onWorkoutId left it
        // (GONE).
        if (hasData) {
            if (animated) {
                if (overlayVisible) {
                    // The panel is made visible when the 300 ms fade in starts, so the whole fade
                    // from alpha 0 to 1 can be seen.
                    AnimatorSet set = new AnimatorSet();

                    set.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            super.onAnimationEnd(animation);
                            overlayPanel.setVisibility(View.VISIBLE);
                        }
                    });
                    ObjectAnimator animator = ObjectAnimator.ofFloat(overlayPanel, "alpha", 0, 1);
                    animator.setDuration(300);
                    set.play(animator);
                    set.start();
                }
                else {
                    // The panel stays visible during the 300 ms fade out and is made INVISIBLE
                    // only at its end, so it keeps its layout space.
                    AnimatorSet set = new AnimatorSet();

                    set.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            overlayPanel.setVisibility(View.INVISIBLE);
                        }
                    });
                    ObjectAnimator animator = ObjectAnimator.ofFloat(overlayPanel, "alpha", 1, 0);
                    animator.setDuration(300);
                    set.play(animator);
                    set.start();
                }
            }
            else {
                // Without animation the visibility and alpha are set together, which onResume uses
                // to restore a consistent state at once.
                if (overlayVisible) {
                    overlayPanel.setVisibility(View.VISIBLE);
                    overlayPanel.setAlpha(1);
                }
                else {
                    overlayPanel.setVisibility(View.INVISIBLE);
                    overlayPanel.setAlpha(0);
                }
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Results arriving after pause are not delivered. Both flags are reset so the next
        // onWorkoutId/onLoaded starts new requests. The spinner positions are saved for onResume.
        chartDataFeeder.listener = null;
        loading = false;
        requested = false;

        // apply writes the positions asynchronously; onResume reads them back from the same
        // activity preferences.
        SharedPreferences.Editor editor = activityPrefs.edit();
        editor.putInt("BottomAxisSpinnerPos", bottomAxisSpinnerPos);
        editor.putInt("PaceSpeedSpinnerPos", paceSpeedSpinnerPos);
        editor.apply();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Series results are delivered only between onResume and onPause; onPause clears this
        // listener.
        chartDataFeeder.listener = this;

        // A stored 0 stays 0; any other stored value is treated as position 1. An indoor workout
        // shows the time axis again but keeps the stored choice.
        int storedBottomAxisPos = activityPrefs.getInt("BottomAxisSpinnerPos", 0);
        applyBottomAxisChoice(indoor || storedBottomAxisPos != 0);
        bottomAxisSpinnerPos = storedBottomAxisPos;

        paceSpeedSpinnerPos = activityPrefs.getInt("PaceSpeedSpinnerPos", 0);
        // A stored 0 keeps the current position; any other value forces position 1, which makes
        // the plot's setSpeed receive false.
        applyPaceSpeedChoice(paceSpeedSpinnerPos != 0);

        // Snaps the overlay to overlayVisible without a fade, since the page is just being shown.
        setOverlayVisible(false);
        // Runs after super.onResume, so isResumed is true and the heights are applied.
        updatePanelHeights();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Resetting to 0 makes the first non-zero id sent after start count as a change in
        // onWorkoutId.
        workoutId = 0;

        // The unit is stored as a string; a value that is not an integer makes parseInt throw
        // here.
        String lenUnitString = activityPrefs.getString(context.getResources().getString(R.string.KEY_UNIT_LEGTH), "0");
        unitLength = Integer.parseInt(lenUnitString);

        String weightUnitString = defaultPrefs.getString(getString(R.string.KEY_UNIT_WEIGHT), "0");
        // Only the stored weight unit "1" passes false to the plot; any other value, including the
        // default "0", passes true.
        plot.setBottomAxisNetto(!"1".equals(weightUnitString));

        // Clears state from a previous start so the next id and summary can start new loads.
        loading = false;
        requested = false;

        chartLayout.setOnTouchListener(this);

        loader.listener = this;

        // The receiver is registered here and unregistered in onStop. requestWorkoutId triggers a
        // reply that arrives through onWorkoutId.
        workoutIdReceiver.dataListener = this;
        workoutIdReceiver.settingsListener = this;
        workoutIdReceiver.register();
        // Called after register, and requestWorkoutId is called last, so the reply can reach
        // onWorkoutId.
        workoutIdReceiver.applyStoredGoal();
        workoutIdReceiver.requestWorkoutId();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Each assignment here undoes one made in onStart, so no callback reaches this fragment
        // while it is stopped.
        chartLayout.setOnTouchListener(null);
        loader.listener = null;

        workoutIdReceiver.dataListener = null;
        workoutIdReceiver.settingsListener = null;
        workoutIdReceiver.unregister();

        // Any load still running is forgotten; its result would arrive with the listeners already
        // cleared.
        loading = false;
        requested = false;
    }

    @Override
    public void onLoaded(WorkoutSummary summary) {

        workout = summary;
        // Clearing this lets a later onWorkoutId for the same id request the summary again, which
        // the reload path in onLoaded(DataSeries[], int) relies on.
        requested = false;
        indoor = SportTypes.getById(summary.sport).locationType == 1;

        // Setup waits for both a new id and a resumed fragment; if not resumed, pendingSetup stays
        // set and setup runs on the next summary.
        if (pendingSetup && isResumed()) {

            if (indoor) {
                // Indoor: the overlay fades out, one subplot is used and the time axis is forced,
                // but the saved position is restored so the user's choice is kept for outdoor
                // workouts.
                overlayVisible = false;
                setOverlayVisible(true);
                plot.setGlobal_SubplotsNumber(1);
                int storedBottomAxisPos = bottomAxisSpinnerPos;
                applyBottomAxisChoice(true);
                bottomAxisSpinnerPos = storedBottomAxisPos;
            } else {
                // Outdoor: three subplots, with both spinner choices reapplied to the plot.
                plot.setGlobal_SubplotsNumber(3);
                applyBottomAxisChoice(bottomAxisSpinnerPos != 0);
                applyPaceSpeedChoice(paceSpeedSpinnerPos != 0);
            }
            pendingSetup = false;
        }
        // Only one series request at a time. The flag is cleared in onLoaded, onPause and
        // onStop. The mode set here decides how onLoaded unpacks the result.
        if (!loading) {
            loading = true;
            reloadSeries = false;

            // Mode 1 yields one series for indoor sports and mode 2 yields three for outdoor
            // sports; both use the summary's elevation threshold and time range.
            if (indoor) {
                chartDataFeeder.mode = 1;
                chartDataFeeder.setWorkoutParams(summary.eleThreshold, summary.endTime, summary.startTime);
                chartDataFeeder.loadWorkout(summary.id);
            } else {
                chartDataFeeder.mode = 2;
                chartDataFeeder.setWorkoutParams(summary.eleThreshold, summary.endTime, summary.startTime);
                chartDataFeeder.loadWorkout(summary.id);
            }
        }
    }

    @Override
    public void onLoaded(DataSeries[] series, int mode) {
        // The workout id changed while this load ran, so its series are dropped and the current
        // id is asked for again.
        if (reloadSeries) {
            reloadSeries = false;
            loading = false;
            workoutIdReceiver.requestWorkoutId();
            return;
        }
        // A null result still refreshes the empty state from the subplots already in the plot.
        if (series != null) {
            switch (mode) {
                case 1:
                    plot.setFirstSubplot(series[0]);
                    plot.updateChart();
                    plot.invalidate();
                    break;
                case 2:
                    // The three series go to the subplots in reverse order: index 0 to the third,
                    // index 2 to the first.
                    plot.setThirdSubplot(series[0]);
                    plot.setSecondSubplot(series[1]);
                    plot.setFirstSubplot(series[2]);
                    plot.updateChart();
                    plot.invalidate();
                    break;
            }
        }
        // Same rule as in onWorkoutId: the overlay and empty view follow whether the plot now has
        // several subplots.
        if (plot.hasMultipleSubplots()) {
            overlayPanel.setVisibility(View.VISIBLE);
            hasData = true;
            emptyView.setVisibility(View.INVISIBLE);
        }
        else {
            overlayPanel.setVisibility(View.GONE);
            hasData = false;
            emptyView.setVisibility(View.VISIBLE);
        }
        // Cleared last so a summary arriving during this callback cannot start a second series
        // load.
        loading = false;
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only touches on the chart layout arrive here; consuming them depends on what the gesture
        // detector returns.
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public int getPagePosition() {
        // The page position comes from the "num" argument, 0 when absent; getArguments must not be
        // null here.
        return getArguments().getInt("num", 0);
    }

    public void updatePanelHeights()
    {
        // Before resume the header heights are skipped; onResume calls this again once the page is
        // resumed.
        if (isResumed()) {
            ViewGroup.LayoutParams params = topPanel2.getLayoutParams();
            // topPanel2 matches the host's large header height and topPanel matches its footer
            // height.
            params.height = layoutMetrics.getLargeHeaderHeight();
            topPanel2.setLayoutParams(params);

            params = topPanel.getLayoutParams();
            params.height = layoutMetrics.getFooterHeight();
            topPanel.setLayoutParams(params);
        }
    }

    /**
     * True forces position 1; false keeps the current position, so position 1 is never turned back
     * into 0 here.
     */
    public void applyBottomAxisChoice(boolean timeSeries)
    {
        if (timeSeries) {
            bottomAxisSpinnerPos = 1;
        }
        // Both the adapter highlight and the spinner are set, so the position check in
        // onItemSelected sees no change afterwards.
        bottomAxisAdapter.setSelectedPosition(bottomAxisSpinnerPos);
        bottomAxisSpinner.setSelection(bottomAxisSpinnerPos);

        if (bottomAxisSpinnerPos == 0) {
            plot.setBottomAxisTimeBase(false);
            plot.setBottomAxisLabelFormatter(new DistanceLabelFormatter(context));
        } else {
            plot.setBottomAxisTimeBase(true);
            plot.setBottomAxisLabelFormatter(new MiscHelpers());
        }
    }

    /**
     * True forces position 1; false keeps the current position, and position 0 passes true to
     * setSpeed.
     */
    public void applyPaceSpeedChoice(boolean speed)
    {
        if (speed) {
            paceSpeedSpinnerPos = 1;
        }
        paceSpeedAdapter.setSelectedPosition(paceSpeedSpinnerPos);
        paceSpeedSpinner.setSelection(paceSpeedSpinnerPos);
        plot.setSpeed(paceSpeedSpinnerPos == 0);
    }
}
