/*
 * Draws a smoothed heart-rate curve for a workout chart on an Android Canvas, plotted against
 * either elapsed time or distance, in a gross variant (pauses included) and a net variant (pauses
 * removed). Datapoints arrive through the two addDatapoint overloads as six-column rows and are
 * handed to the base Series. buildSplinDataArrays runs eight Smoother instances over the cached
 * rows and records a Pause wherever the segment number changes. draw picks one of the eight
 * smoothed lists from its net, time and large-axis flags, builds cubic contour and fill paths
 * through transform, calK1 and calK2, then shades pauses and labels the peak. prevData, nettoTime
 * and nettoDistance carry state from one addDatapoint call to the next, so rows must be added in
 * time order.
 */
package com.mivatec.fragments.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;

import com.jalsarix.db.MatDbDatapoint;
import com.jalsarix.global.types.UnitLength;
import com.mivatec.R;
import com.mivatec.dataplot.axis.BottomAxisV2;
import com.mivatec.dataplot.axis.IAxisLabelFormatter;
import com.mivatec.dataplot.axis.Pause;
import com.mivatec.dataplot.axis.Smoother;
import com.mivatec.dataplot.series.Series;
import com.mivatec.utils.WorkoutFormater;

import java.util.ArrayList;

/**
 * Heart-rate series; per-column names and units exist only for column 3, the heart rate.
 */
public class HeartrateSeries extends Series {

	/**
	 * Compile-time switches for what draw renders; of these, only SHOW_MAX, SHOW_GRAPHLINE,
	 * SHOW_PAUSE and CLIP_PAUSE are true.
	 */
	private static final boolean SHOW_MIN = false;
	private static final boolean SHOW_MAX = true;
	private static final boolean SHOW_GRAPHLINE = true;
	private static final boolean SHOW_POINTS = false;
	private static final boolean SHOW_CONTROLPOINTS = false;
	private static final boolean SHOW_RAWGRAPH = false;
	private static final boolean SHOW_GRAPHFILL = false;
	private static final boolean SHOW_PAUSE = true;
	private static final boolean CLIP_PAUSE = true;

	/**
	 * Columns per row as filled by addDatapoint: 0 time, 1 distance, 2 segment number, 3 heart
	 * rate, 4 net time, 5 net distance.
	 */
	private static final int DATAARRAYWIDTH = 6;

	private String mTextNo;

	private UnitLength mUnitLength = UnitLength.METRIC;

	/**
	 * Sizes are given in dp and converted to pixels in the constructor; at density 2, for example,
	 * the 24 padding becomes 48 px.
	 */
	private float mPointsRadius = (float) 4.0;
	private float mPointsLineWidth = (float) 2.0;
	private float mMinMaxPointsRadius = (float) 4.0;
	private float mTextSize = (float) 12.0;
	private float mMarkerRadius = (float) 4.0;
	private float mMarkerLineWidth = (float) 2.0;
	private float mCursorLineWidth = (float) 2.0;
	private float mGridLineWidth = (float) 1.5;
	private float mGraphLineWidth = (float) 3.0;
	private float mRawGraphLineWidth = (float) 4.0;

	private float mPadding = (float) 24.0;
	private float mEmptyChartTextSize = (float) 14.0;
	private float mPauseLineWidth = (float) 1.0;

	private int mBackgroundColor;

	private Context mContext;

	/**
	 * Previous row passed to addDatapoint; its segment and its time and distance decide whether
	 * the next gap counts toward the net totals.
	 */
	private double[] prevData;

	private WorkoutFormater mWorkoutFormater;

	// Paints
	private Paint mRawGraphPaint = new Paint();
	private Paint mDataPointsPaint = new Paint();
	private Paint mLeftControlPointsPaint = new Paint();
	private Paint mRightControlPointsPaint = new Paint();
	private Paint mTextPaint = new Paint();
	private Paint mMarkerPaint = new Paint();
	private Paint mMarkerFillPaint = new Paint();
	private Paint mCursorPaint = new Paint();
	private Paint mGridPaint = new Paint();
	private Paint mGraphPaint = new Paint();
	private Paint mGraphFillPaint = new Paint();
	private Paint mMinMaxPointsPaint = new Paint();

