/*
 * Sizes a vertical axis from the labels it will show. getWidth takes the series' y range and the
 * tick count, rebuilds the label values in the shared AxisCalculator, and measures the widest
 * formatted label. The label getters read the values from the last getWidth call, so getWidth must
 * run before them.
 */
package com.mivatec.svdataplot.axis;

import android.content.Context;

import com.mivatec.svdataplot.DataPlot;
import com.mivatec.svdataplot.series.ISeries;

import java.util.ArrayList;

public abstract class YAxis extends Area {
	private float mMinWidth = 48;

	protected ISeries mSeries;
	protected AxisCalculator mAxCalc = new AxisCalculator();
	
	public YAxis(Context context) {
		super(context);
	}

	@Override
	public float getOverflowTop() {
		// Space above the axis for one line of text plus padding; the layout uses it to set the
		// title's bottom.
		return mTextPaint.getTextSize() + mPadding;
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
	public float getHeight() {
		return 0;
	}

	@Override
	public float getWidth() {
		float x, tl;
		float minWidth;
		
		minWidth = mMinWidth;
		
		// Without a series the values from the previous calculation are reused.
		if(mSeries != null)
			mAxCalc.calculateAxis(mSeries.getyMin(), mSeries.getyMax(), mTicksnumber, true);
		
		if (this.mShowText) {
			if(this.mChartType != DataPlot.ChartType.EVENTSELECTOR){
				x = 0;
				tl = mTickslength + 2*mPadding;
				// widest label text
				float maxText = 0;
				
				for (int i = 0; i < mAxCalc.getAxisValues().size(); i++) {
					if(this.mFormatter != null){
						float val = mAxCalc.getAxisValues().get(i);
						x = mTextPaint.measureText(this.mFormatter.Format(val));
					}else{
						x = mTextPaint.measureText(Float.toString(mAxCalc.getAxisValues().get(i)));
					}
					
					if(x > maxText)
						maxText = x;
				}
				
				// Example: a tick length of 5, padding of 4 and a widest label of 30 give 5 + 8 +
				// 30 = 43. The floor below then raises this to 48.
				minWidth = tl + maxText;
			}
		} else {
			// For the EVENTSELECTOR chart type the text branch is skipped, so the width stays at
			// the 48 minimum.
			minWidth = mTickslength + 2*mPadding;
		}

		if(minWidth < mMinWidth)
			minWidth = mMinWidth;

		// A hidden axis keeps only a padding-wide gap.
		if (!mShowAxis)
			return mPadding;

		return minWidth;
	}
	
	public void setSeries(ISeries series){
		mSeries = series;
	}
	
	public float getMinLabelValue(){
		// Returns 0 when no values have been calculated yet.
		return mAxCalc.getAxisValues().size() > 0 ? mAxCalc.getAxisValues().get(0) : 0;
	}
	public float getMaxLabelValue(){
		return mAxCalc.getAxisValues().size() > 0 ? mAxCalc.getAxisValues().get(mAxCalc.getAxisValues().size() - 1) : 0;
	}
	public ArrayList<Float> getLabelValues(){
		return mAxCalc.getAxisValues();
	}
}
