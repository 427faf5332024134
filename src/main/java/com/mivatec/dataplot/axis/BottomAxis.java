package com.mivatec.dataplot.axis;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.mivatec.dataplot.ChartType;
import com.mivatec.dataplot.series.Series;
import com.mivatec.global_utils.Swatch;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the bottom axis subclass of Area.
 * <p>
 * This special case of Area draws the bottom axis ticks and numbers.
 * It can be used for all series which have data labels or data times
 * as values on the x-axis.
 * For determining the tick positions there are differences for data with
 * discrete or with contiguous "x-values".
 */
public class BottomAxis extends Area{
	
	private static final String TAG = "BottomAxis";

	/**
	 * reference to the first data series attached to the axis
	 */
	private Series mSeries1 = null;
	
	/**
	 * index used for the first series in series1.getxMax
	 */
	protected int mDataBase1;
	
	/**
	 * index number used for the first series
	 */
	protected int mDataNumber1;

	/**
	 * reference to the second data series attached to the axis
	 */
	private Series mSeries2 = null;	

	/**
	 * index used for the second series in series2.getxMax
	 */
	protected int mDataBase2;
	
	/**
	 * index number used for the second series
	 */
	protected int mDataNumber2;

	/**
	 * current viewport bounds in data units
	 */
	private float mViewPortMax;
	private float mViewPortMin;
	
	/**
	 * if set then the viewport follows the axis calculation
	 */
	private boolean mAxisAuto = true;
	
	/**
	 * axis calculator used for line charts
	 */
	private AxisCalculator mAxCalc = new AxisCalculator();
	private DashboardAxisCalculator mDashboardAxisCalculator = new DashboardAxisCalculator();
	
	/**
	 * The minimum viewport width, taken from the series.
	 */
	private float mMinViewPort = 0;
	
	/**
	 * text drawing angle
	 */
	private float mLableAngle = 0;

	/**
	 * the default constructor
	 * @param c  is the activities context
	 */
	public BottomAxis(Context c) {
		super(c);
	}
	
	@Override
	public float getWidth() {
		return 0;
	}
	

	@Override
	public float getHeight() {
		// Without rotation the height does not depend on the label texts.
		if (mLableAngle == 0) {
			return mTextPaint.getTextSize() + mTickslength + mPadding * 2;
		} else {
			float maxWidth = 0;
			// Column labels come from the cached data points, so without a series or cached data
			// the height is 0 even for rotated labels.
			if(mChartType == ChartType.COLUMN){
				if(mSeries1 != null){
					List<double[]> aCachedData = mSeries1.getCachedData();
					if(aCachedData != null){
						int aNum = aCachedData.size();
						float aValue ;
						for(int i = 0; i < aNum; i++){
							double[] aPoint = aCachedData.get(i);
				    		
				    		if(mFormatter!=null){
								aValue = mTextPaint.measureText(mFormatter.Format((float)aPoint[0]));
							}else{
								aValue = mTextPaint.measureText(Float.toString((float)aPoint[0]));
							}
							
							if(aValue > maxWidth){
								maxWidth = aValue;
							}
						}
						// Height of the rotated label's bounding box. Example: text size 20,
						// widest label 100, angle 30 gives 20*0.866 + 100*0.5 = 67.3, plus tick
						// length and padding.
						return (float) ((mTextPaint.getTextSize() * Math.cos(mLableAngle/180*Math.PI)
							+ maxWidth * Math.sin(mLableAngle/180*Math.PI) + mTickslength + mPadding * 2));
					}else{
						return 0;
					}
				}else{
					return 0;
				}
			}else{
				float value;
				for (int i = 0; i < mAxCalc.getAxisValues().size(); i++) {
					if(mFormatter!=null){
						value = mTextPaint.measureText(mFormatter.Format(mAxCalc.getAxisValues().get(i)));
					}else{
						value = mTextPaint.measureText(Float.toString(mAxCalc.getAxisValues().get(i)));
					}					
					
					if (value > maxWidth) {
						maxWidth = value;
					}
				}
				return (float) ((mTextPaint.getTextSize() * Math.cos(mLableAngle/180*Math.PI)
					+ maxWidth * Math.sin(mLableAngle/180*Math.PI) + mTickslength + mPadding * 2));
			}
		}
	}

