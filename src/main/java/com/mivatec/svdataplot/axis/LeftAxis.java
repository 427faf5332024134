package com.mivatec.svdataplot.axis;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.mivatec.svdataplot.DataPlot;

/**
 * Class for the Y-Axis -> the left side
 */
public class LeftAxis extends YAxis {

	/** class which holds the border */
	private RectF rect = new RectF();

	/**
	 * constructor
	 * @param context the context of the application
	 */
	public LeftAxis(final Context context) {
		super(context);

	}

	/**
	 * Draws axis ticks
	 * @param canvas the canvas onject to draw on it
	 */
	public void draw(Canvas canvas) {

		canvas.save(); // save the canvas for later restore
		canvas.translate(mArea.left, mArea.top); // set base point
		rect.left = 0;
		rect.top = 0;
		rect.right = mArea.width();
		rect.bottom = mArea.height();

		// evaluate the left axis no need for events type
		if (mChartType != DataPlot.ChartType.EVENTSELECTOR) {
			// draw the left axis if activated
			if (mShowAxis) {
				// Drawn at right - 1 so the 1 px line stays inside the area, next to the graph.
				canvas.drawLine(rect.right - 1, 0, rect.right - 1, rect
						.height(), mAxisPaint);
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
							canvas.drawLine(rect.width(), (int) (rect.height()
									- i * Yvalue), rect.width() - mTickslength,
									(int) (rect.height() - i * Yvalue),
									mTickPaint);
						}

						// draw the number
						if (mShowText) {
							String label;
							// shall I use a format ?
							if (mFormatter != null) {
								label = mFormatter.Format(mAxCalc
										.getAxisValues().get(i));
							} else {
								label = Float.toString(mAxCalc.getAxisValues()
										.get(i));
							}
							// measure the text and draw it <mTickslength> + <mPadding> away from axis
							float textwidth = mTextPaint.measureText(label);
							// Labels end mTickslength + mPadding left of the axis edge. The
							// baseline sits on the tick, so the text appears just above it.
							canvas.drawText(label, rect.width() - mTickslength
									- mPadding - textwidth, rect.height() - i
									* Yvalue, mTextPaint);
						}
					}
				}
			}

		}
		canvas.restore(); // restore the canvas base position
	}
}
