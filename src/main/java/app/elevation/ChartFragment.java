/*
 * Shows a workout's elevation chart with four readouts: distance or duration, ascent, speed or
 * pace, and heart rate. onCreate builds and styles the chart once and reads the workout id.
 * onCreateView binds the views and two spinners whose positions come from shared preferences.
 * onStart attaches the chart, registers a broadcast receiver and requests the workout summary;
 * onResult stores it, renders the readouts, sets the bottom-axis base and starts one waypoint
 * load, whose onLoaded fills the subplots. While a chart marker is dragged, the path callbacks
 * overwrite the readouts; on release, onMarker restores the summary values.
 */
package app.elevation;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.BaseBundle;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.MiscHelpers;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.broadcast.SettingsChangeListener;
import app.broadcast.ServiceEventReceiver;
import app.chart.view.DistanceLabelFormatter;
import app.chart.layers.DataSeries;
import app.workout.model.WorkoutSummary;
import app.route.listeners.PathListener;
import app.workout2.KeyCount;
import app.workout2.SelectableItemAdapter;
import app.workout2.UnitFormatter;
import app.workout2.WorkoutLoader2;
import app.workout2.WorkoutResultLoader;

import com.mivatec.R;
import com.mivatec.dataplot.DataPlotV2;
import com.mivatec.fragments.chart.ChartLayout;

public class ChartFragment extends Fragment implements AdapterView.OnItemSelectedListener, PathListener, SettingsChangeListener, WorkoutResultLoader.Listener, View.OnClickListener, WorkoutLoader2.OnLoadedListener {
    /**
     * Constant 1, written into the saved instance state under "mLastSampleRate".
     */
    public final int lastSampleRate = 1;
    /**
     * Set when onResult starts a waypoint load and cleared in every onLoaded call. While it is
     * true, onResult starts no second load and onResume issues the load again.
     */
    public boolean dataRequested;
    /**
     * Taken from getActivity in onCreate and used for strings, preferences and the formatter for
     * the rest of the fragment's life.
     */
    public FragmentActivity activity;

    public SharedPreferences prefs;
    /**
     * Turns raw workout values into display strings in the units the formatter reports, such as
     * getDistanceUnit.
     */
    public UnitFormatter formatter;
    public WorkoutResultLoader dataLoader;
    /**
     * Created once in onCreate, so it outlives view recreation. It sits inside chartContainer only
     * between onStart (addView) and onStop (removeView).
     */
    public DataPlotV2 chart;
    /**
     * Stays null until onResult runs, and onResult may also store null; _renderOverview shows
     * "---" values in that case.
     */
    public WorkoutSummary workoutData;
    /**
     * Read from the "workoutid" argument, defaulting to -1 when the key is absent. Without an
     * arguments bundle it keeps the field default 0.
     */
    public long workoutId;
    /**
     * Its listener is this fragment only between onResume and onPause, so results that arrive
     * while the fragment is paused are not received here.
     */
    public WorkoutLoader2 waypointLoader;

    public ViewGroup chartContainer;
    public TextView primaryValue;
    public TextView primaryLabel;
    public TextView secondaryValue;
    public TextView secondaryLabel;
    public TextView paceValue;
    public TextView paceLabel;
    public TextView heartRateValue;
    public TextView heartRateLabel;
    /**
     * Created in onAttach for a single action, registered in onStart, unregistered in onStop and
     * dropped in onDestroy. Its settings callbacks reach this fragment through settingsListener.
     */
    public ServiceEventReceiver unitLengthReceiver;

    // current represented state of the chart
    public int axisFormat;
    /**
     * 0 means speed and 1 means pace. It mirrors the "AXISISSPEEDPACE_KEY" preference and is also
     * used as the pace spinner position.
     */
    public int speedPaceMode;

    /**
     * The adapters keep the selected position so they can mark it. onItemSelected updates that
     * position on every selection.
     */
    public SelectableItemAdapter formatAdapter;
    public SelectableItemAdapter paceAdapter;
    public ImageView axisToggle;

    /**
     * Prepended to each saved-state key in onSaveInstanceState.
     */
    public final String keyPrefix = "";
    /**
     * Constant -1, saved under "mLastWaypointPosition".
     */
    public final int lastWaypointPosition = -1;


