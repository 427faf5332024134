/*
 * Queues data points of one or more value columns, tracks each column's extremes and supplies the
 * shared geometry that concrete series use to draw. addData queues a point and widens the pending
 * extremes. A later updateData moves queued points into mCachedData, publishes those extremes to
 * mMin and mMax and has the subclass rebuild its spline arrays. initTransform must run before
 * transform or invTransform, which map between data and screen space. onMarker searches the
 * subclass's mPathList for the screen point at a given x and reports it through DataValueCallback,
 * while calK1, calK2 and getType supply Bézier control points and point types.
 */
package com.mivatec.dataplot.series;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;

import com.mivatec.dataplot.axis.BottomAxisV2;
import com.mivatec.dataplot.axis.IAxisLabelFormatter;
import com.mivatec.dataplot.axis.Pause;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Class to manage the data series used to draw the graph
 */
public abstract class Series
{
	public static final int SERIESID_ELEVATION = 1; // for onDataValueValue
	public static final int SERIESID_SPEEDPACE = 2; // for onDataValueValue
	public static final int SERIESID_HEARTRATE = 3; // for onDataValueValue

	private final String TAG = "Series";
	private static final boolean DEBUG = false;
	/**
	 * Read by init while the constructor runs, so it fixes the pending queue's bound; assigning it
	 * later, including from a subclass field initializer, does not resize the queue.
	 */
	protected int MAXDATAPOINTS = 10000;
	private final boolean SYMMETRISCH = false;

    protected abstract void buildSplinDataArrays();
	
	public abstract void draw(Canvas canvas, RectF rect, float minx, float maxx, float miny, float maxy, Paint paint, Paint paintFill, Paint paintShadow, int series1, int series2, int align);
	
	public abstract void draw(Canvas canvas, RectF rect, float minx, float maxx, float miny, float maxy, BottomAxisV2 axisX, float[] axisY, float strokeWidth, boolean labels, boolean axis, boolean ticks, boolean grid, boolean pause);

	public abstract void draw(Canvas canvas, RectF rect, float xUnit, float minx, IAxisLabelFormatter labelFormatter);
	
	public abstract int getGraphType();
	
	public abstract String getName(int number);
	
	public abstract String getUnit(int number);
	
	public abstract float getxMin(int number);
	
	public abstract float getxMax(int number);
	
	public abstract float getyMin(int number);
	
	public abstract float getyMax(int number);
	
	public abstract float getMinViewportWidth(int number);

	public interface DataValueCallback
	{
		public void onDataValueValue(double[] screenPoint, int seriesId, boolean calledFromVisualCallback);
		public void onCursor(double x, int seriesId, boolean calledFromVisualCallback);
	}
	

	/**
	 * Scale and offset of the linear data-to-screen mapping; all four are zero until initTransform
	 * runs.
	 */
	private float mMx;
	private float mMy;
	private float mTx;
	private float mTy;

	/**
	 * Points published by updateData, in arrival order; TestSeries.draw iterates it while holding
	 * its monitor.
	 */
	protected List<double[]> mCachedData;
	/**
	 * Fair bounded queue filled by addData; when full, offer returns false and the point is
	 * dropped, although its values have still widened the pending extremes.
	 */
	private BlockingQueue<double[]> mPendingData;


    protected ArrayList<double[]> mSplinDataArrayLargeTimeBrutto;
    protected ArrayList<double[]> mSplinDataArraySmallTimeBrutto;
    protected ArrayList<double[]> mSplinDataArrayLargeTimeNetto;
    protected ArrayList<double[]> mSplinDataArraySmallTimeNetto;
    protected ArrayList<double[]> mSplinDataArrayLargeWayBrutto;
    protected ArrayList<double[]> mSplinDataArraySmallWayBrutto;
    protected ArrayList<double[]> mSplinDataArrayLargeWayNetto;
    protected ArrayList<double[]> mSplinDataArraySmallWayNetto;
    protected ArrayList<Pause> mPauseArrayBrutto;
    protected ArrayList<Pause> mPauseArrayNetto;
    /**
     * Screen-space paths that onMarker searches; this class only creates the empty list, so
     * subclasses must fill it.
     */
    protected ArrayList<Path> mPathList;

	
	/** An array that tracks the current minimum for each series */
	protected double[] mMin;
	/** An array that tracks the current maximum for each series */
	protected double[] mMax;
	/** An array that tracks the current minimum for each series in the next frame / onDraw */
	private double[] mPendingMin;
	/** An array that tracks the current maximum for each series in the next frame / onDraw */
	private double[] mPendingMax;
	
	/**
	 * Column count per point: sizes the four extreme arrays, and addData reads this many leading
	 * values from each point.
	 */
	private int mNumber;

	/**
	 * Passed unchanged to every DataValueCallback call; -1 when the one-argument constructor is
	 * used.
	 */
	private int mSeriesId;

