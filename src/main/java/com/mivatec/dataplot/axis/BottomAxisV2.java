/*
 * Draws a horizontal bottom chart axis and answers whether an x value falls inside a recorded
 * pause. updateAxis must run first. It stores the time and netto flags, picks the base series (the
 * waypoint series, the datapoint series, or whichever has the larger maximum) and has
 * AxisCalculatorV2 compute the tick values. draw and getHeight then read those tick values.
 * isPause binary-searches the base series' pause list using the stored flags. For DASHBOARD
 * charts, the label getters read DashboardAxisCalculator values instead.
 */
package com.mivatec.dataplot.axis;

import android.content.Context;
import android.graphics.Canvas;
import android.util.Log;

import com.jalsarix.global.types.UnitLength;
import com.mivatec.dataplot.ChartType;
import com.mivatec.dataplot.series.Series;

import java.util.ArrayList;

public class BottomAxisV2 extends Area {

	private static final String TAG = BottomAxisV2.class.getSimpleName();

	/**
	 * Label rotation in degrees, held as a float so that getHeight's angle / 180 divides without
	 * integer truncation.
	 */
	private float mLableAngle = 0;
	private AxisCalculatorV2 mAxCalcV2 = new AxisCalculatorV2();
	private boolean mIsNetto;
	private boolean mIsTimebase;
	/**
	 * Series whose pause lists isPause searches; only updateAxis sets it, and it stays unchanged
	 * when both series are null.
	 */
	private Series mSeriesBase;
	private Series mSeries1;
	private Series mSeries2;
	private DashboardAxisCalculator mDashboardAxisCalculator = new DashboardAxisCalculator();

	public BottomAxisV2(Context context) {
		super(context);
		// Tick count handed to AxisCalculatorV2 on each updateAxis call.
		mTicksnumber = 4;
	}

	public void setTextAngle(int angle) {
		mLableAngle = angle;

	}

	public void setWaypointSeries(Series wpSeries) {
		mSeries1 = wpSeries;
	}

	public void setDatapointSeries(Series dPSeries) {
		mSeries2 = dPSeries;
	}

	@Override
	public float getHeight() {
		float height;
		// Unrotated labels need one text line plus the tick length and padding on both sides.
		if (mLableAngle == 0) {
			height = mTextPaint.getTextSize();
			height += mTickslength + mPadding * 2;
		}
		else {
			// For rotated labels, the widest formatted tick label sets the vertical extent; for
			// example, at 90 degrees cos is 0 and sin is 1, so the height becomes widest label +
			// tick length + 2 * padding.
			float max_width = 0;
			for (int i = 0; i < mAxCalcV2.getAxisValues().size(); i++) {
				float width;
				if (mFormatter != null)
					width = mTextPaint.measureText(mFormatter.Format(mAxCalcV2.getAxisValues().get(i)));
				else
					width = mTextPaint.measureText(Float.toString(mAxCalcV2.getAxisValues().get(i)));

				if (width > max_width) {
					max_width = width;
				}
			}
			// use width as length of x side:
			height = (float) (mTextPaint.getTextSize() * Math.cos(mLableAngle / 180 * Math.PI) + max_width
					* Math.sin(mLableAngle / 180 * Math.PI) + mTickslength + mPadding * 2);

		}
		return height;
	}

