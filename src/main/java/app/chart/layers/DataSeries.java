package app.chart.layers;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;

import app.chart.view.LabelFormatter;
import app.chart.view.LineSegment;
import app.chart.view.YAxisView;

/**
 * Abstract class to hold series data for a graph.
 */
public abstract class DataSeries
{

    /**
     * Listener attached to a series.
     */
    public interface Listener
    {
        // Intentionally empty
    }

    public Listener listener;

    // buckets bound from SeriesStats
    public ArrayList<double[]> pointsA;
    public ArrayList<double[]> pointsB;
    public ArrayList<double[]> pointsC;
    public ArrayList<double[]> pointsD;
    public ArrayList<double[]> pointsE;
    public ArrayList<double[]> pointsF;
    public ArrayList<double[]> pointsG;
    public ArrayList<double[]> pointsH;

    // markers bound from SeriesStats
    public ArrayList<LineSegment> markersA = new ArrayList<LineSegment>();
    public ArrayList<LineSegment> markersB = new ArrayList<LineSegment>();

    // mapping to screen coordinates
    public float scaleY;
    public float offsetX;
    public float offsetY;
    public float scaleX;


    /**
     * Data waiting to be committed.
     */
    public ArrayBlockingQueue pendingData;

    /**
     * Committed data that is drawn.
     */
    public ArrayList cachedData;
    /**
     * Minimum for Y axis (range this series represents).
     */
    public double[] mMinValues;

    public double[] mPendingMinValues;

    /**
     * Maximum for Y axis (range this series represents).
     */
    public double[] mMaxValues;

    public double[] mPendingMaxValues;

    /**
     * Paths of this series.
     */
    public ArrayList<Path> paths;

    public PathMeasure pathMeasure;

    public int mValueCount;

    public final RectF bounds = new RectF();

    public int seriesId;

    public abstract float getUnitScale(int n);

    public abstract String getLabel(int n);

    public abstract String getUnit(int n);

    public abstract float getMaxBound(int n);

    public abstract float getMinBound(int n);

    public abstract float getMaxValue(int n);

    public abstract float getMinValue(int n);

    /**
     * A capacity of zero or less falls back to 2, since ArrayBlockingQueue rejects a capacity
     * below 1. Ranges start at +infinity/-infinity, so min stays above max until the first value
     * arrives, and that value then sets both.
     */
    public DataSeries(int seriesId, int valueCount, int capacity)
    {
        this.seriesId=seriesId;
        this.mValueCount=valueCount;
        paths = new ArrayList<>();

        int queueSize=2;
        if (capacity>0)
            queueSize=capacity;
        cachedData=new ArrayList<>(queueSize);
        // Fair mode hands the queue to waiting threads in FIFO order. The capacity also bounds how
        // many arrays can wait between two commitPending calls.
        pendingData = new ArrayBlockingQueue<>(queueSize, true);
        mMinValues = new double[mValueCount];
        mMaxValues = new double[mValueCount];
        mPendingMinValues = new double[mValueCount];
        mPendingMaxValues = new double[mValueCount];
        for (int i = 0; i < mValueCount; i++)
        {
            mPendingMinValues[i] = Double.POSITIVE_INFINITY;
            mMinValues[i] = Double.POSITIVE_INFINITY;
            mPendingMaxValues[i] = Double.NEGATIVE_INFINITY;
            mMaxValues[i] = Double.NEGATIVE_INFINITY;

        }
    }


    /**
     * Control point next to data point n-1, taken from points n-2, n-1 and n. When only n-2 or
     * only n is out of range, a copy of point n-1 comes back. When n-1 is out of range, null comes
     * back.
     */
    public static double[] leftControlPoint(int n, ArrayList data)
    {
        double[] pointMinusTwo;
        double[] pointMinusOne;
        double[] currentPoint = getPointAt(n, data);
        pointMinusOne=getPointAt(n - 1, data);
        pointMinusTwo=getPointAt(n - 2, data);
        inspectNeighbors(n, data);
        return computeControlPoint(pointMinusTwo, pointMinusOne, currentPoint, 1);
    }

