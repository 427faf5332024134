/*
 * Builds one chart card of a body-measure dashboard for a single Type. The constructor styles a
 * DataPlot, sets up the left axis for the type, adds a band for the user's normal range and reads
 * whether the card's details were collapsed. setSeries binds a ZalretecSeries column chosen from
 * the type's ordinal, refreshes the header text and refits the y axis by merging the normal range
 * with the series' minimum and maximum. generateDetails fills the per-type details layout and
 * highlights the zone holding the latest value, which needs setSeries to have run first. A menu
 * click animates the details open or shut and stores the new state in shared preferences.
 */
package com.mivatec.fragments.zalretec;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.preference.PreferenceManager;
import androidx.fragment.app.Fragment;
import androidx.core.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

import com.jalsarix.db.MatDb_UserData;
import com.mivatec.R;
import com.mivatec.dataplot.ChartType;
import com.mivatec.dataplot.DataPlot;
import com.mivatec.dataplot.axis.DashboardAxisCalculator;
import com.mivatec.dataplot.axis.IAxisLabelFormatter;
import com.mivatec.dataplot.axis.Interval;
import com.mivatec.utils.WorkoutFormater;

import java.util.ArrayList;

/**
 * Each instance owns its own DataPlot and acts as the adapter's menu-click callback for its card.
 * It keeps the series, the view holder and the details text views it was handed.
 */
public class ZalretecDashboardItem implements ZalretecDashboardAdapter.ZalreTecDashboardItemCallback
{

	private static final String TAG = ZalretecDashboardItem.class.getName();

	/**
	 * Overwritten by the constructor. It selects every per-type branch, the series column (ordinal
	 * + 1) and the preference key.
	 */
	private Type mType = Type.WEIGHT;
	private DataPlot mDataPlot;
	private Context mContext;
	private WorkoutFormater mWorkoutFormater;
	private Fragment mFragment;
	private MatDb_UserData mMatDb_UserData;
	/**
	 * Null until setSeries runs. While it is null, getHeaderText returns null and generateDetails
	 * leaves the range rows and highlighting as the layout defines them.
	 */
	private ZalretecSeries mZalretecSeries;
	/**
	 * Assigned only by generateDetails, and only for the four types that have a details layout.
	 * updateBodymeasuerBase writes to these three only once all of them are set.
	 */
	private TextView mHeightTextView;
	private TextView mAgeTextView;
	private TextView mGenderTextView;
	/**
	 * Default preferences of the activity. They hold one collapsed flag per type, under the keys
	 * read in the constructor and written in onZalreTecDashboardItemMenuClick.
	 */
	private SharedPreferences mSharedPreferences;
	/**
	 * The declaration order matters because setSeries binds series column ordinal + 1. WEIGHT
	 * reads column 1, ADIPOSE 2, BMI 3, WHTR 4, WAIST 5, NECK 6 and HIP 7. yAxisFitIn uses the
	 * same numbers, so reordering the constants would plot and scale the wrong data.
	 */
	public enum Type
	{
		WEIGHT,
		ADIPOSE,
		BMI,
		WHTR,
		//additional
		WAIST,
		NECK,
		HIP,
	}

	/**
	 * Starts from the stored preference for WEIGHT, ADIPOSE, BMI and WHTR. For the length types it
	 * stays false until the user toggles the card, and it is never persisted for them.
	 */
	private boolean mIsDetailsCollapsed;
	/**
	 * Optional. When non-null, setSeries pushes the fresh header text into its header view.
	 */
	private ZalretecDashboardAdapter.DashboardViewHolder mDashboardViewHolder;

