package com.mivatec.fragments.zalretec;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RectF;
import android.preference.PreferenceManager;

import com.jalsarix.db.MatDb_UserData;
import com.jalsarix.global.types.UnitLength;
import com.jalsarix.global.types.UnitWeight;
import com.mivatec.R;
import com.mivatec.dataplot.axis.BottomAxisV2;
import com.mivatec.dataplot.axis.IAxisLabelFormatter;
import com.mivatec.dataplot.series.Series;

import java.util.List;

/**
 * Plots one body-measure series against time. Each cached row is a double[8] indexed by the int
 * constants below.
 */
public class ZalretecSeries extends Series {
	
	private static final String TAG = "com.mivatec.fragments.zalretec.ZalretecSeries"; 
	
	// Identifiers for the different dataset saved in the cached array
	public static final int TIME=0; 
	public static final int WEIGHT=1;
	public static final int ADIPOSE=2;
	public static final int BMI=3;
	public static final int WHTR=4;
	public static final int WAIST=5;
	public static final int NECK=6;
	public static final int HIP=7;
	
	/**
	 * One slot per constant, TIME=0 through HIP=7.
	 */
	private static final int DATAARRAYWIDTH=8;
	
	/**
	 * addDatapoint and getLastValue index rows with ordinal(), so this order must stay identical
	 * to the int constants.
	 */
	public enum Data {
		TIME, WEIGHT, ADIPOSE, BMI, WHTR, WAIST, NECK, HIP
	}
	
	protected int MAXDATAPOINTS=100;
	
	private MatDb_UserData mMatDb_UserData;
	private UnitWeight mUnitWeight = UnitWeight.KG;
	private UnitLength mUnitLenght = UnitLength.METRIC;
	
	/**
	 * After updateData, only WEIGHT, ADIPOSE and BMI hold per-week slopes; the other slots stay 0.
	 */
	double[] mTrend = new double[DATAARRAYWIDTH];
	
	private Path mPathSeries;
	float x, y, x_prev, y_prev; 
	private String[] mNames;
	
	public String mTextNo;
	private String mTextData;
	public float mTextSize = 9;
		
	public ZalretecSeries(Context context) {
		super(DATAARRAYWIDTH);
		
		// Get the default unit for weight
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// The preference is stored as a string, so it is parsed; 0 means kilograms and any other
		// number means pounds.
		int unitWeight = Integer.parseInt(settings.getString(context.getResources().getString(R.string.settings_app_unit_weight_key), "0"));
		if(unitWeight == 0) {
			mUnitWeight = UnitWeight.KG;
		}
		else {
			mUnitWeight = UnitWeight.POUND;
		}
		
		int unitLength = Integer.parseInt(settings.getString(context.getResources().getString(R.string.settings_app_unit_length_key), "0"));
		if(unitLength == 0) {
			mUnitLenght = UnitLength.METRIC;
		}
		else {
			mUnitLenght = UnitLength.IMPERIAL;
		}
		
		// Get the userdata that holds the height needed for BMI calculation etc.
		mMatDb_UserData  = new MatDb_UserData(context);
		
		mPathSeries = new Path();
		
		// Series names for "no data" text 
		mNames = new String[DATAARRAYWIDTH];
		mNames[WEIGHT] = context.getResources().getString(R.string.Weight);
		mNames[ADIPOSE] = context.getResources().getString(R.string.Adipose);
		mNames[BMI] = context.getResources().getString(R.string.BMI);
		mNames[WHTR] = context.getResources().getString(R.string.WHtR);
		mNames[WAIST] = context.getResources().getString(R.string.Waist);
		mNames[NECK] = context.getResources().getString(R.string.Neck);
		mNames[HIP] = context.getResources().getString(R.string.Hip);
		
		mTextNo = context.getResources().getString(R.string.dataplot_No) + " ";
		mTextData = " " + context.getResources().getString(R.string.Data);
		Resources resource = context != null ? context.getResources() : null;
		// Scales points to pixels, e.g. 9 × density 2.0 = 18 px.
		mTextSize = mTextSize * context.getResources().getDisplayMetrics().density;
	}

