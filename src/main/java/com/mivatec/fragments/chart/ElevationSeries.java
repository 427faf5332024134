/*
 * Draws an elevation profile chart on an Android canvas from waypoints fed in through addWaypoint.
 * Each waypoint becomes a six-slot row (relative time, distance, segment, altitude, then running
 * time and distance that skip segment gaps), stored through the base Series. buildSplinDataArrays
 * feeds those rows into eight Smoother instances, giving a small and a large dataset for each
 * pairing of time or distance with brutto or netto values. draw picks one dataset from its flags,
 * maps it through the base transform into a padded graph area and renders a filled spline with
 * min/max labels, pause bands, grid lines and a cursor.
 */
package com.mivatec.fragments.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region.Op;
import android.util.Log;

import com.jalsarix.db.MatDbWaypoint;
import com.jalsarix.global.types.UnitLength;
import com.mivatec.R;
import com.mivatec.dataplot.axis.BottomAxisV2;
import com.mivatec.dataplot.axis.IAxisLabelFormatter;
import com.mivatec.dataplot.axis.Pause;
import com.mivatec.dataplot.axis.Smoother;
import com.mivatec.dataplot.series.Series;
import com.mivatec.utils.WorkoutFormater;

import java.util.ArrayList;

public class ElevationSeries extends Series {

	/**
	 * Overwritten from the matching draw argument on every draw call.
	 */
	private boolean mIsSpeed;
	private UnitLength mUnitLength = UnitLength.METRIC;

	private float mPointsRadius = 4;
	private float mPointsLineWidth = 2;
	private float mMinMaxPointsRadius = 4;
	private float mTextSize = 12;
	private float mMarkerRadius = 4;
	private float mMarkerLineWidth = 2;
	private float mCursorLineWidth = 2;
	private float mGridLineWidth = 1.5f;
	private float mGraphLineWidth = 3f;
	private float mRawGraphLineWidth = 4f;
	private float mPadding = 24;
	private float mEmptyChartTextSize = 14;
	private float mPauseLineWidth = 1;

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
	 * Reused as the input to transform for grid lines, so the grid loop does not allocate a new
	 * array per label.
	 */
	private double[] mT = new double[2];

	/**
	 * Compile-time switches: only the fill, min/max labels and pause handling are on, and the
	 * branches guarded by the false flags are never taken.
	 */
	private static final boolean SHOW_GRAPHFILL = true;
	private static final boolean SHOW_GRAPHLINE = false;

	private static final boolean SHOW_RAWGRAPH = false;
	private static final boolean SHOW_POINTS = false;
	private static final boolean SHOW_CONTROLPOINTS = false;
	private static final boolean SHOW_MIN = true;
	private static final boolean SHOW_MAX = true;
	private static final boolean SHOW_PAUSE = true;
	private static final boolean CLIP_PAUSE = true;

	/**
	 * Row layout of every stored point: 0 relative time, 1 distance, 2 segment, 3 altitude, 4
	 * netto time, 5 netto distance.
	 */
	private static final int DATAARRAYWIDTH = 6;


	private String[] mNames;
	private String[] mUnitImperial;
	private String[] mUnitMetric;
	private String mTextNo;
	private int mBackgroundColor;

	private WorkoutFormater mWorkoutFormater;
	private Context mContext;