	public Series(int number)
	{
		init(-1, number);
	}
	
	public Series(int id, int number)
	{
		init(id,  number);
	}
	
	private void init(int id, int number)
	{
		mPauseArrayBrutto = new ArrayList<Pause>();
		mPauseArrayNetto = new ArrayList<Pause>();
		mSeriesId = id;
		mNumber = number;
		mPathList = new ArrayList<Path>();
		mCachedData = new ArrayList<double[]>(MAXDATAPOINTS);
		mPendingData = new ArrayBlockingQueue<double[]>(MAXDATAPOINTS, true);
		
		mMin =  new double[mNumber];
		mMax =  new double[mNumber];
		mPendingMin =  new double[mNumber];
		mPendingMax =  new double[mNumber];
		// Starting at +infinity and -infinity makes the first value of each column replace both
		// extremes.
		for (int i=0; i<mNumber; i++)
		{
			mPendingMin[i] = Double.POSITIVE_INFINITY;
			mMin[i] = Double.POSITIVE_INFINITY;
			mPendingMax[i] = Double.NEGATIVE_INFINITY;
			mMax[i] = Double.NEGATIVE_INFINITY;
		}
	}

	public List<double[]> getCachedData()
	{
		return mCachedData;
	}
	
	protected double getMax(int amountCurve)
	{
		return mMax[amountCurve];
	}

	protected double getMin(int amountCurve)
	{
		return mMin[amountCurve];
	}

	public void addData(double[] currentViconPoint)
	{
		// appends data to be plot later.
		mPendingData.offer(currentViconPoint);
		if (currentViconPoint != null)
		{
			// Only the first mNumber values are read, so a shorter array throws
			// ArrayIndexOutOfBoundsException.
			for (int i=0; i<mNumber; i++)
			{
				updateMinimum(currentViconPoint[i], i);
				updateMaximum(currentViconPoint[i], i);
			}
		}
	}
	
	/**
	 * Empties both stores and resets all extremes, so getMin and getMax return the infinities
	 * until new data is added and updateData runs.
	 */
	public void clearData()
	{
		mCachedData.clear();
		mPendingData.clear();
		for (int i=0; i<mNumber; i++)
		{
			mPendingMax[i] = Double.NEGATIVE_INFINITY;
			mPendingMin[i] = Double.POSITIVE_INFINITY;
			mMax[i] = Double.NEGATIVE_INFINITY;
			mMin[i] = Double.POSITIVE_INFINITY;
		}
	}
	 
	/**
	 * Updates the cache and sets the new minimum and maximum values
	 */
	public void updateData()
	{
		{
			// Moves every queued point, in queue order, to the end of the cache. Pending extremes
			// are not reset here, so mMin and mMax cover all points since the last clearData.
			mPendingData.drainTo(mCachedData);
			for (int i=0; i<mNumber; i++)
			{
				mMax[i] = mPendingMax[i];
				mMin[i] = mPendingMin[i];
			}
			
			// Called on every update, after the cache and extremes are current, so the subclass
			// rebuilds from complete data.
			buildSplinDataArrays();
		}
	}
	
	/**
	 * Initialises the transform
	 * @param contRect area of the view - has to be known at runtime
	 */
	protected void initTransform(RectF contRect, float xMin, float xMax, float yMin, float yMax)
	{
		// Maps xMin to contRect.left and xMax to contRect.right; for left 10, width 100, xMin 0
		// and xMax 50, mMx is 2 and mTx is 10, so x 25 lands at 60.
		float xrad = (xMax - xMin);
		float yrad = (yMax - yMin);
		float xScale = contRect.width();
		float yScale = contRect.height();
		mMx = xScale / xrad;
		mTx = (float) (contRect.left - xMin * mMx);
		// Negative because screen y grows downward: yMin lands on contRect.bottom and yMax on
		// contRect.top.
		mMy = -yScale / yrad;
		mTy = (float) (contRect.bottom - yMin * mMy);
	}
	
	/**
	 * Transforms data coordinates to screen coordinates.
	 * @param point x/y pair
	 * @return the point mapped to screen coordinates, or null if point is null
	 */
	protected float[] transform(double[] point)
	{
        if (point == null)
        {
            return null;
        }
        // Applies the scale and offset from initTransform; values are narrowed to float first.
        float[] result = new float[] { mMx * (float) point[0] + mTx, mMy * (float) point[1] + mTy };
		return result;
	}
	
	/**
	 * Transforms screen coordinates to data coordinates
	 * @param polyLinePoint screen point
	 * @return the point mapped to data coordinates, or null if polyLinePoint is null
	 */
    public double[] invTransform(float[] polyLinePoint)
    {
        if (polyLinePoint == null)
        {
            return null;
        }
        // Exact inverse of transform, so in the example above screen x 60 returns data x 25.
        double[] result = new double[] { (polyLinePoint[0] - mTx) / mMx, (polyLinePoint[1] - mTy) / mMy };
        return result;
    }
	