	@Override
	public void draw(Canvas canvas, RectF rectChart, float xFrom, float xTo, float yFrom, float yTo, Paint paint,
			Paint paintLabel, Paint paintBackground, int xPos, int yPos, int no) {
		
		float strokeWidth = paint.getStrokeWidth();
		
		// Avoid div by zero
		if(xFrom == xTo || yFrom == yTo){
			// Display "no data" text
			paint.setTextSize(mTextSize);
			paint.setStyle(Style.FILL);
			// The first series puts its text top-left; any other series puts it near the right
			// edge so the texts don't overlap.
			if(no == 0){
				canvas.drawText(mTextNo + mNames[yPos] + mTextData, mTextSize, mTextSize, paint);
			}
			else{
				canvas.drawText(mTextNo + mNames[yPos] + mTextData, rectChart.width() - paint.measureText(mTextNo + mNames[yPos] + mTextData) - mTextSize, mTextSize, paint);
			}
			paint.setStyle(Style.STROKE);
			return;
		}

		// After this, pixel x = xFrom + value*dx, e.g. a width of 300 px over 600000 ms gives dx =
		// 0.0005 px/ms.
		final float dx =  rectChart.width()/(xTo-xFrom);
		xFrom = rectChart.left - dx*xFrom;
		final float dy = rectChart.height()/(yTo-yFrom);
		yFrom = rectChart.top - dy*yFrom;

		x_prev = -1;
		y_prev = -1;
		
		mPathSeries.reset();
		boolean isFirstPoint = true;
		boolean hasPointLeft = false;
		boolean drawEndPointCircle = false;
		
		// Needs to have a lock becuase the array may be changed while draw has accessed it
		synchronized (mCachedData) {
			final int size = mCachedData.size();
			for (int i = 0; i < size; i++) {
				final double[] m = mCachedData.get(i);
				if(m == null) continue;
				/* Only draw point if value is > 0 else skip it */
				if(!(m[yPos] > 0)) continue;
				
				// The -1 written for missing girths and WHtR, and unused 0 values, are filtered
				// out before this.
				x =  xFrom + (float)m[xPos]*dx;
				y =  rectChart.bottom - (yFrom + (float)m[yPos]*dy); 

				// Keeps the last point left of the chart so the line into the chart can be clipped
				// at x=0.
				if (x < 0) { // x value not visible yet
					x_prev = x;
					y_prev = y;
					hasPointLeft = true;
				} 
				else if (x > rectChart.width()) { // x value no longer visible
					// Draw the line to the end of the rectChart; with no point before it there is none
					if(isFirstPoint && !hasPointLeft) break;
					if(isFirstPoint) mPathSeries.moveTo(x_prev, y_prev);
					// Slope between the last kept point and this one, used to end the line exactly
					// at the right edge.
					float k = (y-y_prev) / (x - x_prev);
					// Y value at position rectChart.width
					float x_end = rectChart.width();
					float y_end = y - k*(x-x_end);
					mPathSeries.lineTo(x_end, y_end);
					x_prev = x_end;
					y_prev = y_end;
					
					break;
				} 
				else {
					if(isFirstPoint) {
						mPathSeries.reset();
						// Have at least one point out of the visible area (left)
						if(hasPointLeft) {
							// Same slope idea as at the right edge, extended back to x=0.
							float k = (y-y_prev) / (x - x_prev);
							// Y value at x=0, not visible
							float y_begin = y - k*x;
							mPathSeries.moveTo(0, y_begin);
							mPathSeries.lineTo(x, y);
						} // no point left of the visible area
						else{
							mPathSeries.moveTo(x, y);
						}
						
						isFirstPoint = false;
					}
					// Add the point only if its outside the points 
					// radius of the previous one, to improve 
					// performance
					else if ((Math.abs(x - x_prev) +
				              Math.abs(y - y_prev)) > strokeWidth)
					{
						mPathSeries.lineTo(x, y);
					}
					else{
						continue;
					}
					// Save coordinates for next time
					x_prev = x;
					y_prev = y;
					// The circle marks the last point that actually went into the path.
					drawEndPointCircle = true;
				}
			}
			// Draw the path of the series
			canvas.drawPath(mPathSeries, paint);
			
			 // Draw last point
			if(drawEndPointCircle){
				// Twice the stroke width, e.g. 3 px stroke gives a 6 px radius. The style goes
				// back to STROKE because the caller's paint is reused.
				float circleRadius = paint.getStrokeWidth() * 2;
				paint.setStyle(Style.FILL_AND_STROKE);
				canvas.drawCircle(x_prev, y_prev, circleRadius, paint);
				paint.setStyle(Style.STROKE);
			}
		}
	}
	
