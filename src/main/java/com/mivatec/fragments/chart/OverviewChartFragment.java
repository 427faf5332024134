/*
 * Shows one workout's elevation, speed or pace, and heart-rate curves in a scrollable plot, with a
 * details panel beside it. In onStart the fragment asks for the workout header. The header
 * callback fills the panel with totals, applies the axis format and starts one series load. The
 * series callback binds the loaded curves to the plot. While the plot's marker is active, the
 * DataValueCallback methods replace the totals with values at the marker. Two spinners switch the
 * bottom axis between distance and duration (stored in preferences) and the curve between speed
 * and pace. The plot is attached and detached in onStart/onStop, and the loader callback in
 * onResume/onPause.
 */
package com.mivatec.fragments.chart;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalsarix.db.MatDbWorkoutHeader;
import com.jalsarix.global.types.Gender;
import com.jalsarix.global.types.UnitEnergy;
import com.jalsarix.global.types.UnitLength;
import com.jalsarix.global.types.UnitTemperature;
import com.mivatec.R;
import com.mivatec.dataplot.DataPlotV2;
import com.mivatec.dataplot.series.Series;
import com.mivatec.dataplot.touch.DataValueCallback;
import com.mivatec.fragments.chart.formater.DistanceAxisLabelFormaterV2;
import com.mivatec.fragments.chart.formater.TimeAxisLabelFormater;
import com.mivatec.services.BroadcastCommunicator;
import com.mivatec.services.BroadcastCommunicatorSettingsCallback;
import com.mivatec.utils.HighLightArrayAdpater;
import com.mivatec.utils.LoadSeriesWithContentProvider;
import com.mivatec.utils.LoadWorkoutHeaderWithContentProvider;
import com.mivatec.utils.SpinnerItem;
import com.mivatec.utils.WorkoutFormater;