	public ElevationSeries(Context context) {
		super(1, DATAARRAYWIDTH);
		mContext = context;
		mWorkoutFormater = new WorkoutFormater(context);
		// Only slot 3, the altitude column, gets a name and units, so getName and getUnit return
		// null for the other indices.
		mNames = new String[DATAARRAYWIDTH];
		mNames[3] = "Elevation";
		mTextNo = "No Data ";

		mUnitImperial = new String[DATAARRAYWIDTH];
		mUnitImperial[3] = "ft";


		mUnitMetric = new String[DATAARRAYWIDTH];
		mUnitMetric[3] = "m";

		mBackgroundColor = context.getResources().getColor(R.color.mivatec20_white);

		// scale by density to normalize size accroding to screen density
		float density = context.getResources().getDisplayMetrics().density;
		mPointsRadius *= density;
		mPointsLineWidth *= density;
		mTextSize *= density;
		mMarkerRadius *= density;
		mGridLineWidth *= density;
		mMarkerLineWidth *= density;
		mCursorLineWidth *= density;
		mGraphLineWidth *= density;
		mRawGraphLineWidth *= density;
		mMinMaxPointsRadius *= density;
		mPadding *= density;
		mEmptyChartTextSize *= density;
		mPauseLineWidth *= density;

		// Paints
		mMinMaxPointsPaint.setStyle(Style.FILL);
		mMinMaxPointsPaint.setColor(context.getResources().getColor(R.color.mivatec20_gray_active));
		mMinMaxPointsPaint.setAntiAlias(true);

		mRawGraphPaint.setStyle(Style.STROKE);
		mRawGraphPaint.setColor(context.getResources().getColor(R.color.mivatec20_gray_dark));
		mRawGraphPaint.setStrokeWidth(mRawGraphLineWidth);
		mRawGraphPaint.setAntiAlias(true);

		mDataPointsPaint.setStyle(Style.STROKE);
		mDataPointsPaint.setColor(context.getResources().getColor(R.color.mivatec20_gray_dark));
		mDataPointsPaint.setStrokeWidth(mPointsLineWidth);
		mDataPointsPaint.setAntiAlias(true);

		mLeftControlPointsPaint.setStyle(Style.STROKE);
		mLeftControlPointsPaint.setColor(context.getResources().getColor(R.color.mivatec20_purple_500));
		mLeftControlPointsPaint.setStrokeWidth(mPointsLineWidth);
		mLeftControlPointsPaint.setAntiAlias(true);

		mRightControlPointsPaint.setStyle(Style.STROKE);
		mRightControlPointsPaint.setColor(context.getResources().getColor(R.color.mivatec20_green_500));
		mRightControlPointsPaint.setStrokeWidth(mPointsLineWidth);
		mRightControlPointsPaint.setAntiAlias(true);

		mGridPaint.setStyle(Style.STROKE);
		mGridPaint.setColor(context.getResources().getColor(R.color.mivatec20_gray_inactive));
		mGridPaint.setStrokeWidth(mGridLineWidth);
		mGridPaint.setAntiAlias(true);

		mTextPaint.setStyle(Style.FILL);
		mTextPaint.setColor(context.getResources().getColor(R.color.mivatec20_gray_active));
		mTextPaint.setTextSize(mTextSize);
		mTextPaint.setAntiAlias(true);

		mMarkerPaint.setStyle(Style.STROKE);
		mMarkerPaint.setColor(context.getResources().getColor(R.color.mivatec20_yellow_500));
		mMarkerPaint.setStrokeWidth(mMarkerLineWidth);
		mMarkerPaint.setAntiAlias(true);

		mMarkerFillPaint.setStyle(Style.FILL);
		mMarkerFillPaint.setColor(context.getResources().getColor(R.color.mivatec20_gray_active));
		mMarkerFillPaint.setAntiAlias(true);

		mCursorPaint.setStyle(Style.STROKE);
		mCursorPaint.setColor(context.getResources().getColor(R.color.mivatec20_yellow_500));
		mCursorPaint.setStrokeWidth(mCursorLineWidth);
		mCursorPaint.setAntiAlias(true);

		mGraphPaint.setStyle(Style.STROKE);
		mGraphPaint.setColor(context.getResources().getColor(R.color.mivatec20_orange_500));
		mGraphPaint.setStrokeWidth(mGraphLineWidth);
		mGraphPaint.setAntiAlias(true);
		mGraphPaint.setStrokeCap(Cap.ROUND);

		mGraphFillPaint.setStyle(Style.FILL);
		mGraphFillPaint.setColor(context.getResources().getColor(R.color.mivatec20_gray_active));
		mGraphFillPaint.setAntiAlias(true);
		// Alpha is set after setColor because setColor replaces the alpha with the color's own
		// alpha channel.
		mGraphFillPaint.setAlpha(180);

		mEmptyChartTextPaint.setStyle(Style.FILL);
		mEmptyChartTextPaint.setColor(context.getResources().getColor(R.color.mivatec20_font_gray_light));
		mEmptyChartTextPaint.setTextSize(mEmptyChartTextSize);
		mEmptyChartTextPaint.setAntiAlias(true);

		mPauseFillPaint.setStyle(Style.FILL_AND_STROKE);
		mPauseFillPaint.setColor(Color.argb(50, 55, 55, 55));
		mPauseFillPaint.setStrokeWidth(mPauseLineWidth);
		mPauseFillPaint.setAntiAlias(true);

		mPauseLinePaint.setStyle(Style.STROKE);
		mPauseLinePaint.setStrokeWidth(mPauseLineWidth);
		mPauseLinePaint.setColor(context
				.getResources().getColor(R.color.mivatec20_gray_active));
		mPauseLinePaint.setAntiAlias(true);
	}

