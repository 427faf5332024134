/*
 * Turns recorded waypoints into a smoothed speed or pace chart and paints it on an Android canvas.
 * addWaypoint stores each point as a six-value row of time, distance, segment, speed and running
 * netto time and distance, where the gaps at segment changes are left out of the netto totals. The
 * buildSplinDataArrays override feeds those rows into eight Smoother instances, one for each mix
 * of time or distance axis, netto or brutto values and small or large setting, and records a pause
 * at each segment change. draw picks one of the eight datasets from its flags, maps it to screen
 * through the base transform, and paints grid, cubic spline line, max label, pause shading, cursor
 * and marker in that order.
 */
package com.mivatec.fragments.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;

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

/**
 * A series showing speed or pace as a smoothed spline over time or distance, either including pauses (brutto)
 * or without them (netto).
 */
public class SpeedPaceSeries extends Series {
	/**
	 * Row width: 0 time, 1 distance, 2 segment, 3 speed, 4 netto time, 5 netto distance; also
	 * sizes the name and unit arrays.
	 */
	private static final int DATAARRAYWIDTH = 6;
	
	/**
	 * Compile-time switches for the layers draw() paints; with these values the line, the max
	 * label and the pause clipping and shading are drawn, and the other layers are not.
	 */
	private static final boolean SHOW_CONTROLPOINTS = false;
	private static final boolean SHOW_RAWGRAPH = false;
	private static final boolean CLIP_PAUSE = true;
	private static final boolean SHOW_MIN = false;
	private static final boolean SHOW_MAX = true;
	private static final boolean SHOW_GRAPHLINE = true;
	private static final boolean SHOW_GRAPHFILL = false;
	private static final boolean SHOW_POINTS = false;
	private static final boolean SHOW_PAUSE = true;
	
	/**
	 * Set at the start of every draw() call and read when formatting the max label, so labels
	 * follow the flag of the latest draw.
	 */
	private boolean mIsSpeed; 
	
	/**
	 * Chooses which unit array getUnit reads; only METRIC is assigned in this class.
	 */
	private UnitLength mUnitLength = UnitLength.METRIC;	
	private WorkoutFormater mWorkoutFormater;
	/**
	 * Sizes in dp, turned into pixels in the constructor by multiplying with the display density.
	 */
	private float mPointsRadius = 4f;
	private float mPointsLineWidth = 2f;
	private float mMinMaxPointsRadius = 4f;
	private float mTextSize = 12f;
	private float mMarkerRadius = 4f;
	private float mMarkerLineWidth = 2f;
	private float mCursorLineWidth = 2f;
	private float mGridLineWidth = 1.5f;
	private float mGraphLineWidth = 3f;
	private float mRawGraphLineWidth = 4f;
	private float mPadding = 24f;
	private float mEmptyChartTextSize = 14f;
	private float mPauseLineWidth = 1f;

	
	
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


	/**
	 * Content rectangle minus top padding and two point radii at the bottom; the base transform
	 * maps data ranges into it, and labels are kept left of its right edge.
	 */
	private RectF mGraphArea = new RectF();
	
	/**
	 * Spline line drawn with mGraphPaint; the only path added to mPathList each frame.
	 */
	private Path mContourPath = new Path();
	/**
	 * Area under the spline down to the content bottom, built alongside the line and used as the
	 * clip for pause shading.
	 */
	private Path mFillPath = new Path();	
	private Path mControllPath = new Path();
	
	/**
	 * Reused two-value buffer for transforming a grid label x with a dummy y of 0.
	 */
	private double mT[] = new double[2];
	
	private int mBackgroundColor;
	private Context mContext;
	
	
	/**
	 * Last row added by either addWaypoint overload; its time, distance and segment give the
	 * deltas for the netto totals.
	 */
	private double prevData[];
	
	
	private String mNames[];
	private String mUnitMetric[];
	private String mUnitImperial[];
	private String mTextNo;
	
	private int seg;
	/**
	 * Running totals that skip the time and distance across segment rises; shared by both
	 * addWaypoint overloads.
	 */
	private double nettoTime = 0, nettoDistance = 0;

