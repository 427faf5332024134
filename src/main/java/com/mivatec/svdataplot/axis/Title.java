package com.mivatec.svdataplot.axis;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import com.mivatec.svdataplot.DataPlot;
import com.mivatec.svdataplot.series.ISeries;
import com.mivatec.svdataplot.series.Series;

/**
 * Class for the title of the chart
 */
public class Title extends Area {
	/** the text which will be drawn at the title area */
	private String mTitleString;

	/** a point with the middle of height and width area */
	private PointF mid = new PointF();

	/** the title paint object */
	private Paint mTitlePaint = new Paint();

	/** the axis title paint object */
	private Paint mLeftAxisTitelPaint = new Paint();

	/** the axis title paint object */
	private Paint mRightAxisTitelPaint = new Paint();

	/** the left series */
	private ISeries mSeries1;

	/** the right series */
	private ISeries mSeries2;

	/** if the main title is shown */
	private boolean mShowTitle;

	/** if the left axis title is shown */
	private boolean mShowLeftAxisTitle;

	/** if the right axis title is shown */
	private boolean mShowRightAxisTitle;

	/**
	 * constructor
	 * 
	 * @param context
	 *            the context from the application
	 */
	public Title(Context context) {
		super(context);
		// set the default title color
		mTitlePaint.setColor(Color.LTGRAY);
		// set the default left axis title color
		mLeftAxisTitelPaint.setColor(Color.argb(255, 255, 71, 13));
		// set the default right axis title color
		mRightAxisTitelPaint.setColor(Color.argb(255, 74, 126, 187));
		// turn on antialiase
		mTitlePaint.setAntiAlias(true);
		mLeftAxisTitelPaint.setAntiAlias(true);
		mRightAxisTitelPaint.setAntiAlias(true);

	}

	/**
	 * Returns the over lap to top side for the Title area, there are no over
	 * lap, return 0.
	 * 
	 * @return the distance, which is overlap to area
	 */
	public float getOverflowTop() {
		return 0;
	}

	/**
	 * Returns the over lap to bottom side for the Title area, there are no over
	 * lap, return 0.
	 * 
	 * @return the distance, which is overlap to area
	 */
	public float getOverflowBottom() {
		return 0;
	}

	/**
	 * Returns the over lap to left side for the Title area, there are no over
	 * lap, return 0.
	 * 
	 * @return the distance, which is overlap to area
	 */
	public float getOverflowLeft() {
		return 0;
	}

	/**
	 * Returns the over lap to right side for the Title area, there are no over
	 * lap, return 0.
	 * 
	 * @return the distance, which is overlap to area
	 */
	public float getOverflowRight() {
		return 0;
	}

	/**
	 * sets the new chart type
	 * 
	 * @param chartType
	 *            the new ChartType
	 */
	public void setChartType(DataPlot.ChartType chartType) {

		// EVENTSELECTOR suppresses both axis titles in draw; the main title is still drawn.
		this.mChartType = chartType;

	}

	/**
	 * Sets the axis title text size for both axis
	 * 
	 * @param textsize
	 *            the text size for the labels
	 */
	public void setAxisTitleSize(final int textsize) {
		// save the text size
		mLeftAxisTitelPaint.setTextSize(textsize);
		// Both axis paints share one size, which getHeight relies on.
		mRightAxisTitelPaint.setTextSize(textsize);
	}

	/**
	 * Sets the title text size
	 * 
	 * @param textsize
	 *            the text size for the labels
	 */
	public void setTitleSize(final int textsize) {
		// save the text size
		mTitlePaint.setTextSize(textsize);

	}

	/**
	 * sets the left axis color
	 * 
	 * @param color
	 *            new color for the left axis
	 */
	public void setLeftAxisTitleColor(final int color) {
		mLeftAxisTitelPaint.setColor(color);

	}

	/**
	 * sets the right axis color
	 * 
	 * @param color
	 *            new color for the right axis
	 */
	public void setRightAxisTitleColor(final int color) {
		mRightAxisTitelPaint.setColor(color);

	}

	/**
	 * sets the title color
	 * 
	 * @param color
	 *            new color for the title
	 */
	public void setTitleColor(final int color) {
		mTitlePaint.setColor(color);

	}

	/**
	 * sets the title string
	 * 
	 * @param title
	 *            new title string for the area
	 */
	public void setTitleString(final String title) {
		// save the new string
		mTitleString = title;
	}