	private Paint mEmptyChartTextPaint = new Paint();
	private Paint mPauseFillPaint = new Paint();
	private Paint mPauseLinePaint = new Paint();

	private RectF mGraphArea = new RectF();

	private Path mContourPath = new Path();
	private Path mFillPath = new Path();
	private Path mControllPath = new Path();

	/**
	 * Scratch input for transform, reused to avoid allocating an array on every call; toScreenX
	 * overwrites it.
	 */
	private double[] mT = new double[2];

	/**
	 * Running net totals that skip the time and distance spent between segments; they are copied
	 * into columns 4 and 5 of each new row.
	 */
	private double nettoTime = 0;
	private double nettoDistance = 0;
	private String[] mNames;
	private String[] mUnitImperial;
	private String[] mUnitMetric;

	private int seg;
	
	private boolean mIsSpeed;

	/**
	 * Only index 3 of the name and unit arrays is filled, so getName and getUnit return null for
	 * every other column.
	 */
	public HeartrateSeries(Context context) {
		super(3, DATAARRAYWIDTH);

		mContext = context;
		mWorkoutFormater = new WorkoutFormater(mContext);
		
		mNames = new String[DATAARRAYWIDTH];
		mNames[3] = "Heart rate";
		mTextNo = "No Data ";
		mUnitImperial = new String[DATAARRAYWIDTH];
		mUnitImperial[3] = context.getString(R.string.bpm);
		mUnitMetric = new String[DATAARRAYWIDTH];
		mUnitMetric[3] = context.getString(R.string.bpm);
		
		mBackgroundColor = context.getResources().getColor(R.color.mivatec20_white);

		// Density multiplier applied to every size field below, so they must be scaled here before
		// the paints copy them.
		final float scale = context.getResources().getDisplayMetrics().density;

		mPointsRadius *= scale;
		mPointsLineWidth *= scale;
		mTextSize *= scale;
		mMarkerRadius *= scale;
		mGridLineWidth *= scale;
		mMarkerLineWidth *= scale;
		mCursorLineWidth *= scale;
		mGraphLineWidth *= scale;
		mRawGraphLineWidth *= scale;
		mMinMaxPointsRadius *= scale;
		mPadding *= scale;
		mEmptyChartTextSize *= scale;
		mPauseLineWidth *= scale;

		// Show MinMax Points
		if (SHOW_MIN || SHOW_MAX) {
			mMinMaxPointsPaint.setStyle(Paint.Style.FILL);
			mMinMaxPointsPaint.setColor(context.getResources().getColor(
					R.color.mivatec20_blue_800));
			mMinMaxPointsPaint.setAntiAlias(true);
		}

		// Raw Data
		mRawGraphPaint.setStyle(Paint.Style.STROKE);
		mRawGraphPaint.setColor(context.getResources().getColor(
				R.color.mivatec20_gray_dark));
		mRawGraphPaint.setStrokeWidth(mRawGraphLineWidth);
		mRawGraphPaint.setAntiAlias(true);

		// Data Points
		mDataPointsPaint.setStyle(Paint.Style.STROKE);
		mDataPointsPaint.setColor(context.getResources().getColor(
				R.color.mivatec20_gray_dark));
		mDataPointsPaint.setStrokeWidth(mPointsLineWidth);
		mDataPointsPaint.setAntiAlias(true);

		// Left Control Points
		mLeftControlPointsPaint.setStyle(Paint.Style.STROKE);
		mLeftControlPointsPaint.setColor(context.getResources().getColor(
				R.color.mivatec20_purple_500));
		mLeftControlPointsPaint.setStrokeWidth(mPointsLineWidth);
		mLeftControlPointsPaint.setAntiAlias(true);

		// Right Control Points
		mRightControlPointsPaint.setStyle(Paint.Style.STROKE);
		mRightControlPointsPaint.setColor(context.getResources().getColor(
				R.color.mivatec20_green_500));
		mRightControlPointsPaint.setStrokeWidth(mPointsLineWidth);
		mRightControlPointsPaint.setAntiAlias(true);

		// Grid
		mGridPaint.setStyle(Paint.Style.STROKE);

		mGridPaint.setColor(context.getResources().getColor(
				R.color.mivatec20_gray_inactive));
		mGridPaint.setStrokeWidth(mGridLineWidth);
		mGridPaint.setAntiAlias(true);

		// Text
		mTextPaint.setStyle(Paint.Style.FILL);
		mTextPaint.setColor(context.getResources().getColor(
				R.color.mivatec20_blue_800));
		mTextPaint.setTextSize(mTextSize);
		mTextPaint.setAntiAlias(true);

		// Marker
		mMarkerPaint.setStyle(Paint.Style.STROKE);
		mMarkerPaint.setColor(context.getResources().getColor(
				R.color.mivatec20_yellow_500));
		mMarkerPaint.setStrokeWidth(mMarkerLineWidth);
		mMarkerPaint.setAntiAlias(true);

		// Marker-Fill
		mMarkerFillPaint.setStyle(Paint.Style.FILL);
		mMarkerFillPaint.setColor(context.getResources().getColor(
				R.color.mivatec20_blue_500));
		mMarkerFillPaint.setAntiAlias(true);

		// Cursor
		mCursorPaint.setStyle(Paint.Style.STROKE);
		mCursorPaint.setColor(context.getResources().getColor(
				R.color.mivatec20_yellow_500));
		mCursorPaint.setStrokeWidth(mCursorLineWidth);
		mCursorPaint.setAntiAlias(true);

		// Graph
		mGraphPaint.setStyle(Paint.Style.STROKE);

		mGraphPaint.setColor(context.getResources().getColor(
				R.color.mivatec20_blue_500));
		mGraphPaint.setStrokeWidth(mGraphLineWidth);
		mGraphPaint.setAntiAlias(true);
		mGraphPaint.setStrokeCap(Paint.Cap.ROUND);

		// Graph-Fill
		mGraphFillPaint.setStyle(Paint.Style.FILL);
		mGraphFillPaint.setColor(context.getResources().getColor(
				R.color.mivatec20_blue_500));
		mGraphFillPaint.setAntiAlias(true);
		mGraphFillPaint.setAlpha(180);

		// Empty Chart
		mEmptyChartTextPaint.setStyle(Paint.Style.FILL);
		mEmptyChartTextPaint.setColor(context.getResources().getColor(
				R.color.mivatec20_font_gray_light));
		mEmptyChartTextPaint.setTextSize(mEmptyChartTextSize);
		mEmptyChartTextPaint.setAntiAlias(true);

		// The pause fill is a translucent grey drawn over the curve area; the line paint is used
		// for single pause markers.
		if (SHOW_PAUSE) {
			mPauseFillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			mPauseFillPaint.setColor(Color.argb(50, 55, 55, 55));
			mPauseFillPaint.setStrokeWidth(mPauseLineWidth);
			mPauseFillPaint.setAntiAlias(true);

			mPauseLinePaint.setStyle(Paint.Style.STROKE);
			mPauseLinePaint.setStrokeWidth(mPauseLineWidth);
			mPauseLinePaint.setColor(context.getResources().getColor(
					R.color.mivatec20_blue_500));
			mPauseLinePaint.setAntiAlias(true);
		}
	}