	// -------------------------------------------------------------------

	/**
	 * Creates an empty speed/pace series.
	 */
	public SpeedPaceSeries(Context ctx) {
		// The base class gets the six-value row width used by every added row.
		super(2, DATAARRAYWIDTH );
		mContext = ctx;
		mWorkoutFormater = new WorkoutFormater(ctx);
		// Only index 3 gets a name and units, so getName and getUnit return null for the other
		// indexes.
		mNames = new String[DATAARRAYWIDTH];
		mNames[3] = "Elevation";
		mTextNo = "No Data ";
		mUnitImperial = new String[DATAARRAYWIDTH];
		mUnitImperial[3] = "ft";
		mUnitMetric = new String[DATAARRAYWIDTH];
		mUnitMetric[3] = "m";
		mBackgroundColor = mContext.getResources().getColor( R.color.mivatec20_white );
		

		// Converts every dp size to pixels, e.g. padding 24 at density 2 becomes 48 px; the paints
		// set up below read the converted widths and sizes, so this must run first.
		final float density=mContext.getResources().getDisplayMetrics().density;
		
		mPointsRadius*=density;
		mPointsLineWidth*=density;
		mTextSize*=density;
		mMarkerRadius*=density;
		mGridLineWidth*=density;
		mMarkerLineWidth*=density;
		mCursorLineWidth*=density;
		mGraphLineWidth*=density;
		mRawGraphLineWidth*=density;
		mMinMaxPointsRadius*=density;
		mPadding*=density;
		mEmptyChartTextSize*=density;
		mPauseLineWidth*=density;

		mMinMaxPointsPaint.setStyle(Paint.Style.FILL);
		mMinMaxPointsPaint.setColor(mContext.getResources().getColor(R.color.mivatec20_orange_800));
		mMinMaxPointsPaint.setAntiAlias(true);

		mRawGraphPaint.setStyle(Paint.Style.STROKE);
		mRawGraphPaint.setColor(mContext.getResources().getColor(R.color.mivatec20_gray_dark));
		mRawGraphPaint.setStrokeWidth(mRawGraphLineWidth);
		mRawGraphPaint.setAntiAlias(true);

		mDataPointsPaint.setStyle(Paint.Style.STROKE);
		mDataPointsPaint.setColor(mContext.getResources().getColor(R.color.mivatec20_gray_dark));
		mDataPointsPaint.setStrokeWidth(mPointsLineWidth);
		mDataPointsPaint.setAntiAlias(true);

		mLeftControlPointsPaint.setStyle(Paint.Style.STROKE);
		mLeftControlPointsPaint.setColor(mContext.getResources().getColor(R.color.mivatec20_purple_500));
		mLeftControlPointsPaint.setStrokeWidth(mPointsLineWidth);
		mLeftControlPointsPaint.setAntiAlias(true);

		mRightControlPointsPaint.setStyle(Paint.Style.STROKE);
		mRightControlPointsPaint.setColor(mContext.getResources().getColor(R.color.mivatec20_green_500));
		mRightControlPointsPaint.setStrokeWidth(mPointsLineWidth);
		mRightControlPointsPaint.setAntiAlias(true);
		
		mGridPaint.setStyle(Paint.Style.STROKE);
		mGridPaint.setColor(mContext.getResources().getColor(R.color.mivatec20_gray_inactive));
		mGridPaint.setStrokeWidth(mGridLineWidth);
		mGridPaint.setAntiAlias(true);
		
		mTextPaint.setStyle(Paint.Style.FILL);
		mTextPaint.setColor(mContext.getResources().getColor(R.color.mivatec20_orange_800));
		mTextPaint.setTextSize(mTextSize);
		mTextPaint.setAntiAlias(true);
		
		mMarkerPaint.setStyle(Paint.Style.STROKE);		
		mMarkerPaint.setColor(mContext.getResources().getColor(R.color.mivatec20_yellow_500));
		mMarkerPaint.setStrokeWidth(mMarkerLineWidth);
		mMarkerPaint.setAntiAlias(true);

		mMarkerFillPaint.setStyle(Paint.Style.FILL);		
		mMarkerFillPaint.setColor(mContext.getResources().getColor(R.color.mivatec20_orange_500));
		mMarkerFillPaint.setAntiAlias(true);
		
		mCursorPaint.setStyle(Paint.Style.STROKE);
		mCursorPaint.setColor(mContext.getResources().getColor(R.color.mivatec20_yellow_500));
		mCursorPaint.setStrokeWidth(mCursorLineWidth);
		mCursorPaint.setAntiAlias(true);
		
		mGraphPaint.setStyle(Paint.Style.STROKE);
		mGraphPaint.setColor(mContext.getResources().getColor(R.color.mivatec20_orange_500));
		mGraphPaint.setStrokeWidth(mGraphLineWidth);
		mGraphPaint.setAntiAlias(true);
		mGraphPaint.setStrokeCap(Paint.Cap.ROUND);
		
		mGraphFillPaint.setStyle(Paint.Style.FILL);
		mGraphFillPaint.setColor(mContext.getResources().getColor(R.color.mivatec20_orange_500));
		mGraphFillPaint.setAntiAlias(true);
		// Alpha 180 of 255 keeps the fill partly transparent.
		mGraphFillPaint.setAlpha(180);

		mEmptyChartTextPaint.setStyle(Paint.Style.FILL);
		mEmptyChartTextPaint.setColor(mContext.getResources().getColor(R.color.mivatec20_font_gray_light));
		mEmptyChartTextPaint.setTextSize(mEmptyChartTextSize);
		mEmptyChartTextPaint.setAntiAlias(true);

		mPauseFillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		// Alpha 50 gives a light translucent gray, so shaded pause spans under the line let the
		// background show through.
		mPauseFillPaint.setColor(Color.argb(50, 55, 55, 55));
		mPauseFillPaint.setStrokeWidth(mPauseLineWidth);
		mPauseFillPaint.setAntiAlias(true);

		mPauseLinePaint.setStyle(Paint.Style.STROKE);
		mPauseLinePaint.setStrokeWidth(mPauseLineWidth);
		mPauseLinePaint.setColor(mContext.getResources().getColor(R.color.mivatec20_orange_500));
		mPauseLinePaint.setAntiAlias(true);
	}

