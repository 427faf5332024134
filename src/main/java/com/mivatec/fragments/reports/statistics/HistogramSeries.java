/*
 * Draws a bar chart from points added through addPoint, one vertical bar per point with a rotated
 * value label, scaled into a given rectangle. Points go to the Series base class as two-element
 * {x, y} arrays, and the draw overload taking an IAxisLabelFormatter reads them back from the
 * inherited mCachedData. Bars are spaced evenly by point order, so the stored x value does not
 * affect placement. Names and units come from fixed per-index arrays that hold text only at index
 * 1.
 */
package com.mivatec.fragments.reports.statistics;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.jalsarix.global.types.UnitLength;
import com.mivatec.R;
import com.mivatec.dataplot.axis.BottomAxisV2;
import com.mivatec.dataplot.axis.IAxisLabelFormatter;
import com.mivatec.dataplot.series.Series;

public class HistogramSeries extends Series {

	@SuppressWarnings("unused")
	private static final String TAG = "HistogramSeries";

	private static final int DATAARRAYWIDTH = 2; // x/y values for frequency
													// distribution graph

	private UnitLength mUnitLength = UnitLength.METRIC;

	// Normal Charting
	private float mTextSize = 16;
	private Paint mTextPaint = new Paint();
	private Paint mGraphFillPaint = new Paint();

	private String[] mNames = new String[DATAARRAYWIDTH];
	private String[] mUnitImperial;
	private String[] mUnitMetric;

	public HistogramSeries(Context context) {

		super(1, DATAARRAYWIDTH);
		// Index 0 of mNames and of both unit arrays stays null, so getName(0) and getUnit(0)
		// return null.
		mNames[1] = "Histogramm";
		mUnitImperial = new String[DATAARRAYWIDTH];
		mUnitImperial[1] = "ft";
		mUnitMetric = new String[DATAARRAYWIDTH];
		mUnitMetric[1] = "m";

		// Normal Charting
		Resources r = context.getResources();
		// The text size is given in dp and converted to pixels: on a density 2.0 screen, 16
		// becomes 32 px.
		mTextSize = mTextSize * r.getDisplayMetrics().density;

		mTextPaint.setStyle(Paint.Style.FILL);
		mTextPaint.setColor(r.getColor(R.color.mivatec20_gray_dark));
		mTextPaint.setTextSize(mTextSize);
		mTextPaint.setAntiAlias(true);

		mGraphFillPaint.setStyle(Paint.Style.FILL);
		mGraphFillPaint.setColor(r.getColor(R.color.mivatec20_orange_500));
		mGraphFillPaint.setAntiAlias(true);

	}

	@Override
	public void draw(Canvas mCanvas, RectF viewport, float paddingLeft, float paddingRight, float paddingTop,
			float paddingBottom, BottomAxisV2 target, float[] axisPaddings, float barWeight, boolean drawBottom,
			boolean drawInside, boolean drawLabels, boolean drawVertival, boolean drawHorizontal) {

	}

	@Override
	public void draw(Canvas canvas, RectF rect, float paddingLeft, float paddingRight, float paddingTop,
			float paddingBottom, Paint graphFillPaint, Paint graphStrokePaint, Paint textPaint, int xGraphFrom,
			int xGraphTo, int scalingLevel) {
	}

