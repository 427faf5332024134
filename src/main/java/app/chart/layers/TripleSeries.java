package app.chart.layers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import app.chart.view.LabelFormatter;
import app.chart.view.YAxisView;

/**
 * Series with three values per point. drawSeries picks the x and y columns by index.
 */
public final class TripleSeries extends DataSeries
{

    public int prevState, curState;

    public float labelSize = 9;

    public final Path fillPath = new Path();
    public final Path linePath = new Path();

    public float prevX;
    public float prevY;
    public float curX;
    public float curY;

    public final String[] labels = new String[3];
    public final String noDataText ="No Data ";

    public TripleSeries(Context context)
    {
        // Queue and cache capacity is 10000 arrays.
        super(-1, 3, 10000);
        // labels[0] stays null, so getLabel(0) returns null.
        labels[1]="Y1";
        labels[2]="Y2";

        Resources resources = null;
        if (context != null)
        {
            resources = context.getResources();
        }

        float density;
        // Needs a non-null context, because resources is null otherwise.
        density = resources.getDisplayMetrics().density;
        // Example: density 2.0 gives an 18 px label size.
        labelSize = (9 * density);
    }


    @Override
    public final float getUnitScale(int i)
    {
        if (i==0)
            return 60.0f;
        else
            return 1.0f;
    }

    @Override
    public final void onDataCommitted()
    {

    }

    @Override
    public final void addPendingData(double[] newData) {
        // Copying the first three entries means later changes to the caller's array do not reach
        // the queue. newData needs at least three entries.
        super.addPendingData(new double[]{newData[0],newData[1],newData[2]});
    }

    public final  void drawHighlights(Canvas canvas, RectF mRegion, float ignoredStart, float ignoredEnd, float startValue, float endValue, YAxisView yAxis,
                                      float[] selectedRange, float gestureWidth, boolean interestingValues, boolean haveXAxisMinimum, boolean haveXAxisMaximum,
                                      boolean haveYAxisMinimum, boolean haveYAxisMaximum)
    {

    }

    public final void drawLabels(Canvas canvas, RectF mRegion, final float startValue, final float endValue, LabelFormatter labelFormatter)
    {

    }