	/**
	 * Formats a chart value as speed, or as pace derived from that speed, through WorkoutFormater
	 * depending on isspeed.
	 */
	private String formatString(double value, boolean isspeed) {
		if (isspeed){
			return mWorkoutFormater.formatSpeed(value, true);
		}
		return mWorkoutFormater.formatPacefromSpeed(value, true);
	}
	
	
	/**
	 * Paints one full frame. xMin to yMax set the visible data range, date picks time over
	 * distance, large the datasets built with 160 instead of 80, netto the pause-free data; show
	 * draws a cursor at screen x, and marker is a screen point drawn only when its y is above 0.
	 */
	@Override
	public void draw(Canvas canvas, RectF contentRect, float xMin, float xMax, float yMin, float yMax, BottomAxisV2 bottomAxisValues, float[] marker, float x, boolean show, boolean large, boolean date, boolean isSpeed, boolean netto) {
		mIsSpeed = isSpeed;
		
		// x spans the full content width; only top and bottom are inset.
		mGraphArea.left = contentRect.left;
		mGraphArea.top = contentRect.top+mPadding;
		mGraphArea.right = contentRect.right;
		mGraphArea.bottom = contentRect.bottom-mPointsRadius*2;
		
		// Must run before any transform() call below, since it fixes the data-to-screen mapping
		// for this frame.
		super.initTransform(mGraphArea, xMin, xMax, yMin, yMax);
		
		// The paths are fields reused across frames, so they are cleared before new segments are
		// appended.
		mContourPath.reset();
		mFillPath.reset();
		mControllPath.reset();
		
		float xLabel[];
		ArrayList<Float> labelvalues = bottomAxisValues.getLabelValues();
		

		// Background and grid are painted before the dataset check, so a frame with no dataset
		// still shows the grid.
		canvas.drawColor(mBackgroundColor);
	    
		
		// Draw the Grid of the background:
		for (int i=0; i<labelvalues.size(); i++) {
			mT[0] = labelvalues.get(i);
			mT[1] = 0;
			xLabel = transform(mT); 		
			canvas.drawLine(xLabel[0], contentRect.top, xLabel[0], contentRect.bottom, mGridPaint);
		}

		// now lets decide which dataset to use..
		ArrayList<double[]> dataArray = null;
		
		// Three flags pick one of eight datasets; e.g. netto false, date true, large false selects
		// the small time brutto set.
		if (netto){
			if (date==true && large==false) {
				dataArray = mSplinDataArraySmallTimeNetto;
			} else if (date==true && large==true) {
				dataArray = mSplinDataArrayLargeTimeNetto;
			} else if (date==false && large==false) {
				dataArray = mSplinDataArraySmallWayNetto;
			} else if (date==false && large==true) {
				dataArray = mSplinDataArrayLargeWayNetto;
			}
		} else {
			if (date==true && large==false) {
				dataArray = mSplinDataArraySmallTimeBrutto;
			} else if (date==true && large==true) {
				dataArray = mSplinDataArrayLargeTimeBrutto;
			} else if (date==false && large==false) {
				dataArray = mSplinDataArraySmallWayBrutto;
			} else if (date==false && large==true) {
				dataArray = mSplinDataArrayLargeWayBrutto;
			}
		}
		
		// No dataset built yet: the frame keeps only background and grid.
		if (dataArray==null) return;
		
		// Empty dataset: a centered message naming the time or distance series replaces the graph.
		if (dataArray.size()==0) {
			String text;
			
			if (date){
				text=mContext.getString(R.string.No_speed_time_series);
			}
			else {
				text=mContext.getString(R.string.No_speed_distance_series);
			}
			
			float textwidth = mEmptyChartTextPaint.measureText(text);
			// Ascent is negative, so subtracting it centers the glyphs: height 100 and ascent -20
			// put the baseline at top+60, glyphs spanning 40 to 60.
			canvas.drawText(text, contentRect.left+(contentRect.width()-textwidth)/2, contentRect.top+(contentRect.height()-mEmptyChartTextPaint.getFontMetrics().ascent)/2, mEmptyChartTextPaint);
			return;
		}

		// mPathList lists the paths drawn this frame; it is refilled each time.
		mPathList.clear();
		
		// Saves the unclipped state; the pause clips set below stay active until the restore after
		// the line, so the max label is painted without them.
		canvas.save();
		
		
		// cut the pauses out of the graph line
		if (!netto && SHOW_PAUSE && CLIP_PAUSE) {
			// Pause spans come from the axis object, not from the pause lists built in
			// buildSplinDataArrays.
			ArrayList<Pause> pauseArray = bottomAxisValues.getPauseArray();
			if (pauseArray!=null) {
				float heightmax = canvas.getHeight();
				float startXofPause, endXofPause;
				Pause pause;
				int size = pauseArray.size();
				for ( int i=0; i<size; i++){
					pause = pauseArray.get(i);
					if (date) {
						// Pause x goes through transform(), like the graph line.
						startXofPause = transform(new double[] {pause.timeStart, 0})[0];
						endXofPause = transform(new double[] {pause.timeEnd, 0})[0];
					} else {
						startXofPause = transform(new double[] {pause.distStart, 0})[0];
						endXofPause = transform(new double[] {pause.distEnd, 0})[0];
					}
					if (netto){
						canvas.clipRect(startXofPause-mPauseLinePaint.getStrokeWidth()/2, 0, startXofPause+mPauseLinePaint.getStrokeWidth()/2, heightmax, Region.Op.DIFFERENCE);
					} else {
						// Region.Op.DIFFERENCE removes the pause span from the drawable area over
						// the full canvas height, leaving a gap in the line over each pause.
						canvas.clipRect(startXofPause, 0, endXofPause, heightmax, Region.Op.DIFFERENCE);
					}
				}
			}
		}
		
		mPathList.add(mContourPath);
		
		float t[];
		int i=0;

		float p1[], p2[], c1[], c2[];

		float minValuePointSpline[] = null;
		float maxValuePointSpline[] = null;
		
		{
			// draw the spline fill and line:
			for (double[] s : dataArray) {
				// p2 is this point on screen; c1 and c2 are the control points from calK1 and
				// calK2 for the curve from the previous point to this one.
				p2=transform(s);
				c1=transform(calK1(dataArray,i));
				c2=transform(calK2(dataArray,i));

				// Check the Min und Max point (screen y grows downwards):
				
				if (i==0) {
					// The first point seeds both extremes; after that the largest screen y is the
					// lowest value and the smallest the highest, and ties keep the earlier point.
					minValuePointSpline = p2.clone();
					maxValuePointSpline = p2.clone();

				}
				else {
					if (p2[1]>minValuePointSpline[1]) {
						minValuePointSpline = p2.clone();
					}
					if (p2[1]<maxValuePointSpline[1]) {
						maxValuePointSpline = p2.clone();
					}
				}

				// now lets draw the actual point
				if (i==0) {
					// First point: the line starts flat from the left edge at this point's height,
					// and the fill starts at the bottom-left corner; with a single point only this
					// branch runs and the fill is never closed.
					mContourPath.moveTo(contentRect.left, p2[1]);
					mContourPath.lineTo(p2[0], p2[1]);

					mFillPath.moveTo(contentRect.left, contentRect.bottom);
					mFillPath.lineTo(contentRect.left, p2[1]);

					mFillPath.lineTo(p2[0], p2[1]);
				}
				else if (i==dataArray.size()-1) {

					// Last point: the line runs on flat to the right edge, while the fill drops
					// straight down at this point and closes back to its bottom-left start.
					mContourPath.cubicTo(c1[0], c1[1], c2[0], c2[1], p2[0], p2[1]);
					mContourPath.lineTo(contentRect.right, p2[1]);
					
					mFillPath.cubicTo(c1[0], c1[1], c2[0], c2[1], p2[0], p2[1]);
					mFillPath.lineTo(p2[0], contentRect.bottom);
					mFillPath.close();
				}	
				else  {

					// Middle points add the same cubic segment to both paths, so the fill edge
					// follows the line exactly.
					mContourPath.cubicTo(c1[0], c1[1], c2[0], c2[1], p2[0], p2[1]);
					mFillPath.cubicTo(c1[0], c1[1], c2[0], c2[1], p2[0], p2[1]);

				}

				i++;

			}
			
			if (SHOW_GRAPHLINE) {
				canvas.drawPath(mContourPath, mGraphPaint);
			}

			// Ends the pause clipping set up before the line.
			canvas.restore();
			

			// draw the Min point:
			if (SHOW_MIN) {
				if (minValuePointSpline!=null) {
					canvas.drawCircle(minValuePointSpline[0], minValuePointSpline[1], mMinMaxPointsRadius, mMinMaxPointsPaint);
					String tempString = formatString(super.invTransform(minValuePointSpline)[1], mIsSpeed);

					float widthT = mTextPaint.measureText(tempString);
					
					if (minValuePointSpline[0]+widthT < mGraphArea.right) {
						canvas.drawText(tempString, minValuePointSpline[0], minValuePointSpline[1]-mMinMaxPointsRadius*1.5f, mTextPaint);
					} else {
						canvas.drawText(tempString, minValuePointSpline[0]-widthT, minValuePointSpline[1]-mMinMaxPointsRadius*1.5f, mTextPaint);
					}
				}
			}
			if (SHOW_MAX) {
				if (maxValuePointSpline!=null) {
					// Circle at the highest point, then its value turned back from screen y
					// through invTransform and formatted as speed or pace.
					canvas.drawCircle(maxValuePointSpline[0], maxValuePointSpline[1], mMinMaxPointsRadius, mMinMaxPointsPaint);
					
					String tempString = formatString(super.invTransform(maxValuePointSpline)[1], mIsSpeed);
						
					float widthT = mTextPaint.measureText(tempString);
					
					// The label starts at the point, or ends there when it would cross the graph's
					// right edge; e.g. point x 300, width 60, right 340 puts it at 240. It sits
					// 1.5 radii above the point.
					if (maxValuePointSpline[0]+widthT < mGraphArea.right) {
						canvas.drawText(tempString, maxValuePointSpline[0], maxValuePointSpline[1]-mMinMaxPointsRadius*1.5f, mTextPaint);
					} else {
						canvas.drawText(tempString, maxValuePointSpline[0]-widthT, maxValuePointSpline[1]-mMinMaxPointsRadius*1.5f, mTextPaint);
					}
				}
			}
		}
		
		// Brutto only: pause spans are shaded inside the area under the curve.
		if (!netto){
			canvas.save();
			
			// INTERSECT limits painting to the area under the spline, so pause rectangles take the
			// curve's shape.
			canvas.clipPath(mFillPath, Region.Op.INTERSECT);
			
			if (SHOW_GRAPHFILL) {
				canvas.drawLine(0, 0, canvas.getWidth(), canvas.getHeight(),  mGraphFillPaint);
			}
			
			// shade the pauses below the graph line
			if (SHOW_PAUSE) {
				ArrayList<Pause> pauseArray = bottomAxisValues.getPauseArray();
				if (pauseArray!=null) {
					float heightmax = canvas.getHeight();
					float startXofPause, endXofPause;
					Pause pause;
					int size = pauseArray.size();
					for ( i=0; i<size; i++){
						pause = pauseArray.get(i);
						if (date) {
							startXofPause = transform(new double[] {pause.timeStart, 0})[0];
							endXofPause = transform(new double[] {pause.timeEnd, 0})[0];
						} else {
							startXofPause = transform(new double[] {pause.distStart, 0})[0];
							endXofPause = transform(new double[] {pause.distEnd, 0})[0];
						}
						if (netto){
							canvas.drawLine(startXofPause, 0, startXofPause, heightmax, mPauseLinePaint);
						} else {
							// Each rectangle covers a pause from start to end x over the full
							// height; the clip trims it to below the line.
							canvas.drawRect(startXofPause, 0, endXofPause, heightmax, mPauseFillPaint);
						}
					}
				}
			}
			
			canvas.restore();
		}
		
		
		
		if (SHOW_POINTS) {
			// draw the rawdata points:
			i=0;
			for (double[] s : dataArray) {
				t = transform(s);
				if (show && i+1 < dataArray.size() && t[0] > x && transform(dataArray.get(i+1))[0]>x)
					canvas.drawLine(t[0], t[1], t[0]-mPointsRadius, t[1], mDataPointsPaint);
				else
					canvas.drawLine(t[0], t[1], t[0]+mPointsRadius, t[1], mDataPointsPaint);	

				canvas.drawLine(t[0], t[1], t[0], t[1]-mPointsRadius, mDataPointsPaint);
				canvas.drawLine(t[0], t[1], t[0], t[1]+mPointsRadius, mDataPointsPaint);	
				i+=1;
			}	
			
			i=0;
			
			if (SHOW_CONTROLPOINTS) {
				// now draw the Control points:
				for (double[] s : dataArray) {
					p2=transform(s); 
					c1=transform(calK1(dataArray,i));
					c2=transform(calK2(dataArray,i));			
					canvas.drawCircle(c1[0], c1[1], mPointsRadius, mLeftControlPointsPaint);
					canvas.drawCircle(c2[0], c2[1], mPointsRadius, mRightControlPointsPaint);
					i++;
				}
			}
			
			i=0;

			if (SHOW_RAWGRAPH) {
				// now draw the raw data graph line:
				for (double[] s : dataArray) {
					p2=transform(s);
					if (i == 0) {
						mControllPath.moveTo(p2[0], p2[1]);
					}

					else  {
						mControllPath.lineTo(p2[0], p2[1]);
					}
					i++;
				}	
				canvas.drawPath(mControllPath, mRawGraphPaint);
			}
		}
		
		
		
		// cursor line and marker
		if (show) {
			// The cursor is a full-height vertical line at screen x.
			canvas.drawLine(x, contentRect.top, x, contentRect.bottom, mCursorPaint);
		}

		
		// Fill first, outline second, so the outline stays visible on top.
		if (show && marker!=null && marker[1]>0) {
			canvas.drawCircle(marker[0], marker[1], mMarkerRadius, mMarkerFillPaint);
			canvas.drawCircle(marker[0], marker[1], mMarkerRadius, mMarkerPaint);

		}
		

	}