	@Override
	public float getOverflowLeft() {
		float a_0_x = 0;
		switch (mChartType) {
		case LINE:
			if (mAxCalc.getAxisValues().size() > 1) {
				float length = mTextPaint.getTextSize();
				float line0 = 0;
				if(mFormatter != null){
					line0 = mTextPaint.measureText(mFormatter.Format(mAxCalc.getAxisValues().get(0)));
				}else{
					line0 = mTextPaint.measureText(Float.toString(mAxCalc.getAxisValues().get(0)));
				}
				// Unrotated labels stick out by half the first label's width. Rotated labels end
				// at their tick, so they reach left by the projected text length.
				if (mLableAngle == 0) {
					a_0_x = (float) (line0 / 2.0);
				} else {
					if (mLableAngle > -90 && mLableAngle < 90) {
						a_0_x = (float) (line0
								* Math.cos(mLableAngle / 180 * Math.PI)
								+ length / 2.0
								* Math.sin(mLableAngle / 180 * Math.PI));
					} else {
						a_0_x = (float) (line0
								* Math.cos(mLableAngle / 180 * Math.PI));
					}
				}
			}
			break;
		default:
			break;
		}
		
		return a_0_x;
	}


	@Override
	public float getOverflowRight() {
		return 0;
	}

	@Override
	public float getOverflowTop() {
		return 0;
	}

	@Override
	public float getOverflowBottom() {
		return 0;
	}
	
	public void setTextAngle(int angle) {
		this.mLableAngle = angle;
	}
	
	/**
	 * Sets the data values to display on the axis
	 * 
	 * @param aSeries  - the reference to the data series with values for the x axis
	 * @param aDataBase - index used for the first series in series1.getxMax
	 * @param aDataNumber - index number used for the first series
	 */
	public void setSeries1(Series aSeries,int aDataBase, int aDataNumber)
	{
		this.mSeries1 = aSeries;
		this.mDataBase1 = aDataBase;
		this.mDataNumber1 = aDataNumber;
	}
	
	/**
	 * Sets the data values to display on the axis
	 * 
	 * @param aSeries  - the reference to the data series with values for the x axis
	 * @param aDataBase - index used for the second series in series2.getxMax
	 * @param aDataNumber - index number used for the second series
	 */
	public void setSeries2(Series aSeries,int aDataBase, int aDataNumber)
	{
		this.mSeries2 = aSeries;
		this.mDataBase2 = aDataBase;
		this.mDataNumber2 = aDataNumber;
	}
	
	/**
	 * calculate new dashboard time axis based on the current time
	 * 
	 * @param aTimeAxis
	 */
	public void setDashboardTimeAxis(DashboardAxisCalculator.DashboardTimeAxis aTimeAxis)
	{
		// The axis is built from the time of this call and does not advance until called again.
		mDashboardAxisCalculator.calculateAxis(Swatch.getInstance().currentTimeMillis(), aTimeAxis);
	}
	
	
	public void centerFit() {
		// Only the flag is set here; the axis refits on the next updateAxis.
		mAxisAuto = true;
	}
	
	public void zoomIn() {
		// Zooms in on the middle half of the axis.
		setViewPort(mArea.width()*0.25f, mArea.width()*0.75f);
	}
	
	public void zoomOut() {
		// Zooms out to twice the current width around the same centre.
		setViewPort(mArea.width()*-0.5f, mArea.width()*1.5f);
	}

	public void shiftLeft() {
		// Shifts by half the axis width.
		shiftViewPort(mArea.width()*-0.5f);
	}
	
	public void shiftRight() {
		shiftViewPort(mArea.width()*0.5f);
	}
	