public class OverviewChartFragment extends Fragment
		implements
			AdapterView.OnItemSelectedListener,
			DataValueCallback,
			BroadcastCommunicatorSettingsCallback,
			LoadWorkoutHeaderWithContentProvider.ICallback,
			View.OnClickListener,
			LoadSeriesWithContentProvider.Callback
{

	/**
	 * Passed to BroadcastCommunicator as its tag.
	 */
	private final String TAG = OverviewChartFragment.class.getName();
	private static final boolean DEBUG = false;

	/**
	 * Preference key holding the bottom-axis choice as an int, 0 for DISTANCE or 1 for DURATION.
	 */
	private final String AXISFORMAT_KEY = "AXISFORMAT_KEY";
	/**
	 * Preference key that onClick writes the netto flag to as a boolean.
	 */
	private final String AXISISNETTO_KEY = "AXISISNETTO_KEY";

	/**
	 * Ordinals double as the spinner item values and the stored preference int, so reordering the
	 * constants would change how saved choices are read.
	 */
	private enum AxisFormat {
		DISTANCE, DURATION
	};

	private UnitLength mUnitLength = UnitLength.METRIC;

	private Context						mContext;

	private BroadcastCommunicator		mBroadcastCommunicator;

	private SharedPreferences			mSharedPreferences;

	private MatDbWorkoutHeader			mWorkoutHeader;

	private WorkoutFormater				mWorkoutFormater;

	private DataPlotV2					mDataPlotV2;

	private HeartrateSeries				mHeartrateSeries;
	private SpeedPaceSeries				mSpeedPaceSeries;
	private ElevationSeries				mElevationSeries;

	private ViewGroup					mChartContainer;

	private TextView					mElevationValueTextView;
	private TextView					mElevationDescriptionTextView;

	private TextView					mSpeedPaceValueTextView;
	private TextView					mSpeedPaceDescriptionTextView;

	private TextView					mHeartrateValueTextView;
	private TextView					mHeartrateDescriptionTextView;

	private TextView					mBaseValueTextView;
	private TextView					mBaseDescriptionTextView;

	private ImageView					mPauseImageView;

	private String						mPreferencesId	= "";

	private LoadWorkoutHeaderWithContentProvider	mLoadWorkoutHeaderWithContentProvider;

	private long	mLastWorkoutId;
	/**
	 * These three fields are written into the saved-state bundle under keys prefixed with
	 * mPreferencesId.
	 */
	private int		mLastNumberLoadedWaypoints	= 0;
	private int		mLastSampleRate				= 1;
	private int		mLastWaypointPosition		= -1;

	private LoadSeriesWithContentProvider	mLoadSeriesWithContentProvidet;
	
	private HighLightArrayAdpater mBottomAxisHighLightArrayAdpater;
	private HighLightArrayAdpater mPaceSpeedHighLightArrayAdpater;
	
	/**
	 * Replaced in onCreateView by the stored choice; formatAxis applies it to the plot.
	 */
	private AxisFormat mAxisFormat = AxisFormat.DISTANCE;
	
	/**
	 * True from the start of a series load until its result is delivered or onPause drops the
	 * loader callback.
	 */
	private boolean mLoadingSpeedPaceSeries;

	public void setPreferencesId(String i)
	{
		// Prefix for the saved-state keys, so instances given different ids write distinct keys.
		mPreferencesId = i;
	}

	/** Create a new instance, providing "num" as an argument. */
	public static OverviewChartFragment newInstance(int num)
	{
		OverviewChartFragment f = new OverviewChartFragment();

		// Supply num input as an argument.
		Bundle args = new Bundle();
		args.putInt("num", num);
		f.setArguments(args);

		return f;
	}

	public int getShownIndex()
	{
		// Needs an arguments bundle to be set, and falls back to 0 when it has no "index" entry.
		return getArguments().getInt("index", 0);
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);

		// Created in onAttach, so it exists before onCreate; it only delivers between activate in
		// onStart and deactivate in onStop.
		mBroadcastCommunicator = new BroadcastCommunicator(context, new String[]{ "BC_SEND_PREFUNITLENGHT" }, TAG);
		mBroadcastCommunicator.setSettingsCallback(this);
	}

	/**
	 * Sets up the chart and the loaders; reads the workout id from the arguments.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The application context outlives the activity, and the formatter, preferences and
		// loaders below all hold it.
		mContext = getActivity().getApplicationContext();

		mWorkoutFormater = new WorkoutFormater(mContext);
		mLoadWorkoutHeaderWithContentProvider = new LoadWorkoutHeaderWithContentProvider();
		mLoadWorkoutHeaderWithContentProvider.setCallback(this);

		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

		mDataPlotV2 = new DataPlotV2(getActivity());
		mDataPlotV2.setBottomAxis_LabelAngle(0);
		mDataPlotV2.setBottomAxis_ShowLables(true);
		mDataPlotV2.setBottomAxis_ShowTicks(true);
		mDataPlotV2.setBottomAxisFontColor(getResources().getColor(R.color.mivatec20_font_gray_light));
		mDataPlotV2.setGlobal_Backgroundcolor(getResources().getColor(R.color.mivatec20_whiteshiny));
		mDataPlotV2.setGlobal_AxisLineColor(getResources().getColor(R.color.mivatec20_gray_inactive));
		mDataPlotV2.setGlobal_OnClickAxis(true);
		mDataPlotV2.setGlobal_TickLineColor(getResources().getColor(R.color.mivatec20_gray_inactive));
		mDataPlotV2.setGlobal_AxisLineWidth(1);
		mDataPlotV2.setGlobal_FontSizeLabels(14);
		mDataPlotV2.setGlobal_FontSizeTitle(15);
		mDataPlotV2.setGlobal_GridLineWidth(1);
		mDataPlotV2.setGlobal_TickLineWidth(1);
		// The attribute setters above come before commitAttributes.
		mDataPlotV2.commitAttributes();

		mDataPlotV2.setDataValueCallback(this);

		mElevationSeries = new ElevationSeries(getActivity());
		mSpeedPaceSeries = new SpeedPaceSeries(getActivity());
		mHeartrateSeries = new HeartrateSeries(getActivity());

		Bundle args = getArguments();
		if (args != null) {
			// -1 when the bundle lacks the key; with no bundle at all the id stays 0. The same id
			// is passed to both the header load and the series load.
			mLastWorkoutId = args.getLong("workoutid", -1);
		}

		mLoadSeriesWithContentProvidet = new LoadSeriesWithContentProvider(mContext, 1);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.overviewchart_fragment, container, false);

		mChartContainer = (ViewGroup) view.findViewById(R.id.overviewchart_chartcontainer_linearLayout);
		HorizontalScrollView horizontalScrollView = (HorizontalScrollView) view.findViewById(R.id.overviewchart_horizontalScrollView);
		ChartLayout mChartLayout = (ChartLayout) view.findViewById(R.id.overviewchart_scrollviewcontainer_chartLayout);
		// The layout gets the container, the plot and the scroll view together; the plot itself is
		// only added to the container in onStart.
		mChartLayout.setChartViews(mChartContainer, mDataPlotV2, horizontalScrollView);

		// bottom axis format
		int format = mSharedPreferences.getInt(AXISFORMAT_KEY, 0);
		// The stored int indexes the enum directly, so it must be 0 or 1; any other value throws
		// ArrayIndexOutOfBoundsException.
		mAxisFormat = AxisFormat.values()[format];

		SpinnerItem[] datarateItems = new SpinnerItem[]{
				new SpinnerItem(mContext.getString(R.string.Distance), 0),
				new SpinnerItem(mContext.getString(R.string.Duration), 1)
		};
		
		Spinner chartaxisunit_spinner = (Spinner) view.findViewById(R.id.overviewchart_bottomaxisunit_spinner);

		mBottomAxisHighLightArrayAdpater = new HighLightArrayAdpater(mContext, R.layout.chart_spinner_item, datarateItems, true);
		mBottomAxisHighLightArrayAdpater.setDropDownViewResource(R.layout.chart_spinner_dropdownitem);
		chartaxisunit_spinner.setAdapter(mBottomAxisHighLightArrayAdpater);
		chartaxisunit_spinner.setOnItemSelectedListener(this);
		// Setting the selection makes the spinner report it to onItemSelected, which applies the
		// stored axis format to the plot.
		chartaxisunit_spinner.setSelection(mAxisFormat.ordinal());

		// pace / speed
		SpinnerItem[] datarateItems1 = new SpinnerItem[]{
				new SpinnerItem(mContext.getString(R.string.Speed_short), 0),
				new SpinnerItem(mContext.getString(R.string.Pace), 1)
		};

		Spinner paceSpeedItem_spinner = (Spinner) view.findViewById(R.id.overviewchart_pacespeed_spinner);

		mPaceSpeedHighLightArrayAdpater = new HighLightArrayAdpater(mContext, R.layout.chart_spinner_item, datarateItems1, true);
		mPaceSpeedHighLightArrayAdpater.setDropDownViewResource(R.layout.chart_spinner_dropdownitem);
		paceSpeedItem_spinner.setAdapter(mPaceSpeedHighLightArrayAdpater);
		// The speed/pace choice is not stored, so this spinner starts at item 0 (speed).
		paceSpeedItem_spinner.setOnItemSelectedListener(this);
		
		mBaseValueTextView = (TextView) view.findViewById(R.id.overviewchart_details_base_value_textView);
		mBaseDescriptionTextView = (TextView) view.findViewById(R.id.overviewchart_details_base_description_textView);
		
		mElevationValueTextView = (TextView) view.findViewById(R.id.overviewchart_details_alt_value_textView);
		mElevationDescriptionTextView = (TextView) view.findViewById(R.id.overviewchart_details_alt_description_textView);
		
		mSpeedPaceValueTextView = (TextView) view.findViewById(R.id.overviewchart_details_speed_value_textView);
		mSpeedPaceDescriptionTextView = (TextView) view.findViewById(R.id.overviewchart_details_speed_description_textView);
		
		mHeartrateValueTextView = (TextView) view.findViewById(R.id.overviewchart_details_hr_value_textView);
		mHeartrateDescriptionTextView = (TextView) view.findViewById(R.id.overviewchart_details_hr_description_textView);

		mPauseImageView = (ImageView) view.findViewById(R.id.overviewchart_withpause_imageview);
		mPauseImageView.setOnClickListener(this);
		// Hidden at start; onClick only toggles it once it is shown.
		mPauseImageView.setVisibility(View.INVISIBLE);

		return view;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		ViewGroup.LayoutParams vglp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// Paired with removeView in onStop. A view can have only one parent, so adding the plot
		// again without removing it would throw.
		mChartContainer.addView(mDataPlotV2, vglp);

		String unitString = mSharedPreferences.getString(mContext.getResources().getString(R.string.settings_app_unit_length_key), "0");
		// The stored string must parse to an int that indexes UnitLength; the default "0" selects
		// the first constant.
		mUnitLength = UnitLength.values()[Integer.parseInt(unitString)];

		// Only the value "1" turns netto off; any other value, including the default "0", turns it
		// on.
		if (mSharedPreferences.getString(getString(R.string.settings_duration_distance_axis_key), "0").equals("1")) {
			mDataPlotV2.setBottomAxisNetto(false);
		} else {
			mDataPlotV2.setBottomAxisNetto(true);
		}

		mBroadcastCommunicator.activate();

		// The result arrives in onFinshedLoadWorkoutHeader, which starts the series load.
		mLoadWorkoutHeaderWithContentProvider.load(mLastWorkoutId, mContext, 0);
		
		mBroadcastCommunicator.requestInternetConnection();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The series result is only delivered while resumed; onPause detaches it again.
		mLoadSeriesWithContentProvidet.setCallback(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		mLoadSeriesWithContentProvidet.setCallback(null);
		// Clearing the flag with the callback lets the next header result start a fresh load,
		// since a result from the dropped load never arrives.
		mLoadingSpeedPaceSeries = false;
	}

	@Override
	public void onStop()
	{
		super.onStop();
		mChartContainer.removeView(mDataPlotV2);
		mBroadcastCommunicator.deactivate();		
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Drops the callback before nulling the field, so no settings broadcast reaches this
		// fragment after it is destroyed.
		mBroadcastCommunicator.setSettingsCallback(null);
		mBroadcastCommunicator = null;
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Example: with mPreferencesId "A" the key is "AmLastNumberLoadedWaypoints".
		outState.putInt(mPreferencesId + "mLastNumberLoadedWaypoints", mLastNumberLoadedWaypoints);
		outState.putInt(mPreferencesId + "mLastSampleRate", mLastSampleRate);
		outState.putInt(mPreferencesId + "mLastWaypointPosition", mLastWaypointPosition);
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.overviewchart_withpause_imageview) {
			// Flips the plot's netto flag, redraws, swaps the icon and stores the new flag. When
			// netto is on the brutto icon is shown, and the netto icon when it is off.
			boolean isNetto = !mDataPlotV2.getBottomAxisNetto();
			mDataPlotV2.setBottomAxisNetto(isNetto);

			mDataPlotV2.invalidate();

			if (isNetto) {
				mPauseImageView.setImageResource(R.drawable.ic_sel_bruttoaxis_bl);
			} else {
				mPauseImageView.setImageResource(R.drawable.ic_sel_nettoaxis_bl);
			}
			SharedPreferences.Editor editor = mSharedPreferences.edit();
			editor.putBoolean(AXISISNETTO_KEY, isNetto);
			editor.apply();
		}

	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
	{
		switch (parent.getId()) {
		case R.id.overviewchart_bottomaxisunit_spinner:
			// Without a SpinnerItem tag the axis format stays as it was, but the redraw, panel
			// refresh and highlight below still run.
			if (view != null && view.getTag() != null && view.getTag() instanceof SpinnerItem) {
				// Example: picking "Duration" gives value 1. That stores 1, sets DURATION, turns
				// on the time base and installs TimeAxisLabelFormater.
				int pos2 = ((SpinnerItem) view.getTag()).value;

				SharedPreferences.Editor editor = mSharedPreferences.edit();
				editor.putInt(AXISFORMAT_KEY, pos2);
				editor.apply();
				
				mAxisFormat = AxisFormat.values()[pos2];

				if (pos2 == 0) {
					mDataPlotV2.setBottomAxisTimeBase(false);
					mDataPlotV2.setBottomAxisLabelFormatter(new DistanceAxisLabelFormaterV2(mContext));
				} else {
					mDataPlotV2.setBottomAxisTimeBase(true);
					mDataPlotV2.setBottomAxisLabelFormatter(new TimeAxisLabelFormater());
				}
			}
			mDataPlotV2.invalidate();
			
			// Needed after the switch, because the base field shows total duration or total
			// distance depending on isTimeBase.
			updateWorkoutValues();

			// set selection
			mBottomAxisHighLightArrayAdpater.setSelection(pos);

			break;
			
		case R.id.overviewchart_pacespeed_spinner:
			if (view != null && view.getTag() != null && view.getTag() instanceof SpinnerItem) {
				int pos2 = ((SpinnerItem) view.getTag()).value;
				// Value 0 is speed and 1 is pace, matching the item order in onCreateView.
				if (pos2 == 0) {
					mDataPlotV2.setSpeed(true);

				} else {
					mDataPlotV2.setSpeed(false);

				}
			} else {
				// With no SpinnerItem tag the plot falls back to speed.
				mDataPlotV2.setSpeed(true);
			}
			mDataPlotV2.invalidate();
			
			// Refreshes the panel so its speed/pace field matches the new mode.
			updateWorkoutValues();
			
			// set selection
			mPaceSpeedHighLightArrayAdpater.setSelection(pos);

			break;

		default:
			break;
		}

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{

	}

	/**
	 * Re-applies mAxisFormat to the plot in the same way as the axis spinner handler, then
	 * refreshes the panel. onFinshedLoadWorkoutHeader calls it so the axis matches the stored
	 * choice once data exists.
	 */
	private void formatAxis()
	{
		if (mAxisFormat == AxisFormat.DISTANCE) {
			mDataPlotV2.setBottomAxisTimeBase(false);
			mDataPlotV2.setBottomAxisLabelFormatter(new DistanceAxisLabelFormaterV2(mContext));
		} else {
			mDataPlotV2.setBottomAxisTimeBase(true);
			mDataPlotV2.setBottomAxisLabelFormatter(new TimeAxisLabelFormater());
		}
		mDataPlotV2.invalidate();

		updateWorkoutValues();
	}

	@Override
	public void onElevationData(double[] value, boolean isTouchUp, boolean isActive)
	{
		// While the marker is inactive nothing changes here; onMarker restores the totals instead.
		if(isActive){
			// Only the second array element is shown. A null array or a negative value shows "---"
			// but still sets the unit label.
			if (value != null && value[1] >= 0) {
				mElevationValueTextView.setText(mWorkoutFormater.formatElevation(value[1], false, false));				
			}else{
				mElevationValueTextView.setText("---");
			}

			String elevDescriptionString = mContext.getString(R.string.Elevation) + " (" + mWorkoutFormater.getUnitElevation() + ")";			
			mElevationDescriptionTextView.setText(elevDescriptionString);
		}
		
	}

	@Override
	public void onSpeedPaceData(double[] value, boolean isTouchUp, boolean isSpeed, boolean isActive)
	{
		if(isActive){			
			// Same rule as elevation: a null array or negative second element shows "---". isSpeed
			// decides between the speed format and the pace-from-speed format and their unit
			// labels.
			if(value != null && value[1] >= 0){
				if(isSpeed){
					mSpeedPaceValueTextView.setText(mWorkoutFormater.formatSpeed(value[1], false));
					String descriptionString = mContext.getString(R.string.Speed_short) + " (" + mWorkoutFormater.getUnitSpeed()+ ")";
					mSpeedPaceDescriptionTextView.setText(descriptionString);
				}else{
					mSpeedPaceValueTextView.setText(mWorkoutFormater.formatPacefromSpeed(value[1], false));
					String descriptionString = mContext.getString(R.string.Pace) + " (" + mWorkoutFormater.getUnitPace() + ")";
					mSpeedPaceDescriptionTextView.setText(descriptionString);
				}				
			}else{
				if (isSpeed) {
					mSpeedPaceValueTextView.setText("---");
					String descriptionString = mContext.getString(R.string.Speed_short) + " (" + mWorkoutFormater.getUnitSpeed() + ")";
					mSpeedPaceDescriptionTextView.setText(descriptionString);
				} else {
					mSpeedPaceValueTextView.setText("---");
					String descriptionString = mContext.getString(R.string.Pace) + " (" + mWorkoutFormater.getUnitPace() + ")";
					mSpeedPaceDescriptionTextView.setText(descriptionString);
				}
			}
		}
		
	}

	@Override
	public void onHeartrateData(double[] value, boolean isTouchUp, boolean isActive)
	{
		if(isActive){
			// A null array or negative second element shows "---"; the label always uses the bpm
			// unit.
			if (value != null && value[1] >= 0) {
				mHeartrateValueTextView.setText(mWorkoutFormater.formatHeartrate(value[1], false));				
			}else{
				mHeartrateValueTextView.setText("---");
			}
			String descriptionString = mContext.getString(R.string.Heartrate) + " (" + mContext.getString(R.string.bpm) + ")";
			mHeartrateDescriptionTextView.setText(descriptionString);
		}		
	}

	@Override
	public void onMarker(double value, boolean isTouchUp, boolean isActiv)
	{
		// An inactive marker puts the workout totals back in every field.
		if (!isActiv) {
			updateWorkoutValues();
		} else {

			if (mDataPlotV2.isTimeBase()) {
				// The marker position is cast to long, so any fractional part is dropped before it
				// is formatted as a duration.
				mBaseValueTextView.setText(mWorkoutFormater.formatDuration((long) value));
				String descriptionString = mContext.getString(R.string.Duration);
				mBaseDescriptionTextView.setText(descriptionString);
			} else {
				// In distance mode the label reads Distance, while updateWorkoutValues labels the
				// total Tot_Distance_short.
				mBaseValueTextView.setText(mWorkoutFormater.formatDistance(value, false));
				String descriptionString = mContext.getString(R.string.Distance) + " (" + mWorkoutFormater.getUnitDistance() + ")";
				mBaseDescriptionTextView.setText(descriptionString);
			}
		}
	}

	/**
	 * Fills all four panel fields from the header. The base field shows segment duration or
	 * distsegments, by isTimeBase. The elevation field shows total climbing. Speed/pace formats
	 * the getEvrv value, and heart rate the getEvrhr value. With no header yet, each value is
	 * "---" but the labels and units are still set, so the panel reads the same in both cases.
	 */
	private void updateWorkoutValues()
	{
		if (mWorkoutHeader != null) {

			if (mDataPlotV2.isTimeBase()) {
				mBaseValueTextView.setText(mWorkoutFormater.formatDuration(mWorkoutHeader.getSegmentsDuration()));
				String descriptionString = mContext.getString(R.string.Duration);
				mBaseDescriptionTextView.setText(descriptionString);
			} else {
				mBaseValueTextView.setText(mWorkoutFormater.formatDistance(mWorkoutHeader.getDistsegments(), false));
				String descriptionString = mContext.getString(R.string.Tot_Distance_short) + " (" + mWorkoutFormater.getUnitDistance() + ")";
				mBaseDescriptionTextView.setText(descriptionString);
			}	
			
			mElevationValueTextView.setText(mWorkoutFormater.formatElevation(mWorkoutHeader.getToteleclimbing(), false, false));			
			String descriptionString = mContext.getString(R.string.Climb) + " (" + mWorkoutFormater.getUnitElevation() + ")";
			mElevationDescriptionTextView.setText(descriptionString);

			if (mDataPlotV2.isSpeed()) {
				mSpeedPaceValueTextView.setText(mWorkoutFormater.formatSpeed(mWorkoutHeader.getEvrv(), false));
				String descriptionString2 = mContext.getString(R.string.Avg_Speed_short) + " (" + mWorkoutFormater.getUnitSpeed() + ")";
				mSpeedPaceDescriptionTextView.setText(descriptionString2);
			} else {
				mSpeedPaceValueTextView.setText(mWorkoutFormater.formatPacefromSpeed(mWorkoutHeader.getEvrv(), false));
				String descriptionString2 = mContext.getString(R.string.Avg_Pace_short) + " (" + mWorkoutFormater.getUnitPace() + ")";
				mSpeedPaceDescriptionTextView.setText(descriptionString2);
			}

			mHeartrateValueTextView.setText(mWorkoutFormater.formatHeartrate(mWorkoutHeader.getEvrhr(), false));
			String descriptionString2 = mContext.getString(R.string.Avg_Heart_Rate_short) + " (" + mContext.getString(R.string.bpm) + ")";
			mHeartrateDescriptionTextView.setText(descriptionString2);
		} else {

			if (mDataPlotV2.isTimeBase()) {
				mBaseValueTextView.setText("---");
				String descriptionString = mContext.getString(R.string.Duration);
				mBaseDescriptionTextView.setText(descriptionString);
			} else {
				mBaseValueTextView.setText("---");
				String descriptionString = mContext.getString(R.string.Tot_Distance_short) + " (" + mWorkoutFormater.getUnitDistance() + ")";
				mBaseDescriptionTextView.setText(descriptionString);
			}
			
			mElevationValueTextView.setText("---");
			String descriptionString = mContext.getString(R.string.Climb) + " (" + mWorkoutFormater.getUnitElevation() + ")";
			mElevationDescriptionTextView.setText(descriptionString);

			if (mDataPlotV2.isSpeed()) {
				mSpeedPaceValueTextView.setText("---");
				String descriptionString2 = mContext.getString(R.string.Avg_Speed_short) + " (" + mWorkoutFormater.getUnitSpeed() + ")";
				mSpeedPaceDescriptionTextView.setText(descriptionString2);
			} else {
				mSpeedPaceValueTextView.setText("---");
				String descriptionString2 = mContext.getString(R.string.Avg_Pace_short) + " (" + mWorkoutFormater.getUnitPace() + ")";
				mSpeedPaceDescriptionTextView.setText(descriptionString2);
			}

			mHeartrateValueTextView.setText("---");
			String descriptionString2 = mContext.getString(R.string.Avg_Heart_Rate_short) + " (" + mContext.getString(R.string.bpm) + ")";
			mHeartrateDescriptionTextView.setText(descriptionString2);
		}

	}

	@Override
	public void onFinshedLoadWorkoutHeader(int id, MatDbWorkoutHeader workoutHeader)
	{
		// The header arrives asynchronously, so the fragment may already be detached; the guard
		// avoids touching resources or views then.
		if (isAdded()) {
			mWorkoutHeader = workoutHeader;
			// Runs before formatAxis, which calls it again once the time base has been applied.
			updateWorkoutValues();

			formatAxis();
			
			// The flag blocks a second series load while one is pending, for example when another
			// header result arrives before the first load finishes. It is cleared in
			// onFinshedLoadSeries and in onPause.
			if (!mLoadingSpeedPaceSeries){
				mLoadingSpeedPaceSeries = true;
				// The loader is built with type 1 but set to 2 here, so the load returns
				// elevation, speed/pace and heart rate; the type comes back in
				// onFinshedLoadSeries.
				mLoadSeriesWithContentProvidet.setType(2);
				mLoadSeriesWithContentProvidet.load(mLastWorkoutId);				
			}			
		}
	}

	@Override
	public void onFinshedLoadSeries(Series[] series, int id, int type)
	{
		if(series != null){
			// type 1: heart rate only, type 2: elevation, speed/pace and heart rate
			if(type == 1){
				// A type-1 result holds one series, bound as heart rate.
				mDataPlotV2.bindHeartrateSeries(series[0], 0);
				mDataPlotV2.onDataChangengedNew();	
				mDataPlotV2.invalidate();
				
				mLoadingSpeedPaceSeries = false;
				
			}else if(type == 2){
				// In a type-2 result, index 0 is elevation, 1 is speed/pace and 2 is heart rate.
				mDataPlotV2.bindElevationSeries(series[0], 0);
				mDataPlotV2.bindSpeedPaceSeries(series[1], 0);
				mDataPlotV2.bindHeartrateSeries(series[2], 0);

				// Binding is followed by the data-changed call and a redraw, in the same order as
				// the type-1 branch.
				mDataPlotV2.onDataChangengedNew();
				mDataPlotV2.invalidate();	
				
				mLoadingSpeedPaceSeries = false;
			}
		}
		
		// The flag is cleared for every result, including a null array or an unknown type, so a
		// later header result can start a new load.
		mLoadingSpeedPaceSeries = false;			
		
	}
	
	@Override
	public void onStatusLoadWorkoutHeader(int id, int updatePercent)
	{

	}

	/**
	 * The empty settings handlers ignore those broadcasts; of the settings broadcasts, only unit
	 * length affects this fragment.
	 */
	@Override
	public void onSportChanged(int sport)
	{

	}

	@Override
	public void onGenderChanged(Gender gender)
	{

	}

	@Override
	public void onUnitLengthChanged(UnitLength unitLength)
	{
		// Broadcasts can reach a fragment that is no longer added, so the new unit is only applied
		// and redrawn while it is added.
		if (isAdded()) {
			mUnitLength = unitLength;
			mDataPlotV2.setUnitLength(unitLength);
			mDataPlotV2.invalidate();
		}
	}

	@Override
	public void onUnitEnergyChanged(UnitEnergy unitEnergy)
	{

	}

	@Override
	public void onUnitTemperatureChanged(UnitTemperature unitTemperature)
	{

	}

	@Override
	public void onUserChanged(boolean loggedIn, String eMail, String fullname)
	{

	}

	@Override
	public void onShowEnergyManagerWarning(boolean show)
	{

	}

}