	/**
	 * sets if the main title shall be shown
	 * 
	 * @param show
	 *            toogle
	 */
	public void setShow(final boolean show) {
		// save the value
		mShowTitle = show;
	}

	/**
	 * sets if the left axis title shall be shown
	 * 
	 * @param show
	 *            toggle
	 */
	public void setShowLeftAxisTitle(final boolean show) {
		// save the value
		mShowLeftAxisTitle = show;
	}

	/**
	 * sets if the right axis title shall be shown
	 * 
	 * @param show
	 *            toggle
	 */
	public void setShowRightAxisTitle(final boolean show) {
		// save the value
		mShowRightAxisTitle = show;
	}

	/**
	 * sets the right series
	 * 
	 * @param series2
	 *            the new right series
	 */
	public void setSeries2(Series series2) {
		this.mSeries2 = series2;
	}

	/**
	 * sets the left series
	 * 
	 * @param series1
	 *            the new left series
	 */
	public void setSeries1(Series series1) {
		this.mSeries1 = series1;
	}

	/** the title has no own width, returns 0 */
	public float getWidth() {
		return 0;
	}

	/** depending on flags and textsize we have to return the height */
	public float getHeight() {
		// start with padding (from interface)
		float height = mPadding;
		// Height is padding, the larger text in use, then padding again. With padding 5, title 20
		// and axis titles 14, the height is 30. When the title and axis titles both show, only the
		// left axis size is compared. This relies on setAxisTitleSize giving both axis paints the
		// same size. With nothing shown the height is just mPadding.
		if (mShowTitle && (mShowLeftAxisTitle || mShowRightAxisTitle)) {
			if (mLeftAxisTitelPaint.getTextSize() > mTitlePaint.getTextSize()) {
				// left text is bigger
				height += mLeftAxisTitelPaint.getTextSize() + mPadding;
			} else {
				// title text is bigger
				height += mTitlePaint.getTextSize() + mPadding;
			}
		} else if (!mShowTitle && (mShowLeftAxisTitle || mShowRightAxisTitle)) {
			// height is defined by axis text
			height += mLeftAxisTitelPaint.getTextSize() + mPadding;
		} else if (mShowTitle && !mShowLeftAxisTitle && !mShowRightAxisTitle) {
			// height is defined by title
			height += mTitlePaint.getTextSize() + mPadding;
		}
		return height;
	}

	/**
	 * draws the title text at the axis
	 * 
	 * @param canvas
	 *            the canvas object to draw it
	 */
	public void draw(Canvas canvas) {

		// save this and later restore
		canvas.save();

		// Drawing is relative to the area's top-left corner; the restore at the end undoes the
		// translate.
		canvas.translate(mArea.left, mArea.top);

		// Every text uses its own text size as baseline y, so glyphs sit just inside the top edge.
		// getHeight reserves that size plus padding.
		float areaH = mArea.height();
		float areaW = mArea.width();

		// calculate the area midpoint
		mid.x = areaW / 2;
		mid.y = areaH / 2;

		// calculate the width for the text
		float titlewidth = mTitleString != null ? mTitlePaint
				.measureText(mTitleString) : 0;

		// calculate the width for the text
		float rightAxTitlewidth = 0;
		// The right axis title is right-aligned, so its width is needed. With no right series the
		// width stays 0.
		if (mSeries2 != null) {
			rightAxTitlewidth = mRightAxisTitelPaint.measureText(mSeries2
					.getName());
		}

		// if not EventSelector draw the Axis titles
		if (mChartType != DataPlot.ChartType.EVENTSELECTOR) {

			// draw the axis title for the left axis
			if (mShowLeftAxisTitle && mSeries1 != null) {
				// position depends on characteristics
				canvas.drawText(mSeries1.getName(), mPadding,
						mLeftAxisTitelPaint.getTextSize(), mLeftAxisTitelPaint);
			}

			// draw the axis title for the right axis
			if (mShowRightAxisTitle && mSeries2 != null) {
				// position depends on characteristics
				canvas.drawText(mSeries2.getName(), areaW - mPadding
						- rightAxTitlewidth, mRightAxisTitelPaint.getTextSize(), mRightAxisTitelPaint);
			}

		}

		// draw the title if activated
		if (mShowTitle) {
			// hight depends on characteristics
			canvas.drawText(mTitleString, mid.x - titlewidth / (float) 2,
					mTitlePaint.getTextSize(), mTitlePaint);
		}

		canvas.restore();
	}
}