    /**
     * Control point next to data point n, taken from points n-1, n and n+1. The end-point and null
     * rules are the same as in leftControlPoint.
     */
    public static double[] rightControlPoint(int n, ArrayList data)
    {
        double[] pointMinusOne;
        double[] currentPoint = getPointAt(n, data);
        pointMinusOne = getPointAt(n - 1, data);
        double[] pointPlusOne = getPointAt(n + 1, data);
        inspectNeighbors(n, data);
        return computeControlPoint(pointMinusOne, currentPoint, pointPlusOne, 2);
    }

    /**
     * Type 1 moves right of B by half the gap to C, and type 2 moves left by half the gap from A.
     * Example: A=(0,0), B=(2,4), C=(6,6) gives yOffset=min(4,2)*0.5=1 and slope sign +1. Type 1
     * returns (4,5) and type 2 returns (1,3). Any other type returns null.
     */
    public static double[] computeControlPoint(double[] pointA, double[] pointB, double[] pointC, int controlType)
    {

        if (pointA != null && pointB != null && pointC != null)
        {


            double xOffset = 0.0, yAngle = 0.0, yOffset = 0.0, slope;
            if (controlType == 2)
                xOffset = Math.abs(pointB[0] - pointA[0]) * 0.5;
            else if (controlType == 1)
                xOffset = Math.abs(pointC[0] - pointB[0]) * 0.5;

            // case we are a maximum or minimum rotate control-angle to zero
            if (
                    (pointB[1] >= pointA[1] && pointB[1] >= pointC[1]) ||
                    (pointB[1] <= pointA[1] && pointB[1] <= pointC[1])
                    )
            {
                // yOffset stays zero
            }
            else
            {
                // Half the smaller vertical step keeps the control point from overshooting either
                // neighbour. At a local peak or dip the offset stays 0, so the tangent is flat.
                yOffset = Math.min(Math.abs(pointB[1] - pointA[1]), Math.abs(pointC[1] - pointB[1])) * 0.5;
            }

            // direction of the slope between the neighbours
            slope = (pointC[1] - pointA[1]) / (pointC[0] - pointA[0]);
            // Only the sign of the slope is used. Equal x for A and C gives ±Infinity, or NaN when
            // the y values are also equal. NaN fails both tests and yields 0.
            yAngle = (slope > 0 ? 1 : (slope < 0 ? -1 : 0.0));

            double[] point1 = null;
            if (controlType == 1)
            {
                point1 = new double[]{pointB[0] + xOffset, pointB[1] + (yOffset * yAngle)};
            }
            else if (controlType == 2)
           {
                point1 = new double[]{pointB[0] - xOffset, pointB[1] - (yOffset * yAngle)};

            }

            return point1;
        }
        else
        {
            // end points use the point itself
            if (pointA != null && pointB != null && pointC == null)
            {
                return new double[]{pointB[0], pointB[1]};
            }
            if (pointA == null && pointB != null && pointC != null)
            {
                return new double[]{pointB[0], pointB[1]};
            }
        }

        // Reached when B is missing, or when both A and C are missing.
        return null;
    }

    /**
     * Out-of-range indices yield null instead of throwing. The control-point methods rely on this
     * to detect the ends of the series.
     */
    public static double[] getPointAt(int index, ArrayList points)
    {
        if (index < 0 || index >= points.size())
            return null;
        else
            return (double[]) points.get(index);
    }

    /**
     * Only reads interior indices (0 < n < size-1) and only when more than two points exist. Each
     * of those arrays must have at least three entries.
     */
    public static void inspectNeighbors(int n, ArrayList data)
    {
        int endLen = data.size()-1;

        if (data.size() > 2 && n < endLen && n != 0) {
            double pjNext = ((double[]) data.get(n - 1))[2];
            double pkNext = ((double[]) data.get(n))[2];
            double pmNext = ((double[]) data.get(n+1))[2];

        }

    }