	/**
	 * Needs a fragment attached to an activity, because the context, preferences, formatter, user
	 * data and plot are all created from getActivity(). Styling is applied in two groups, each
	 * closed by commitAttributes. The per-type axis setup follows, with one final commit.
	 */
	public ZalretecDashboardItem(Fragment f, Type t)
	{
		mFragment=f;
		mContext = f.getActivity();
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		mType = t;

		//* create and initalize the members
		mWorkoutFormater = new WorkoutFormater(mContext);
		mMatDb_UserData = new MatDb_UserData(mContext);
		mDataPlot = new DataPlot(mContext);

		/** Basic plot setup*/
		mDataPlot.setBottomAxis_LabelAngle(45);
		mDataPlot.setBottomAxis_ShowLables(true);
		mDataPlot.setBottomAxis_ShowTicks(true);

		mDataPlot.setGlobal_Backgroundcolor(ContextCompat.getColor(mContext,android.R.color.background_light));
		mDataPlot.setGlobal_AxisLineColor(ContextCompat.getColor(mContext,R.color.mivatec20_gray_inactive));
		mDataPlot.setGlobal_GridLineColor(ContextCompat.getColor(mContext,R.color.mivatec20_gray_inactive));
		mDataPlot.setGlobal_OnClickAxis(true);
		mDataPlot.setGlobal_TickLineColor(ContextCompat.getColor(mContext,R.color.mivatec20_gray_inactive));

		mDataPlot.setGraph_Charttype(ChartType.DASHBOARD);
		mDataPlot.setGraph_GridColor(ContextCompat.getColor(mContext,R.color.mivatec20_gray_inactive));
		mDataPlot.setGraph_LabelColor(ContextCompat.getColor(mContext,R.color.mivatec20_font_gray_dark));
		mDataPlot.setGraph_Series1FillColor(ContextCompat.getColor(mContext,R.color.mivatec20_orange_100));
		mDataPlot.setGraph_Series1LineColor(ContextCompat.getColor(mContext,R.color.mivatec20_orange_500));
		mDataPlot.setGraph_Series2FillColor(ContextCompat.getColor(mContext,R.color.mivatec20_blue_100));
		mDataPlot.setGraph_Series2LineColor(ContextCompat.getColor(mContext,R.color.mivatec20_blue_500));
		mDataPlot.setGraph_ShadowColor(Color.TRANSPARENT);
		mDataPlot.setGraph_ShowGrid(true);
		mDataPlot.setGraph_ShowShadow(true);

		mDataPlot.setLeftAxis_Show(true);
		mDataPlot.setLeftAxis_ShowLables(true);
		mDataPlot.setLeftAxis_ShowTicks(true);

		mDataPlot.setRightAxis_Show(false);
		mDataPlot.setRightAxis_ShowLables(false);
		mDataPlot.setRightAxis_ShowTicks(false);

		mDataPlot.setTitle_BaseString(getResources().getString(R.string.Base));
		mDataPlot.setTitle_Show(false);
		mDataPlot.setTitle_ShowButtons(false);
		mDataPlot.setTitle_ShowLeftAxisTitle(false);
		mDataPlot.setTitle_ShowRightAxisTitle(false);
		mDataPlot.setTitle_ButtonBackgroundColor(ContextCompat.getColor(mContext,R.color.mivatec20_gray_inactive));
		mDataPlot.setTitle_DeviderColor(ContextCompat.getColor(mContext,R.color.mivatec20_white));
		mDataPlot.setTitle_ButtonFocusFrameColor(ContextCompat.getColor(mContext,R.color.mivatec20_white));

		mDataPlot.commitAttributes();

		// Line widths and font sizes form a second group with their own commit.
		mDataPlot.setGlobal_AxisLineWidth(2);
		mDataPlot.setGlobal_FontSizeLabels(12);
		mDataPlot.setGlobal_FontSizeTitle(15);
		mDataPlot.setGlobal_GridLineWidth(1);
		mDataPlot.setGlobal_TickLineWidth(2);

		mDataPlot.setGraph_GridLineWidth(1);
		mDataPlot.setGraph_SeriesLineWidth(2);
		mDataPlot.setGraph_ShadowLineWidth(2);
		mDataPlot.commitAttributes();


		/** Basic plot setup END**/

		switch (mType)
		{
			// Weight starts with autoscaling left on, around a 70 to 90 window with a span of at
			// least 10. yAxisFitIn replaces these values with a fixed range once a series is
			// bound.
			case WEIGHT:
			{
				mDataPlot.setLeftAxis_AutoscaleOff(false);
				mDataPlot.setLeftAxis_Ticksnumber(6);
				mDataPlot.setLeftAxis_MinValue(70.0f);
				mDataPlot.setLeftAxis_MaxValue(90.0f);
				mDataPlot.setLeftAxis_MinimumDeltaScale(10.0f);

				// The normal range comes back as [low, high]; when it is null no band is drawn.
				// This band uses the stored values unconverted, and yAxisFitIn later replaces it
				// with converted ones.
				float[] normalWeightRange = mMatDb_UserData.getNormalWeightRange();
				if (null != normalWeightRange)
				{
					ArrayList<Interval> list = new ArrayList<>(1);
					list.add(new Interval(normalWeightRange[0], normalWeightRange[1], ContextCompat.getColor(mContext, R.color.mivatec20_blue_100)));
					mDataPlot.setIntervalList(list);
				}

				//get if if we should show details
				mIsDetailsCollapsed = mSharedPreferences.getBoolean(getResources().getString(R.string.bodymeasuredashboarditem_weight_collapsed_key),false);

				break;
			}
			case ADIPOSE:
			{
				// Adiposity is a fraction, so the fixed 0 to 0.5 axis reads 0 % to 50 % through
				// PercentAxisLabelFormater.
				mDataPlot.setLeftAxis_AutoscaleOff(true);
				mDataPlot.setLeftAxis_MinValue(0);
				mDataPlot.setLeftAxis_MaxValue(.5f);
				mDataPlot.setLeftAxis_Ticksnumber(5);
				float[] normalAdipositasRange = mMatDb_UserData.getNormalAdipositasRange();
				if (null != normalAdipositasRange)
				{
					ArrayList<Interval> list = new ArrayList<>(1);
					list.add(new Interval(normalAdipositasRange[0], normalAdipositasRange[1],ContextCompat.getColor(mContext, R.color.mivatec20_blue_100)));
					mDataPlot.setIntervalList(list);
				}

				mDataPlot.setLeftAxisLabelFormatter(new PercentAxisLabelFormater());

				//get if if we should show details
				mIsDetailsCollapsed = mSharedPreferences.getBoolean(getResources().getString(R.string.bodymeasuredashboarditem_adipose_collapsed_key),false);

				break;
			}
			case BMI:
			{
				// BMI uses a fixed 10 to 35 axis with four ticks until yAxisFitIn fits it to the
				// normal range and the data.
				mDataPlot.setLeftAxis_AutoscaleOff(true);
				mDataPlot.setLeftAxis_Ticksnumber(4);
				mDataPlot.setLeftAxis_MinValue(10);
				mDataPlot.setLeftAxis_MaxValue(35);
				float[] normalBmiRange = mMatDb_UserData.getNormalBmiRange();
				if (null != normalBmiRange)
				{
					ArrayList<Interval> list = new ArrayList<>(1);
					list.add(new Interval(normalBmiRange[0], normalBmiRange[1], ContextCompat.getColor(mContext, R.color.mivatec20_blue_100)));
					mDataPlot.setIntervalList(list);
				}

				//get if if we should show details
				mIsDetailsCollapsed = mSharedPreferences.getBoolean(getResources().getString(R.string.bodymeasuredashboarditem_bmi_collapsed_key),false);

				break;
			}
			case WHTR:
			{
				// WHtR is also a fraction, so the 0 to 1 axis is labelled 0 % to 100 % by the
				// percent formatter.
				mDataPlot.setLeftAxis_AutoscaleOff(true);
				mDataPlot.setLeftAxis_Ticksnumber(4);
				mDataPlot.setLeftAxis_MinValue(0);
				mDataPlot.setLeftAxis_MaxValue(1);
				float[] normalWhtrRange = mMatDb_UserData.getNormalWhtrRange();
				if (null != normalWhtrRange)
				{
					ArrayList<Interval> list = new ArrayList<>(1);
					list.add(new Interval(normalWhtrRange[0], normalWhtrRange[1], ContextCompat.getColor(mContext, R.color.mivatec20_blue_100)));
					mDataPlot.setIntervalList(list);
				}

				mDataPlot.setLeftAxisLabelFormatter(new PercentAxisLabelFormater());

				//get if if we should show details
				mIsDetailsCollapsed = mSharedPreferences.getBoolean(getResources().getString(R.string.bodymeasuredashboarditem_whtr_collapsed_key),false);

				break;
			}
			// Length types get no normal band and no stored collapsed flag. Their axis keeps
			// autoscaling with a minimum span of 10, and yAxisFitIn leaves it unchanged.
			case WAIST:
			case NECK:
			case HIP:
			{
				mDataPlot.setLeftAxis_Ticksnumber(6);
				mDataPlot.setLeftAxis_MinimumDeltaScale(10.0f);
				mDataPlot.setLeftAxisLabelFormatter(new ZalretecLengthAxisLabelFormater());
				break;
			}
		}
		// Commits the per-type axis settings chosen in the switch.
		mDataPlot.commitAttributes();


		//update the base information of the user
		updateBodymeasuerBase();

	}

	/**
	 * Binds the given {@link ZalretecSeries} to the {@link DataPlot}
	 * @param  zalretecSeries
	 */
	public void setSeries(ZalretecSeries zalretecSeries)
	{
		// Stored first so that getHeaderText, yAxisFitIn and a later generateDetails all see the
		// new series.
		mZalretecSeries = zalretecSeries;

		// Binds the column that matches the type at ordinal + 1. For BMI (ordinal 2) that is
		// column 3, the same index yAxisFitIn passes to getyMin and getyMax.
		mDataPlot.bindLeftAxis(zalretecSeries, 0, mType.ordinal() + 1);
		mDataPlot.centerFit();

		// The header text is refreshed only when a view holder has been attached.
		if(mDashboardViewHolder!=null) 
		{
			Log.v(TAG, "-----setSeries" + mDashboardViewHolder.vHeaderText.getText() + " index=" + mDashboardViewHolder.index);
			String hts = getHeaderText();
			Log.v(TAG, "headerText=" + hts + " Type=" + mType);
			mDashboardViewHolder.vHeaderText.setText(hts);
		}
		// The axis is refit after binding because its bounds depend on the series' minimum and
		// maximum. Only after that is the plot told its data changed and redrawn.
		yAxisFitIn();
		mDataPlot.onDataChanged();
		mDataPlot.invalidate();
	}