	private String formatString(double value) {
		return mWorkoutFormater.formatElevation(value, true, false);
	}

	@Override
	public void draw(
			Canvas canvas,		// pass on the canvas
			RectF area,			// area to draw in, in screen coordinates
			float xMin,			// x-value that corresponds to left edge of drawing area
			float xMax,			// x-value that corresponds to right edge of drawing area
			float yMin,			// y-value that corresponds to top edge of drawing area
			float yMax,			// y-value that corresponds to bottom edge of drawing area
			BottomAxisV2 axis,
			float[] marker,
			float vPortCursorX,
			boolean mShouldDrawCursor,
			boolean mIsLarge,
			boolean xIsTime,
			boolean mIsSpeed,
			boolean netto) {

		this.mIsSpeed = mIsSpeed;

		// The graph area leaves mPadding at the top for the max label and two point radii at the
		// bottom so the min dot is not cut off; initTransform maps data onto this inset area, not
		// onto the full area.
		mGraphArea.left = area.left;
		mGraphArea.top = area.top + mPadding;
		mGraphArea.right = area.right;
		mGraphArea.bottom = area.bottom - mPointsRadius * 2;


		super.initTransform(mGraphArea, xMin, xMax, yMin, yMax);		

		mContourPath.reset();
		mFillPath.reset();
		mControllPath.reset();

		// white background
		canvas.drawColor(mBackgroundColor);

		// draw grid
		ArrayList<Float> labelValues = axis.getLabelValues();
		// Each label value is transformed as an x value with y set to 0, and only the x result is
		// used, so every grid line spans the full area height regardless of the y range.
		for (int i=0; i< labelValues.size(); i++) {
			mT[0] = labelValues.get(i);
			mT[1] = 0;
			float[] transformed = transform(mT);
			canvas.drawLine(transformed[0], area.top, transformed[0], area.bottom, mGridPaint);
		}

		ArrayList<double[]> data = null;
		// The three flags select one of the eight datasets built in buildSplinDataArrays; the four
		// branches in each half cover every combination of xIsTime and mIsLarge.
		if (netto) {
			if (xIsTime && !mIsLarge) data = mSplinDataArraySmallTimeNetto;
			else if (xIsTime && mIsLarge) data = mSplinDataArrayLargeTimeNetto;
			else if (!xIsTime && !mIsLarge) data = mSplinDataArraySmallWayNetto;
			else if (!xIsTime && mIsLarge) data = mSplinDataArrayLargeWayNetto;
		} else {
			if (xIsTime && !mIsLarge) data = mSplinDataArraySmallTimeBrutto;
			else if (xIsTime && mIsLarge) data = mSplinDataArrayLargeTimeBrutto;
			else if (!xIsTime && !mIsLarge) data = mSplinDataArraySmallWayBrutto;
			else if (!xIsTime && mIsLarge) data = mSplinDataArrayLargeWayBrutto;
		}

		// With no dataset selected, only the background and grid are drawn.
		if (data == null) return;

		//No data for individual series
		if (data.size() == 0) {
			String noDataInSeries;
			if (!xIsTime) noDataInSeries = mContext.getString(R.string.No_elevation_distance_series);
			else noDataInSeries = mContext.getString(R.string.No_elevation_time_series);

			// Centers the message: x subtracts the measured text width, and because the font
			// ascent is negative, subtracting it moves the baseline down by half the glyph height.
			canvas.drawText(
					noDataInSeries,
					area.left + (area.width()-mEmptyChartTextPaint.measureText(noDataInSeries))/2,
					area.top + (area.height()-mEmptyChartTextPaint.getFontMetrics().ascent)/2,
					mEmptyChartTextPaint);
		}
		else {

			mPathList.clear();
			// This save is matched by the restore after the fill is drawn, so any pause clipping
			// below applies only to drawing done before that restore.
			canvas.save();

			if (!netto && SHOW_PAUSE) {
				ArrayList<Pause> pauseArray = axis.getPauseArray();
				if (pauseArray != null) {
					float canvasHeight = canvas.getHeight();

					for (int i = 0; i < pauseArray.size(); i++) {
						Pause pause = pauseArray.get(i);
						float startX;
						float endX;

						if (!xIsTime) {
							// Pause x positions go through the same transform as the curve.
							startX = transform(new double[] {pause.distStart, 0})[0];
							endX = transform(new double[] {pause.distEnd, 0})[0];
						} else {
							startX = transform(new double[] {pause.timeStart, 0})[0];
							endX = transform(new double[] {pause.timeEnd, 0})[0];
						}

						if (netto && CLIP_PAUSE) {						
							canvas.clipRect(startX-mPauseLinePaint.getStrokeWidth()/2, 0, startX + mPauseLinePaint.getStrokeWidth()/2, canvasHeight, Op.DIFFERENCE);
						} else {
							// Op.DIFFERENCE removes each pause band from the clip, for example
							// from x 120 to 180, so fill drawn before the restore leaves those
							// columns empty.
							canvas.clipRect(startX, 0, endX, canvasHeight, Op.DIFFERENCE);
						}
					}
				}
			}

			mPathList.add(mContourPath);
			int splinePoints = data.size();

			float[] pMax = null;
			float[] pMin = null;


			// Each point is transformed together with the two control points from calK1 and calK2,
			// which become the handles of the cubic segment that ends at this point.
			for (int i = 0; i < splinePoints; i++) {
				float[] p = super.transform(data.get(i));
				float[] k1 = super.transform(calK1(data, i));
				float[] k2 = super.transform(calK2(data, i));

				// pMin and pMax track the points with the smallest and largest screen y; clone
				// keeps them independent of the arrays returned by transform.
				if (i==0) {
					pMin = p.clone();
					pMax = p.clone();
				} else {
					if (p[1] > pMax[1]) {
						pMax = p.clone();
					}
					if (p[1]< pMin[1]) {
						pMin = p.clone();
					}
				}

				// The first point is extended flat to the left edge, and the fill path starts at
				// the bottom-left corner, so the filled shape reaches both sides of the area.
				if (i == 0) {
					mContourPath.moveTo(area.left, p[1]);
					mContourPath.lineTo(p[0], p[1]);
					mFillPath.moveTo(area.left, area.bottom);
					mFillPath.lineTo(area.left, p[1]);
					mFillPath.lineTo(p[0], p[1]);
				} else if (i == splinePoints-1) {
					mContourPath.cubicTo(k1[0], k1[1], k2[0], k2[1], p[0], p[1]);
					mContourPath.lineTo(area.right, p[1]);

					mFillPath.cubicTo(k1[0], k1[1], k2[0], k2[1], p[0], p[1]);
					mFillPath.lineTo(area.right, p[1]);
					mFillPath.lineTo(area.right, area.bottom);
					mFillPath.close();
				} else {
					mContourPath.cubicTo(k1[0], k1[1], k2[0], k2[1], p[0], p[1]);
					mFillPath.cubicTo(k1[0], k1[1], k2[0], k2[1], p[0], p[1]);
				}
			}

			// Netto charts draw the fill here. Brutto charts draw it later, together with the
			// pause bands.
			if (netto) canvas.drawPath(mFillPath, mGraphFillPaint);

			if (CLIP_PAUSE) canvas.restore();

			if (pMax != null && SHOW_MAX) {
				canvas.drawCircle(pMax[0], pMax[1], mMinMaxPointsRadius, mMinMaxPointsPaint);
				// The label value comes from invTransform on the screen point, so it shows the
				// smoothed y value at that vertex rather than a raw waypoint value.
				String text = formatString(invTransform(pMax)[1]);
				float offset = mTextPaint.measureText(text);
				// If the label would run past the graph's right edge it is right-aligned to end at
				// the dot: with x 300, width 60 and right edge 340, 360 exceeds 340 and the text
				// starts at 240.
				if (pMax[0]+offset<mGraphArea.right) {
					canvas.drawText(text, pMax[0], pMax[1]-1.5f*mMinMaxPointsRadius, mTextPaint);
				} else {
					canvas.drawText(text, pMax[0]-offset, pMax[1]-1.5f*mMinMaxPointsRadius, mTextPaint);
				}
			}

			if (pMin!=null && SHOW_MIN) {
				canvas.drawCircle(pMin[0], pMin[1], mMinMaxPointsRadius, mMinMaxPointsPaint);
				String text = formatString(invTransform(pMin)[1]);
				float offset = mTextPaint.measureText(text);
				if (pMin[0]+offset<mGraphArea.right) {
					canvas.drawText(text, pMin[0], pMin[1]-1.5f*mMinMaxPointsRadius, mTextPaint);
				} else {
					canvas.drawText(text, pMin[0]-offset, pMin[1]-1.5f*mMinMaxPointsRadius, mTextPaint);
				}
			}

			if (!netto && SHOW_PAUSE) {
				canvas.save();
				// Clipping to the fill path confines the pause rectangles drawn below to the shape
				// under the curve, so they shade only the filled region.
				canvas.clipPath(mFillPath);
				canvas.drawPath(mFillPath, mGraphFillPaint);

				ArrayList<Pause> pauseArray = axis.getPauseArray();
				if (pauseArray != null) {
					float canvasHeight = canvas.getHeight();

					for (int i = 0; i < pauseArray.size(); i++) {
						Pause pause = pauseArray.get(i);
						float startX;
						float endX;

						if (!xIsTime) {
							startX = transform(new double[] {pause.distStart, 0})[0];
							endX = transform(new double[] {pause.distEnd, 0})[0];
						} else {
							startX = transform(new double[] {pause.timeStart, 0})[0];
							endX = transform(new double[] {pause.timeEnd, 0})[0];
						}

						if (netto && !CLIP_PAUSE) {	
							canvas.drawLine(startX, 0, startX, canvasHeight, mPauseLinePaint);
						} else {
							canvas.drawRect(startX, 0, endX, canvasHeight, mPauseFillPaint);
						}
					}
				}

				canvas.restore();
			}

			if (mShouldDrawCursor) {
				canvas.drawLine(vPortCursorX, area.top, vPortCursorX, area.bottom, mCursorPaint);
			}

			// The marker circle is drawn filled first and then stroked so the colored ring sits on
			// top. A marker with y at or below 0 is not drawn.
			if (mShouldDrawCursor && marker!=null && marker[1]>0) {
				canvas.drawCircle(marker[0], marker[1], mMarkerRadius, mMarkerFillPaint);
				canvas.drawCircle(marker[0], marker[1], mMarkerRadius, mMarkerPaint);
			}
		}
	}

