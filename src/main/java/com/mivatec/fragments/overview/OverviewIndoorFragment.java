/*
 * Shows a summary of an indoor workout: sport and title, duration, average heart rate and energy,
 * a details list filled by OverviewFragmentDetailsAdapter, and a heart-rate chart. onCreate reads
 * the workout id from the arguments. onStart registers this fragment as the callback of a header
 * loader and a sensor-data loader and starts both for that id, and onStop cancels the sensor load
 * and detaches both callbacks. The header callback fills the summary views and the list and sets
 * mHasHeartrate, which controls chart visibility. Datapoint callbacks collect heart-rate samples
 * in mHeartrateSeries and bind it to the plot when loading finishes. Touches on the plot swap the
 * summary values for values at the selected point and restore the workout totals when selection
 * ends.
 */
package com.mivatec.fragments.overview;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsarix.db.MatDbDatapoint;
import com.jalsarix.db.MatDbWorkoutHeader;
import com.jalsarix.global.types.UnitLength;
import com.mivatec.R;
import com.mivatec.dataplot.DataPlotV2;
import com.mivatec.dataplot.touch.DataValueCallback;
import com.mivatec.fragments.chart.ChartLayout;
import com.mivatec.fragments.chart.HeartrateSeries;
import com.mivatec.fragments.chart.formater.TimeAxisLabelFormater;
import com.mivatec.utils.LoadWorkoutHeaderWithContentProvider;
import com.mivatec.utils.LoadWorkoutSensorDataWithContentProvider;
import com.mivatec.utils.Sports;
import com.mivatec.utils.WorkoutFormater;

import java.util.ArrayList;

public class OverviewIndoorFragment extends Fragment implements LoadWorkoutSensorDataWithContentProvider.LoadWorkoutSensorDataWithContentProviderCallback, LoadWorkoutHeaderWithContentProvider.ICallback, DataValueCallback {

	private static final boolean DEBUG = false;
	private static final String TAG = "OverviewIndoorFragment";

	private String mPreferencesId = TAG;

	private Context mContext;

	private LoadWorkoutSensorDataWithContentProvider mLoadWorkoutSensorDataWithContentProvider;
	private LoadWorkoutHeaderWithContentProvider mLoadWorkoutHeaderWithContentProvider;
	private WorkoutFormater mWorkoutFormater;
	private SharedPreferences mSharedPreferences;
	/**
	 * Last header delivered by the header loader. It stays null until the first load, and
	 * updateWorkoutValues does nothing while it is null.
	 */
	private MatDbWorkoutHeader mWorkoutHeader;

	private TextView mSportTextView;
	private TextView mTitleTextView;

	private TextView mHeartrateValueTextView;
	private TextView mHeartrateDescriptionTextView;

	private TextView mDurationValueTextView;
	private TextView mDurationDescriptionTextView;

	private TextView mEnergyValueTextView;
	private TextView mEnergyDescriptionTextView;

	private ChartLayout mChartLayout;
	private DataPlotV2 mDataPlotV2;
	private ViewGroup mHeartrateRelativeLayout;

	/**
	 * Set from the loaded header and read by updateVisibility. It is false before any header
	 * arrives, so the chart starts hidden.
	 */
	private boolean mHasHeartrate;

	/**
	 * Collects datapoints from the sensor loader between onClearDatapoints and onDatapointsDone.
	 */
	private HeartrateSeries mHeartrateSeries;

	private OverviewFragmentDetailsAdapter mOverviewFragmentDetailsAdapter;

	/**
	 * Workout id passed to both loaders in onStart. It is 0 when there are no arguments and -1
	 * when the arguments lack "workoutid".
	 */
	private long mLastWorkoutId;

	public void setPreferencesId(String preferencesId) {
		mPreferencesId = preferencesId;
	}

	/**
	 * Stores only "num", which getShownIndex reads back. It does not set "workoutid".
	 */
	public static OverviewIndoorFragment newInstance(int num) {
		OverviewIndoorFragment f = new OverviewIndoorFragment();

		// Supply num input as an argument.
		Bundle args = new Bundle();
		args.putInt("num", num);
		f.setArguments(args);

		return f;
	}

	/**
	 * @return Current index (default: 0)
	 */
	public int getShownIndex() {
		// Requires arguments to be set; returns 0 when "num" is absent.
		return this.getArguments().getInt("num", 0);
	}