	/**
	 * x and y bounds both come from the base getMax and getMin for the same dataset index, cast to
	 * float.
	 */
	@Override
	public float getxMax(int dataset) {
		return (float) super.getMax(dataset);
	}

	@Override
	public float getxMin(int dataset) {
		return (float) super.getMin(dataset);
	}

	@Override
	public float getyMax(int dataset) {
		return (float) super.getMax(dataset);
	}

	@Override
	public float getyMin(int dataset) {
		return (float) super.getMin(dataset);
	}

	@Override
	public void draw(Canvas canvas, RectF itemBounds, float dataMinX,
			float dataMaxX, float dataMinY, float dataMaxY,
			Paint mWorkoutLineGraphAxisPaint, Paint pointPaint,
			Paint crossPaint, int start, int stop, int step) {
	}

	/**
	 * The cast truncates toward zero, so 142.8 yields "142" followed by the bpm string.
	 */
	private String formatString(double value) {
		return ((int) value) + " " + mContext.getString(R.string.bpm);
	}

	/**
	 * Projects a data x value with y set to 0 through the current transform and keeps only the
	 * pixel x; valid only after initTransform in draw.
	 */
	private float toScreenX(double value) {
		mT[0] = value;
		mT[1] = 0;
		return transform(mT)[0];
	}

