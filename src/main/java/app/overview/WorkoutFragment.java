/*
 * Shows one workout chosen by id: a header with duration, heart rate, energy and sport, a
 * SummaryAdapter list, and a DataPlotV2 chart built from an ElevationChart2. onStart attaches the
 * listeners and starts WorkoutResultLoader; onResult fills the header and list, records whether
 * GPS data exists, and requests chart data from WorkoutLoader2 at most once until the request is
 * reset. Chart loading clears the tracker in onLoadStarted, appends points in onPointLoaded and
 * hands the tracker to the plot in onLoadFinished. onResume loads route thumbnails, which rebuild
 * the list, and onStop detaches every listener.
 */
package app.overview;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.MiscHelpers;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.chart.layers.DataSeries;
import app.dialog.ItemListDialogFragment;
import app.elevation.ElevationChart2;
import app.route.listeners.PathListener;
import androidx.fragment.app.FragmentTransaction;
import app.util.StringUtils2;
import app.workout.model.WorkoutSegment;
import app.workout.model.WorkoutSummary;
import app.workout2.SportTypes;
import app.workout2.ThumbnailLoader;
import app.workout2.TrackPointLoader;
import app.workout2.UnitFormatter;
import app.workout2.WorkoutLoader2;
import app.workout2.WorkoutResultLoader;

import com.mivatec.R;
import com.mivatec.dataplot.DataPlotV2;
import com.mivatec.fragments.chart.ChartLayout;

import java.util.ArrayList;

public class WorkoutFragment extends Fragment implements TrackPointLoader.TrackPointListener, WorkoutResultLoader.Listener, PathListener, WorkoutLoader2.OnLoadedListener, ThumbnailLoader.Listener, SummaryAdapter.SummaryListener {
    public DataPlotV2 plot;
    public WorkoutLoader2 workoutLoader;
    public ChartLayout chartLayout;
    public SummaryAdapter adapter;
    public WorkoutSummary workout;
    public WorkoutResultLoader loader;
    /**
     * Set from the "workoutid" argument, -1 when the key is absent; without arguments it stays 0.
     */
    public long workoutId;
    public SharedPreferences prefs;
    public ElevationChart2 tracker;
    public ViewGroup legendContainer;
    public TextView distanceText,sportText,notesText,speedLabel,avgLabel,durationText,speedText,durationLabel;
    public FragmentActivity activity;
    public UnitFormatter formatter;
    public ThumbnailLoader thumbnailLoader;
    public ThumbnailLoader.Thumbnail[] routes;
    /**
     * True when the summary reports GPS points above zero; updateChartVisibility shows or hides
     * the chart from it.
     */
    public boolean hasData;


    @Override
    public void onElevationData(double[] points, boolean dragging) {

    }

    @Override
    public void onSpeedPaceData(double[] points, boolean speedBased, boolean dragging) {

    }

    @Override
    public void onProgress2(int value) {

    }

    @Override
    public void onPointLoaded(WorkoutSegment segment){

        // Loader callbacks can arrive after the fragment is detached, so they are dropped when it
        // is not added.
        if (!isAdded())
            return;

        ElevationChart2 elevationPlot = tracker;

        if (segment != null) {
            // Slots: 0 duration, 1 distance, 2 segment, 3 heart rate, 4 and 5 the origin after
            // this point; range holds the previous point's array.
            double[] fill = new double[6];
            fill[0] = segment.duration;
            fill[1] = segment.distance;
            fill[2] = segment.segment;
            fill[3] = segment.heartRate;
            double[] range = elevationPlot.range;
            if (range != null) {
                double step = range[2];
                double step1 = segment.segment;
                double threshold = 0.1;
                // not past the previous point's segment: move the origin by the change since that point
                if (step + threshold >= step1){
                    elevationPlot.originX = fill[0] - range[0] + elevationPlot.originX;
                    elevationPlot.originY = fill[1] - range[1] + elevationPlot.originY;
                }
            }
            // The origin is written into the array only after any adjustment, so each point
            // carries the running origin and becomes the reference for the next one.
            elevationPlot.range = fill;
            fill[4] = elevationPlot.originX;
            fill[5] = elevationPlot.originY;
            elevationPlot.addPendingData(fill);

        }
    }

    /**
     * Keeps onResult from starting a second chart load while one is pending; onLoaded and onStop
     * clear it.
     */
    public boolean chartRequested = false;

