/*
 * Draws the left Y axis: a vertical line along its right edge, plus tick marks and right-aligned
 * labels for each value the axis calculator produces. Each draw recomputes the scale, either from
 * a fixed min and max when autoscale is off or from the series' y range for the chosen data
 * number. The labels are then spaced evenly from bottom to top.
 */
package com.mivatec.dataplot.axis;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.mivatec.dataplot.ChartType;

public class LeftAxis extends YAxis {

    public LeftAxis(Context context) {
        super(context);
    }

    private RectF r = new RectF();

    @Override
    public void draw(Canvas canvas) {

        // Only translated, not clipped here; the restore at the end undoes the translate.
        canvas.save();

        // Initalize with area values
        canvas.translate(mArea.left, mArea.top);

        // Relative coords in area
        r.left = 0;
        r.top = 0;
        r.right = mArea.width();
        r.bottom = mArea.height();

        // Draw vertical line on axis location
        if (mChartType != ChartType.EVENTSELECTOR) {

            // The line is drawn one pixel in from the right edge so it falls inside the area.
            if (mShowAxis) {
                canvas.drawLine(r.right - 1, 0, r.right - 1, r.height(),
                        mAxisPaint);
            }

            float pixelsBetweenLabels;

            // Without a series the scale is not recalculated, and nothing beyond the axis line is
            // drawn.
            if (mSeries != null) {
                if (mAutoscaleOff == true)
                {
                    mAxCalc.calculateAxis(mMinValue, mMaxValue, mTicksnumber, true);
                }
                else
                {
                    mAxCalc.calculateAxis(mSeries.getyMin(mDataNumber),
                            mSeries.getyMax(mDataNumber), mTicksnumber, true);
                }

                // Draw labels
                if (mShowAxis) {
                    // Labels are spaced height/(n-1) from the bottom; with height 300 and 4 values
                    // they sit at 300, 200, 100 and 0.
                    pixelsBetweenLabels = r.height()
                            / (mAxCalc.getAxisValues().size() - 1.0f);

                    for (int i = 0; i < mAxCalc.getAxisValues().size(); i++) {

                        if (mShowTicks) {
                            // Draw ticks
                            canvas.drawLine(r.width(), (int) ((r.height())
                                    - (i * pixelsBetweenLabels)), r.width() - mTickslength,
                                    (int) ((r.height()) - (i * pixelsBetweenLabels)),
                                    mTickPaint);
                        }

                        // Draw labels
                        if (mShowText) {
                            String label;
                            if (mFormatter != null)
                                label = mFormatter.Format(mAxCalc.getAxisValues().get(i));
                            else
                                // Default format
                                label = Float.toString(mAxCalc.getAxisValues().get(i));

                            // Labels are right-aligned at x = width - tick length - padding -
                            // label width, so the text ends just left of the tick, with its
                            // baseline on the tick's y.
                            float width = mTextPaint.measureText(label);
                            canvas.drawText(label, r.width() - mTickslength - mPadding
                                    - width, ((r.height()) - i * pixelsBetweenLabels), mTextPaint);
                        }
                    }
                }
            }
        }
        // Undo alignment
        canvas.restore();
    }

}