	/**
	 * Adjusts the pending minimum
	 * @param val
	 */
	protected void updateMinimum(double val, int number)
	{
        // Strict comparison keeps the first of equal values, and a NaN never changes the stored
        // extreme.
        if (val < mPendingMin[number])
        {
            mPendingMin[number] = val;
        }
	}

	/**
	 * Adjusts the pending maximum
	 * @param val
	 */
	protected void updateMaximum(double val, int number)
	{
        if (val > mPendingMax[number])
        {
            mPendingMax[number] = val;
        }
	}

	private DataValueCallback mDataValueCallback;

	
	public void setDataValueCallback(DataValueCallback dataValueCallback)
	{
		mDataValueCallback = dataValueCallback;
	}

	private PathMeasure mPathMeasure;
	private RectF mPathBounds = new RectF();

	public float [] onMarker(float px, int mash, boolean calledFromVisualCallback)
	{
		// The early returns for a missing or empty path list also skip the callbacks.
		float[] result = null;
		if (mPathList == null)
		{
			return result;
		}
		if (mPathList.size() == 0)
		{
			return result;
		}
		
		for (int i=0; i < mPathList.size(); i++)
		{
			Path p = mPathList.get(i);
			// Only paths whose exact horizontal bounds cover px are searched, and the first one
			// yielding a match wins.
			p.computeBounds(mPathBounds, true);
			if ((mPathBounds.left <= px) && (mPathBounds.right >= px))
			{
				mPathMeasure = new PathMeasure(p, false);
				result = search(0, mPathMeasure.getLength(), px);
				if (result != null)
				{
					break;
				}
			}
		}
		// Fires even when no point was found; the screen point then arrives as null, while the
		// cursor still reports px converted to data x.
		if ((mDataValueCallback != null))
		{
			mDataValueCallback.onDataValueValue(invTransform(result), mSeriesId, calledFromVisualCallback);
			mDataValueCallback.onCursor(invTransform(new float[]{px, 0}) [0], mSeriesId, calledFromVisualCallback);
		}
		return result;
	}

	/**
	 * Binary search along the current path for the position whose x coordinate matches px.
	 * @param from start distance on the path
	 * @param to end distance on the path
	 * @param px screen x coordinate to look for
	 * @return the position on the path, or null if none was found
	 */
	private float[] search(float from, float to, float px)
	{
		// Assumes x grows with distance along the path. Positions compare as truncated integers,
		// so any point in px's whole-pixel column matches. The search ends with null once from and
		// to fall in the same whole unit of length, or when getPosTan fails.
		float[] result = null;
		
		if ((int)from == (int)to)
		{
			return result;
		}
		float mid = from + ((to - from) / 2);
		float[] pos = new float[2];
		float[] tan = new float[2];
		boolean ok = mPathMeasure.getPosTan(mid, pos, tan);
		
		if (ok)
		{
			if ((int) pos[0] < (int) px)
			{
				result = (search(mid, to, px));
			}
			else if ((int) pos[0] > (int) px)
			{
				result = (search(from, mid, px));
			}
			else
			{
				result = (pos);
			}
		}
		return result;
	}

	/**
	 * Outgoing control point at index number-1 for the segment ending at number, using number-2 as
	 * its left neighbour.
	 */
	protected double[] calK1(ArrayList<double[]> splineArray, int number)
	{
		double[] pointRight = getData(splineArray, number);
		double[] pointmiddel = getData(splineArray, number-1);
		double[] pointLeft = getData(splineArray, number-2);
		getType(splineArray, number);

		return calcK(pointLeft, pointmiddel, pointRight, 1);
	}
	
	/**
	 * Incoming control point at index number for the segment starting at number-1.
	 */
	protected double[] calK2(ArrayList<double[]> splineArray, int number)
	{
		double[] pointRight = getData(splineArray, number+1);
		double[] pointmiddel = getData(splineArray, number);
		double[] pointLeft = getData(splineArray, number-1);
		getType(splineArray, number);

		return calcK(pointLeft, pointmiddel, pointRight, 2);
	}
	