	@Override
	public void draw(Canvas canvas, RectF itemBounds, float markerX,
			float markerY, IAxisLabelFormatter timeFormat) {
	}

	/**
	 * Renders one frame: background, grid, the chosen smoothed curve clipped around pauses, the
	 * peak label, pause shading and the cursor marker, in that order.
	 */
	@Override
	public void draw(Canvas c, RectF itemsRect, float minDataSetX,
			float maxDataSetX, float minDataSeriesY, float maxDataSeriesY,
			BottomAxisV2 mBottomAxis, float[] markerPoint, float mActiveX,
			boolean mActive, boolean mTime, boolean mLargeAxis, boolean mIsSpeed, boolean mNetto) {

		this.mIsSpeed = mIsSpeed;
		
		// The graph area is inset by mPadding at the top so the peak label has room, and by two
		// point radii at the bottom; initTransform must run before any transform call, including
		// the grid lines.
		final float left = mGraphArea.left = itemsRect.left;
		mGraphArea.top = itemsRect.top + mPadding;
		final float right = mGraphArea.right = itemsRect.right;
		mGraphArea.bottom = itemsRect.bottom
				- mPointsRadius * 2;
		super.initTransform(mGraphArea, minDataSetX, maxDataSetX,
				minDataSeriesY, maxDataSeriesY);

		// The paths are fields reused across frames, so they are emptied before being rebuilt.
		mContourPath.reset();
		mFillPath.reset();
		mControllPath.reset();

		c.drawColor(mBackgroundColor);

		// Vertical grid lines at the axis labels
		final ArrayList<Float> labels = mBottomAxis.getLabelValues();
		for (int i = 0; i < labels.size(); i++) {

			mT[0] = labels.get(i);
			mT[1] = 0;

			float[] point = transform(mT);

			c.drawLine(point[0], itemsRect.top, point[0], itemsRect.bottom,
					mGridPaint);
		}
		
		// The net flag picks net or gross columns, the time flag picks time or distance as x, and
		// the large-axis flag picks the 160- or the 80-wide smoothing.
		ArrayList<double[]> cachedData;
		
		if(mNetto) {
			if(mTime && mLargeAxis == false) {
				cachedData = mSplinDataArraySmallTimeNetto;
			}
			else if(mTime && mLargeAxis == true) {
				cachedData = mSplinDataArrayLargeTimeNetto;
			}
			else if(mTime == false && mLargeAxis == false) {
				cachedData = mSplinDataArraySmallWayNetto;
			}
			else if(mTime == false && mLargeAxis == true) {
				cachedData = mSplinDataArrayLargeWayNetto;
			}
			else {
				cachedData = null;
			}
		} else {
			
			if(mTime && mLargeAxis == false) {
				cachedData = mSplinDataArraySmallTimeBrutto;
			}
			else if(mTime && mLargeAxis == true) {
				cachedData = mSplinDataArrayLargeTimeBrutto;
			}
			else if(mTime == false && mLargeAxis == false) {
				cachedData = mSplinDataArraySmallWayBrutto;
			}
			else if(mTime == false && mLargeAxis == true) {
				cachedData = mSplinDataArrayLargeWayBrutto;
			}
			else {
				cachedData = null;
			}
		}
		
		// If the selected list is null nothing is drawn beyond the background and grid, not even
		// the empty-chart message.
		if(cachedData == null) {
			return;
		}

		if (cachedData.size() == 0) {

			String text;
			
			if(mTime) {
				text = mContext.getString(R.string.No_heart_rate_time_series);
			} else {
				text = mContext.getString(R.string.No_heart_rate_distance_series);
			}
			
			float textwidth = mEmptyChartTextPaint.measureText(text);
			float leftpos = itemsRect.left + (itemsRect.width() - textwidth)
					/ 2;
			// Ascent is negative, so subtracting it lowers the baseline; with height 200 and
			// ascent -30 the baseline lands 115 px below the top.
			float textheight = mEmptyChartTextPaint.getFontMetrics().ascent;
			float toppos = itemsRect.top
					+ (itemsRect.height() - textheight) / 2;
			c.drawText(text, leftpos, toppos, mEmptyChartTextPaint);

			return;
		}

		mPathList.clear();

		// Each gross pause band is cut out of the canvas with a DIFFERENCE clip, so the contour
		// stroke is not drawn across pauses; save here is paired with restore after the contour is
		// drawn.
		if (SHOW_PAUSE && CLIP_PAUSE) {
			c.save();
			
			if(mNetto == false) {
				ArrayList<Pause> pauseArray = mBottomAxis.getPauseArray();
				{
					if (pauseArray != null) {
	
						float ch = c.getHeight();
						int length = pauseArray.size();
						for (int i = 0; i < length; i++) {
							Pause pause = pauseArray.get(i);
							float start = 0;
							float stop = 0;
							
							if(mTime) {
								// Pause values map to pixels through the same transform as the
								// curve, so they follow the viewport and the graph area offset.
								// For example, a 0 to 1200 s viewport on an 800 px graph area at
								// the left edge maps 300 s to x = 200.
								start = toScreenX(pause.timeStart);
								stop = toScreenX(pause.timeEnd);
							} 
							else 
							{
								start = toScreenX(pause.distStart);
								stop = toScreenX(pause.distEnd);
							}
							
							if (mNetto) {
								c.clipRect(start - mPauseLinePaint.getStrokeWidth()/2, 0, 
								    	   start + mPauseLinePaint.getStrokeWidth()/2, ch,
								    	   Region.Op.DIFFERENCE);
							}
							else {
								// The band spans from the pause start to its end over the whole
								// canvas height.
								c.clipRect(start, 0,
										   stop, ch, 
										   Region.Op.DIFFERENCE);
							}
	
						}
					}
				}
			}
		}

		mPathList.add(mContourPath);

		float[] minPoint = null;
		float[] maxPoint = null;

		// Each smoothed point and its two Bezier control points, from calK1 and calK2, are mapped
		// to pixels; the extreme points are tracked in screen coordinates.
		int length = cachedData.size();
		for (int i = 0; i < length; i++) {

			float[] point = transform(cachedData.get(i));
			float[] k1 = transform(calK1(cachedData, i));
			float[] k2 = transform(calK2(cachedData, i));

			if (i == 0) {
				minPoint = point.clone();
				maxPoint = point.clone();
			} else {
				if (point[1] > maxPoint[1]) {
					maxPoint = point.clone();
				}
				if (point[1] < minPoint[1]) {
					minPoint = point.clone();
				}
			}

			// The curve is stretched flat to the left and right edges. The fill path starts at the
			// left edge and drops to the bottom under the last point so it can be closed.
			if (i == 0) {
				// With a single point only this first branch runs, so the contour ends at that
				// point and the fill path is left open.
				mContourPath.moveTo(left, point[1]);
				mContourPath.lineTo(point[0], point[1]);

				mFillPath.moveTo(left, itemsRect.bottom);
				mFillPath.lineTo(left, point[1]);
				mFillPath.lineTo(point[0], point[1]);
			} else if (i == length - 1) {

				// The last point closes the fill path down to the bottom, so clipPath later has a
				// closed area under the curve.
				mContourPath.cubicTo(k1[0], k1[1], k2[0], k2[1], point[0],
						point[1]);

				mContourPath.lineTo(right, point[1]);

				mFillPath.cubicTo(k1[0], k1[1], k2[0], k2[1], point[0],
						point[1]);
				mFillPath.lineTo(point[0], itemsRect.bottom);
				mFillPath.close();

			} else {
				mContourPath.cubicTo(k1[0], k1[1], k2[0], k2[1], point[0],
						point[1]);

				mFillPath.cubicTo(k1[0], k1[1], k2[0], k2[1], point[0],
						point[1]);
			}
		}

		if (SHOW_GRAPHLINE) {
			c.drawPath(mContourPath, mGraphPaint);
		}
		
		// Restoring here lets the peak marker and label draw over pause bands without being cut
		// off.
		if (SHOW_PAUSE && CLIP_PAUSE) {
			c.restore();
		}

		// Screen y grows downwards, so the smallest y marks the highest heart rate
		if (SHOW_MAX && minPoint != null) {

			c.drawCircle(minPoint[0], minPoint[1], mMinMaxPointsRadius,
					mMinMaxPointsPaint);

			// The pixel point is mapped back to data space to read the heart rate for the label.
			String s = formatString(super.invTransform(minPoint)[1]);
			float w = mTextPaint.measureText(s);

			// The label flips to the left of the point when it would overrun the right edge; at x
			// 700 with width 80 and edge 760, it starts at 620 instead. It sits 1.5 radii above
			// the point.
			if (minPoint[0] + w < mGraphArea.right) {
				c.drawText(s, minPoint[0], minPoint[1] - mMinMaxPointsRadius
						* (float) 1.5, mTextPaint);
			} else {
				c.drawText(s, minPoint[0] - w, minPoint[1]
						- mMinMaxPointsRadius * (float) 1.5, mTextPaint);
			}

		}

		// Pause rectangles are clipped to the fill path, so the grey shading shows only under the
		// curve; the bands come from the bottom axis rather than from this series' own pause
		// lists.
		if (SHOW_PAUSE) {
			
			if(mNetto==false) {
				c.save();
				c.clipPath(mFillPath, Region.Op.INTERSECT);
				ArrayList<Pause> pauseArray = mBottomAxis.getPauseArray();
				{
					if (pauseArray != null) {
	
						float ch = c.getHeight();
						int length1 = pauseArray.size();
						for (int i = 0; i < length1; i++) {
							Pause pause = pauseArray.get(i);
							float start = 0;
							float stop = 0;
							
							if(mTime) {
								start = toScreenX(pause.timeStart);
								stop = toScreenX(pause.timeEnd);
							} 
							else 
							{
								start = toScreenX(pause.distStart);
								stop = toScreenX(pause.distEnd);
							}
							
							if (mNetto) {
								c.drawLine(start, 0, start, ch, mPauseLinePaint);
							}
							else {
								c.drawRect(start, 0, stop, ch, mPauseFillPaint);
							}
	
						}
					}
				}
				c.restore();
			}
		}

		// The cursor line is drawn whenever the chart is active; the marker circle only when a
		// marker point exists with a positive y.
		if (mActive) {

			c.drawLine(mActiveX, itemsRect.top, mActiveX, itemsRect.bottom,
					mCursorPaint);

			if (markerPoint != null && markerPoint[1] > 0) {
				c.drawCircle(markerPoint[0], markerPoint[1], mMarkerRadius,
						mMarkerFillPaint);
				c.drawCircle(markerPoint[0], markerPoint[1], mMarkerRadius,
						mMarkerPaint);
			}
		}
	}

