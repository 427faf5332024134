/*
 * Base for vertical axes: it computes tick label values with AxisCalculator and reports the axis
 * width from the widest label. The value range comes either from a fixed min/max (autoscale off)
 * or from the y range of one data set of the attached series. Call setSeries or setAxisMinMax,
 * then updateAxis, before reading getWidth or the label values, since both read the calculator's
 * last result. The top overflow reserves room above the axis for label text.
 */
package com.mivatec.dataplot.axis;

import android.content.Context;

import com.mivatec.dataplot.ChartType;
import com.mivatec.dataplot.series.Series;

import java.util.ArrayList;

public abstract class YAxis extends Area {

    protected AxisCalculator mAxCalc = new AxisCalculator();
	// min width - without border
	private float mMinWidth = 48;
	
    protected int mDataBase;
    protected int mDataNumber;
    protected Series mSeries;
    protected float mMinValue;
    protected float mMaxValue;
    protected boolean mAutoscaleOff;
    
	public YAxis(Context context) {
		super(context);
		// Scales the 48 baseline by screen density; for example, 240 dpi gives 72 and 480 gives
		// 144. Densities not listed here keep 48 unscaled.
		int density = context.getResources().getDisplayMetrics().densityDpi;
		//default is 160
		switch(density) {
		case 120:  //LDPI
			mMinWidth = mMinWidth * 0.75f;	
			break;
		case 160: //MDPI
			//Baseline
			break;
		case 240: //HDPI
			mMinWidth = mMinWidth * 1.5f;
			break;
		case 320: //XHDPI
			mMinWidth = mMinWidth * 2f;
			break;
		
		case 480: //XXHDPI
			mMinWidth = mMinWidth * 3f;
			break;
		}
	}
	
	@Override
	public float getHeight() {
		return 0;
	}
	
	@Override
	public float getOverflowTop() {
		// Reserves one line of label text plus padding above the axis. LayoutManager adds the
		// larger of the two axes' values to the title height.
		return +this.mTextPaint.getTextSize() + mPadding;
	}
	
	@Override
	public float getOverflowBottom() {
		return 0;
	}
	
	@Override
	public float getOverflowLeft() {
		return 0;
	}
	
	@Override
	public float getOverflowRight() {
		return 0;
	}
	
	@Override
	public float getWidth() {
        // With text shown on LINE, COLUMN or DASHBOARD charts, the width is tick length plus two
        // paddings plus the widest label. Labels are measured through the formatter if one is set,
        // otherwise through Float.toString. Other chart types keep mMinWidth. Example: ticks 5,
        // padding 4, widest label 30 gives 43, which is then raised to the minimum of 48.
        float max = 0;
		float w = mMinWidth;
		if(mShowText) {
			if(mChartType == ChartType.LINE || mChartType == ChartType.COLUMN) {
				w = mTickslength + 2*mPadding;
				for(int i = 0; i < mAxCalc.getAxisValues().size(); i++) {
					float l = 0.0f;
					if(mFormatter != null) {
						float a = mAxCalc.getAxisValues().get(i);
						l = mTextPaint.measureText(mFormatter.Format(a));
					} else {
						l = mTextPaint.measureText(Float.toString(mAxCalc.getAxisValues().get(i)));
					}
					if(l > max) {
						max = l;
					}
				}
				w = w + max;
			} else if(mChartType == ChartType.DASHBOARD) {
				w = mTickslength + 2*mPadding;
				for(int i = 0; i < mAxCalc.getAxisValues().size(); i++) {
					float l = 0.0f;
					if(mFormatter != null) {
						float a = mAxCalc.getAxisValues().get(i);
						l = mTextPaint.measureText(mFormatter.Format(a));
					} else {
						l = mTextPaint.measureText(Float.toString(mAxCalc.getAxisValues().get(i)));
					}
					if(l > max) {
						max = l;
					}
				}
				w = w + max;
			}
		} else {
			w = mTickslength + 2*mPadding;
		}
		if (w < mMinWidth) w = mMinWidth;
		// This runs after the minimum clamp, so a hidden axis takes only the padding, even when
		// that is below mMinWidth.
		if (!mShowAxis) w = mPadding;
		return w;
	}
	
	/**
	 * pDataNum picks the data set of the series whose y minimum and maximum updateAxis uses.
	 */
	public void setSeries(Series pSer, int pDataBase, int pDataNum) {
		mSeries = pSer;
		mDataBase = pDataBase;
		mDataNumber = pDataNum;
	}
	
	public void setAutoScaleOff(boolean value) {
		mAutoscaleOff = value;
	}
	
	public void setAxisMinMax(float min, float max) {
		mMinValue = min;
		mMaxValue = max;
	}
	
	public void setMinimumScaleValue(Float val) {
		mAxCalc.setMinimumScaleValue(val);
	}
	
	public void setMaximumScaleValue(Float val) {
		mAxCalc.setMaximumScaleValue(val);
	}
	
	public void setMinimumDeltaScale(Float val) {
		mAxCalc.setMinimumDeltaScale(val);
	}
	
	/**
	 * Returns the first computed label, or 0 when there are no labels yet, for example before
	 * updateAxis has run.
	 */
	public float getMinLabelValue() {
		if(mAxCalc.getAxisValues().size() > 0) {
			return mAxCalc.getAxisValues().get(0);
		}
		return 0.0f;
	}
	
	public float getMaxLabelValue() {
		if(mAxCalc.getAxisValues().size() > 0) {
			return mAxCalc.getAxisValues().get(mAxCalc.getAxisValues().size()-1);
		}
		return 0.0f;
	}
	
	public ArrayList<Float> getLabelValues() {
		return mAxCalc.getAxisValues();
	}
	
	/**
	 * With autoscale off, the fixed min/max is used. Otherwise the range comes from the series;
	 * without a series nothing is recalculated, and the previous labels remain.
	 */
	public void updateAxis() {
		AxisCalculator ab = mAxCalc;
		if(mAutoscaleOff) {
			ab.calculateAxis(mMinValue, mMaxValue, mTicksnumber, true);
		} else {
			if (mSeries != null) {
				ab.calculateAxis(mSeries.getyMin(mDataNumber), mSeries.getyMax(mDataNumber), mTicksnumber, true);
			}
		}
	}

}