	/**
	 * Sets the viewport from pixel positions on the axis and clamps it
	 * to the x range of the attached series.
	 * 
	 * @param aLeft - start position in pixel
	 * @param aRight - stop position in pixel
	 */
	public void setViewPort(float aLeft,float aRight) {
			// Converts pixels to data units using the current label range. Example: labels 0 to
			// 1000 on a 500 px axis give 2 units per pixel, so zoomIn's 125 to 375 px becomes 250
			// to 750.
			float tempPixelFit = (getMaxLabelValue() - getMinLabelValue()) / mArea.width();
		
			// A zoom narrower than the series' minimum viewport width is ignored, and the viewport
			// stays as it was.
			if ((aRight - aLeft) * tempPixelFit < mMinViewPort) return;
				
			mViewPortMin =  getMinLabelValue() + tempPixelFit * aLeft;
			mViewPortMax =  getMinLabelValue() + tempPixelFit * aRight;
			mAxisAuto = false;
			
			tempPixelFit = (mViewPortMax - mViewPortMin) / mArea.width();
			aLeft =  mViewPortMin;
			aRight =  mViewPortMax;
				
			// The clamping compares against the combined x range of the attached series, not the
			// label range.
			if ((aLeft < getXMin(0)) && (aRight < getXMax(0))) {
				// zoom out on the left border
				mViewPortMin = getXMin(0);
				mViewPortMax = mViewPortMin + aRight - aLeft;
				
			} else if ((aLeft > getXMin(0)) && (aRight > getXMax(0))) {
				// zoom out on the right border
				mViewPortMax = getXMax(0);
				mViewPortMin = mViewPortMax - aRight + aLeft;
			
			} else if ((aLeft < getXMin(0)) && (aRight > getXMax(0))) {
				// zoom out of viewport								
				mViewPortMin = getXMin(0);
				mViewPortMax = getXMax(0);
				// A request that covers the whole data range hands control back to automatic
				// fitting, so updateAxis uses the series range again.
				mAxisAuto = true;
				
			} else {
				// zoom in
				mViewPortMin = aLeft;
				mViewPortMax = aRight;										
			}
	}
	
	/**
	 * Shifts the viewport by a distance given in pixel, keeping it
	 * inside the x range of the attached series.
	 *   
	 * @param aShift is the shift in x-direction in pixel
	 */
	public void shiftViewPort(float aShift)  {
		// Shifting only applies to a manual viewport. In auto mode the axis always spans the
		// series range.
		if (!mAxisAuto) {
			float tempPixelFit = (mViewPortMax - mViewPortMin) / mArea.width();
			// A positive shift moves the viewport toward smaller x values. Example: viewport 100
			// to 300 on a 400 px axis is 0.5 units per pixel, so shifting by 200 px gives 0 to
			// 200.
			float tempMax = mViewPortMax - aShift * tempPixelFit;			
			float tempMin = mViewPortMin - aShift * tempPixelFit;
			
			// A start below zero is pinned to 0 and the width is kept.
			if (tempMin < 0) {
				// set max to the viewport width
				tempMax = (mViewPortMax - mViewPortMin) + 0;
				tempMin = 0;
			}
			
			// When the viewport is wider than the data, overshooting on the left pins it to the
			// right data edge and vice versa. The width is kept in both cases.
			if (getXMax(0) - getXMin(0) < tempMax - tempMin) {
				
				if ((tempMin < getXMin(0)) && (tempMax < getXMax(0))) {
					mViewPortMax = getXMax(0);
					mViewPortMin = mViewPortMax - tempMax + tempMin;
					
				} else if ((tempMin > getXMin(0)) && (tempMax > getXMax(0))) {
					mViewPortMin = getXMin(0);
					mViewPortMax = mViewPortMin + tempMax - tempMin;									
				
				} else {
					// shift only
					mViewPortMin = tempMin;
					mViewPortMax = tempMax;										
				}
				
			} else {
				// A viewport no wider than the data stops at the border it crosses and keeps its
				// width.
				if ((tempMin < getXMin(0)) && (tempMax < getXMax(0))) {
					// stop at the left border
					mViewPortMin = getXMin(0);
					mViewPortMax = mViewPortMin + tempMax - tempMin;
					
				} else if ((tempMin > getXMin(0)) && (tempMax > getXMax(0))) {
					// stop at the right border
					mViewPortMax = getXMax(0);	
					mViewPortMin = mViewPortMax - tempMax + tempMin;
				
				} else {
					// shift only
					mViewPortMin = tempMin;
					mViewPortMax = tempMax;										
				}
			}
		}
	}
	