    @Override
    public void onMarker(double value, final boolean dragging) {
        // false restores the summary header, and true shows the value as a duration.
        if (!dragging) {
            updateSummaryViews();
        } else {
            TextView txtDuration = this.durationText;
            long duration = (long) value;
            txtDuration.setText(UnitFormatter.formatHms(duration));
            durationLabel.setText(this.activity.getString(R.string.lbl_w_duration));
        }
    }

    @Override
    public void onHeartrateData(double[] points, boolean dragging)
    {
        // Only a drag updates the header, showing the second value of points as heart rate; when
        // the drag ends, onMarker with false restores the summary values.
        if (dragging) {
            if (points != null) {
                distanceText.setText(this.formatter.formatHeartRate(points[1], false));
            } else {
                distanceText.setText("---");
            }
            speedLabel.setText(this.activity.getString(R.string.lbl_speedandfrequency) + " (" + this.activity.getString(R.string.uni_bpm) + ")");
        }
    }

    @Override
    public void onLoaded(DataSeries[] series, int width) {
        // Only a width of 1 puts the first series on the plot, but the request flag is cleared
        // either way so a later result can request again.
        if (series != null && width == 1) {
            this.plot.setFirstSubplot(series[0]);
            this.plot.updateChart();
            this.plot.invalidate();
            this.chartRequested = false;
        }
        this.chartRequested = false;
    }

    @Override
    public void onLoadStarted() {
        if (!isAdded())
            return;

        tracker.clearData();
    }

    @Override
    public void onLoadFinished() {
        if (!isAdded())
            return;

        plot.setUnitLength(0);
        plot.setFirstSubplot(tracker);
        plot.refresh();
        plot.invalidate();
    }


    @Override
    public void onResult(WorkoutSummary workout) {

        if (isAdded() && workout != null) {
            this.workout = workout;
            // Set before the views update so updateChartVisibility below already sees the new
            // value.
            this.hasData = (workout.gps > 0);

            synchronized (this) {
                updateSummaryViews();
                // routes stays null until thumbnails arrive; the route row then shows "---" until
                // onThumbnailsLoaded rebuilds the list.
                adapter.setWorkout(workout, routes);
            }
            if (!this.chartRequested) {
                this.chartRequested = true;
                WorkoutLoader2 workoutLoader = this.workoutLoader;
                // Mode and workout parameters (total distance, end and start time) are set before
                // loadWorkout so the load uses this workout.
                workoutLoader.mode = 1;
                workoutLoader.setWorkoutParams(workout.totDist, workout.endTime, workout.startTime);
                this.workoutLoader.loadWorkout(workoutId);
            }
            this.updateChartVisibility();
        }
    }

    @Override
    public void onThumbnailsLoaded(ThumbnailLoader.Thumbnail[] thumbnails) {
        routes = thumbnails;
        // If the summary has not arrived yet, setWorkout returns at its null check; the saved
        // routes are then used by onResult.
        adapter.setWorkout(workout, thumbnails);
    }


    /**
     * Fills the header from the summary; the field names do not match their use here: distanceText
     * shows average heart rate, speedText energy, and durationText the segments duration. Marker
     * callbacks overwrite these while dragging, and this method restores them.
     */
    public void updateSummaryViews() {

        WorkoutSummary w = workout;

        if (w != null) {
            durationText.setText(UnitFormatter.formatHms(w.segmentsDuration));
            durationLabel.setText(activity.getString(R.string.lbl_w_duration));
            distanceText.setText(formatter.formatHeartRate(w.evrHr, false));

            String avgHrString = (activity.getString(R.string.lbl_heart_rate) + " (" + activity.getString(R.string.uni_bpm) + ")");
            speedLabel.setText(avgHrString);

            if (w.hasEnergy) {
                speedText.setText(formatter.formatEnergy(w.energy, false));
            } else {
                speedText.setText("---");
            }

            String energyCom = activity.getResources().getString(R.string.lbl_w_energy) + " (" + formatter.getEnergyUnit() + ")";

            avgLabel.setText(energyCom);

            // Set sport type
            String sportString = activity.getString(SportTypes.getById(w.sport).nameRes) + ",";
            sportText.setText(sportString);
            notesText.setText(w.note);
        }
    }



    @Override
    public void onItemClick(SummaryAdapter.RowItem item) {

    }