	/**
	 * this method is called to transmit the shared {@link DashboardAxisCalculator.DashboardTimeAxis} in between the {@link ZalretecDashboardItem},
	 * this way its possible to draw reliable charts
	 * @param dashboardTimeAxis
	 */
	public void setDashboardTimeAxis(DashboardAxisCalculator.DashboardTimeAxis dashboardTimeAxis)
	{
		if(null != mDataPlot) mDataPlot.setDashboardTimeAxis(dashboardTimeAxis);
	}

	/**
	 * Returns the plot this item owns. setSeries and setDashboardTimeAxis keep reconfiguring the
	 * same instance after it has been handed out.
	 */
	public DataPlot getDataplot()
	{
		return mDataPlot;
	}

	/**
	 * False while the details are shown. It reflects the stored preference until the first toggle.
	 */
	public boolean isDetailsCollapsed()
	{
		return mIsDetailsCollapsed;
	}

	/**
	 * Builds "Label: value unit (date)" from the latest entry of the type's column, where
	 * getLastValue returns [date, value]. Returns null when no series is bound. A value of -1
	 * leaves only the label and ": ". Example: a latest adiposity of 0.2345 gives the adipose
	 * label, then "23.45 % (" and the formatted date and ")". String.format uses the default
	 * locale, so the decimal separator follows the device.
	 */
	public String getHeaderText()
	{
		String s = null;
		//check if the dashboarditem has already a data source. This ensures that we have correct data passed to the measures
		switch (mType)
		{
			case WEIGHT:
			{
				if(null!= mZalretecSeries)
				{
					double[] lastValue = mZalretecSeries.getLastValue(ZalretecSeries.Data.WEIGHT);
					// The value is narrowed to float before the -1 check, and the date in slot 0
					// is cast to long for formatDate.
					float weight = (float)lastValue[1];
					long date = (long)lastValue[0];
					s =  mContext.getResources().getString(R.string.Weight) + ": ";
					if (weight != -1)
					{
						// Weight keeps one decimal: 72.46 becomes "72.5", followed by the weight
						// unit and the formatted date.
						s += String.format("%.1f", weight) + " " + mWorkoutFormater.getUnitWeight() + " " + "(" + mWorkoutFormater.formatDate(date, 3) + ")";
					}
				}
				break;
			}
			case ADIPOSE:
			{
				if(null != mZalretecSeries)
				{
					double[] lastValue = mZalretecSeries.getLastValue(ZalretecSeries.Data.ADIPOSE);
					float adiposity = (float)lastValue[1];
					long date = (long)lastValue[0];
					s = mContext.getResources().getString(R.string.Adipose) + ": ";
					// Fractions are multiplied by 100 and shown with two decimals, so 0.2 becomes
					// "20.00 % ".
					if (adiposity != -1) s+= String.format("%.2f", adiposity * 100) + " % " + "(" + mWorkoutFormater.formatDate(date, 3) + ")";
				}
				break;
			}
			case BMI:
			{
				if(null != mZalretecSeries)
				{
					double[] lastValue = mZalretecSeries.getLastValue(ZalretecSeries.Data.BMI);
					float bmi = (float)lastValue[1];
					long date = (long)lastValue[0];
					s = mContext.getResources().getString(R.string.BMI) + ": ";
					// BMI is shown as stored with one decimal and no unit.
					if (bmi != -1)s+= String.format("%.1f", bmi)  + " " + "(" + mWorkoutFormater.formatDate(date, 3) + ")";
				}
				break;
			}
			case WHTR:
			{
				if(null!= mZalretecSeries)
				{
					double[] lastValue = mZalretecSeries.getLastValue(ZalretecSeries.Data.WHTR);
					float whtr = (float)lastValue[1];
					long date = (long)lastValue[0];
					s = mContext.getResources().getString(R.string.WHtR) + ": ";
					if (whtr != -1) s+= String.format("%.2f", whtr * 100)  + " % " + "(" + mWorkoutFormater.formatDate(date, 3) + ")";
				}
				break;
			}
			case WAIST:
			{
				if(null!= mZalretecSeries)
				{
					double[] lastValue = mZalretecSeries.getLastValue(ZalretecSeries.Data.WAIST);
					float waist = (float)lastValue[1];
					long date = (long)lastValue[0];
					s = mContext.getResources().getString(R.string.Waist) + ": ";
					// Lengths show no decimals: 81.6 becomes "82", followed by the length unit.
					if (waist != -1) s+= String.format("%.0f", waist) + " " + mWorkoutFormater.getUnitBodymeasuerLength()+ " " + "(" + mWorkoutFormater.formatDate(date, 3) + ")";
				}
				break;
			}
			case NECK:
			{
				if(null!= mZalretecSeries)
				{
					double[] lastValue = mZalretecSeries.getLastValue(ZalretecSeries.Data.NECK);
					float neck = (float)lastValue[1];
					long date = (long)lastValue[0];
					s = mContext.getResources().getString(R.string.Neck) + ": ";
					if (neck != -1) s+= String.format("%.0f", neck) + " " + mWorkoutFormater.getUnitBodymeasuerLength() + " " + "(" + mWorkoutFormater.formatDate(date, 3) + ")";
				}
				break;
			}
			case HIP:
			{
				if(null!= mZalretecSeries)
				{
					double[] lastValue = mZalretecSeries.getLastValue(ZalretecSeries.Data.HIP);
					float hip = (float)lastValue[1];
					long date = (long)lastValue[0];
					s = mContext.getResources().getString(R.string.Hip) + ": ";
					if (hip != -1) s+= String.format("%.0f", hip) + " " + mWorkoutFormater.getUnitBodymeasuerLength() + " " + "(" + mWorkoutFormater.formatDate(date, 3) + ")";
				}
				break;
			}
		}
		return s;
	}