	public float getMinLabelValue() {
		// Dashboard charts prefer the dashboard calculator and fall back to the line calculator.
		// With neither it returns 0, which gives setViewPort a zero range.
		if (mChartType == ChartType.DASHBOARD) {
			if (mDashboardAxisCalculator.getAxisValues().size() > 0) {
				return mDashboardAxisCalculator.getAxisValues().get(0);
			} else if (mAxCalc.getAxisValues().size() > 0) {
				return mAxCalc.getAxisValues().get(0);
			} else {
				return 0;
			}
		} else if (mAxCalc.getAxisValues().size() > 0) {
			return mAxCalc.getAxisValues().get(0);
		} else {
			return 0;
		}
	}

	public float getMaxLabelValue() {
		if (mChartType == ChartType.DASHBOARD) {
			if (mDashboardAxisCalculator.getAxisValues().size() > 0) {
				return mDashboardAxisCalculator.getAxisValues().get(mDashboardAxisCalculator.getAxisValues().size() - 1);
			} else if (mAxCalc.getAxisValues().size() > 0) {
				return mAxCalc.getAxisValues().get(mAxCalc.getAxisValues().size() - 1);
			} else {
				return 0;
			}
		} else if (mAxCalc.getAxisValues().size() > 0) {
			return mAxCalc.getAxisValues().get(mAxCalc.getAxisValues().size() - 1);
		} else {
			return 0;
		}
	}
	
