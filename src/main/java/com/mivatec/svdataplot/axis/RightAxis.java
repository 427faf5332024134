package com.mivatec.svdataplot.axis;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.mivatec.svdataplot.DataPlot;

/**
 * Class for the Y2-Axis -> the right side
 * 
 */
public class RightAxis extends YAxis {

	/** class which holds the border */
	private RectF rect = new RectF();

	/**
	 * constructor
	 * 
	 * @param context
	 *            the context of the application
	 */
	public RightAxis(final Context context) {
		super(context);

	}

	/**
	 * Draws axis ticks
	 * 
	 * @param canvas
	 *            the canvas onject to draw on it
	 */
	public void draw(Canvas canvas) {

		canvas.save(); // save the canvas for later restore
		canvas.translate(mArea.left, mArea.top); // set base point
		rect.left = 0;
		rect.top = 0;
		rect.right = mArea.width();
		rect.bottom = mArea.height();
		// evaluate the right axis, no need for events
		if (mChartType != DataPlot.ChartType.EVENTSELECTOR) {
			// draw axis vertical if activated
			if (mShowAxis) {
				// The axis line sits on the left edge, next to the graph.
				canvas.drawLine(0, 0, 0, rect.height(), mAxisPaint);
			}

			// lets calculate the values for the ticks
			if (mSeries != null) {

				// Tick values are recomputed from the series range on every draw. Without a series
				// only the axis line is drawn.
				mAxCalc.calculateAxis(mSeries.getyMin(), mSeries.getyMax(),
						mTicksnumber, true);

				// draw the axis text values: 1,2,5,10,20
				if (mShowAxis) {
					// calculate the y -axis range for one tick
					float Yvalue = (rect.height() / (mAxCalc.getAxisValues()
							.size() - 1));

					for (int i = 0; i < mAxCalc.getAxisValues().size(); i++) {

						// draw a tick if activated
						if (mShowTicks) {
							// Ticks grow rightward from the axis.
							canvas.drawLine(0, (int) (rect.height() - i
									* Yvalue), mTickslength, (int) (rect
									.height()
									- i * Yvalue), mTickPaint);
						}

						// draw the number
						if (mShowText) {
							String label;
							// shall i use a format ?
							if (mFormatter != null) {
								label = mFormatter.Format(mAxCalc
										.getAxisValues().get(i));
							} else {
								label = Float.toString(mAxCalc.getAxisValues()
										.get(i));
							}
							// measure the text and draw it right aligned, <mPadding> away from the right border
							float textwidth = mTextPaint.measureText(label);
							// Labels are right-aligned to the right border minus mPadding,
							// independent of tick length. Only the text width sets how close a
							// label's left end comes to the axis.
							canvas.drawText(label, rect.width() - mPadding
									- textwidth, rect.height() - i
									* Yvalue, mTextPaint);
						}
					}
				}
			}

		}
		canvas.restore(); // restore the canvas base position
	}
}