	@Override
	public void draw(Canvas canvas, RectF rectChart, float xFrom, float xTo,
			float yFrom, float yTo, BottomAxisV2 xAxis, float[] xValues,
			float yPosAxis, boolean xGrid, boolean yGrid, boolean xLabels,
			boolean yLabelsLeft, boolean yLabelsRight) {
		// Do nothing
	}

	@Override
	public void draw(Canvas canvas, RectF rectChart, float xFrom, float xTo,
			IAxisLabelFormatter labelFormatter) {
		// Do nothing
	}
	
	@Override
	protected void buildSplinDataArrays() {
		// Do nothing		
	}

	@Override
	public int getGraphType() {
		return 0;
	}

	@Override
	public float getxMax(final int xPos) {
		return (float)super.getMax(xPos);
	}

	@Override
	public float getxMin(final int xPos) {
		return (float)super.getMin(xPos);
	}

	@Override
	public float getyMax(final int y) {
		return (float)super.getMax(y);
	}

	@Override
	public float getyMin(final int y) {
		return (float)super.getMin(y);
	}

	/**
	 * Time is in milliseconds, so 60000 keeps the time axis at one minute or more.
	 */
	@Override
	public float getMinViewportWidth(final int xPos) {
		// Minimum viewport width for the time axis (xPos 0)
		return xPos == 0 ? 60000.0f : 1.0f;
	}	

	/**
	 * Get the name of the series
	 * @param series
	 * @return
	 */
	@Override
	public String getName(final int series) {
		 // Indexed by the int constants; mNames[TIME] is never set.
		 return mNames[series];
	}

	@Override
	public String getUnit(final int series) {
		return "bpm";
	}

	@Override
	protected void updateMinimum(final double lastDatapoint, final int xPos){
		// Ignore values <= 0, 0 is default for un-used series' 
		if(lastDatapoint>0.0f) {
			// Keeps -1 and 0 placeholders from pulling the axis minimum down.
			super.updateMinimum(lastDatapoint, xPos);
		}
	}
	
	public void setUnitWeight(UnitWeight unit){
		mUnitWeight = unit;
	}
	
	/**
	 * Weight is in kg and girths in meters; girths of 0 or less are stored as -1.
	 */
	public void addDatapoint(double time, double weight, double adipose, double waist, double neck, double hip) {
		double[] values = new double[DATAARRAYWIDTH];
		
		// BMI always uses the kg weight, e.g. 70 / 1.75² ≈ 22.86, whichever unit is displayed.
		if(mUnitWeight == UnitWeight.KG){
			values[TIME] = time;
			values[WEIGHT] = weight;
			values[ADIPOSE] = adipose;
			// BMI calculation needs height in meters
			values[BMI] = mMatDb_UserData.getUserHeight()>0 ? weight/Math.pow(mMatDb_UserData.getUserHeight(), 2) : -1;
		}
		else{ // KG -> Pounds (lb) 1 kg ≈ 2,20462 lb
			values[TIME] = time;
			// E.g. 70 kg is stored as about 154.32 lb.
			values[WEIGHT] = 2.20462*weight;
			values[ADIPOSE] = adipose;
			// BMI calculation needs height in meters
			values[BMI] = mMatDb_UserData.getUserHeight()>0 ? weight/Math.pow(mMatDb_UserData.getUserHeight(), 2) : -1;
		}
		
		// E.g. 0.85 m is stored as 85 cm, or about 33.46 inch.
		if(mUnitLenght == UnitLength.METRIC){
			// Meters -> centimeters
			if(waist>0) values[WAIST] = waist*100;
			else values[WAIST] = -1;
			
			if(neck>0) values[NECK] = neck*100;
			else values[NECK] = -1;
			
			if(hip>0) values[HIP] = hip*100;
			else values[HIP] = -1;
		}
		else{ // Meters -> inch (inch) 1 m ≈ 39,3701 inch
			if(waist>0) values[WAIST] = waist*39.3701;
			else values[WAIST] = -1;
			
			if(neck>0) values[NECK] = neck*39.3701;
			else values[NECK] = -1;
			
			if(hip>0) values[HIP] = hip*39.3701;
			else values[HIP] = -1;
		}
					
		// WHtR - waist Height Ratio
		if(waist>0 && mMatDb_UserData.getUserHeight()>0){
			// Both values are in meters, so the ratio does not depend on the unit, e.g. 0.85 /
			// 1.75 ≈ 0.486.
			values[WHTR] = waist/mMatDb_UserData.getUserHeight();
		}
		else{
			values[WHTR] = -1;
		}
		super.addData(values);
	}
	