    /**
     * @param canvas     to draw on.
     * @param mRegion     to draw to
     * @param startValue on the XAxis
     * @param endValue   on the XAxis
     * @param align      0 draws the no-data text on the left, otherwise on the right
     */
    public final void drawSeries(Canvas canvas, RectF mRegion, float startValue, float endValue, float minValue, float maxValue, Paint linePaint, Paint fillPaint, Paint shadowPaint, int xAxis, int yAxis, int align)
    {
        mRegion.toShortString();

        // Guards the divisions below against an empty x or y range, in which case the no-data text
        // is drawn instead.
        boolean hasVerticalRange = (startValue != endValue) && (minValue != maxValue);
        if (hasVerticalRange)
        {
            // curX = width*(v-start)/(end-start). Example: width 300, range 10..40 gives scaleX=10
            // and translateX=100, so v=25 maps to 150.
            float scaleX = (mRegion.width() / (endValue - startValue));
            float translateX = mRegion.width() * startValue / (endValue - startValue);

            // curY = height - height*(v-min)/(max-min), which puts min at the bottom. Example:
            // height 200, range 50..150 gives v=100 at 100.
            float scaleY = (mRegion.height() / (maxValue - minValue));
            float translateY = mRegion.height() * minValue / (maxValue - minValue);

            boolean onLeftEdge = true; // Starts drawing series
            boolean leftOfAxis = false; // a point left of the x axis minimum was seen

            // -1 never equals curState (always 1), so edge interpolation needs a point recorded
            // earlier in this pass.
            prevState = -1;

            // Holding the cachedData lock excludes other code that synchronizes on the same list
            // while it is read.
            synchronized (cachedData)
            {
                // For every value on the series
                final int limit = cachedData.size();
                for (int i = 0; i < limit; i++)
                {
                    double[] value = (double[]) cachedData.get(i);
                    if (value == null)
                    {
                        continue;
                    }

                    // Plot the value and map to draw x coordinate
                    curState = 1;
                    curX = (float) value[xAxis] * scaleX - translateX;
                    curY = mRegion.height()- ((float) value[yAxis] * scaleY - translateY);

                    // When series time lower than axis minimum
                    if (curX < 0)
                    {
                        // Save values
                        prevX = curX;
                        // Only the last point left of the edge is kept, because it anchors the
                        // interpolated start at x=0.
                        prevY = curY;
                        prevState = curState;

                        // Remember that the series starts left of the visible area
                        leftOfAxis = true;
                        continue;
                    }

                    // When series time is larger than x axis maximum, finish processing where outside left or right of x axis
                    if (curX > mRegion.width())
                    {

                        if (onLeftEdge && leftOfAxis)
                        {
                            onLeftEdge = false;

                            linePath.reset();
                            fillPath.reset();

                            linePath.moveTo(prevX, prevY);
                            fillPath.moveTo(0, mRegion.height());
                            fillPath.lineTo(0, prevY);
                            fillPath.lineTo(prevX, prevY);
                        }

                        // Cuts the segment at x=width. Example: prev (280,100), cur (320,60),
                        // width 300 gives y=80.
                        if (prevState == curState)
                        {
                            // Fixed y coordinate on X edge and finish path
                            float y = curY - ((curX - mRegion.width()) * ((curY - prevY) / (curX - prevX)));
                            linePath.lineTo(mRegion.width(), y);
                            fillPath.lineTo(mRegion.width(), y);
                            prevX = mRegion.width();
                            prevY = y;
                        }

                        // Cancel scanning series at this point
                        break;
                    }

                    // First visible point starts new paths
                    if (onLeftEdge)
                    {
                        onLeftEdge = false;

                        linePath.reset();
                        fillPath.reset();

                        // When a previous point lay left of the x axis and has the same state, start at the left edge
                        if (leftOfAxis && prevState == curState)
                        {

                            // y where the segment crosses x=0. Example: prev (-10,50), cur (10,30)
                            // gives 40.
                            final float yx = curY - ((curY - prevY) / (curX - prevX)) * curX;

                            linePath.moveTo(0, yx);
                            linePath.lineTo(curX, curY);

                            fillPath.moveTo(0, mRegion.height());
                            fillPath.lineTo(0, yx);
                            fillPath.lineTo(curX, curY);
                            leftOfAxis = false;
                        }
                        else
                        {
                            linePath.moveTo(curX, curY);

                            fillPath.moveTo(curX, mRegion.height());
                            fillPath.lineTo(curX, curY);
                        }
                        prevX = curX;
                        prevY = curY;
                        prevState = curState;

                        // Done with logic
                        continue;
                    }

                    // Data left of data point on draw
                    float plotX = prevX;

                    // When state is not equal to prev state
                    if (prevState != curState)
                    {

                        // Finalize fillPath, draw it and the line with its shadow
                        fillPath.lineTo(plotX, mRegion.height());
                        // Drops the fill to the bottom under the last kept point before closing
                        // it.
                        fillPath.close();
                        canvas.drawPath(fillPath, fillPaint);
                        // The shadow is drawn 2 px down and right and before the line, so the line
                        // covers it. save/restore undoes the shift.
                        canvas.save();
                        canvas.translate(2, 2);
                        canvas.drawPath(linePath, shadowPaint);
                        canvas.restore();
                        canvas.drawPath(linePath, linePaint);
                        // Build end path and reset for next part
                        linePath.reset();
                        fillPath.reset();

                        linePath.moveTo(curX, curY);

                        fillPath.moveTo(curX, mRegion.height());
                        fillPath.lineTo(curX, curY);

                    }
                    else
                    {
                        // Points within 5 px (|dx|+|dy|) of the last kept point are skipped
                        // without updating prev. Small steps therefore add up until one exceeds 5.
                        float d = (Math.abs(curX - prevX) + Math.abs(curY - prevY));
                        if (d<=5.0)
                            // no meaningful change hence the 'skip'
                            continue;

                        linePath.lineTo(curX, curY);
                        fillPath.lineTo(curX, curY);
                    }

                    prevX = curX;
                    prevY = curY;
                    prevState = curState;
                }

                // No visible point started a path in this pass, so nothing is drawn
                if (onLeftEdge)
                {
                    linePath.reset();
                    fillPath.reset();
                    return;
                }

                // Finish and draw the remaining paths
                fillPath.lineTo(prevX, mRegion.height());
                // Closes and draws the last open segment after the loop ends or breaks.
                fillPath.close();
                canvas.drawPath(fillPath, fillPaint);
                canvas.save();
                canvas.translate(2, 2);
                canvas.drawPath(linePath, shadowPaint);
                canvas.restore();
                canvas.drawPath(linePath, linePaint);

            }
        }
        else
        {
            // no ranges present in draw
            linePaint.setTextSize(labelSize);
            // FILL is needed for solid text. The paint is always left in STROKE afterwards.
            linePaint.setStyle(Paint.Style.FILL);
            if (align==0) {
                canvas.drawText(noDataText+labels[yAxis], labelSize, labelSize, linePaint);
            }
            else
            {
                // Right-aligned with a labelSize margin. The baseline sits labelSize below the
                // top.
                canvas.drawText(noDataText+labels[yAxis], mRegion.width()- linePaint.measureText(noDataText+labels[yAxis]) - labelSize, labelSize, linePaint);

            }
            linePaint.setStyle(Paint.Style.STROKE);
        }
    }


    /**
     * Values and bounds return the same committed range.
     */
    public final float getMaxValue(int index)
    {
        return (float) mMaxValues[index];

    }

    public final float getMinValue(int index)
    {
        return (float) mMinValues[index];

    }
    public final float getMinBound(int index)
    {
        return (float) mMinValues[index];

    }
    public final float getMaxBound(int index)
    {
        return (float) mMaxValues[index];

    }

    @Override
    public final String getUnit(int n)
    {
        // Same unit for every index.
        return "bpm";
    }

    public final String getLabel(int index)
    {
        return labels[index];
    }

}