	@Override
	public String getUnit(int index) {
		String unit = null;
		// The unit array is chosen by the current length system, and the index selects the column
		// within it.
		switch (mUnitLength) {
		case IMPERIAL:
			unit = mUnitImperial[index];
			break;
		case METRIC:
			unit = mUnitMetric[index];
			break;
		}
		return unit;
	}

	@Override
	public String getName(int index) {
		return mNames[index];
	}


	@Override
	public float getxMax(int index) {
		// The x and y getters both return the base min or max of the column given by index, so the
		// caller chooses the column for each axis.
		return (float) super.getMax(index);
	}

	@Override
	public float getxMin(int index) {
		return (float) super.getMin(index);
	}

	@Override
	public float getyMax(int index) {
		return (float) super.getMax(index);
	}

	@Override
	public float getyMin(int index) {
		return (float) super.getMin(index);
	}


	@Override
	protected void buildSplinDataArrays() {
		// The four Smoothers per column differ only in the first argument (30 for the small and 60
		// for the large dataset) and share that column's min and max. Columns 0 and 1 get true as
		// the last argument, and the netto columns 4 and 5 get false.
		Smoother smo1 = new Smoother(30, mMin[0], mMax[0], true);
		Smoother smo2 = new Smoother(60, mMin[0], mMax[0], true);
		Smoother smo3 = new Smoother(30, mMin[1], mMax[1], true);
		Smoother smo4 = new Smoother(60, mMin[1], mMax[1], true);
		Smoother smo5 = new Smoother(30, mMin[4], mMax[4], false);
		Smoother smo6 = new Smoother(60, mMin[4], mMax[4], false);
		Smoother smo7 = new Smoother(30, mMin[5], mMax[5], false);
		Smoother smo8 = new Smoother(60, mMin[5], mMax[5], false);

		double[] data;

		int size = mCachedData.size();
		for (int i = 0; i < size; i++) {
			data = mCachedData.get(i);
			// Every Smoother receives its x column with altitude (slot 3) as y, and the segment
			// number cast to int.
			smo1.addData(data[0], data[3], (int) data[2]);
			smo2.addData(data[0], data[3], (int) data[2]);
			smo3.addData(data[1], data[3], (int) data[2]);
			smo4.addData(data[1], data[3], (int) data[2]);
			smo5.addData(data[4], data[3], (int) data[2]);
			smo6.addData(data[4], data[3], (int) data[2]);
			smo7.addData(data[5], data[3], (int) data[2]);
			smo8.addData(data[5], data[3], (int) data[2]);
		}

		mSplinDataArraySmallTimeBrutto = smo1.getDataset();
		mSplinDataArrayLargeTimeBrutto = smo2.getDataset();
		mSplinDataArraySmallWayBrutto = smo3.getDataset();
		mSplinDataArrayLargeWayBrutto = smo4.getDataset();
		mSplinDataArraySmallTimeNetto = smo5.getDataset();
		mSplinDataArrayLargeTimeNetto = smo6.getDataset();
		mSplinDataArraySmallWayNetto = smo7.getDataset();
		mSplinDataArrayLargeWayNetto = smo8.getDataset();
	}