    /**
     * Fills the four value/label pairs. The first pair follows the chart's bottom axis: duration
     * when it is time-based, distance otherwise. The third pair follows chart.getSpeed() and
     * formats the same average evrV either as speed or as pace. With no summary, every value
     * becomes "---", but the labels still carry their units. It runs after each axis or mode
     * change and when a marker is released.
     */
    public void _renderOverview() {
        if (workoutData != null) {
            if (chart.getBottomAxisTimeBase()) {
                primaryValue.setText(formatter.formatHms(workoutData.segmentsDuration));
                primaryLabel.setText(activity.getString(R.string.he_duration));
            } else {
                primaryValue.setText(formatter.formatDistancePrecise(workoutData.distSegments, false));
                primaryLabel.setText(activity.getString(R.string.he_distance) + " (" + formatter.getDistanceUnit() + ")");
            }
            secondaryValue.setText(formatter.formatElevation(workoutData.totEleClimbing, false, false));
            secondaryLabel.setText(activity.getString(R.string.cw_ascent) + " (" + formatter.getElevationUnit() + ")");

            if (chart.getSpeed()) {
                paceValue.setText(formatter.formatSpeed(workoutData.evrV, false));
                paceLabel.setText(activity.getString(R.string.rwio_speed_avg) + " (" + formatter.getSpeedUnit() + ")");
            } else {
                paceValue.setText(formatter.formatSpeedAsPace(workoutData.evrV, false));
                paceLabel.setText(activity.getString(R.string.rwio_pace_avg) + " (" + formatter.getPaceUnit() + ")");
            }
            heartRateValue.setText(formatter.formatHeartRate(workoutData.evrHr, false));
            heartRateLabel.setText(activity.getString(R.string.he_heartRate_avg) + " (" + activity.getString(R.string.lp_unit_heartrate) + ")");

        } else {
            if (chart.getBottomAxisTimeBase()) {
                primaryValue.setText("---");
                primaryLabel.setText(activity.getString(R.string.he_duration));
            } else {
                primaryValue.setText("---");
                primaryLabel.setText(activity.getString(R.string.he_distance) + " (" + formatter.getDistanceUnit() + ")");
            }
            secondaryValue.setText("---");
            secondaryLabel.setText(activity.getString(R.string.cw_ascent) + " (" + formatter.getElevationUnit() + ")");

            if (chart.getSpeed()) {
                paceValue.setText("---");
                paceLabel.setText(activity.getString(R.string.rwio_speed_avg) + " (" + formatter.getSpeedUnit() + ")");
            } else {
                paceValue.setText("---");
                paceLabel.setText(activity.getString(R.string.rwio_pace_avg) + " (" + formatter.getPaceUnit() + ")");
            }
            heartRateValue.setText("---");
            heartRateLabel.setText(activity.getString(R.string.he_heartRate_avg) + " (" + activity.getString(R.string.lp_unit_heartrate) + ")");

        }
    }

    /**
     * Does nothing once the fragment is detached, because views, activity strings and the chart's
     * host may then be gone.
     */
    @Override
    public void onResult(WorkoutSummary data) {
        if (isAdded()) {
            workoutData = data;

            _renderOverview();


            // initial setting of timebase
            if (axisFormat == 0) {
                // axisFormat 0 gives a distance axis labelled by DistanceLabelFormatter. Any other
                // value, such as 1 from the spinner, gives a time axis labelled by MiscHelpers.
                // The choice matches onItemSelected.
                chart.setBottomAxisTimeBase(false);
                chart.setBottomAxisLabelFormatter(new DistanceLabelFormatter(activity));
            } else {
                chart.setBottomAxisTimeBase(true);
                chart.setBottomAxisLabelFormatter(new MiscHelpers());
            }
            chart.invalidate();

            _renderOverview();

            // load the waypoints for the chart if not already requested
            if (!dataRequested) {
                dataRequested = true;
                // The mode is set before loadWorkout. The summary totals go to the loader only
                // when a summary exists; with a null summary the load starts without them.
                waypointLoader.mode = 2;
                if (workoutData != null)
                    waypointLoader.setWorkoutParams(workoutData.distSegments, workoutData.overallDuration, workoutData.segmentsDuration);
                waypointLoader.loadWorkout(workoutId);
            }
        }
    }