    /**
     * Bisects the path length to find the position whose x equals screenOffset, compared in whole
     * pixels. This assumes x grows with distance along the path and that pathMeasure is set.
     * Example: range 0..100 with a target reached near length 30 tests 50, then 25, then 37.5, and
     * so on.
     */
    public final float[] findPathPoint(float offset, float length, float screenOffset)
    {
        // tolerance in pixels when comparing the found point with the target
        int accuracyError = 0;

        PathMeasure pm = pathMeasure;
        float length2 = (length - offset) / 2 + offset;
        float testPos[] = new float[2];
        float testTan[] = new float[2];

        // if the distance between the measure points is < the accuracy of the system, then we can't continue recursion...
        if ((int) offset == (int) length)
        {
            return null;
        }
        // ask pm for the [x,y] position (and tangent) at the middle of the range
        if (pm.getPosTan(length2, testPos, testTan))
        {
            if ((int) testPos[0] + accuracyError < (int) screenOffset)
            {
                offset = length2;
                return findPathPoint(offset, length, screenOffset);
            }
            else if ((int) testPos[0] - accuracyError > (int) screenOffset)
            {
                length = length2;
                return findPathPoint(offset, length, screenOffset);
            }
            else
                return testPos;
        }
        return null;
    }

    /**
     * Value in the given column of the first committed row, or 0 while nothing is committed.
     */
    public final float getFirstValue(int column)
    {
        if (cachedData.isEmpty())
            return 0.0f;
        return (float) ((double[]) cachedData.get(0))[column];
    }

    /**
     * Clears cached and pending data and resets the ranges.
     */
    public final void clearData()
    {
        cachedData.clear();
        pendingData.clear();
        for (int i = 0; i < mValueCount; i++)
        {
            mPendingMaxValues[i] = Double.NEGATIVE_INFINITY;
            mPendingMinValues[i] = Double.POSITIVE_INFINITY;
            mMaxValues[i] = Double.NEGATIVE_INFINITY;
            mMinValues[i] = Double.POSITIVE_INFINITY;
        }
    }

    /**
     * Sets the mapping from data values to screen coordinates.
     *
     * @param region to draw to
     */
    public final void setViewport(RectF region, float minX, float maxX, float minY, float maxY)
    {
        // Example: region left 10, width 200, x range 0..100 gives scaleX=2 and offsetX=10. Y is
        // negative so larger values sit higher: bottom 300, height 200, y range 0..50 gives
        // scaleY=-4, and y=50 maps to 100. An empty range gives an infinite scale.
        scaleX = region.width() / (maxX - minX);
        offsetX = region.left - minX * scaleX;
        scaleY = -region.height() / (maxY - minY);
        offsetY = region.bottom - scaleY * minY;
    }

    @Override
    public final String toString()
    {
        return " mSeriesId=" + seriesId + " mNumber=" + mValueCount + " mCachedData size=" + cachedData.size() + " mPendingData size=" + pendingData.size() + " mMin= " + Arrays.toString(mMinValues) + " mMax=" + Arrays.toString(mMaxValues) + " mPendingMin=" + Arrays.toString(mPendingMinValues) + " mPendingMax=" + Arrays.toString(mPendingMaxValues);
    }

    /**
     * Method should be used by UI thread calls to push new data into this DataSeries.
     *
     * @param newData to be added to series.
     */
    public void addPendingData(double[] newData)
    {
        // offer never blocks. When the queue is full it returns false and the array is not queued,
        // but the loop below still widens the pending range. newData needs at least mValueCount
        // entries.
        pendingData.offer(newData);
        for (int i = 0; i < mValueCount; i++)
        {
            updateMin(newData[i], i);
            if (newData[i] > mPendingMaxValues[i])
            {
                mPendingMaxValues[i] = newData[i];
            }
        }
    }