	/**
	 * Override parent method to calculate trend
	 */
	@Override
	public void updateData() {
		super.updateData();
		// The trend is recomputed from the full cache on every update.
		mTrend = trend(mCachedData);
	}
	
	/**
	 * Get the lastValue saved, return lastValue[0] - time, lastValue[1] - value
	 * @return
	 */
	public double[] getLastValue(final Data dataset){
		// If no row has a value other than -1, index 1 stays -1; an empty cache returns {0, -1}.
		double[] lastValue = {0d, -1d};
		if(dataset == Data.TIME) return lastValue; // Not valid to get
		
		for(int i=mCachedData.size()-1;i>=0;i--){
			lastValue[1] = mCachedData.get(i)[dataset.ordinal()];
			lastValue[0] = mCachedData.get(i)[TIME];
			if(lastValue[1] != -1){ // Not the invalid value -1
				break;
			}
		}
		
		return lastValue;
	}
	
	public double[] getTrend(){
		return mTrend;
	}
	
	/**
	 * Least-squares slope of WEIGHT, ADIPOSE and BMI over TIME. With fewer than two distinct
	 * times, divider_slope is 0.
	 */
	private static double[] trend(final List<double[]> values){
		double[] trendValues = new double[DATAARRAYWIDTH];
		
		synchronized (values) {
			// Slopes are scaled to weeks: 1000*60*60*24*7 = 604800000 ms, which fits in int.
			double sum_weight_times = 0, sum_times = 0, sum_weight = 0;
			double sum_times_square = 0;
			// Adipose
			double sum_adipose_times = 0, sum_adipose = 0;
			double sum_adipose_t = 0, sum_adipose_t_square = 0, N_adipose = 0;
			// BMI
			double sum_bmi_times = 0, sum_bmi = 0;
			
			double N = 0;
			
			for(double[] value : values){			
				sum_times += value[TIME];
				sum_times_square += Math.pow(value[TIME], 2);
				// Weight
				sum_weight += value[WEIGHT];
				sum_weight_times += value[TIME]*value[WEIGHT];
				// Adipose
				if(value[ADIPOSE] > 0) {
					sum_adipose += value[ADIPOSE];
					sum_adipose_times += value[TIME]*value[ADIPOSE];
					sum_adipose_t += value[TIME];
					sum_adipose_t_square += Math.pow(value[TIME], 2);
					N_adipose++;
				}
				// BMI
				sum_bmi += value[BMI];
				sum_bmi_times += value[TIME]*value[BMI];
				
				N++;
			}
			
			// Calulate the slope, cost function must be: a*x + b
			double divider_slope = sum_times_square - (sum_times*sum_times/N);
			if(N < 2 || divider_slope == 0) return trendValues;
			// Weight slope 
			double weight_slope = (sum_weight_times - ((sum_weight*sum_times)/N)) / divider_slope;
			// Slope in "unit"/ms, scale to week
			trendValues[WEIGHT] = weight_slope * (1000*60*60*24*7);
			
			// Adipose slope 
			double divider_adipose = sum_adipose_t_square - (sum_adipose_t*sum_adipose_t/N_adipose);
			if(N_adipose >= 2 && divider_adipose != 0) {
				double adipose_slope = (sum_adipose_times - ((sum_adipose*sum_adipose_t)/N_adipose)) / divider_adipose;
				// Slope in "unit"/ms, scale to week
				trendValues[ADIPOSE] = adipose_slope * (1000*60*60*24*7);
			}
			
			// BMI slope 
			double bmi_slope = (sum_bmi_times - ((sum_bmi*sum_times)/N)) / divider_slope;
			// Slope in "unit"/ms, scale to week
			trendValues[BMI] = bmi_slope * (1000*60*60*24*7);
			
			return trendValues;
		}
	}
}