	@Override
	public float getWidth() {
		// The axis reports no width of its own; draw spans whatever mArea it is given.
		return 0;
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.save();
		canvas.translate(mArea.left, mArea.top);
		canvas.drawLine(0, 0, mArea.width(), 0, mAxisPaint);

		int axNum = mAxCalcV2.getAxisValues().size();
		// Right edge of the most recently drawn label, used to skip any later label that would
		// overlap it.
		float lastxpos = 0;
		if (axNum > 1) {

			// Positions scale linearly from 0 to the last tick value, so the axis is treated as
			// starting at zero; for example, width 400 with ticks 0, 5, 10, 15, 20 gives ratio 20
			// and ticks at x 0, 100, 200, 300, 400.
			float ratio = mArea.width() / mAxCalcV2.getAxisValues().get(axNum - 1);
			for (int i = 0; i < axNum; i++) {

				float xpos = mAxCalcV2.getAxisValues().get(i) * ratio;

				canvas.drawLine((int) xpos, 0, (int) xpos, mTickslength, mTickPaint);

				String axisLable = "";
				if (mFormatter != null)
					axisLable = mFormatter.Format(mAxCalcV2.getAxisValues().get(i));
				else
					axisLable = "" + mAxCalcV2.getAxisValues().get(i);

				float tw = mTextPaint.measureText(axisLable);

				// leftmost value is left-aligned, rightmost value right-aligned, overlapping labels are skipped
				if (i == 0) {

					// The baseline sits one text size below the tick's end, so the labels hang
					// beneath the ticks.
					canvas.drawText(axisLable, xpos, mTickslength + mTextPaint.getTextSize(), mTextPaint);
					lastxpos = xpos + tw;
				}
				else if (i != axNum - 1) {
					// A middle label is centred on its tick, but if the centred label would run
					// past the right edge it is right-aligned to that edge instead; either way it
					// is drawn only when it starts after lastxpos.
					if (xpos + tw / 2 < mArea.width()) {

						if (lastxpos < xpos - tw / 2) {

							canvas.drawText(axisLable, xpos - tw / 2, mTickslength + mTextPaint.getTextSize(),
									mTextPaint);
							lastxpos = xpos + tw / 2;
						}
					}
					else {

						if (lastxpos < mArea.width() - tw) {
							canvas.drawText(axisLable, mArea.width() - tw, mTickslength + mTextPaint.getTextSize(),
									mTextPaint);
							lastxpos = xpos + tw / 2;
						}
					}
				}

				else {
					// The last label is drawn so that it ends exactly at its tick.
					if (lastxpos < xpos - tw) {

						canvas.drawText(axisLable, xpos - tw, mTickslength + mTextPaint.getTextSize(), mTextPaint);
						lastxpos = xpos;
					}
				}
			}

		}

		canvas.restore();

	}

	public float getMinLabelValue() {
		// Dashboard values are used only when that list is non-empty; otherwise the regular
		// calculator is used, and 0 is returned when both are empty.
		if (mChartType == ChartType.DASHBOARD && mDashboardAxisCalculator.getAxisValues().size() > 0) {
			return mDashboardAxisCalculator.getAxisValues().get(0);
		} else if (mAxCalcV2.getAxisValues().size() > 0) {

			return mAxCalcV2.getAxisValues().get(0);
		}
		return 0;
	}

	public float getMaxLabelValue() {
		if (mChartType == ChartType.DASHBOARD && mDashboardAxisCalculator.getAxisValues().size() > 0) {
			return mDashboardAxisCalculator.getAxisValues().get(mDashboardAxisCalculator.getAxisValues().size() - 1);
		} else if (mAxCalcV2.getAxisValues().size() > 0) {
			return mAxCalcV2.getAxisValues().get(mAxCalcV2.getAxisValues().size() - 1);
		} else { return 0; }
	}

	public ArrayList<Float> getLabelValues() {

		// Unlike the min and max getters, this has no fallback: a dashboard chart always gets the
		// dashboard list, even when it is empty.
		return mChartType == ChartType.DASHBOARD ? mDashboardAxisCalculator.getAxisValues() : mAxCalcV2.getAxisValues();
	}

	/**
	 * Returns null until updateAxis has chosen a base series; the netto flag picks which of that
	 * series' two pause lists is returned.
	 */
	public ArrayList<Pause> getPauseArray() {
		if (mSeriesBase != null) {
			if (mIsNetto) {
				return mSeriesBase.getPauseArrayNetto();
			}
			else {
				return mSeriesBase.getPauseArrayBrutto();
			}
		}
		else {
			return null;
		}
	}

	public Series getSeriesBase() {
		return mSeriesBase;
	}

	/**
	 * Because the list is binary-searched, it must be sorted ascending and non-overlapping; a
	 * value exactly on a pause's start or end counts as inside.
	 */
	public boolean isPause(double value) {
		boolean isPause = true;

		ArrayList<Pause> parray = getPauseArray();

		if (parray != null && parray.size() > 0) {

			int lowIndex = 0;
			int highIndex = parray.size() - 1;
			int[] result = searchPause(lowIndex, highIndex, mIsTimebase, value, mIsNetto, parray);
			if (result[0] == -1)
				isPause = false;
		}
		else {
			isPause = false;
		}

		Log.v(TAG, "isPause=" + isPause);
		return isPause;
	}

