/*
 * Draws a vertical value axis: an axis line along the left edge of its area, tick marks pointing
 * inward, and labels right-aligned against the far edge, spaced evenly from bottom to top over the
 * values the axis calculator derives from the series' y range.
 */
package com.mivatec.dataplot.axis;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.mivatec.dataplot.ChartType;

public class RightAxis extends YAxis {
	private RectF r = new RectF();
	
	public RightAxis(Context context) {
		super(context);
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.save();		
		canvas.translate(mArea.left, mArea.top);
		r.left = 0;
		r.top = 0;
		r.right = mArea.width();
		r.bottom = mArea.height();
		if (mChartType != ChartType.EVENTSELECTOR) {
			if (mShowAxis) {
				canvas.drawLine(0, 0, 0, r.height(), mAxisPaint);
			}
			if (mSeries != null) {			
				mAxCalc.calculateAxis(mSeries.getyMin(mDataNumber), mSeries.getyMax(mDataNumber), mTicksnumber, true);
				if (mShowAxis) {				
					// The first value sits at the bottom and the rest are spaced evenly; a 200 px
					// tall area with five values gives delta 50, so ticks fall at y 200, 150, 100,
					// 50 and 0.
					float delta = r.height()/(mAxCalc.getAxisValues().size()-1.0f);
					for (int i=0; i<mAxCalc.getAxisValues().size(); i++) {
						if (mShowTicks) {
							canvas.drawLine(0, (int)(r.height()-i*delta), mTickslength, (int)(r.height()-i*delta), mTickPaint);
						}
						if (mShowText) {
							String label;
							if (mFormatter != null) {
								label = mFormatter.Format(mAxCalc.getAxisValues().get(i));
							} else {
								label = Float.toString(mAxCalc.getAxisValues().get(i));
							}
							float labelWidth = mTextPaint.measureText(label);
							canvas.drawText(label, r.width()-mPadding-labelWidth, r.height()-i*delta, mTextPaint);
						}
					}
				}
			}
		}
		canvas.restore();
	}
	
}