    /**
     * The receiver is created here so that it exists before onStart registers it. Routing
     * settingsListener to this fragment delivers onCountdownChanged and the other setting
     * callbacks.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        unitLengthReceiver = new ServiceEventReceiver(context, new String[]{"BC_SEND_PREFUNITLENGHT"});
        unitLengthReceiver.settingsListener = this;
    }

    /**
     * The toggle flips the chart's bottom-axis netto flag, redraws, swaps the icon and stores the
     * new flag under "AXISISNETTO_KEY". onStart sets the flag from pref_defaultchart_key instead.
     */
    @Override
    public void onClick(View v) {
        switch ((v.getId())) {
            case R.id.cw_chartDetailsViewChart_toggle1:
                boolean isNetto = !chart.getBottomAxisNetto();
                chart.setBottomAxisNetto(isNetto);
                chart.invalidate();
                if (isNetto) {
                    axisToggle.setImageResource(R.drawable.ic_gesture_netto_arrow1);
                } else {
                    axisToggle.setImageResource(R.drawable.ic_gesture_brutto_arrow2);
                }
                SharedPreferences.Editor prefEditor = prefs.edit();
                prefEditor.putBoolean("AXISISNETTO_KEY", isNetto);
                prefEditor.apply();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity is captured first because the formatter, the preferences and the chart
        // constructor all need a context.
        activity = getActivity();
        formatter = new UnitFormatter(activity);
        dataLoader = new WorkoutResultLoader();
        dataLoader.listener = this;

        prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        chart = new DataPlotV2(getActivity());
        // ------------------------------------------------------
        // GLOBAL OVERRIDES
        chart.setBottomAxis_LabelAngle(0);
        chart.setBottomAxis_ShowLables(true);
        chart.setBottomAxis_ShowTicks(true);
        chart.setBottomAxisFontColor(this.getResources().getColor(R.color.layout2color2st));
        chart.setGlobal_Backgroundcolor(this.getResources().getColor(R.color.layout2color2));
        chart.setGlobal_AxisLineColor(this.getResources().getColor(R.color.layout2color2st));
        chart.setGlobal_OnClickAxis(true);
        chart.setGlobal_TickLineColor(this.getResources().getColor(R.color.layout2color2st));
        chart.setGlobal_AxisLineWidth(1);
        chart.setGlobal_FontSizeLabels(14);
        chart.setGlobal_FontSizeTitle(15);
        chart.setGlobal_GridLineWidth(1);
        chart.setGlobal_TickLineWidth(1);

        // The styling setters run before initPreview so the preview starts with these colours and
        // sizes.
        chart.initPreview();

        // Registers this fragment as the chart's value callback, which is how the marker and
        // path-data methods below get called.
        chart.setDataValueCallback(this);

        // series are created here but not attached to the chart
        new ElevationChart(getActivity(), 10000);
        new ElevationChart3(getActivity(), 10000);
        new ElevationChart2(getActivity(), 10000);

        // Only the workout id comes from the arguments; saved instance state is never read here.
        BaseBundle b = this.getArguments();
        if (b != null)
        {
            workoutId = b.getLong("workoutid", -1L);
        }
        waypointLoader = new WorkoutLoader2(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The root is inflated without attaching to the container, as Fragment.onCreateView
        // requires; the framework adds it later.
        final View root = inflater.inflate(R.layout.chartdetailsviewchart_v, container, false);

        chartContainer = root.findViewById(R.id.cw_chartDetailsViewChart_chartcontainer1);

        HorizontalScrollView chartScrollView = root.findViewById(R.id.cw_chartDetailsViewChart_sv1);
        ChartLayout chartLayout = root.findViewById(R.id.cw_chartDetailsView_sensor_chartlayout1);
        // The ChartLayout gets the shared chart and its horizontal scroll view so it can work with
        // both.
        chartLayout.plot = chart;
        chartLayout.scrollView = chartScrollView;

        // The stored value is used directly as a spinner position. This works only because each
        // KeyCount count equals its index: 0 is distance, 1 is duration.
        axisFormat = prefs.getInt("AXISFORMAT_KEY", 0);
        KeyCount[] elevationOptions = new KeyCount[]{
                new KeyCount(activity.getString(R.string.cv_distance), 0),
                new KeyCount(activity.getString(R.string.he_duration), 1)
        };

        Spinner spinner = root.findViewById(R.id.cw_chartdetailx2);
        formatAdapter = new SelectableItemAdapter(getActivity(), R.layout.adapter_itemtitle_1,
                elevationOptions, true);
        formatAdapter.setDropDownViewResource(R.layout.adapter_dropdownitemtitle_1);
        spinner.setAdapter(formatAdapter);
        // The listener is set before setSelection, so restoring the stored position goes through
        // onItemSelected and its preference and axis logic.
        spinner.setOnItemSelectedListener(this);
        spinner.setSelection(axisFormat);

        // Used as the pace spinner position by the same rule: count 0 is speed, 1 is pace.
        speedPaceMode = prefs.getInt("AXISISSPEEDPACE_KEY", 0);
        KeyCount[] paceOptions = new KeyCount[]{
                new KeyCount(activity.getString(R.string.cw_speed), 0),
                new KeyCount(activity.getString(R.string.cw_pace), 1)
        };

        Spinner paceSpinner = root.findViewById(R.id.cw_chartdetailx3);
        paceAdapter = new SelectableItemAdapter(getActivity(),
                R.layout.adapter_itemtitle_1, paceOptions, true);
        paceAdapter.setDropDownViewResource(R.layout.adapter_dropdownitemtitle_1);
        paceSpinner.setAdapter(paceAdapter);
        paceSpinner.setOnItemSelectedListener(this);
        paceSpinner.setSelection(speedPaceMode);

        primaryValue = root.findViewById(R.id.cw_chartdetailx2_a);
        primaryLabel = root.findViewById(R.id.cw_chartdetailx2_a1);
        secondaryValue = root.findViewById(R.id.cw_chartdetailx2_b);
        secondaryLabel = root.findViewById(R.id.cw_chartdetailx2_b1);
        paceValue = root.findViewById(R.id.cw_chartdetailx3_a);
        paceLabel = root.findViewById(R.id.cw_chartdetailx3_a1);
        heartRateValue = root.findViewById(R.id.cw_chartdetailx4_a);
        heartRateLabel = root.findViewById(R.id.cw_chartdetailx4_a1);

        axisToggle = root.findViewById(R.id.cw_chartDetailsViewChart_toggle1);
        axisToggle.setOnClickListener(this);
        // The toggle starts invisible, and nothing in this class makes it visible again.
        axisToggle.setVisibility(View.INVISIBLE);
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The listener is cleared before the reference is dropped, so the receiver keeps no link
        // back to the destroyed fragment.
        unitLengthReceiver.settingsListener = null;
        unitLengthReceiver = null;
    }

    /**
     * Both spinners share this handler, told apart by the parent's view id. An unknown id falls
     * through without effect.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.cw_chartdetailx2:
                // Without a KeyCount tag the stored format and the axis stay unchanged. The chart
                // is still redrawn and the adapter still marks the new position.
                if (view != null && view.getTag() != null && view.getTag() instanceof KeyCount) {
                    // The tag's count becomes the new format. For example, picking duration yields
                    // 1, which is stored under "AXISFORMAT_KEY", switches the chart to a time
                    // base, and makes the next onCreateView select position 1.
                    axisFormat = ((KeyCount) (view.getTag())).count;
                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    prefsEditor.putInt("AXISFORMAT_KEY", axisFormat);
                    prefsEditor.apply();

                    if (axisFormat == 0) {
                        chart.setBottomAxisTimeBase(false);
                        chart.setBottomAxisLabelFormatter(new DistanceLabelFormatter(activity));
                    } else {
                        chart.setBottomAxisTimeBase(true);
                        chart.setBottomAxisLabelFormatter(new MiscHelpers());
                    }

                }
                chart.invalidate();
                _renderOverview();
                formatAdapter.setSelectedPosition(position);
                break;
            case R.id.cw_chartdetailx3:
                if (view != null && view.getTag() != null && view.getTag() instanceof KeyCount) {
                    speedPaceMode = ((KeyCount) (view.getTag())).count;
                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    prefsEditor.putInt("AXISISSPEEDPACE_KEY", speedPaceMode);
                    prefsEditor.apply();
                    // Count 0 turns speed on and any other count selects pace. _renderOverview
                    // then reads the flag back through chart.getSpeed().
                    if (speedPaceMode == 0) {
                        chart.setSpeed(true);
                    } else {
                        chart.setSpeed(false);
                    }
                } else {
                    // With no KeyCount tag, the chart falls back to speed, but speedPaceMode and
                    // the stored preference keep their old values.
                    chart.setSpeed(true);
                }
                chart.invalidate();
                _renderOverview();
                paceAdapter.setSelectedPosition(position);
                break;
        }
    }

    /**
     * Order 1 expects at least one series, which goes into the first subplot. Order 2 expects at
     * least three, placed in reverse: result[0] becomes the third subplot and result[2] the first.
     * A null result or any other order leaves the chart untouched.
     */
    @Override
    public void onLoaded(DataSeries[] result, int order) {
        if (result != null) {
            switch (order) {
                case 1:
                    chart.setFirstSubplot(result[0]);
                    chart.updateChart();
                    chart.invalidate();
                    dataRequested = false;
                    break;
                case 2:
                    chart.setThirdSubplot(result[0]);
                    chart.setSecondSubplot(result[1]);
                    chart.setFirstSubplot(result[2]);
                    chart.updateChart();
                    chart.invalidate();
                    dataRequested = false;
                    break;
            }
        }
        // Cleared in every case, including null or unknown results, so onResume does not reload
        // and a later onResult may request again.
        dataRequested = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaching here pairs with onResume, so loader results are not delivered to this fragment
        // while it is paused.
        waypointLoader.listener = null;
    }

    /**
     * The value is a position on the bottom axis. On a time base it is truncated to a long before
     * formatHms, so 125.9 shows as 125. Otherwise it is shown as a precise distance. Releasing the
     * marker restores all summary readouts.
     */
    @Override
    public void onMarker(double value, boolean dragging) {
        if (!dragging) {
            // reset view to orig
            _renderOverview();
        } else {
            // update from drawn path
            if (chart.getBottomAxisTimeBase()) {
                primaryValue.setText(formatter.formatHms((long) value));
                primaryLabel.setText(activity.getString(R.string.he_duration));
            } else {
                primaryValue.setText(formatter.formatDistancePrecise(value, false));
                primaryLabel.setText(activity.getString(R.string.cv_distance) + " (" + formatter.getDistanceUnit() + ")");
            }
        }
    }

    @Override
	public void onResume() {
        super.onResume();
        // The listener is reattached before any repeated load, so that load's result reaches
        // onLoaded.
        waypointLoader.listener = this;
        // a waypoint load still pending from before the pause may have lost its result
        if (dataRequested)
            waypointLoader.loadWorkout(workoutId);
	}

    @Override
	public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
	    // All three saved values are constants: 0, lastSampleRate (1) and lastWaypointPosition
	    // (-1).
	    outState.putInt(keyPrefix + "mLastNumberLoadedWaypoints", 0);
	    outState.putInt(keyPrefix + "mLastSampleRate", lastSampleRate);
	    outState.putInt(keyPrefix + "mLastWaypointPosition", lastWaypointPosition);
	}

    @Override
	public void onStart() {
        super.onStart();

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The chart is added with MATCH_PARENT sizes. A view can have only one parent, so the
        // removeView in onStop is needed before the next onStart can add it again.
        chartContainer.addView(chart, params);

        // the unit system is parsed but its value is not used here
        Integer.parseInt(prefs.getString(activity.getResources().getString(R.string.settings_unitsystem_key), "0"));

        // Only the string "1" clears the netto flag. Any other value, including the default "0"
        // when the key is missing, sets it.
        String unit = prefs.getString(getString(R.string.pref_defaultchart_key), "0");
        if (unit.equals("1")) {
            chart.setBottomAxisNetto(false);
        } else {
            chart.setBottomAxisNetto(true);
        }

        unitLengthReceiver.register();

        // The summary is requested on every start, so returning to the fragment reloads it and
        // onResult renders it again.
        dataLoader.load(workoutId, activity, 0);

        unitLengthReceiver.checkConnectivity();
	}

    @Override
	public void onStop() {
        super.onStop();

        // This undoes onStart in reverse. Removing the chart lets the same instance be added to a
        // new container later.
        chartContainer.removeView(chart);

        unitLengthReceiver.unregister();
	}

    /**
     * Load progress does not change this view.
     */
    @Override
    public void onProgress2(int percent) {
    }

    /**
     * The broadcast value is passed to the chart's unit length and redrawn, but only while the
     * fragment is added.
     */
    @Override
    public void onCountdownChanged(int countdown) {
        if (isAdded()) {
            chart.setUnitLength(countdown);
            chart.invalidate();
        }
    }

    /**
     * These setting notifications leave the chart and readouts unchanged.
     */
    @Override
    public void onProxyChanged() {
    }

    @Override
    public void onEnergyStoreChanged() {
    }

    @Override
    public void onVo2maxChanged() {
    }

    @Override
    public void onDistanceUnitChanged() {

    }

    /**
     * When dragging is false nothing happens here; onMarker's release path re-renders every
     * readout instead.
     */
    @Override
    public void onSpeedPaceData(double[] pathMarker, boolean speedBased, boolean dragging) {
        // pathMarker[1] holds the value, so the array needs at least two entries. A negative value
        // counts as missing and shows "---". speedBased chooses speed or pace formatting.
        if (dragging) {

            // update from drawn path
            if (pathMarker != null && pathMarker[1] >= 0.0d) {

                if (speedBased) {
                    paceValue.setText(formatter.formatSpeed(pathMarker[1], false));
                    paceLabel.setText(activity.getString(R.string.cw_speed) + " (" + formatter.getSpeedUnit() + ")");
                } else {
                    paceValue.setText(formatter.formatSpeedAsPace(pathMarker[1], false));
                    paceLabel.setText(activity.getString(R.string.cw_pace) + " (" + formatter.getPaceUnit() + ")");
                }

            } else {
                if (speedBased) {
                    paceValue.setText("---");
                    paceLabel.setText(activity.getString(R.string.cw_speed) + " (" + formatter.getSpeedUnit() + ")");
                } else {
                    paceValue.setText("---");
                    paceLabel.setText(activity.getString(R.string.cw_pace) + " (" + formatter.getPaceUnit() + ")");
                }
            }
        }
    }

    /**
     * pathMarker[1] is the value, so the array needs at least two entries; a negative value counts
     * as missing. While dragging, the label changes from the average heart rate to the current
     * one, and _renderOverview restores it.
     */
    @Override
    public void onHeartrateData(double[] pathMarker, boolean dragging) {
        if (dragging) {
            if (pathMarker != null && pathMarker[1] >= 0.0d) {
                heartRateValue.setText(formatter.formatHeartRate(pathMarker[1], false));
            } else {

                heartRateValue.setText("---");
            }
            heartRateLabel.setText(activity.getString(R.string.cw_heartrate) + " (" + activity.getString(R.string.lp_unit_heartrate) + ")");

        }
    }

    /**
     * Unlike the speed and heart-rate handlers, any non-null marker value is formatted, negatives
     * included; only a null array shows "---". While dragging, the label changes from ascent to
     * elevation.
     */
    @Override
    public void onElevationData(double[] pathMarker, boolean dragging) {
        if (dragging) {
            if (pathMarker != null) {
                secondaryValue.setText(formatter.formatElevation(pathMarker[1], false, false));
            } else {
                secondaryValue.setText("---");
            }
            secondaryLabel.setText(activity.getString(R.string.cw_elevation) + " (" + formatter.getElevationUnit() + ")");
        }
    }

    /**
     * Losing the selection keeps the current axis and speed/pace modes.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onShowEnergyManagerWarning(boolean showWarning) {

    }

    /**
     * A sport change does not alter this chart.
     */
    @Override
    public void onSportChanged(int sportType) {

    }
}