	/**
	 * Recursive binary search that returns {index, index} for the matching pause, or {-1, -1} once
	 * the range is empty; for example, with 5 pauses it checks index 2 first, then narrows to 0..1
	 * or 3..4.
	 */
	private static int[] searchPause(int lowIndex, int highIndex, boolean realtime, double valueI, boolean netto,
			ArrayList<Pause> parray) {
		int midIndex = getMediumIndex(lowIndex, highIndex);

		if (lowIndex > highIndex)
			return new int[] { -1, -1 };

		Pause currentPause = null;

		if (parray != null && parray.size() > 0 && midIndex < parray.size() && midIndex >= 0) {
			currentPause = parray.get(midIndex);
		}

		if (currentPause == null) {
			return new int[] { -1, -1 };
		}

		int isInsidePause = isInsidePause(currentPause, realtime, valueI);
		switch (isInsidePause) {
			case -1:
				return searchPause(lowIndex, midIndex - 1, realtime, valueI, netto, parray);
			case 0:
				return new int[] { midIndex, midIndex };
			case 1:
				return searchPause(midIndex + 1, highIndex, realtime, valueI, netto, parray);
		}
		return null;

	}

	/**
	 * Uses the time bounds when realtime is true and the distance bounds otherwise; -1 means
	 * before the pause, 0 within [start, end], and 1 after it.
	 */
	private static int isInsidePause(Pause pause, boolean realtime, double valueI) {

		if (realtime) {
			if (!(valueI < pause.timeStart)) {
				if (valueI > pause.timeEnd) {
					return 1;
				}
				return 0;
			}

			return -1;
		}
		else {
			if (!(valueI < pause.distStart)) {
				if (valueI > pause.distEnd) {
					return 1;
				}
				return 0;
			}

			return -1;
		}

	}

	public boolean iSNetto() {
		return mIsNetto;
	}

	public void updateAxis(UnitLength lang, boolean istime, boolean isnetto) {

		mIsNetto = isnetto;
		mIsTimebase = istime;

		// Maps the two flags to the type code passed to getxMax: time gives 0, time netto 4,
		// distance 1, distance netto 5.
		int xmaxtype;
		if (istime) {
			if (isnetto) {
				xmaxtype = 4;
			}
			else {
				xmaxtype = 0;
			}
		}
		else {
			if (isnetto) {
				xmaxtype = 5;
			}
			else {
				xmaxtype = 1;
			}
		}
		if (mSeries1 != null && mSeries2 == null) {// only one series: waypointseries
			mAxCalcV2.calculateAxis(mSeries1.getxMax(xmaxtype), mTicksnumber, lang, istime);
			mSeriesBase = mSeries1;
		}
		else if (mSeries1 == null && mSeries2 != null) {// only one series: datapointseries
			mAxCalcV2.calculateAxis(mSeries2.getxMax(xmaxtype), mTicksnumber, lang, istime);
			mSeriesBase = mSeries2;
		}
		else if (mSeries1 != null) {// draw both series
			float maxValue = mSeries1.getxMax(xmaxtype);
			mSeriesBase = mSeries1;
			if (maxValue < mSeries2.getxMax(xmaxtype)) {
				maxValue = mSeries2.getxMax(xmaxtype);
				mSeriesBase = mSeries2;
			}
			mAxCalcV2.calculateAxis(maxValue, mTicksnumber, lang, istime);

		}

	}

	/**
	 * Returns the lower middle index; for example, 2..7 gives (5 / 2f) = 2.5, truncated to 2, plus
	 * 2 = 4.
	 */
	private static int getMediumIndex(int lindex, int hindex) {
		return (int) ((hindex - lindex) / 2f) + lindex;
	}

	@Override
	public float getOverflowLeft() {
		return 0;
	}

	@Override
	public float getOverflowRight() {
		return 0;
	}

	@Override
	public float getOverflowTop() {
		return 0;
	}

	@Override
	public float getOverflowBottom() {
		return 0;
	}

}