	/**
	 * Section-based drawing does nothing for this series; the flag-driven draw does all painting.
	 */
	@Override
	public void draw(Canvas canvas, RectF contentRect, float _xMin, float _xMax, float _yMin, float _yMax, Paint contourPaint, Paint fillPaint, Paint pointsPaint, int sectionStart, int sectionEnd, int viewPortStart){
		return;
	}
	
	
	@Override
	public String getUnit(int index) {

		// Units other than METRIC and IMPERIAL fall through to null; indexes outside 0 to 5 throw.
		switch (mUnitLength) {

		// ======================================================================

		case METRIC:

			return mUnitMetric[index];

			// ======================================================================

		case IMPERIAL:

			return mUnitImperial[index];

			// ======================================================================

		}

		return null;
	}

	@Override
	public String getName(int index) {
		// Null for every index but 3.
		return mNames[index];
	}

	@Override
	public float getxMax(int index) {
		// x and y limits share getMax and getMin, so the caller's index picks the row column, e.g.
		// 0 for time or 3 for speed.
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
	public int getGraphType() {
		return 0;
	}
	
	/**
	 * Rebuilds all eight smoothed datasets and both pause lists in one pass over mCachedData,
	 * replacing the earlier fields.
	 */
	@Override
	protected void buildSplinDataArrays(){
		
		
		// Each Smoother gets the x range of its column from mMin and mMax: brutto uses time (0) or
		// distance (1), netto columns 4 and 5, and the last argument is true only for brutto.
		// Small and large differ only in 80 versus 160.
		Smoother SmootherSmallTimeBrutto = new Smoother(80, mMin[0], mMax[0], true);
		Smoother SmootherLargeTimeBrutto = new Smoother(160, mMin[0], mMax[0], true);
		
		Smoother SmootherSmallWayBrutto = new Smoother(80, mMin[1], mMax[1], true);
		Smoother SmootherLargeWayBrutto = new Smoother(160, mMin[1], mMax[1], true);
		
		
		Smoother SmootherSmallTimeNetto = new Smoother(80, mMin[4], mMax[4], false);
		Smoother SmootherLargeTimeNetto = new Smoother(160, mMin[4], mMax[4], false);
		
		Smoother SmootherSmallWayNetto = new Smoother(80, mMin[5], mMax[5], false);
		Smoother SmootherLargeWayNetto = new Smoother(160, mMin[5], mMax[5], false);
		
		ArrayList<Pause> pauseArrayBrutto = new ArrayList<Pause>();
		ArrayList<Pause> pauseArrayNetto = new ArrayList<Pause>();
		
		
		double prevWp[] = null;
		double wp[];
		// Starts at 1, so a first row in segment 1 opens no pause; a different first segment only
		// updates it, since prevWp is still null.
		int prevSegment = 1;
		
		// wp: 0 time, 1 distance, 2 segment, 3 speed, 4 netto time, 5 netto distance
		int size = mCachedData.size();
		for (int i=0; i<size; i++){
			wp = mCachedData.get(i);
			
			// Every row feeds all eight smoothers with its speed and segment before the pause
			// check.
			SmootherSmallTimeBrutto.addData(wp[0], wp[3], (int)wp[2]);			
			SmootherLargeTimeBrutto.addData(wp[0], wp[3], (int)wp[2]);			
			SmootherSmallWayBrutto.addData(wp[1], wp[3], (int)wp[2]);		
			SmootherLargeWayBrutto.addData(wp[1], wp[3], (int)wp[2]);		
			
			SmootherSmallTimeNetto.addData(wp[4], wp[3], (int)wp[2]);			
			SmootherLargeTimeNetto.addData(wp[4], wp[3], (int)wp[2]);			
			SmootherSmallWayNetto.addData(wp[5], wp[3], (int)wp[2]);		
			SmootherLargeWayNetto.addData(wp[5], wp[3], (int)wp[2]);		
			
			// A segment change marks a pause from the previous row to this one, in both brutto and
			// netto coordinates; e.g. segments 1, 1, 2 give one pause from row 1 to row 2.
			if ((int)wp[2]!=prevSegment){
				if (prevWp!=null) {
					pauseArrayBrutto.add(new Pause(prevWp[0], wp[0], prevWp[1], wp[1]));
					pauseArrayNetto.add(new Pause(prevWp[4], wp[4], prevWp[5], wp[5]));
				}
				prevSegment = (int)wp[2];
			}
			prevWp = wp;

		}

		mSplinDataArraySmallTimeBrutto = SmootherSmallTimeBrutto.getDataset();
		mSplinDataArrayLargeTimeBrutto = SmootherLargeTimeBrutto.getDataset();
		mSplinDataArraySmallWayBrutto = SmootherSmallWayBrutto.getDataset();
		mSplinDataArrayLargeWayBrutto = SmootherLargeWayBrutto.getDataset();
		
		mPauseArrayBrutto = pauseArrayBrutto;
		mPauseArrayNetto = pauseArrayNetto;

		mSplinDataArraySmallTimeNetto = SmootherSmallTimeNetto.getDataset();
		mSplinDataArrayLargeTimeNetto = SmootherLargeTimeNetto.getDataset();
		mSplinDataArraySmallWayNetto = SmootherSmallWayNetto.getDataset();
		mSplinDataArrayLargeWayNetto = SmootherLargeWayNetto.getDataset();
	}
	
	/**
	 * Adds one recorded waypoint and ignores null. Netto totals are not reset here, so the first
	 * row keeps whatever totals earlier calls left, 0 for a new series.
	 */
	public void addWaypoint(MatDbWaypoint newWp) {
		if(newWp!=null){
			double wp[] = new double[DATAARRAYWIDTH];
			
			wp[0] = newWp.getTimeRelative();
			wp[1] = newWp.getDistance();
			wp[2] = newWp.getSegment();
			wp[3] = newWp.getSpeed();
			// Deltas count only when the segment did not rise; e.g. times 0 and 10 in segment 1
			// then 20 and 30 in segment 2 give netto times 0, 10, 10, 20.
			if (prevData!=null && prevData[2]+0.1 >=wp[2]) {
				nettoTime += wp[0] - prevData[0];
				nettoDistance += wp[1] - prevData[1];
			}
			prevData = wp;
			wp[4] = nettoTime;
			wp[5] = nettoDistance;
			
			super.addData(wp);
		}
	}
	
	
	/**
	 * Builds the row like the other overload, but the first row seeds the netto totals with its
	 * own time and distance instead of leaving them; both overloads share prevData and the totals.
	 */
	public void addWaypoint(long seq, double dist, int segment, double value) {
		double wp[] = new double[DATAARRAYWIDTH];
		
		wp[0] = seq;
		wp[1] = dist;
		wp[2] = segment;
		wp[3] = value;
		if (prevData==null) {
			nettoTime = wp[0];
			nettoDistance = wp[1];
		} else if (prevData[2]+0.1 >=wp[2]) {
			nettoTime += wp[0] - prevData[0];
			nettoDistance += wp[1] - prevData[1];
		}
		prevData = wp;
		
		wp[4] = nettoTime;
		wp[5] = nettoDistance;
		
		super.addData(wp);
	}

	/**
	 * Nothing is drawn for the label-formatter variant.
	 */
	@Override
	public void draw(Canvas canvas, RectF contentRect, float _xMin, float _xMax,
			IAxisLabelFormatter xAxisValues) {
	}

	/**
	 * No minimum viewport width is set.
	 */
	@Override
	public float getMinViewportWidth(int viewPortStart) {
		return 0;
	}
}