	@Override
	public void onAttach(Context context) {
		// This is called when the Fragment is attached to its parent Activity
		super.onAttach(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// This is called when the Fragment is first created
		super.onCreate(savedInstanceState);

		// set here so we get the onCreateOptionsMenu callback
		this.setHasOptionsMenu(true);

		// The fragment is not retained across configuration changes, so onCreate runs again and
		// builds fresh loaders and a fresh series.
		this.setRetainInstance(false);

		// Application context, used for strings, preferences and the formatter, so these do not
		// hold on to the Activity.
		mContext = this.getActivity().getApplicationContext();
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		mWorkoutFormater = new WorkoutFormater(mContext);

		mLoadWorkoutHeaderWithContentProvider = new LoadWorkoutHeaderWithContentProvider();
		mLoadWorkoutSensorDataWithContentProvider = new LoadWorkoutSensorDataWithContentProvider();

		mHeartrateSeries = new HeartrateSeries(this.getActivity());

		final Bundle args = this.getArguments();
		if(args != null){
			mLastWorkoutId = args.getLong("workoutid", -1);
		}

	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// This is called when it's time for the the Fragment to draw its UI for the first time
		View view = inflater.inflate(R.layout.overview_indoor_fragment, container, false);

		final ListView listView = (ListView) view.findViewById(R.id.overviewFragment_listView);

		mSportTextView = (TextView) view.findViewById(R.id.overview_details_sport_textView);
		mTitleTextView = (TextView) view.findViewById(R.id.overview_details_title_textView);

		mHeartrateValueTextView = (TextView) view.findViewById(R.id.share_distance_value_textView);
		mHeartrateDescriptionTextView = (TextView) view.findViewById(R.id.overviewFragment_heartrate_description_textView);

		mDurationValueTextView = (TextView) view.findViewById(R.id.share_duration_value_textView);
		mDurationDescriptionTextView = (TextView) view.findViewById(R.id.overviewFragment_duration_description_textView);

		mEnergyValueTextView = (TextView) view.findViewById(R.id.share_energy_value_textView);
		mEnergyDescriptionTextView = (TextView) view.findViewById(R.id.overviewFragment_energy_description_textView);

		// The adapter starts with an empty list. Rows appear only when onFinshedLoadWorkoutHeader
		// passes a header to it.
		mOverviewFragmentDetailsAdapter = new OverviewFragmentDetailsAdapter(this.getActivity(), R.layout.overview_details_row, new ArrayList<>());
		listView.setAdapter(mOverviewFragmentDetailsAdapter);

		mChartLayout = (ChartLayout) view.findViewById(R.id.overviewchart_scrollviewcontainer_chartLayout);
		ViewGroup chartContainer = (ViewGroup) view.findViewById(R.id.overviewchart_chartcontainer_linearLayout);
		mDataPlotV2 = (DataPlotV2) view.findViewById(R.id.overviewchart_chartcontainer_dataplotV2);
		// The bottom axis is time based and uses the time label formatter. Touch values on the
		// plot are reported back to this fragment through DataValueCallback.
		mDataPlotV2.setBottomAxisTimeBase(true);
		mDataPlotV2.setBottomAxisLabelFormatter(new TimeAxisLabelFormater());
		mDataPlotV2.setDataValueCallback(this);

		HorizontalScrollView horizontalScrollView = (HorizontalScrollView) view.findViewById(R.id.overviewchart_horizontalScrollView);

		mChartLayout.setChartViews(chartContainer, mDataPlotV2, horizontalScrollView);

		mHeartrateRelativeLayout = (RelativeLayout) view.findViewById(R.id.puls_relativeLayout);

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();

		// The stored value "1" turns the netto bottom axis off. Any other value, including the
		// default "0", turns it on. This is read on every start, so a changed setting applies when
		// the fragment returns.
		final String netto = mSharedPreferences.getString(getString(R.string.settings_duration_distance_axis_key), "0");

		if(netto.equals("1")){
			mDataPlotV2.setBottomAxisNetto(false);
		}else{
			mDataPlotV2.setBottomAxisNetto(true);
		}

		// The callbacks are set before each load so that results can reach this fragment. onStop
		// clears them again.
		mLoadWorkoutHeaderWithContentProvider.setCallback(this);
		mLoadWorkoutSensorDataWithContentProvider.setCallback(this);

		mLoadWorkoutHeaderWithContentProvider.load(mLastWorkoutId, this.getContext().getApplicationContext(), 0);
		mLoadWorkoutSensorDataWithContentProvider.load(mLastWorkoutId, this.getContext().getApplicationContext(), -1, true);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Applies mHasHeartrate from the most recently loaded header. Before any header arrives,
		// the chart is hidden.
		updateVisibility();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Only the sensor load is cancelled. The header loader keeps its work, but with a null
		// callback its result no longer reaches this fragment's views.
		mLoadWorkoutSensorDataWithContentProvider.cancel();

		mLoadWorkoutHeaderWithContentProvider.setCallback(null);
		mLoadWorkoutSensorDataWithContentProvider.setCallback(null);
	}

	@Override
	public void onDestroy() {
		// this is called when the fragment is destroyed (both when passively added to the backstack, or actively removed)
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = super.onOptionsItemSelected(item);

		final int itemId = item.getItemId();
		switch (itemId) {
			default:
				break;
		}

		return result;
	}

	@Override
	public void onElevationData(double[] data, boolean fullreset, boolean currentSelected) {

	}

	@Override
	public void onHeartrateData(double[] data, boolean fullreset, boolean currentSelected) {

		// Updates the heart-rate cell only while a point is selected. It shows element 1 of data,
		// or "---" when no data is available. The label changes from the average label set in
		// updateWorkoutValues to the plain heart-rate label.
		if(currentSelected) {
			if (data != null) {
				mHeartrateValueTextView.setText(mWorkoutFormater.formatHeartrate(data[1], false));
			} else {
				mHeartrateValueTextView.setText("---");
			}

			final String value = mContext.getString(R.string.Heartrate) + " (" + mContext.getString(R.string.bpm) + ")";
			mHeartrateDescriptionTextView.setText(value);
		}
	}

	@Override
	public void onSpeedPaceData(double[] data, boolean fullreset, boolean currentSelected, boolean reset) {

	}

	@Override
	public void onMarker(double seconds, boolean fullreset, boolean currentSelected){
		// When selection ends, all summary values go back to the workout totals. While a point is
		// selected, the duration cell shows the marker time truncated to whole seconds, so 125.8
		// displays as 125.
		if(!currentSelected){
			updateWorkoutValues();
		}else {
			mDurationValueTextView.setText(mWorkoutFormater.formatDuration((long) seconds));
			mDurationDescriptionTextView.setText(mContext.getString(R.string.Duration));
		}
	}

	/**
	 * Fills the summary from mWorkoutHeader. Duration uses the time inside segments, not the
	 * overall time. Energy shows "---" when the header has none. The sport name gets a trailing
	 * comma because the title is shown next to it.
	 */
	private void updateWorkoutValues(){
		if(mWorkoutHeader != null) {
			mDurationValueTextView.setText(mWorkoutFormater.formatDuration(mWorkoutHeader.getSegmentsDuration()));
			mDurationDescriptionTextView.setText(mContext.getString(R.string.Duration));

			mHeartrateValueTextView.setText(mWorkoutFormater.formatHeartrate(mWorkoutHeader.getEvrhr(), false));
			final String value = mContext.getString(R.string.Avg_Heart_Rate_short) + " (" + mContext.getString(R.string.bpm) + ")";
			mHeartrateDescriptionTextView.setText(value);

			if(mWorkoutHeader.hasEnergy()) {
				mEnergyValueTextView.setText(mWorkoutFormater.formatEnergy(mWorkoutHeader.getEnergy(), false));
			}else{
				mEnergyValueTextView.setText("---");
			}

			final String energy = mContext.getResources().getString(R.string.Energy) + " (" + mWorkoutFormater.getUnitEnergy() + ")";
			mEnergyDescriptionTextView.setText(energy);

			final int sport = mWorkoutHeader.getSport();
			final String sportName = mContext.getString(Sports.getSportParameter(sport).name) + ",";
			mSportTextView.setText(sportName);

			mTitleTextView.setText(mWorkoutHeader.getTitle());
		}
	}

	/**
	 * Without heart rate, the chart is GONE and takes no space, while the heart-rate block is
	 * INVISIBLE and keeps its place in the layout.
	 */
	private void updateVisibility(){
		if(mHasHeartrate){
			mChartLayout.setVisibility(View.VISIBLE);
			mHeartrateRelativeLayout.setVisibility(View.VISIBLE);
		}else{
			mChartLayout.setVisibility(View.GONE);
			mHeartrateRelativeLayout.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onFinshedLoadWorkoutHeader(int loader_Id, MatDbWorkoutHeader workoutHeader) {
		// Skips null headers and results that arrive after the fragment is detached, when its
		// views and resources must not be touched.
		if(workoutHeader == null || !this.isAdded()){
			return;
		}
		mWorkoutHeader = workoutHeader;

		// Any positive getHr() counts as having heart-rate data, which shows the chart.
		mHasHeartrate = workoutHeader.getHr() > 0;

		synchronized (this) {
			updateWorkoutValues();
			mOverviewFragmentDetailsAdapter.setWorkoutHeader(workoutHeader);
		}

		updateVisibility();
	}

	@Override
	public void onStatusLoadWorkoutHeader(int loader_Id, int status) {

	}

	@Override
	public void onClearDatapoints() {
		// Samples are only gathered while the fragment is attached.
		if(this.isAdded()) {
			mHeartrateSeries.clearData();
		}
	}

	@Override
	public void onDatapoint(final MatDbDatapoint dp) {
		if(this.isAdded()) {
			mHeartrateSeries.addDatapoint(dp);
		}
	}

	@Override
	public void onDatapointsDone(int lastDatapointPosition, boolean hasNewData) {
		if(!this.isAdded()){
			return;
		}
		// Units are fixed to metric before binding. The series is bound, the plot recomputes its
		// data and then redraws. lastDatapointPosition and hasNewData are not used here.
		mDataPlotV2.setUnitLength(UnitLength.METRIC);
		mDataPlotV2.bindHeartrateSeries(mHeartrateSeries, 0);
		mDataPlotV2.onDataChanged();
		mDataPlotV2.invalidate();
	}
}