    /**
     * Set the pending minimum value
     *
     * @param newData to be compared to the current pending minimum.
     */
    public void updateMin(double newData, int valueIndex)
    {
        // Only the pending range changes here. The drawn range follows at commitPending.
        if (newData < mPendingMinValues[valueIndex])
        {
            mPendingMinValues[valueIndex] = newData;
        }
    }

    /**
     * @param value to scale
     * @return the screen scaled value
     */
    public final float[] toScreenPoint(double[] value)
    {
        if (value == null)
        {
            return null;
        }
        // With scaleX=2 and offsetX=10, x=25 maps to 60.
        float x1 =  offsetX + scaleX * (float)value[0];
        float y1 = offsetY + scaleY * (float)value[1];
        float[] point = new float[]{x1, y1};
        return point;
    }

    /**
     * @param value screen point
     * @return the data value
     */
    public final double[] toDataPoint(float[] value)
    {
        if (value == null)
        {
            return null;
        }

        // Inverse of toScreenPoint. A zero scale yields infinite or NaN coordinates.
        double x = (value[0] - offsetX) / scaleX;
        double y = (value[1] - offsetY) / scaleY;
        return new double[]{x, y};
    }

    /**
     * After 'addPendingData' calls, call commitPending to move the pending data into the cached data
     */
    public void commitPending()
    {
        // drainTo keeps FIFO order, appending after existing cached data.
        pendingData.drainTo(cachedData);
        for (int i = 0; i < mValueCount; i++)
        {
            // Pending ranges are copied, not reset, so the committed range grows across commits
            // until clearData.
            mMaxValues[i] = mPendingMaxValues[i];
            mMinValues[i] = mPendingMinValues[i];
        }
        onDataCommitted();
    }

    /**
     * Called after pending data was committed.
     */
    public abstract void onDataCommitted();

    /**
     * Draws this series into the given region.
     *
     * @param fillPaint  to fill in the series
     * @param linePaint  to draw the series path
     * @param region     to draw to
     * @param startValue on the XAxis
     * @param endValue   on the XAxis
     */
    public abstract void drawSeries(Canvas canvas, RectF region, float startValue, float endValue, float minValue, float maxValue, Paint linePaint, Paint fillPaint, Paint shadowPaint, int xAxis, int yAxis, int align);

    /**
     * Call to show highlights on the selection lines when a user pointerdown drag on the chart
     */
    public abstract void drawHighlights(Canvas canvas, RectF region, float startValue, float endValue, float minValue, float maxValue, YAxisView notUsed, float[] highlights, float gesturing, boolean interestingValues, boolean haveXAxisMinimum, boolean haveXAxisMaximum, boolean haveYAxisMinimum, boolean haveYAxisMaximum);

    /**
     * Draw labels with text
     *
     * @param canvas     to draw on.
     * @param region     to draw to
     * @param startValue on the XAxis
     * @param endValue   on the XAxis
     * @param formatter  for the label text
     */
    public abstract void drawLabels(Canvas canvas, RectF region, float startValue, float endValue, LabelFormatter formatter);


    /**
     * Afterwards the range arrays are the same objects as in seriesStats. updateRange there
     * changes this series, and clearData here resets them. Loops over mValueCount then require
     * mValueCount to be at most channelCount (6).
     */
    public final void bindSeriesData(SeriesStats seriesStats)
    {
        mMinValues=seriesStats.minValues;
        mMaxValues=seriesStats.maxValues;

        pointsA=seriesStats.leftTrackerFast.buckets;
        pointsB=seriesStats.leftTrackerSlow.buckets;
        pointsC=seriesStats.valueTrackerFast.buckets;
        pointsD=seriesStats.valueTrackerSlow.buckets;
        pointsE=seriesStats.timeTrackerFast.buckets;
        pointsF=seriesStats.timeTrackerSlow.buckets;
        pointsG=seriesStats.scaledTrackerFast.buckets;
        pointsH=seriesStats.scaledTrackerSlow.buckets;
        markersA=seriesStats.markersA;
        markersB=seriesStats.markersB;
    }


}