	/**
	 * Fixes the left-axis range so it covers both the user's normal range and the series' minimum
	 * and maximum, which keeps the normal band in view. Example: a BMI normal range of [18.5, 25]
	 * with data spanning [22, 31] gives an axis from 18.5 to 31. WAIST, NECK and HIP are not
	 * handled here and keep their constructor settings.
	 */
	private void yAxisFitIn()
	{
		switch (mType)
		{
			case WEIGHT:
			{
				//we take the prejudged values and force them to be in the range/fit in of the series, if required
				float[] normalWeightRange = mMatDb_UserData.getNormalWeightRange();
				// weight values in metric --> convert if required
				if (null != normalWeightRange)
				{
					// The stored range is converted into the display weight unit so the band and
					// the series share units. The converted values are written back into the
					// returned array.
					normalWeightRange[0] = (float) mWorkoutFormater.convertBodymeasuerWeightFrom(normalWeightRange[0]);
					normalWeightRange[1] = (float) mWorkoutFormater.convertBodymeasuerWeightFrom(normalWeightRange[1]);
				}

				if (null != normalWeightRange && null !=normalWeightRange)
				{
					ArrayList<Interval> list = new ArrayList<>(1);
					// Replaces the band set in the constructor with the converted bounds.
					list.add(new Interval(normalWeightRange[0], normalWeightRange[1], ContextCompat.getColor(mContext, R.color.mivatec20_blue_100)));
					mDataPlot.setIntervalList(list);
				}
				// Column 1 is the weight column bound in setSeries. With no series, only the
				// normal range feeds the bounds.
				float[] calcBound = calcBound(normalWeightRange, mZalretecSeries!=null? new float[]{mZalretecSeries.getyMin(1), mZalretecSeries.getyMax(1)}:null);
				//apply calculated values
				mDataPlot.setLeftAxis_MinValue(calcBound[0]);
				mDataPlot.setLeftAxis_MaxValue(calcBound[1]);
				mDataPlot.setLeftAxis_AutoscaleOff(true);
				mDataPlot.setLeftAxis_Ticksnumber(6);
				// The minimum span is 2 weight units, converted the same way as the range; it
				// replaces the 10 set in the constructor.
				float minimalDelta = (float)mWorkoutFormater.convertBodymeasuerWeightFrom(2);
				mDataPlot.setLeftAxis_MinimumDeltaScale(minimalDelta);
				break;
			}
			case ADIPOSE:
			{
				float[] normalAdipositasRange = mMatDb_UserData.getNormalAdipositasRange();
				// Column 2 matches ADIPOSE's ordinal + 1. The tick count rises here from the
				// constructor's 5 to 6.
				float[] calcBound = calcBound(normalAdipositasRange, mZalretecSeries!=null? new float[]{mZalretecSeries.getyMin(2), mZalretecSeries.getyMax(2)}:null);
				mDataPlot.setLeftAxis_MinValue(calcBound[0]);
				mDataPlot.setLeftAxis_MaxValue(calcBound[1]);
				mDataPlot.setLeftAxis_AutoscaleOff(true);
				mDataPlot.setLeftAxis_Ticksnumber(6);
				break;
			}
			case BMI:
			{
				float[] normalBmiRange = mMatDb_UserData.getNormalBmiRange();
				// Column 3 matches BMI's ordinal + 1. The tick count rises here from the
				// constructor's 4 to 6.
				float[] calcBound = calcBound(normalBmiRange, mZalretecSeries!=null? new float[]{mZalretecSeries.getyMin(3), mZalretecSeries.getyMax(3)}:null);
				//apply calculated values
				mDataPlot.setLeftAxis_MinValue(calcBound[0]);
				mDataPlot.setLeftAxis_MaxValue(calcBound[1]);
				mDataPlot.setLeftAxis_AutoscaleOff(true);
				mDataPlot.setLeftAxis_Ticksnumber(6);
				break;
			}
			case WHTR:
			{
				float[] normalWhtrRange = mMatDb_UserData.getNormalWhtrRange();
				// Column 4 matches WHTR's ordinal + 1. The tick count rises here from 4 to 6.
				float[] calcBound = calcBound(normalWhtrRange, mZalretecSeries!=null? new float[]{mZalretecSeries.getyMin(4), mZalretecSeries.getyMax(4)}:null);
				//apply calculated values
				mDataPlot.setLeftAxis_MinValue(calcBound[0]);
				mDataPlot.setLeftAxis_MaxValue(calcBound[1]);
				mDataPlot.setLeftAxis_AutoscaleOff(true);
				mDataPlot.setLeftAxis_Ticksnumber(6);
				break;
			}
			//WAIST, NECK and HIP keep the axis settings from the constructor
		}
		// Commits whatever axis values the branch set; for the length types nothing has changed.
		mDataPlot.commitAttributes();
	}

	/**
	 * Refreshes age, gender and height in the details view. It writes only when generateDetails
	 * has assigned all three text views; before that, as during construction, it does nothing.
	 */
	private void updateBodymeasuerBase()
	{
		//update information, if possible
		if(null != mHeightTextView && null != mGenderTextView && null != mAgeTextView)
		{
			mAgeTextView.setText(getResources().getString(R.string.Age) + ": " + mMatDb_UserData.getCurrentUserAge());
			mGenderTextView.setText(getResources().getString(R.string.Gender) + ": " + mWorkoutFormater.formatGender(mMatDb_UserData.getUserGender()));
			mHeightTextView.setText(mContext.getResources().getString(R.string.Height) + ": " + mWorkoutFormater.formatSizeBody(mMatDb_UserData.getUserHeight(), true));
		}
	}