	/**
	 * Builds a control point around pointMiddle. Type 1 moves right by half the gap to the right
	 * neighbour, and type 2 moves left by half the gap to the left neighbour. For left (0,0),
	 * middle (2,2), right (4,6), type 1 gives dx 1, dy min(2,4)*0.5 = 1, slope +1.5 and sign +1,
	 * so the result is (3,3).
	 */
	private double[] calcK(double[] pointLeft, double[] pointMiddle, double[] pointRight, int type)
	{
		double[] result=null;
		double dx = 0d;
		double dy = 0d;
		
		if ((pointLeft!=null) && (pointMiddle!=null) && (pointRight!=null))
		{
			if (type == 2)
			{
				dx = Math.abs(pointMiddle[0]-pointLeft[0]);
				dx *= GRAPH_SMOOTHNES;
			}
			else if (type == 1)
			{
				dx = Math.abs(pointRight[0]-pointMiddle[0]);
				dx *= GRAPH_SMOOTHNES;
			}
			
			// A strict local minimum or maximum gets a horizontal tangent, so the curve does not
			// overshoot the peak.
			if ((pointMiddle[1] < pointLeft[1]) && (pointMiddle[1] < pointRight[1]))
			{
				dy =0d;
			}
			else if ((pointMiddle[1] > pointLeft[1]) && (pointMiddle[1] > pointRight[1]))
			{
				dy =0d;
			}
			else
			{
				dy = Math.min(Math.abs(pointMiddle[1] - pointLeft[1]), Math.abs(pointRight[1] - pointMiddle[1]));
				dy = GRAPH_SMOOTHNES * dy;
			}
			
			// Only the sign of the left-to-right slope is used; a flat neighbourhood gives sign 0,
			// keeping the control point at the middle's height.
			double xDeltarMinusLeft = pointRight[0]-pointLeft[0];
			double yDeltarMinusLeft = pointRight[1]-pointLeft[1];
			double m = yDeltarMinusLeft / xDeltarMinusLeft;
			int sign = 0;
			if (m > 0.d)
			{
				sign = +1;
			}
			else if (m < 0.d)
			{
				sign = -1;
			}
			if (type == 1)
			{
				result = new double[] {pointMiddle[0]+dx, pointMiddle[1]+sign*dy};
			}
			else if (type == 2)
			{
				result = new double[] {pointMiddle[0]-dx, pointMiddle[1]-sign*dy};
			}
		}
		else if ((pointLeft!=null) && (pointMiddle!=null) && (pointRight==null))
		{
			result = new double[] {pointMiddle[0], pointMiddle[1]};
		}
		else if ((pointLeft==null) && (pointMiddle!=null) && (pointRight!=null))
		{
			result = new double[] {pointMiddle[0], pointMiddle[1]};
		}
		return result;
	}

	/**
	 * Returns null outside the list's range, which is how calcK learns that a neighbour is
	 * missing.
	 */
	private double[] getData(ArrayList<double[]> splineArray, int subposition)
	{
		double[] result = null;
		
		if ((subposition>=0) && (subposition < splineArray.size()))
		{
			result = splineArray.get(subposition);
		}
		return result;
	}

	/**
	 * Classifies a point from the integer in column 2 of it and its neighbours. With more than two
	 * points, index 0 gives 1, the last index gives 2, and inner points give 2 if the right
	 * neighbour's type is higher, else 1 if the left neighbour's is lower, else 0. With two points
	 * or fewer, only the last index gives 2.
	 */
	protected int getType(ArrayList<double[]> splineArray, int number)
	{
		int result = 1;
		
		int end = splineArray.size();
		if (end > 2)
		{
			if (number < end - 1)
			{
				if (number==0)
				{
					return result;
				}
				double[] valueLeftNeighbor = splineArray.get(number - 1);
				double[] valueCenter = splineArray.get(number);
				double[] valueRightNeighbour = splineArray.get(number + 1);
				
				int typeCenter = (int) valueCenter[2];
				int typeRightNeighbor = (int) valueRightNeighbour[2];
				int typeLeftNeighbor = (int) (valueLeftNeighbor[2]);
				
				if (typeCenter < typeRightNeighbor)
				{
					result = 2;
				}
				else if (typeCenter > typeLeftNeighbor)
				{
					result = 1;
				}
				else
				{
					result = 0;
				}
			}
			else
			{
				result = 2;
			}
		}
		else
		{
			if (number == end - 1)
			{
				result = 2;
			}
		}
		return result;
	}

	@Override
	public String toString()
	{
		return
			" mSeriesId=" + mSeriesId + 
			" mNumber=" + mNumber + 
			" mCachedData size=" + mCachedData.size() + 
			" mPendingData size=" + mPendingData.size() + 
			" mMin= " + Arrays.toString(mMin) + 
			" mMax=" + Arrays.toString(mMax) + 
			" mPendingMin=" + Arrays.toString(mPendingMin) + 
			" mPendingMax=" + Arrays.toString(mPendingMax);
	}

	/**
	 * Fraction of the neighbour gap used as the control arm in calcK.
	 */
	private static final double GRAPH_SMOOTHNES = 0.5;

	public ArrayList<Pause> getPauseArrayBrutto()
	{
		return mPauseArrayBrutto;
	}

	public ArrayList<Pause> getPauseArrayNetto()
	{
		return mPauseArrayNetto;
	}
}