	@Override
	public void draw(Canvas canvas, RectF rect, float paddingTop, float paddingBottom, IAxisLabelFormatter xy) {

		String tempLabelText;

		float mHeight = rect.height();

		// Maps a value v to v * mReduceFactor - mTranslation pixels above the bottom, so
		// paddingTop lands at 0 and paddingBottom at full height. For example, height 200,
		// paddingTop 10 and paddingBottom 60 give factor 4 and translation 40, so v = 35 draws 100
		// px up. paddingBottom must differ from paddingTop.
		float mReduceFactor = mHeight / (paddingBottom - paddingTop);
		float mTranslation = (mHeight * paddingTop) / (paddingBottom - paddingTop);

		if (mCachedData != null) {

			// Each point gets an equal slot: width 500 with 5 points gives 100 px slots, centred
			// at 50, 150 and so on.
			float mBtmOffsetStart = rect.width() / mCachedData.size();
			int count = 0;

			// draw graph for all data
			for (double[] CachedDataEntry : mCachedData) {

				float x = mBtmOffsetStart * count + 0.5f * mBtmOffsetStart;
				float y = mHeight - ((float) CachedDataEntry[1] * mReduceFactor - mTranslation);
				// Half the bar width: bars fill 90% of their slot, so 100 px slots give 90 px bars
				// with 5 px gaps on each side.
				float rectMiddle = (0.90f * mBtmOffsetStart) / 2;

				// draw the rect
				canvas.drawRect(x - rectMiddle, y, x + rectMiddle, mHeight, mGraphFillPaint);

				// Zero values get a bar but no label.
				if((float)CachedDataEntry[1] != 0){
					
					// Rotate the Bar values by 90 degress and Draw the values
					if (xy != null) tempLabelText = xy.Format((float)CachedDataEntry[1]);
					else tempLabelText = Float.toString((float)CachedDataEntry[1]);
					float textSize = mTextPaint.measureText(tempLabelText); 
					canvas.save();
					
					// label fits beside the bar: draw it at the bar's top, inside or above
					if(textSize < mHeight/2f) {
						// After moving to the bar top and rotating by -90 degrees, positive x
						// points up the screen, so the label reads bottom to top.
						canvas.translate(x, y);
						canvas.rotate(-90);
						
						// A bar reaching the upper half gets its label inside, ending half a text
						// height below its top; a lower bar gets it starting half a text height
						// above its top.
						if(y < mHeight/2f) {
							canvas.drawText(tempLabelText, -textSize-(mTextPaint.getTextSize()/2), (mTextPaint.getTextSize()/2), mTextPaint);
						} else {
							canvas.drawText(tempLabelText, (mTextPaint.getTextSize()/2), 0, mTextPaint);
						}
					} else {
						// Labels at least half the chart height long are drawn from the bottom
						// edge upward instead.
						canvas.translate(x, mHeight);
						canvas.rotate(-90);
						canvas.drawText(tempLabelText, (mTextPaint.getTextSize()/2), 0, mTextPaint);
					}	
					
					// Undoes the translate and rotate, so the next bar starts from the unrotated
					// canvas.
					canvas.restore();
				}
				
				count++;
			}
		}
	}

	@Override
	public int getGraphType() {
		return 0;
	}

	@Override
	protected void buildSplinDataArrays() {

	}

	@Override
	public String getUnit(int index) {

		// METRIC gives "m" and IMPERIAL gives "ft" at index 1. mUnitLength stays METRIC because
		// nothing here changes it.
		switch (mUnitLength) {
		case METRIC:
			return mUnitMetric[index];
		case IMPERIAL:
			return mUnitImperial[index];
		default:
			break;
		}
		return null;
	}

	@Override
	public String getName(int index) {

		return mNames[index];
	}

	@Override
	public float getxMax(int index) {

		// The x and y getters call the same base methods with the same index, so getxMax(i) and
		// getyMax(i) always return the same value, and likewise for the minimums.
		return (float)super.getMax(index);
	}

	@Override
	public float getxMin(int index) {

		return (float)super.getMin(index);
	}

	@Override
	public float getyMax(int index) {

		return (float)super.getMax(index);
	}

	@Override
	public float getyMin(int index) {

		return (float)super.getMin(index);
	}

	@Override
	public float getMinViewportWidth(int mUnitFactor) {
		return 0;
	}

	public void addPoint(float x, float y) {
		// Stored as {x, y}, so draw finds the bar height at index 1.
		double[] temp = {x, y};
		super.addData(temp);
		
	}

}