	/**
	 * Returns the list of Float Values for the Axis.
	 */
	public ArrayList<Float> getLabelValues() {
		if (mChartType == ChartType.DASHBOARD) {
			return mDashboardAxisCalculator.getAxisValues();
		} else {
			return mAxCalc.getAxisValues();
		}
	}
	
	
	/**
	 * Recalculates the axis values from the series range or the current viewport
	 * and takes the minimum viewport width from the series.
	 */
	public void updateAxis() {	
		// Only line charts are recalculated here; other chart types keep their axis values.
		if (mSeries1 != null && mSeries2 == null) {
			if (mChartType == ChartType.LINE) {
				if (mAxisAuto) {
					// In auto mode the axis spans the series range, otherwise the current
					// viewport.
					mAxCalc.calculateAxis(mSeries1.getxMin(mDataBase1), mSeries1.getxMax(mDataBase1), mTicksnumber, mAxisAuto);
				} else {						
					mAxCalc.calculateAxis(mViewPortMin, mViewPortMax, mTicksnumber, mAxisAuto);
				}	
				mMinViewPort = mSeries1.getMinViewportWidth(mDataBase1);
			}
			
		} else if (mSeries1 == null && mSeries2 != null) {
			if (mChartType == ChartType.LINE) {
				if (mAxisAuto) {
					mAxCalc.calculateAxis(mSeries2.getxMin(mDataBase2), mSeries2.getxMax(mDataBase2), mTicksnumber, mAxisAuto);
				} else {						
					mAxCalc.calculateAxis(mViewPortMin, mViewPortMax, mTicksnumber, mAxisAuto);
				}	
				mMinViewPort = mSeries2.getMinViewportWidth(mDataBase2);
			}
			
		} else if (mSeries1 != null && mSeries2 != null) {
			if (mChartType == ChartType.LINE) {
				if (mAxisAuto) {
					// With two series the axis spans the union of both x ranges.
					float tempMin = ((mSeries1.getxMin(mDataBase1) > mSeries2.getxMin(mDataBase2)) ? mSeries2.getxMin(mDataBase2) : mSeries1.getxMin(mDataBase1));
					float tempMax = ((mSeries1.getxMax(mDataBase1) < mSeries2.getxMax(mDataBase2)) ? mSeries2.getxMax(mDataBase2) : mSeries1.getxMax(mDataBase1));
					mAxCalc.calculateAxis(tempMin, tempMax, mTicksnumber, mAxisAuto);
				} else {						
					mAxCalc.calculateAxis(mViewPortMin, mViewPortMax, mTicksnumber, mAxisAuto);
				}	
				// The minimum viewport width is taken from the first series only.
				mMinViewPort = mSeries1.getMinViewportWidth(mDataBase1);
			}
		}
	}

	
	@Override
	public void draw(Canvas aCanvas) {
		aCanvas.save();
		// From here on, coordinates are relative to the axis area's top-left corner. The matching
		// restore is at the end.
		aCanvas.translate(mArea.left, mArea.top);

		aCanvas.drawLine(0, 0, mArea.width(), 0, mAxisPaint);
		
		 if (mSeries1 != null && mSeries2 == null) {
			if (mChartType == ChartType.LINE) {
				// Line ticks are evenly spaced, with the first at 0 and the last at the right
				// edge. Example: 5 values on 400 px give a step of 100.
				float step = mArea.width() / (mAxCalc.getAxisValues().size() - 1);
				for (int i = 0; i < mAxCalc.getAxisValues().size(); i++) {
					aCanvas.drawLine((int) (step * i), 0, (int) (step * i), mTickslength, mTickPaint);
					Paint.FontMetrics fontMetrics = mTextPaint.getFontMetrics();
					String line_txt = "";
					if(mFormatter!=null){
						line_txt = mFormatter.Format(mAxCalc.getAxisValues().get(i));
					} else {
						line_txt = "" + mAxCalc.getAxisValues().get(i);
					}

					float length = mTextPaint.measureText(line_txt);
					if (mLableAngle == 0) {
						// Unrotated labels are centred on their tick.
						aCanvas.drawText(line_txt,
							step*i - length / 2,
							mTextPaint.getTextSize() + mTickslength, mTextPaint);
					} else {
						float a_y = mTextPaint.getTextSize() / 2;
						aCanvas.save();
						// Rotated labels pivot at the tick. Drawing at -length makes the text end
						// at the pivot.
						aCanvas.translate(step * i, a_y);
						// The canvas rotates clockwise for positive angles, so negating turns the
						// text counterclockwise.
						aCanvas.rotate(-mLableAngle);
						aCanvas.drawText(line_txt, -length, -fontMetrics.top / 2, mTextPaint);// for some reason the -fontMetrics.top propert doesnt set the right onscreen length
						aCanvas.restore();
					}
				}
				
			} else if (mChartType == ChartType.DASHBOARD) {
				float step = mArea.width() / (mDashboardAxisCalculator.getAxisValues().size()-1);
				for (int i = 0; i < mDashboardAxisCalculator.getAxisValues().size(); i++) {
					aCanvas.drawLine((int) (step * i), 0, (int) (step * i), mTickslength, mTickPaint);
					// Ticks are drawn for every dashboard value, but labels only for the indices
					// that have one. Those labels start at the tick.
					if (i < mDashboardAxisCalculator.getAxisLables().size()) {
						String line_txt = mDashboardAxisCalculator.getAxisLables().get(i);
						float length = mTextPaint.measureText(line_txt);
						aCanvas.drawText(
								line_txt,
								step*i,
								mTickslength + mTextPaint.getTextSize(), mTextPaint);
					}				
				}
				
			} else {
				// column and other charts: one label per cached data point, centered in its slot
				List<double[]> aCachedData = mSeries1.getCachedData();
				if(aCachedData != null){
					int aNum = aCachedData.size();
					// Columns split the axis into one slot per data point. The tick sits at the
					// slot's left edge and the label at its centre.
					float aXstep = mArea.width() / (float)aNum;
					float aSpace;
					for(int i = 0; i < aNum; i++){
						double[] aPoint = aCachedData.get(i);
						aSpace = i * aXstep;
						aCanvas.drawLine((int)(aSpace), 0, (int)(aSpace), mTickslength, mTickPaint);
			    		Paint.FontMetrics fontMetrics = mTextPaint.getFontMetrics();
			    		
			    		String line_txt = "";
			    		if(mFormatter!=null){
							line_txt = mFormatter.Format((float)aPoint[0]);
						} else {
							line_txt = "" + aPoint[0];
						}
			    		
			    		float length = mTextPaint.measureText(line_txt);
			    		if (mLableAngle == 0) {
			    			aCanvas.drawText(line_txt,
								aSpace + aXstep/2 - length/2,
								mTextPaint.getTextSize() + mTickslength, mTextPaint);
			    		} else {
			    			float a_y = mTextPaint.getTextSize() / 2;
			    			
			    			aCanvas.save();
							aCanvas.translate(aSpace + aXstep/2, a_y);
							aCanvas.rotate(-mLableAngle);
							aCanvas.drawText(line_txt, -length, -fontMetrics.top / 2, mTextPaint);// for some reason the -fontMetrics.top propert doesnt set the right onscreen length
							aCanvas.restore();
			    		}
			    	}
				}
				
			}
				
		} else if (mSeries1 == null && mSeries2 != null) {
			if (mChartType == ChartType.LINE) {
				float step = mArea.width() / (mAxCalc.getAxisValues().size() - 1);
				for (int i = 0; i < mAxCalc.getAxisValues().size(); i++) {
					aCanvas.drawLine((int) (step * i), 0, (int) (step * i), mTickslength, mTickPaint);
					Paint.FontMetrics fontMetrics = mTextPaint.getFontMetrics();
					String line_txt = "";
					if(mFormatter!=null){
						line_txt = mFormatter.Format(mAxCalc.getAxisValues().get(i));
					} else {
						line_txt = "" + mAxCalc.getAxisValues().get(i);
					}

					float length = mTextPaint.measureText(line_txt);
					if (mLableAngle == 0) {
						aCanvas.drawText(line_txt,
							step*i - length / 2,
							mTextPaint.getTextSize() + mTickslength, mTextPaint);
					} else {
						float a_y = mTextPaint.getTextSize() / 2;
						aCanvas.save();
						aCanvas.translate(step * i, a_y);
						aCanvas.rotate(-mLableAngle);
						aCanvas.drawText(line_txt, -length, -fontMetrics.top / 2, mTextPaint);// for some reason the -fontMetrics.top propert doesnt set the right onscreen length
						aCanvas.restore();
					}
				}
			}
		} else if (mSeries1 != null && mSeries2 != null) {
			if (mChartType == ChartType.LINE) {
				float step = mArea.width() / (mAxCalc.getAxisValues().size() - 1);
				for (int i = 0; i < mAxCalc.getAxisValues().size(); i++) {
					aCanvas.drawLine((int) (step * i), 0, (int) (step * i), mTickslength, mTickPaint);
					Paint.FontMetrics fontMetrics = mTextPaint.getFontMetrics();
					String line_txt = "";
					if(mFormatter!=null){
						line_txt = mFormatter.Format(mAxCalc.getAxisValues().get(i));
					} else {
						line_txt = "" + mAxCalc.getAxisValues().get(i);
					}

					float length = mTextPaint.measureText(line_txt);
					if (mLableAngle == 0) {
						aCanvas.drawText(line_txt,
							step*i - length / 2,
							mTextPaint.getTextSize() + mTickslength, mTextPaint);
					} else {
						float a_y = mTextPaint.getTextSize() / 2;
						aCanvas.save();
						aCanvas.translate(step * i, a_y);
						aCanvas.rotate(-mLableAngle);
						aCanvas.drawText(line_txt, -length, -fontMetrics.top / 2, mTextPaint);// for some reason the -fontMetrics.top propert doesnt set the right onscreen length
						aCanvas.restore();
					}
				}
			}
		}
		
		aCanvas.restore();
	}
	