	/**
	 * Measures the view at its parent's exact width with unbounded height to learn its natural
	 * height, then grows it from 0 to that height. Duration is pixels divided by density, which
	 * gives dp, times 2 ms. For example, 300 px at density 2 is 150 dp and lasts 300 ms.
	 */
	private static void expand(final View v) {
		v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		final int targetHeight = v.getMeasuredHeight();

		int distanceToShow = targetHeight;
		// Height is zeroed before the view becomes visible so it does not show at full size for a
		// frame.
		v.getLayoutParams().height = 0;
		v.setVisibility(View.VISIBLE);
		Animation a = new Animation()
		{
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// Intermediate frames set a linear fraction of the measured height. The last frame
				// switches to WRAP_CONTENT so later content changes can still resize the view.
				v.getLayoutParams().height = interpolatedTime == 1
						? ViewGroup.LayoutParams.WRAP_CONTENT
						: (int)(distanceToShow * interpolatedTime);
				v.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		// Expansion speed of 0.5dp/ms
		a.setDuration((int)(distanceToShow / v.getContext().getResources().getDisplayMetrics().density) * 2);
		v.startAnimation(a);
	}

	/**
	 * Shrinks the view from its current measured height to zero and hides it on the last frame,
	 * using the same 2 ms per dp timing as expand. For example, 400 px at density 2 is 200 dp and
	 * lasts 400 ms.
	 */
	private static void collapse(final View v) {
		final int initialHeight = v.getMeasuredHeight();

		Animation a = new Animation()
		{
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// At the end the view is set to GONE, which is the state
				// onZalreTecDashboardItemMenuClick checks to choose expanding next time. expand
				// resets the leftover height to 0 before showing the view again.
				if(interpolatedTime == 1){
					v.setVisibility(View.GONE);
				}else{
					// Example: 400 px at interpolatedTime 0.25 leaves 400 - 100 = 300 px.
					v.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
					v.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		// Collapse speed of 0.5dp/ms
		a.setDuration((int)(initialHeight / v.getContext().getResources().getDisplayMetrics().density) * 2);
		v.startAnimation(a);
	}

	private Resources getResources()
	{
		return mContext.getResources();
	}

	/**
	 * method is called every time the user clicks the item menu.
	 * Depending on the visibility of the details container we expand or collapse it with an animation
	 * We also store the current setting in the sharedPref, this way it's the same
	 * settings when the user exits the app and starts another time
	 * @param viewHolder
	 */
	@Override public void onZalreTecDashboardItemMenuClick(ZalretecDashboardAdapter.DashboardViewHolder viewHolder)
	{
		//expand or collapse the details
		if(viewHolder.vDetailsContainer.getVisibility() == View.GONE)
		{
			// A GONE details container counts as hidden, so this click expands it. The arrow turns
			// from 0 to 180 degrees over 300 ms alongside the expansion.
			ObjectAnimator.ofFloat(viewHolder.vDetailsArrowIcon, "rotation", 0f, 180f).setDuration(300).start();
			expand(viewHolder.vDetailsContainer);
			mIsDetailsCollapsed = false;
		}
		else
		{
			// The reverse rotation brings the arrow back to 0 degrees while the container
			// collapses.
			ObjectAnimator.ofFloat(viewHolder.vDetailsArrowIcon, "rotation", 180f, 0f).setDuration(300).start();
			collapse(viewHolder.vDetailsContainer);
			mIsDetailsCollapsed = true;
		}

		// Stays null for WAIST, NECK and HIP, so their state lives only in mIsDetailsCollapsed for
		// this instance.
		String prefKeyId = null;
		//check type and get correct pref key
		switch (mType)
		{
			case WEIGHT:
			{
				// The extra empty argument is a format argument for getString. The resulting key
				// is the same one the constructor reads for this type.
				prefKeyId = getResources().getString(R.string.bodymeasuredashboarditem_weight_collapsed_key, "");
				break;
			}
			case ADIPOSE:
			{
				prefKeyId = getResources().getString(R.string.bodymeasuredashboarditem_adipose_collapsed_key, "");
				break;
			}
			case BMI:
			{
				prefKeyId = getResources().getString(R.string.bodymeasuredashboarditem_bmi_collapsed_key, "");
				break;
			}
			case WHTR:
			{
				prefKeyId = getResources().getString(R.string.bodymeasuredashboarditem_whtr_collapsed_key, "");
				break;
			}
		}
		//store setting if we have
		if(null!=prefKeyId && !prefKeyId.isEmpty())
		{
			// The flag is read back in the constructor the next time an item of this type is
			// created. apply() commits to memory at once and writes to disk in the background.
			SharedPreferences.Editor editor = mSharedPreferences.edit();
			editor.putBoolean(prefKeyId, mIsDetailsCollapsed);
			editor.apply();
		}

	}

	/**
	 * Creates the details view for this dashboaritem, depending on the type of Bodyweight information, we provide an others details
	 */
	public View generateDetails()
	{
		// Stays null for WAIST, NECK and HIP, which have no details layout, so callers receive
		// null for those types.
		View view = null;
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		//get the view and its details
		switch (mType)
		{
			case WEIGHT:
			{
				// These are resource ids, resolved to colours with ContextCompat at each use. The
				// orange one marks the row of the user's current zone.
				final int redColorId = R.color.mivatec20_orange_500;
				final int defaultColorId = R.color.mivatec20_font_gray_dark;
				// Inflated without a parent, so the caller attaches it. The three base text views
				// are kept in fields so updateBodymeasuerBase can refresh them later.
				view = inflater.inflate(R.layout.zalretec_details_weight,null);
				mHeightTextView = (TextView)view.findViewById(R.id.zalretec_details_height_val);
				mAgeTextView = (TextView)view.findViewById(R.id.zalretec_details_age_val);
				mGenderTextView = (TextView)view.findViewById(R.id.zalretec_details_gender_val);

				mHeightTextView.setText(getResources().getString(R.string.Height)+": "+mWorkoutFormater.formatSizeBody(mMatDb_UserData.getUserHeight(),true));
				mAgeTextView.setText(getResources().getString(R.string.Age)+": "+mMatDb_UserData.getCurrentUserAge());
				mGenderTextView.setText(getResources().getString(R.string.Gender)+": "+mWorkoutFormater.formatGender(mMatDb_UserData.getUserGender()));

				//calculate the different values
				if(null != mZalretecSeries)
				{
					// Without a series, the range rows keep the layout's texts and no zone is
					// highlighted. Here the latest weight is converted back with
					// convertBodymeasuerWeightBack before classification, writing into the array
					// getLastValue returned.
					double[] lastValues =  mZalretecSeries.getLastValue(ZalretecSeries.Data.WEIGHT);
					//Bodymeasuer Weight to defined unit vlaue
					lastValues[1] = mWorkoutFormater.convertBodymeasuerWeightBack(lastValues[1]);
					double weight =lastValues[1];

					TextView underweightDescTitle = (TextView)view.findViewById(R.id.zalretec_details_weight_underweight_desc);
					TextView underweightValue = (TextView)view.findViewById(R.id.zalretec_details_weight_underweight_val);

					TextView normalweightDescTitle = (TextView)view.findViewById(R.id.zalretec_details_weight_normalweight_desc);
					TextView normalweightValue = (TextView)view.findViewById(R.id.zalretec_details_weight_normalweight_val);

					TextView overweightDescTitle = (TextView)view.findViewById(R.id.zalretec_details_weight_overweight_desc);
					TextView overweightValue = (TextView)view.findViewById(R.id.zalretec_details_weight_overweight_val);

					TextView obeseDescTitle = (TextView)view.findViewById(R.id.zalretec_details_weight_obese_desc);
					TextView obeseValue = (TextView)view.findViewById(R.id.zalretec_details_weight_obese_val);

					TextView morbodlyobeseDescTitle = (TextView)view.findViewById(R.id.zalretec_details_weight_morbidly_obese_desc);
					TextView morbodlyobeseValue = (TextView)view.findViewById(R.id.zalretec_details_weight_morbidly_obese_val);

					// Default colour to all textuiews, just to reset
					double[] weightRanges = mMatDb_UserData.getWeightRanges();

					// Every row is first reset to the default grey so that at most one row ends up
					// highlighted.
					if(null!=weightRanges)
					{
						//reset ui to base
						underweightDescTitle.setTextColor(ContextCompat.getColor(mContext, defaultColorId));
						underweightValue.setTextColor(ContextCompat.getColor(mContext, defaultColorId));

						normalweightDescTitle.setTextColor(ContextCompat.getColor(mContext, defaultColorId));
						normalweightValue.setTextColor(ContextCompat.getColor(mContext, defaultColorId));

						overweightDescTitle.setTextColor(ContextCompat.getColor(mContext, defaultColorId));
						overweightValue.setTextColor(ContextCompat.getColor(mContext, defaultColorId));

						obeseDescTitle.setTextColor(ContextCompat.getColor(mContext, defaultColorId));
						obeseValue.setTextColor(ContextCompat.getColor(mContext, defaultColorId));

						morbodlyobeseDescTitle.setTextColor(ContextCompat.getColor(mContext, defaultColorId));
						morbodlyobeseValue.setTextColor(ContextCompat.getColor(mContext, defaultColorId));



						// Four boundaries b0 to b3 give five rows: below b0, b0 to b1, b1 to b2,
						// b2 to b3 and above b3, each with the weight unit.
						if(weightRanges.length==4)
						{
							underweightValue.setText("<"  + " " + mWorkoutFormater.formatWeight((float)weightRanges[0],false) + " " + mWorkoutFormater.getUnitWeight());
							normalweightValue.setText(mWorkoutFormater.formatWeight((float)weightRanges[0],false) + " - " + mWorkoutFormater.formatWeight((float)weightRanges[1],false) + " " + mWorkoutFormater.getUnitWeight());
							overweightValue.setText(mWorkoutFormater.formatWeight((float)weightRanges[1],false) + " - " + mWorkoutFormater.formatWeight((float)weightRanges[2],false) +" "+mWorkoutFormater.getUnitWeight());
							obeseValue.setText(mWorkoutFormater.formatWeight((float)weightRanges[2],false) + " - " + mWorkoutFormater.formatWeight((float)weightRanges[3],false) +" "+mWorkoutFormater.getUnitWeight());
							morbodlyobeseValue.setText(">" + " " + mWorkoutFormater.formatWeight((float)weightRanges[3],false) + " "+mWorkoutFormater.getUnitWeight());
						}
						else if(weightRanges.length==3)
						{
							// Three boundaries give four rows: the obese row becomes open-ended
							// and the morbidly obese row is hidden. Any other length leaves the
							// layout's own range texts.
							underweightValue.setText("<"  + " " + mWorkoutFormater.formatWeight((float)weightRanges[0],false) + " " + mWorkoutFormater.getUnitWeight());
							normalweightValue.setText(mWorkoutFormater.formatWeight((float)weightRanges[0],false) + " - " + mWorkoutFormater.formatWeight((float)weightRanges[1],false) + " " + mWorkoutFormater.getUnitWeight());
							overweightValue.setText(mWorkoutFormater.formatWeight((float)weightRanges[1],false) + " - " + mWorkoutFormater.formatWeight((float)weightRanges[2],false) + " "+mWorkoutFormater.getUnitWeight());
							obeseValue.setText(">" + " " + mWorkoutFormater.formatWeight((float)weightRanges[2],false) + " "+mWorkoutFormater.getUnitWeight());

							morbodlyobeseDescTitle.setVisibility(View.GONE);
							morbodlyobeseValue.setVisibility(View.GONE);
						}

						// getWeightzone classifies the converted latest weight, and the title and
						// value of the matching row turn orange.
						switch (mMatDb_UserData.getWeightzone(weight))
						{
							case UNDERWEIGHT:
							{
								underweightDescTitle.setTextColor(ContextCompat.getColor(mContext, redColorId));
								underweightValue.setTextColor(ContextCompat.getColor(mContext, redColorId));
								break;
							}
							case NORMAL:
							{
								normalweightDescTitle.setTextColor(ContextCompat.getColor(mContext, redColorId));
								normalweightValue.setTextColor(ContextCompat.getColor(mContext, redColorId));
								break;
							}
							case OWEVRWIGHT:
							{
								overweightDescTitle.setTextColor(ContextCompat.getColor(mContext, redColorId));
								overweightValue.setTextColor(ContextCompat.getColor(mContext, redColorId));
								break;
							}
							case OBESE:
							{
								obeseDescTitle.setTextColor(ContextCompat.getColor(mContext, redColorId));
								obeseValue.setTextColor(ContextCompat.getColor(mContext, redColorId));
								break;
							}
							case MORBIDLYOBESE:
							{
								morbodlyobeseDescTitle.setTextColor(ContextCompat.getColor(mContext, redColorId));
								morbodlyobeseValue.setTextColor(ContextCompat.getColor(mContext, redColorId));
								break;
							}
						}
					}
				}

				break;
			}

			case ADIPOSE:
			{
				final int redColor = R.color.mivatec20_orange_500;
				final int defaultColor = R.color.mivatec20_font_gray_dark;
				// Same structure as the weight branch, with four adiposity rows.
				view = inflater.inflate(R.layout.zalretec_details_adipose,null);
				mHeightTextView = (TextView)view.findViewById(R.id.zalretec_details_height_val);
				mAgeTextView = (TextView)view.findViewById(R.id.zalretec_details_age_val);
				mGenderTextView = (TextView)view.findViewById(R.id.zalretec_details_gender_val);

				mHeightTextView.setText(getResources().getString(R.string.Height)+": "+mWorkoutFormater.formatSizeBody(mMatDb_UserData.getUserHeight(),true));
				mAgeTextView.setText(getResources().getString(R.string.Age)+": "+mMatDb_UserData.getCurrentUserAge());
				mGenderTextView.setText(getResources().getString(R.string.Gender)+": "+mWorkoutFormater.formatGender(mMatDb_UserData.getUserGender()));
				if(null != mZalretecSeries)
				{
					// Adiposity stays a fraction here and is classified without conversion.
					double[] lastValues = mZalretecSeries.getLastValue(ZalretecSeries.Data.ADIPOSE);
					double adiposity =lastValues[1];


					TextView lowdescTitle = (TextView)view.findViewById(R.id.zalretec_details_adipose_low_desc);
					TextView lowValue = (TextView)view.findViewById(R.id.zalretec_details_adipose_lowt_val);

					TextView normaldescTitle = (TextView)view.findViewById(R.id.zalretec_details_adipose_normal_desc);
					TextView normalValue = (TextView)view.findViewById(R.id.zalretec_details_adipose_normal_val);

					TextView highdescTitle = (TextView)view.findViewById(R.id.zalretec_details_adipose_high_desc);
					TextView highValue = (TextView)view.findViewById(R.id.zalretec_details_adipose_high_val);

					TextView veryHighdescTitle = (TextView)view.findViewById(R.id.zalretec_details_adipose_very_high_desc);
					TextView veryHighValue = (TextView)view.findViewById(R.id.zalretec_details_adipose_very_high_val);

					// Default colour to all textuiews, just to reset
					double[] adipoRanges = mMatDb_UserData.getAdipositasRanges();
					if(null!=adipoRanges)
					{
						//reset ui to base
						lowdescTitle.setTextColor(ContextCompat.getColor(mContext, defaultColor));
						lowValue.setTextColor(ContextCompat.getColor(mContext, defaultColor));

						normaldescTitle.setTextColor(ContextCompat.getColor(mContext, defaultColor));
						normalValue.setTextColor(ContextCompat.getColor(mContext, defaultColor));

						highdescTitle.setTextColor(ContextCompat.getColor(mContext, defaultColor));
						highValue.setTextColor(ContextCompat.getColor(mContext, defaultColor));

						veryHighdescTitle.setTextColor(ContextCompat.getColor(mContext, defaultColor));
						veryHighValue.setTextColor(ContextCompat.getColor(mContext, defaultColor));

						// Reads indexes 0 to 2 as fractions and shows them as truncated
						// percentages. Example: [0.125, 0.25, 0.375] give "< 12 %", "12 - 25 %",
						// "25 - 37 %" and "> 37 %".
						lowValue.setText("<" + " " + (int) (adipoRanges[0] * 100) + " %");
						normalValue.setText((int) (adipoRanges[0] * 100) + " - " + (int) (adipoRanges[1] * 100) + " %");
						highValue.setText((int) (adipoRanges[1] * 100) + " - " + (int) (adipoRanges[2] * 100) + " %");
						veryHighValue.setText(">" + " " + (int) (adipoRanges[2] * 100) + " %");

						// getAdiposezone picks the band for the latest fraction, and that row
						// turns orange.
						switch (mMatDb_UserData.getAdiposezone(adiposity))
						{
							case LOW:
							{
								lowdescTitle.setTextColor(ContextCompat.getColor(mContext, redColor));
								lowValue.setTextColor(ContextCompat.getColor(mContext, redColor));
								break;
							}
							case NORMAL:
							{
								normaldescTitle.setTextColor(ContextCompat.getColor(mContext, redColor));
								normalValue.setTextColor(ContextCompat.getColor(mContext, redColor));
								break;
							}
							case HIGH:
							{
								highdescTitle.setTextColor(ContextCompat.getColor(mContext, redColor));
								highValue.setTextColor(ContextCompat.getColor(mContext, redColor));
								break;
							}
							case VERYHIGH:
							{
								veryHighdescTitle.setTextColor(ContextCompat.getColor(mContext, redColor));
								veryHighValue.setTextColor(ContextCompat.getColor(mContext, redColor));
								break;
							}
						}

					}
				}

				break;
			}
			case BMI:
			{
				final int redColor = R.color.mivatec20_orange_500;
				final int defaultColor = R.color.mivatec20_font_gray_dark;
				view = inflater.inflate(R.layout.zalretec_details_bmi,null);
				mHeightTextView = (TextView)view.findViewById(R.id.zalretec_details_height_val);
				mAgeTextView = (TextView)view.findViewById(R.id.zalretec_details_age_val);
				mGenderTextView = (TextView)view.findViewById(R.id.zalretec_details_gender_val);

				mHeightTextView.setText(getResources().getString(R.string.Height)+": "+mWorkoutFormater.formatSizeBody(mMatDb_UserData.getUserHeight(),true));
				mAgeTextView.setText(getResources().getString(R.string.Age)+": "+mMatDb_UserData.getCurrentUserAge());
				mGenderTextView.setText(getResources().getString(R.string.Gender)+": "+mWorkoutFormater.formatGender(mMatDb_UserData.getUserGender()));
				if(null != mZalretecSeries)
				{
					// BMI is used as stored, without unit conversion, both for the zone and for
					// the boundaries.
					double[] lastValues = mZalretecSeries.getLastValue(ZalretecSeries.Data.BMI);
					double bmi =lastValues[1];


					TextView underweightDescTitle = (TextView)view.findViewById(R.id.zalretec_details_bmi_underweight_desc);
					TextView underweightValue = (TextView)view.findViewById(R.id.zalretec_details_bmi_underweight_val);

					TextView normalweightDescTitle = (TextView)view.findViewById(R.id.zalretec_details_bmi_normalweight_desc);
					TextView normalweightValue = (TextView)view.findViewById(R.id.zalretec_details_bmi_normalweight_val);

					TextView overweightDescTitle = (TextView)view.findViewById(R.id.zalretec_details_bmi_overweight_desc);
					TextView overweightValue = (TextView)view.findViewById(R.id.zalretec_details_bmi_overweight_val);

					TextView obeseDescTitle = (TextView)view.findViewById(R.id.zalretec_details_bmi_obese_desc);
					TextView obeseValue = (TextView)view.findViewById(R.id.zalretec_details_bmi_obese_val);

					TextView morbodlyobeseDescTitle = (TextView)view.findViewById(R.id.zalretec_details_bmi_morbidly_obese_desc);
					TextView morbodlyobeseValue = (TextView)view.findViewById(R.id.zalretec_details_bmi_morbidly_obese_val);

					// Default colour to all textuiews, just to reset
					double[] bmiRanges = mMatDb_UserData.getBMIRanges();
					if(null!=bmiRanges)
					{
						//reset ui to base
						underweightDescTitle.setTextColor(ContextCompat.getColor(mContext, defaultColor));
						underweightValue.setTextColor(ContextCompat.getColor(mContext, defaultColor));

						normalweightDescTitle.setTextColor(ContextCompat.getColor(mContext, defaultColor));
						normalweightValue.setTextColor(ContextCompat.getColor(mContext, defaultColor));

						overweightDescTitle.setTextColor(ContextCompat.getColor(mContext, defaultColor));
						overweightValue.setTextColor(ContextCompat.getColor(mContext, defaultColor));

						obeseDescTitle.setTextColor(ContextCompat.getColor(mContext, defaultColor));
						obeseValue.setTextColor(ContextCompat.getColor(mContext, defaultColor));

						morbodlyobeseDescTitle.setTextColor(ContextCompat.getColor(mContext, defaultColor));
						morbodlyobeseValue.setTextColor(ContextCompat.getColor(mContext, defaultColor));


						// Boundaries are truncated to whole numbers. Example: [18.5, 25, 30, 40]
						// show "< 18", "18 - 25", "25 - 30", "30 - 40" and "> 40".
						if(bmiRanges.length==4)
						{
							underweightValue.setText("<" + " " + (int)bmiRanges[0]);
							normalweightValue.setText((int)bmiRanges[0] + " - " + (int)bmiRanges[1]);
							overweightValue.setText((int)bmiRanges[1] + " - " + (int)bmiRanges[2]);
							obeseValue.setText((int)bmiRanges[2] + " - " + (int)bmiRanges[3]);
							morbodlyobeseValue.setText(">" + " " + (int)bmiRanges[3]);
						}
						else if(bmiRanges.length==3)
						{
							// With three boundaries the obese row is open-ended and the morbidly
							// obese row is hidden. Other lengths keep the layout's texts.
							underweightValue.setText("<" + " " + (int)bmiRanges[0]);
							normalweightValue.setText((int)bmiRanges[0] + " - " + (int)bmiRanges[1]);
							overweightValue.setText((int)bmiRanges[1] + " - " + (int)bmiRanges[2]);
							obeseValue.setText(">" + " " + (int)bmiRanges[2]);

							morbodlyobeseDescTitle.setVisibility(View.GONE);
							morbodlyobeseValue.setVisibility(View.GONE);
						}


						// getBMIzone classifies the latest BMI, and the matching row is
						// highlighted.
						switch (mMatDb_UserData.getBMIzone(bmi))
						{
							case UNDERWEIGHT:
							{
								underweightDescTitle.setTextColor(ContextCompat.getColor(mContext, redColor));
								underweightValue.setTextColor(ContextCompat.getColor(mContext, redColor));
								break;
							}
							case NORMAL:
							{
								normalweightDescTitle.setTextColor(ContextCompat.getColor(mContext, redColor));
								normalweightValue.setTextColor(ContextCompat.getColor(mContext, redColor));
								break;
							}
							case OWEVRWIGHT:
							{
								overweightDescTitle.setTextColor(ContextCompat.getColor(mContext, redColor));
								overweightValue.setTextColor(ContextCompat.getColor(mContext, redColor));
								break;
							}
							case OBESE:
							{
								obeseDescTitle.setTextColor(ContextCompat.getColor(mContext, redColor));
								obeseValue.setTextColor(ContextCompat.getColor(mContext, redColor));
								break;
							}
							case MORBIDLYOBESE:
							{
								morbodlyobeseDescTitle.setTextColor(ContextCompat.getColor(mContext, redColor));
								morbodlyobeseValue.setTextColor(ContextCompat.getColor(mContext, redColor));
								break;
							}
						}
					}
				}

				break;
			}
			case WHTR:
			{
				final int redColor = R.color.mivatec20_orange_500;
				final int defaultColor = R.color.mivatec20_font_gray_dark;

				view = inflater.inflate(R.layout.zalretec_details_whtr,null);
				mHeightTextView = (TextView)view.findViewById(R.id.zalretec_details_height_val);
				mAgeTextView = (TextView)view.findViewById(R.id.zalretec_details_age_val);
				mGenderTextView = (TextView)view.findViewById(R.id.zalretec_details_gender_val);

				mHeightTextView.setText(getResources().getString(R.string.Height)+": "+mWorkoutFormater.formatSizeBody(mMatDb_UserData.getUserHeight(),true));
				mAgeTextView.setText(getResources().getString(R.string.Age)+": "+mMatDb_UserData.getCurrentUserAge());
				mGenderTextView.setText(getResources().getString(R.string.Gender)+": "+mWorkoutFormater.formatGender(mMatDb_UserData.getUserGender()));
				if(null != mZalretecSeries)
				{
					// WHtR is a fraction and is classified as stored.
					double[] lastValues =  mZalretecSeries.getLastValue(ZalretecSeries.Data.WHTR);
					double whtr =lastValues[1];

					TextView extremeUnderweightDescTitle = (TextView)view.findViewById(R.id.zalretec_details_whtr_extreme_underweight_desc);
					TextView extremeUnderweightValue = (TextView)view.findViewById(R.id.zalretec_details_whtr_extreme_underweight_val);

					TextView underweightDescTitle = (TextView)view.findViewById(R.id.zalretec_details_whtr_underweight_desc);
					TextView underweightValue = (TextView)view.findViewById(R.id.zalretec_details_whtr_underweight_val);

					TextView normalweightDescTitle = (TextView)view.findViewById(R.id.zalretec_details_whtr_normalweight_desc);
					TextView normalweightValue = (TextView)view.findViewById(R.id.zalretec_details_whtr_normalweight_val);

					TextView overweightDescTitle = (TextView)view.findViewById(R.id.zalretec_details_whtr_overweight_desc);
					TextView overweightValue = (TextView)view.findViewById(R.id.zalretec_details_whtr_overweight_val);

					TextView obeseDescTitle = (TextView)view.findViewById(R.id.zalretec_details_whtr_obese_desc);
					TextView obeseValue = (TextView)view.findViewById(R.id.zalretec_details_whtr_obese_val);

					TextView morbodlyobeseDescTitle = (TextView)view.findViewById(R.id.zalretec_details_whtr_morbidly_obese_desc);
					TextView morbodlyobeseValue = (TextView)view.findViewById(R.id.zalretec_details_whtr_morbidly_obese_val);

					// Default colour to all textviews, just to reset
					double[] whrRanges = mMatDb_UserData.getWhtrRanges();
					// Reads indexes 0 to 4, so the array needs at least five boundaries. They give
					// six rows, from extreme underweight to morbidly obese.
					if(null != whrRanges)
					{
						extremeUnderweightDescTitle.setTextColor(ContextCompat.getColor(mContext, defaultColor));
						extremeUnderweightValue.setTextColor(ContextCompat.getColor(mContext, defaultColor));

						underweightDescTitle.setTextColor(ContextCompat.getColor(mContext, defaultColor));
						underweightValue.setTextColor(ContextCompat.getColor(mContext, defaultColor));

						normalweightDescTitle.setTextColor(ContextCompat.getColor(mContext, defaultColor));
						normalweightValue.setTextColor(ContextCompat.getColor(mContext, defaultColor));

						overweightDescTitle.setTextColor(ContextCompat.getColor(mContext, defaultColor));
						overweightValue.setTextColor(ContextCompat.getColor(mContext, defaultColor));

						obeseDescTitle.setTextColor(ContextCompat.getColor(mContext, defaultColor));
						obeseValue.setTextColor(ContextCompat.getColor(mContext, defaultColor));

						morbodlyobeseDescTitle.setTextColor(ContextCompat.getColor(mContext, defaultColor));
						morbodlyobeseValue.setTextColor(ContextCompat.getColor(mContext, defaultColor));


						// Each boundary is multiplied by 100 and truncated. For example, 0.4
						// becomes 40 and shows as "< 40 %".
						extremeUnderweightValue.setText("<" + " " + (int)(whrRanges[0]*100) + " %");
						underweightValue.setText((int)(whrRanges[0]*100) + " - " + (int)(whrRanges[1]*100) + " %");
						normalweightValue.setText((int)(whrRanges[1]*100) + " - " + (int)(whrRanges[2]*100) + " %");
						overweightValue.setText((int)(whrRanges[2]*100) + " - " + (int)(whrRanges[3]*100) + " %");
						obeseValue.setText((int)(whrRanges[3]*100) + " - " + (int)(whrRanges[4]*100) + " %");
						morbodlyobeseValue.setText(">" + " " + (int)(whrRanges[4]*100) + " %");

						// getWhtrzone's six zones map one to one onto the six rows, and the
						// matching row turns orange.
						switch (mMatDb_UserData.getWhtrzone(whtr))
						{
							case EXTREME_UNDERWEIGHT:
							{
								extremeUnderweightDescTitle.setTextColor(ContextCompat.getColor(mContext, redColor));
								extremeUnderweightValue.setTextColor(ContextCompat.getColor(mContext, redColor));

								break;
							}
							case UNDERWEIGHT:
							{
								underweightDescTitle.setTextColor(ContextCompat.getColor(mContext, redColor));
								underweightValue.setTextColor(ContextCompat.getColor(mContext, redColor));
								break;
							}
							case NORMAL:
							{
								normalweightDescTitle.setTextColor(ContextCompat.getColor(mContext, redColor));
								normalweightValue.setTextColor(ContextCompat.getColor(mContext, redColor));
								break;
							}
							case OWEVRWIGHT:
							{
								overweightDescTitle.setTextColor(ContextCompat.getColor(mContext, redColor));
								overweightValue.setTextColor(ContextCompat.getColor(mContext, redColor));
								break;
							}
							case OBESE:
							{
								obeseDescTitle.setTextColor(ContextCompat.getColor(mContext, redColor));
								obeseValue.setTextColor(ContextCompat.getColor(mContext, redColor));
								break;
							}
							case MORBIDLYOBESE:
							{
								morbodlyobeseDescTitle.setTextColor(ContextCompat.getColor(mContext, redColor));
								morbodlyobeseValue.setTextColor(ContextCompat.getColor(mContext, redColor));
								break;
							}
						}
					}
				}
				break;
			}
		}
		//return the view
		return view;
	}


	/**
	 * joins all given [min, max] bounds into one, skipping null and inverted ones; null if none is usable
	 */
	private static float[] calcBound(float[]... bounds)
	{
		// Starts from positive and negative infinity so the first usable pair sets both ends.
		// Example: [18.5, 25] and [22, 31] give [18.5, 31]. A lone [5, 3] is inverted and skipped,
		// and all-null input gives null.
		float[] calcedBound = null;
		boolean ok = false;
		if(bounds.length>0)
		{
			calcedBound = new float[]{Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY};
		}
		for(float[] f : bounds)
		{
			if(null != f)
			{
				// A pair whose minimum exceeds its maximum is ignored entirely rather than
				// swapped.
				if(f[0]>f[1]) continue;
				ok = true;
				if(f[0] < calcedBound[0]) calcedBound[0] = f[0];
				if(f[1] > calcedBound[1]) calcedBound[1] = f[1];
			}
		}
		// ok separates "no usable pair" from the untouched infinities, so callers get null instead
		// of an infinite range.
		if(!ok)return null;
		else return calcedBound;
	}

	/**
	 * an simple {@link IAxisLabelFormatter}, to create for Body-height related values a simple presentation
	 */
	private static class ZalretecLengthAxisLabelFormater implements IAxisLabelFormatter
	{
		/**
		 * Rounds to the nearest whole unit: 81.6 gives "82" and 81.4 gives "81".
		 */
		@Override public  String Format(float f)
		{
			return Math.round(f)+"";
		}
	}

	/**
	 * an simple {@link IAxisLabelFormatter}, to create the percent values
	 */
	private static class PercentAxisLabelFormater implements IAxisLabelFormatter
	{
		@Override public  String Format(float f)
		{
			// Truncates toward zero after scaling: 0.257 gives 25, shown as "25 %".
			return (int)(100 * f)+" %";
		}
	}

}