	@Override
	public int getGraphType() {
		return 0;
	}

	/**
	 * mUnitLength stays METRIC in this class, and both unit tables hold the same bpm string at
	 * index 3.
	 */
	@Override
	public String getUnit(int index) {

		String unit = null;

		switch (mUnitLength) {
		case METRIC:
			unit = mUnitMetric[index];
			break;
		case IMPERIAL:
			unit = mUnitImperial[index];
			break;
		}

		return unit;
	}

	@Override
	public String getName(int index) {

		return mNames[index];
	}

	@Override
	public float getMinViewportWidth(int index) {
		return 0;
	}

	/**
	 * Builds all eight smoothed lists in one pass over the cached rows. Each Smoother is given the
	 * min and max of the column it uses as x, a width of 80 for small-axis or 160 for large-axis
	 * variants, and true for gross or false for net.
	 */
	@Override
	protected void buildSplinDataArrays() {

		Smoother mSmootherSmallTimeBrutto = new Smoother(80, mMin[0], mMax[0],
				true);
		Smoother mSmootherLargeTimeBrutto = new Smoother(160, mMin[0], mMax[0],
				true);
		Smoother mSmootherSmallWayBrutto = new Smoother(80, mMin[1], mMax[1],
				true);
		Smoother mSmootherLargeWayBrutto = new Smoother(160, mMin[1], mMax[1],
				true);

		Smoother mSmootherSmallTimeNetto = new Smoother(80, mMin[4], mMax[4],
				false);
		Smoother mSmootherLargeTimeNetto = new Smoother(160, mMin[4], mMax[4],
				false);
		Smoother mSmootherSmallWayNetto = new Smoother(80, mMin[5], mMax[5],
				false);
		Smoother mSmootherLargeWayNetto = new Smoother(160, mMin[5], mMax[5],
				false);

		ArrayList<Pause> pauseArrayBrutto = new ArrayList<Pause>();
		ArrayList<Pause> pauseArrayNetto = new ArrayList<Pause>();

		double[] prevDatapoint = null;
		int length = mCachedData.size();

		int segment = 1;

		for (int i = 0; i < length; i++) {
			double[] datapoint = mCachedData.get(i);

			/**
			 * Brutto: gesamte Zeit des Workouts
			 * 
			 */
			mSmootherSmallTimeBrutto.addData(datapoint[0], datapoint[3],
					(int) datapoint[2]);
			mSmootherLargeTimeBrutto.addData(datapoint[0], datapoint[3],
					(int) datapoint[2]);
			mSmootherSmallWayBrutto.addData(datapoint[1], datapoint[3],
					(int) datapoint[2]);
			mSmootherLargeWayBrutto.addData(datapoint[1], datapoint[3],
					(int) datapoint[2]);

			/**
			 * Netto: Zeit ohne Pausen
			 * 
			 */
			mSmootherSmallTimeNetto.addData(datapoint[4], datapoint[3],
					(int) datapoint[2]);
			mSmootherLargeTimeNetto.addData(datapoint[4], datapoint[3],
					(int) datapoint[2]);
			mSmootherSmallWayNetto.addData(datapoint[5], datapoint[3],
					(int) datapoint[2]);
			mSmootherLargeWayNetto.addData(datapoint[5], datapoint[3],
					(int) datapoint[2]);

			// A change of segment number records one pause from the previous row to this one, in
			// gross and in net coordinates; with segments 1, 1, 2 the pause runs from row 1's time
			// to row 2's time.
			if ((int) datapoint[2] != segment) {

				// If the first row's segment is not 1, the counter is updated without recording a
				// pause, because no previous row exists yet.
				if (prevDatapoint != null) {

					pauseArrayBrutto.add(new Pause(prevDatapoint[0],
							datapoint[0], prevDatapoint[1], datapoint[1]));
					pauseArrayNetto.add(new Pause(prevDatapoint[4],
							datapoint[4], prevDatapoint[5], datapoint[5]));
				}

				segment = (int) datapoint[2];
			}

			prevDatapoint = datapoint;
		}

		/**
		 * Brutto: gesamte Zeit des Workouts
		 */
		mSplinDataArraySmallTimeBrutto = mSmootherSmallTimeBrutto.getDataset();
		mSplinDataArrayLargeTimeBrutto = mSmootherLargeTimeBrutto.getDataset();
		mSplinDataArraySmallWayBrutto = mSmootherSmallWayBrutto.getDataset();
		mSplinDataArrayLargeWayBrutto = mSmootherLargeWayBrutto.getDataset();

		mPauseArrayBrutto = pauseArrayBrutto;

		/**
		 * Netto: Zeit ohne Pausen
		 */
		mPauseArrayNetto = pauseArrayNetto;

		mSplinDataArraySmallTimeNetto = mSmootherSmallTimeNetto.getDataset();
		mSplinDataArrayLargeTimeNetto = mSmootherLargeTimeNetto.getDataset();
		mSplinDataArraySmallWayNetto = mSmootherSmallWayNetto.getDataset();
		mSplinDataArrayLargeWayNetto = mSmootherLargeWayNetto.getDataset();
	}