	/**
	 * This draw variant, getGraphType and getMinViewportWidth are required by the base class but
	 * do nothing beyond returning defaults; charts are drawn only by the flag-driven draw above.
	 */
	@Override
	public void draw(Canvas canvas, RectF area, float xMin, float xMax,
			float yMin, float yMax, Paint linePaint, Paint fillPaint,
			Paint pointPaint, int mode, int position, int seqLen) {
	}

	@Override
	public int getGraphType() {
		return 0;
	}

	@Override
	public void draw(Canvas canvas, RectF area, float xMin, float xMax,
			IAxisLabelFormatter axis) {
	}

	@Override
	public float getMinViewportWidth(int viewPort) {
		return 0;
	}

	/**
	 * Running state for the netto columns: the previous row and the accumulated totals, carried
	 * between addWaypoint calls in insertion order.
	 */
	private double[] prevData;
	private int seg;

	private double nettoTime = 0;
	private double nettoDistance = 0;
	
	/**
	 * Null waypoints are ignored. Netto totals start at 0 for the first waypoint, so column 4 is
	 * elapsed time excluding pauses.
	 */
	public void addWaypoint(MatDbWaypoint waypoint) {
		if (waypoint != null) {
			double[] dataObj = new double[DATAARRAYWIDTH];
			dataObj[0] = waypoint.getTimeRelative();
			dataObj[1] = waypoint.getDistance();
			dataObj[2] = waypoint.getSegment();
			dataObj[3] = waypoint.getAltitude();
			if (prevData != null) {
				// A delta is added only when the segment has not increased, with 0.1 as tolerance
				// for the double-stored integer. For example, previous t=100 in segment 0, then
				// t=160 in segment 1: the 60 gap is skipped. A next point at t=170 in segment 1
				// adds 10.
				if (prevData[2] + 0.1 >= dataObj[2]) {
					nettoTime += dataObj[0] - prevData[0];
					nettoDistance += dataObj[1] - prevData[1];
				} else {
					Log.v("SpeedPaceSeries","Pause");
				}
			}
			// prevData and the stored row are the same array, so slots 4 and 5 filled just after
			// are visible through prevData as well.
			prevData = dataObj;
			dataObj[4] = nettoTime;
			dataObj[5] = nettoDistance;
			super.addData(dataObj);
		}
	}
	
	/**
	 * Same accumulation as the waypoint overload, except that the first call seeds the netto
	 * totals with its own time and distance instead of 0, so netto values start at the first
	 * point's absolute values.
	 */
	public void addWaypoint(long time, double distance, int segment, double altitude) {
		double[] dataObj = new double[DATAARRAYWIDTH];
		dataObj[0] = time;
		dataObj[1] = distance;
		dataObj[2] = segment;
		dataObj[3] = altitude;
		if (prevData != null) {
			if (prevData[2] + 0.1 >= dataObj[2]) {
				nettoTime += dataObj[0] - prevData[0];
				nettoDistance += dataObj[1] - prevData[1];
			}
		} else {			
			nettoTime = (double) time;
			nettoDistance = distance;
		}
		prevData = dataObj;
		dataObj[4] = nettoTime;
		dataObj[5] = nettoDistance;			
		super.addData(dataObj);
	}
}