	private float getXMax(int aIndex)
	{
		// With no series attached the range defaults to 0 to 1. With two series it is their union.
		float aXMax = 1;
		
		 if (mSeries1 != null && mSeries2 == null) {
				aXMax = mSeries1.getxMax(mDataBase1);
			} else if (mSeries1 == null && mSeries2 != null) {
				aXMax = mSeries2.getxMax(mDataBase2);
				
			} else if (mSeries1 != null && mSeries2 != null) {
				aXMax = mSeries1.getxMax(mDataBase1);
				if(aXMax < mSeries2.getxMax(mDataBase2)){
					aXMax = mSeries2.getxMax(mDataBase2);
				}

			}
			return aXMax; 
	}
	
	private float getXMin(int aIndex)
	{
		float aXMin = 0;
		
		 if (mSeries1 != null && mSeries2 == null) {
				aXMin = mSeries1.getxMin(mDataBase1);
			} else if (mSeries1 == null && mSeries2 != null) {
				aXMin  = mSeries2.getxMin(mDataBase2);
				
			} else if (mSeries1 != null && mSeries2 != null) {
				aXMin  = mSeries1.getxMin(mDataBase1);
				if(aXMin > mSeries2.getxMin(mDataBase2)){
					aXMin = mSeries2.getxMin(mDataBase2);
				}

			}
			return aXMin; 
	}

}