	/**
	 * A null datapoint is ignored. The net totals start from whatever they already hold, 0 on
	 * first use, not from the first row's own time.
	 */
	public void addDatapoint(MatDbDatapoint datapoint) {

		double[] doubleDatapoint = new double[6];

		if (datapoint != null) {
			doubleDatapoint[0] = (double) datapoint.getDuration();
			doubleDatapoint[1] = datapoint.getDistance();
			doubleDatapoint[2] = (double) datapoint.getSegment();
			doubleDatapoint[3] = (double) datapoint.getHeartrate();
			if (prevData != null) {
				// Only a segment increase larger than 0.1 is treated as a pause and left out of
				// the net totals; same-segment gaps and segment decreases are added. Rows at times
				// 0, 60, 120 and 150 in segments 1, 1, 2 and 2 get net times 0, 60, 60 and 90.
				if (prevData[2] + 0.1 < doubleDatapoint[2]) {

				}

				else {
					nettoTime += doubleDatapoint[0] - prevData[0];
					nettoDistance += doubleDatapoint[1] - prevData[1];
				}
			}
			// prevData and the new row are the same array, so writing columns 4 and 5 afterwards
			// also updates prevData.
			prevData = doubleDatapoint;

			doubleDatapoint[4] = nettoTime;
			doubleDatapoint[5] = nettoDistance;

			super.addData(doubleDatapoint);
		}
	}

	/**
	 * Unlike the other overload, the first row seeds the net totals with its own time and
	 * distance; a first row at time 30 gets net time 30.
	 */
	public void addDatapoint(long time, double distance, int segment, int heartRate) {

		double[] doubleDatapoint = new double[6];
		
		doubleDatapoint[0] = (double) time;
		doubleDatapoint[1] = distance;
		doubleDatapoint[2] = (double) segment;
		doubleDatapoint[3] = (double) heartRate;
		if (prevData != null) {
			if (prevData[2] + 0.1 < doubleDatapoint[2]) {

			}

			else {
				nettoTime += doubleDatapoint[0] - prevData[0];
				nettoDistance += doubleDatapoint[1] - prevData[1];
			}
		}
		else {
			nettoTime = doubleDatapoint[0];
			nettoDistance = doubleDatapoint[1];
		}
		prevData = doubleDatapoint;
		doubleDatapoint[4] = nettoTime;
		doubleDatapoint[5] = nettoDistance;
		// The row goes to the base Series cache that buildSplinDataArrays later reads as
		// mCachedData.
		super.addData(doubleDatapoint);
	}
}