    @Override
    public void showDialog(ThumbnailLoader.Thumbnail[] thumbnailArr) {
        // Any earlier "dialog" fragment is removed in the same transaction so only one is shown,
        // and adding to the back stack lets Back close it.
        FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");

        if (prev != null) {
            transaction.remove(prev);
        }

        transaction.addToBackStack(null);

        ItemListDialogFragment dialog = ItemListDialogFragment.newInstance();
        dialog.items = thumbnailArr;
        dialog.show(transaction, "dialog");

    }

    @Override
    public void onCreate(Bundle savedBundle) {
        super.onCreate(savedBundle);
        setHasOptionsMenu(true);
        activity = getActivity();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        formatter = new UnitFormatter(activity.getApplicationContext());
        loader = new WorkoutResultLoader();
        workoutLoader = new WorkoutLoader2(activity);
        tracker = new ElevationChart2(getActivity(), 10000);

        Bundle args = getArguments();
        if (args != null) {
            // The default of -1 applies only when the arguments lack the key.
            workoutId = args.getLong("workoutid", -1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedBundle) {

        final View v = inflater.inflate(R.layout.list_item101, container, false);
        final ListView list = (ListView) v.findViewById(R.id.list);

        sportText = (TextView) v.findViewById(R.id.sport_text);
        notesText = (TextView) v.findViewById(R.id.notes_text);
        distanceText = (TextView) v.findViewById(R.id.distance_text);
        speedLabel = (TextView) v.findViewById(R.id.txt_speed_lbl);
        durationText = (TextView) v.findViewById(R.id.ascent_text);
        durationLabel = (TextView) v.findViewById(R.id.ascent_label);
        speedText = (TextView) v.findViewById(R.id.speed_text);
        avgLabel = (TextView) v.findViewById(R.id.txt_avg_lbl);

        // The adapter starts empty; rows appear once onResult calls setWorkout.
        adapter = new SummaryAdapter(getActivity(), new ArrayList<>());
        adapter.listener = this;
        list.setAdapter(adapter);

        chartLayout = (ChartLayout) v.findViewById(R.id.chart_holder);
        final ViewGroup plotContainer = (ViewGroup) v.findViewById(R.id.plot_container);
        plot = (DataPlotV2) v.findViewById(R.id.plot);
        plot.setBottomAxisTimeBase(true);
        plot.setBottomAxisLabelFormatter(new MiscHelpers());
        // The fragment itself receives the plot's value callbacks.
        plot.setDataValueCallback(this);

        HorizontalScrollView sv = (HorizontalScrollView) v.findViewById(R.id.scroll_container);
        chartLayout.plot = plot;
        chartLayout.scrollView = sv;
        legendContainer = (ViewGroup) v.findViewById(R.id.legend_container);

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the listener keeps adapter clicks from reaching the fragment after its views
        // are gone.
        adapter.listener = null;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final boolean ret = super.onOptionsItemSelected(item);

        item.getItemId();

        return ret;

    }

    @Override
    public void onResume() {
        super.onResume();
        // onStart runs before this method, so thumbnailLoader exists by the time it is loaded here.
        updateChartVisibility();
        // Every resume loads the thumbnails again, and each load that reports back rebuilds the
        // list.
        thumbnailLoader.load(workoutId, activity);
    }



    @Override
    public void onStart() {

        super.onStart();

        // Only the stored value "1" turns netto off; any other value, including the default "0",
        // turns it on.
        if (this.prefs.getString(getString(R.string.pa_chart_distance), "0").equals("1")) {
            plot.setBottomAxisNetto(false);
        } else {
            plot.setBottomAxisNetto(true);
        }


        loader.listener = this;
        loader.load(workoutId, activity.getApplicationContext(), 0);

        workoutLoader.listener = this;

        // A new ThumbnailLoader is made on each start; onResume depends on it existing.
        thumbnailLoader = new ThumbnailLoader();
        thumbnailLoader.listener = this;
    }


    @Override
    public void onStop() {

        super.onStop();
        // Clearing the listeners stops loads that finish after the fragment stops from being
        // delivered, and resetting the flag lets the next onResult request the chart again.
        workoutLoader.listener = null;
        loader.listener = null;
        thumbnailLoader.listener = null;
        chartRequested = false;

    }


    public void updateChartVisibility() {

        if (hasData) {
            chartLayout.setVisibility(View.VISIBLE);
            legendContainer.setVisibility(View.VISIBLE);
        } else {
            chartLayout.setVisibility(View.GONE);
            // The legend becomes INVISIBLE rather than GONE, so it keeps its space while the chart
            // collapses.
            legendContainer.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
