package com.mivatec.svdataplot.axis;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.mivatec.svdataplot.DataPlot;
import com.mivatec.svdataplot.series.ISeries;
import com.mivatec.svdataplot.series.ISeriesPart;
import com.mivatec.svdataplot.series.Series;

import java.util.Iterator;

/**
 * The Graph class is where the shown data is drawn. It is an area layer, draws
 * the grid, axis iteration and data series
 * 
 */
public class Graph extends Area {

	/**
	 * if the grid is shown
	 */
	private boolean mGraph_ShowGrid = true;

	/**
	 * which axis grid lines should displayed
	 */
	private int mGridAxis = 1;

	/** the bottom axis */
	private BottomAxis mXAxis;

	/** the left axis */
	private LeftAxis mY1Axis;

	/** the right axis */
	private RightAxis mY2Axis;

	/** the rect from the border */
	private RectF rect = new RectF();

	/**
	 * the paint object for the left series
	 */
	private Paint mSeries1Paint = new Paint();

	/**
	 * the paint object for the right series
	 */
	private Paint mSeries2Paint = new Paint();

	/**
	 * the paint object for the series shadow
	 */
	private Paint mSeriesShadowPaint = new Paint();

	/**
	 * the paint object for fill color from the left series
	 */
	private Paint mSeries1FillPaint = new Paint();

	/**
	 * the paint object for fill color from the right series
	 */
	private Paint mSeries2FillPaint = new Paint();

	/**
	 * the paint object for the grid lines
	 */
	private Paint mPaintLines;

	/** the left series */
	private ISeries mSeries1;

	/** the right series */
	private ISeries mSeries2;

	/**
	 * the paths for the left and right series
	 */
	Path mPathSeries = new Path();

	/**
	 * the paths for the filled part from the series
	 */
	Path mPathSeriesFill = new Path();

	/** auxiliary variables for the paint function */
	private Iterator<PointF> mIteratorLeft;

	/** auxiliary variables for the paint function */
	private Iterator<PointF> mIteratorRight;

	/** auxiliary variables for the paint function */
	private Iterator<ISeriesPart> mPartIteratorLeft;
	/** auxiliary variables for the paint function */
	private Iterator<ISeriesPart> mPartIteratorRight;

	/** auxiliary variables for the paint function */
	float mx;
	/** auxiliary variables for the paint function */
	float my;
	/** auxiliary variables for the paint function */
	float tx;
	/** auxiliary variables for the paint function */
	float ty;
	/** auxiliary variables for the paint function */
	float x;
	/** auxiliary variables for the paint function */
	float x_prev;
	/** auxiliary variables for the paint function */
	float y;
	/** auxiliary variables for the paint function */
	float y_prev;
	/** auxiliary variables for the paint function */
	PointF point;
	/** auxiliary variables for the paint function */
	int pointIndex;
	/** auxiliary variables for the paint function */
	int index;

	/**
	 * auxiliary variables for the paint function which holds the label values
	 */
	String label = "";

	/**
	 * constructor
	 * 
	 * @param context
	 *            the context from the application
	 */
	public Graph(Context context) {
		super(context);

		// turn on antialiase
		mSeries1Paint.setAntiAlias(true);
		mSeries2Paint.setAntiAlias(true);
		mSeries1FillPaint.setAntiAlias(true);
		mSeries2FillPaint.setAntiAlias(true);
		mSeriesShadowPaint.setAntiAlias(true);

		// set default color
		mSeries1Paint.setColor(Color.argb(255, 255, 71, 13));
		mSeries2Paint.setColor(Color.argb(255, 74, 126, 187));
		// Fill colors reuse the line RGB with alpha 100, so the area under a line is translucent.
		mSeries1FillPaint.setColor(Color.argb(100, 255, 71, 13));
		mSeries2FillPaint.setColor(Color.argb(100, 74, 126, 187));
		mSeriesShadowPaint.setColor(Color.argb(200, 0, 0, 0));

		// set the default style
		mSeries1Paint.setStrokeWidth(3);
		mSeries2Paint.setStrokeWidth(3);
		mSeriesShadowPaint.setStrokeWidth(3);
		mSeries1Paint.setStyle(Paint.Style.STROKE);
		mSeries2Paint.setStyle(Paint.Style.STROKE);
		mSeries1FillPaint.setStyle(Paint.Style.FILL);
		mSeries2FillPaint.setStyle(Paint.Style.FILL);
		mSeriesShadowPaint.setStyle(Paint.Style.STROKE);
		// The 4 px blur softens the offset shadow line.
		mSeriesShadowPaint.setMaskFilter(new BlurMaskFilter(4, BlurMaskFilter.Blur.NORMAL));

		mPaintLines = new Paint();
		mPaintLines.setColor(Color.LTGRAY);
		mPaintLines.setAntiAlias(true);
		mPaintLines.setStrokeWidth(1);

		// Replaces the inherited text paint; COLUMN bar labels are measured and drawn with it.
		mTextPaint = new Paint();
		mTextPaint.setColor(Color.LTGRAY);
		mTextPaint.setAntiAlias(true);
		mTextPaint.setStrokeWidth(1);

	}

	/**
	 * returns the over lap to top the Graph, which is 0
	 * 
	 * @return the over lap to top side
	 */
	public float getOverflowTop() {
		return 0;
	}

	/**
	 * returns the over lap to bottom the Graph, which is 0
	 * 
	 * @return the over lap to bottom side
	 */
	public float getOverflowBottom() {
		return 0;
	}

	/**
	 * returns the over lap to left the Graph, which is 0
	 * 
	 * @return the over lap to left side
	 */
	public float getOverflowLeft() {
		return 0;
	}

	/**
	 * returns the over lap to right the Graph, which is 0
	 * 
	 * @return the over lap to right side
	 */
	public float getOverflowRight() {
		return 0;
	}

	/**
	 * sets if the grid are shown
	 * 
	 * @param gridON
	 *            the value if the grid lines are shown
	 */
	public void setShowGrid(final boolean gridON) {
		mGraph_ShowGrid = gridON;

	}

	/**
	 * sets the line color for the left series
	 * 
	 * @param color
	 *            new color for the left series
	 */
	public void setSeries1LineColor(final int color) {
		mSeries1Paint.setColor(color);

	}

	/**
	 * sets the line color for the right series
	 * 
	 * @param color
	 *            new color for the right series
	 */
	public void setSeries2LineColor(final int color) {
		mSeries2Paint.setColor(color);

	}

	/**
	 * sets the fill color for the left series
	 * 
	 * @param color
	 *            new color for the left series
	 */
	public void setSeries1FillColor(final int color) {
		mSeries1FillPaint.setColor(color);

	}

	/**
	 * sets the fill color for the right series
	 * 
	 * @param color
	 *            new color for the right series
	 */
	public void setSeries2FillColor(final int color) {
		mSeries2FillPaint.setColor(color);

	}

	/**
	 * sets the shadow color
	 * 
	 * @param color
	 *            new color for the shadow
	 */
	public void setShadowColor(final int color) {
		mSeriesShadowPaint.setColor(color);

	}

	/**
	 * sets the Grid color
	 * 
	 * @param color
	 *            new color for the Grid
	 */
	public void setGridColor(final int color) {
		mPaintLines.setColor(color);
	}

	/**
	 * has no effect, the shadow is always drawn
	 * 
	 * @param showShadow
	 *            if the shadow are shown or not
	 */
	public void setShowShadow(final boolean showShadow) {

	}

	/**
	 * sets the line width for the Grid
	 * 
	 * @param width
	 *            new line width for the Grid
	 */
	public void setGridLineWidth(final float width) {
		mPaintLines.setStrokeWidth(width);

	}

	/**
	 * sets the line width for the Series
	 * 
	 * @param width
	 *            new width for the Series lines
	 */
	public void setSeriesLineWidth(final float width) {
		mSeries1Paint.setStrokeWidth(width);
		mSeries2Paint.setStrokeWidth(width);

	}

	/**
	 * sets the line width for the Shadow
	 * 
	 * @param width
	 *            new line width for the Shadow
	 */
	public void setShadowLineWidth(final float width) {
		mSeriesShadowPaint.setStrokeWidth(width);

	}

	/**
	 * sets the left series
	 * 
	 * @param series1
	 *            the new left series
	 */
	public void setSeries1(Series series1) {
		// Takes a Series but holds it as ISeries; draw locks on this object.
		this.mSeries1 = series1;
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
	 * sets the left axis
	 * 
	 * @param axis
	 *            the new left axis
	 */
	public void setLeftAxis(LeftAxis axis) {
		this.mY1Axis = axis;
	}

	/**
	 * sets the right axis
	 * 
	 * @param axis
	 *            the new right axis
	 */
	public void setRightAxis(RightAxis axis) {
		this.mY2Axis = axis;
	}

	/**
	 * sets the bottom axis
	 * 
	 * @param axis
	 *            the new bottom axis
	 */
	public void setBottomAxis(BottomAxis axis) {
		this.mXAxis = axis;
	}

	/**
	 * sets which axis the horizontal grid lines follow
	 * 
	 * @param axis1or2
	 *            value : 1 means left, 2 means right
	 */
	public void setGridAxis(int axis1or2) {
		// Only 1 and 2 draw horizontal grid lines. The chosen axis must be set before a draw with
		// the grid on.
		this.mGridAxis = axis1or2;
	}

	/** as this area is big fill all, there is no delimit width */
	public float getWidth() {
		return 0;
	}

	/** as this area is big fill all, there is no delimit height */
	public float getHeight() {
		return 0;
	}

	/**
	 * Draws the grid (if activated) based on the x and y values. The X Axis
	 * means how many columns should be displayed, the Y-Axis how many rows. Then
	 * the data series will be drawn, based on the chart type. Possible chart
	 * types are LINE and COLUMN as well as EVENT SELECTOR. Do not draw outside
	 * the area, which can be defined by the user. Therefore we call
	 * canvas.clip.
	 * 
	 * @param canvas
	 *            the canvas object to draw it
	 */
	public void draw(Canvas canvas) {
		canvas.save(); // save the state of the canvas

		// Clip first, then translate. The clip uses the area in parent coordinates, and everything
		// after it draws relative to the area's top-left corner. The restore at the end undoes
		// both.
		canvas.clipRect(mArea); // delimit the area
		canvas.translate(mArea.left, mArea.top); // move the drawing zero point

		// the height of the area
		final float areaH = mArea.height();

		rect.left = 0;
		rect.top = 0;
		rect.right = mArea.width();
		rect.bottom = mArea.height();
		// only draw grid if it is activated
		if (mGraph_ShowGrid && mGridAxis == 1) {
			// calculate the height between to lines
			float Yvalue = (rect.height() / (mY1Axis.getLabelValues().size() - 1));
			// loop over the lines and draw them
			for (int i = 0; i < mY1Axis.getLabelValues().size(); i++) {
				// Lines run from the bottom (i = 0) upward. With 5 label values on a 200 px area
				// the step is 50 px, giving lines at 200, 150, 100, 50 and 0. The int cast snaps
				// each line to a whole pixel. At least two label values are needed to spread lines
				// over the height. A grid axis other than 1 or 2 draws no horizontal lines.
				canvas.drawLine(0, (int) (rect.height() - i * Yvalue), rect
						.width(), (int) (rect.height() - i * Yvalue),
						mPaintLines);
			}
		}

		// only draw grid if it is activated
		if (mGraph_ShowGrid && mGridAxis == 2) {
			// calculate the height between to lines
			float Yvalue = (rect.height() / (mY2Axis.getLabelValues().size() - 1));
			// loop over the lines and draw them
			for (int i = 0; i < mY2Axis.getLabelValues().size(); i++) {
				// Same as the left-axis grid, but spaced by the right axis's label count.
				canvas.drawLine(0, (int) (rect.height() - i * Yvalue), rect
						.width(), (int) (rect.height() - i * Yvalue),
						mPaintLines);
			}
		}
		// only draw grid if it is activated
		if (mChartType == DataPlot.ChartType.LINE && mGraph_ShowGrid) {
			// calculate the width between to lines
			float Xvalue = (rect.width() / (mXAxis.getLabelValues().size() - 1));
			// loop over the lines and draw them
			for (int i = 0; i < mXAxis.getLabelValues().size(); i++) {
				// Vertical grid lines only appear for LINE charts. The spacing rule is the same: 5
				// labels on 400 px give lines at 0, 100, 200, 300 and 400.
				canvas.drawLine((int) (i * Xvalue), 0, (int) (i * Xvalue),
						areaH, mPaintLines);
			}
		}

		// check if all is here and then draw the right series
		if (mSeries2 != null && mY1Axis != null && mY2Axis != null
				&& mXAxis != null) {
			// Lock the thread to prevent data changes while drawing
			synchronized (mSeries2) {
				// The right series is drawn before the left one, so the left series paints on top
				// of it. Only LINE is handled here; other chart types draw nothing for the right
				// series. Synchronizing on the series only excludes writers that lock the same
				// object.
				mPartIteratorRight = mSeries2.getPartIterator();

				// mx and tx map a data x to pixels as x = (value - min) * mx. With width 400, min
				// 10 and max 110, mx = 4 and tx = 40, so 35 maps to 100. The axis max must differ
				// from its min.
				mx = mArea.width()
						/ (mXAxis.getMaxLabelValue() - mXAxis
								.getMinLabelValue());
				tx = (mArea.width() * mXAxis.getMinLabelValue())
						/ (mXAxis.getMaxLabelValue() - mXAxis
								.getMinLabelValue());

				// my and ty scale y to the right axis's own height, not the graph's. Subtracting
				// from that height later flips the value so larger values sit higher. With height
				// 200, min 0 and max 50, a value of 10 lands at 200 - 40 = 160.
				my = (mY2Axis.getArea().height())
						/ (mY2Axis.getMaxLabelValue() - mY2Axis
								.getMinLabelValue());
				ty = (mY2Axis.getArea().height() * mY2Axis.getMinLabelValue())
						/ (mY2Axis.getMaxLabelValue() - mY2Axis
								.getMinLabelValue());

				switch (mChartType) {
				// draw a LINE chart
				case LINE:
					// loop over all parts
					while (mPartIteratorRight.hasNext()) {
						ISeriesPart part = mPartIteratorRight.next();

						// first is reset for every part, so each part becomes its own separate
						// line and fill.
						boolean first = true;
						mIteratorRight = part.getIterator();

						// Lock the thread to prevent data changes while
						// drawing
						synchronized (mIteratorRight) {
							// reset the path object
							mPathSeries.reset();
							// Both paths are shared fields, reset per part; each part is fully
							// drawn before the next part resets them.
							mPathSeriesFill.reset();

							// loop over all points and create the path
							while (mIteratorRight.hasNext()) {
								point = mIteratorRight.next();
								x = point.x * mx - tx;
								y = mY2Axis.getArea().height()
										- (point.y * my - ty);
								if (first) {
									first = false;
									x_prev = x;
									y_prev = y;
									mPathSeries.moveTo(x, y);
									// The fill starts on the graph bottom (areaH) under the first
									// point, so it encloses the region between the line and the
									// bottom.
									mPathSeriesFill.moveTo(x, areaH);
									mPathSeriesFill.lineTo(x, y);

								}
								// check if we have to draw the point
								// or if we are two close to prev point
								if ((Math.abs(x - x_prev) + Math.abs(y - y_prev)) > 10) {
									// A point is added only when it lies more than 10 px from the
									// last added point, measured as |dx| + |dy|. The first point
									// sets this reference and is never added a second time. From
									// (0, 0), the point (4, 5) is skipped and (6, 5) is kept.
									mPathSeries.lineTo(x, y);
									mPathSeriesFill.lineTo(x, y);
									x_prev = x;
									y_prev = y;
								}
							}
						}

						// x holds the last point read, even when thinning skipped it, so the fill
						// closes straight down from there to the bottom and back to its start.
						mPathSeriesFill.lineTo(x, areaH);
						mPathSeriesFill.close();

						// draw fill first, so that the border lays over
						canvas.drawPath(mPathSeriesFill, mSeries2FillPaint);
						// Shadow
						canvas.save();
						// The shadow is the same line drawn with the blurred paint, shifted 2 px
						// right and down. It is drawn after the fill and before the line, so the
						// line covers its own shadow.
						canvas.translate(2, 2);
						canvas.drawPath(mPathSeries, mSeriesShadowPaint);
						canvas.restore();
						// Path
						canvas.drawPath(mPathSeries, mSeries2Paint);

					}
					break;
				default:

				}
			}
		}

		// check if all is here and then draw the left series
		if (mSeries1 != null && mY1Axis != null && mY2Axis != null
				&& mXAxis != null) {
			// Lock the thread to prevent data changes while drawing
			synchronized (mSeries1) {
				// get the part iterator of the series
				mPartIteratorLeft = mSeries1.getPartIterator();

				// The scale fields are shared with the right series, so they are recomputed here
				// from the left axis.
				mx = mArea.width()
						/ (mXAxis.getMaxLabelValue() - mXAxis
								.getMinLabelValue());
				tx = (mArea.width() * mXAxis.getMinLabelValue())
						/ (mXAxis.getMaxLabelValue() - mXAxis
								.getMinLabelValue());
				// Left y values scale to the left axis's height.
				my = (mY1Axis.getArea().height())
						/ (mY1Axis.getMaxLabelValue() - mY1Axis
								.getMinLabelValue());
				ty = (mY1Axis.getArea().height() * mY1Axis.getMinLabelValue())
						/ (mY1Axis.getMaxLabelValue() - mY1Axis
								.getMinLabelValue());

				switch (mChartType) {
				// draw a LINE chart
				case LINE:
					// loop over all parts
					while (mPartIteratorLeft.hasNext()) {
						ISeriesPart part = mPartIteratorLeft.next();

						boolean first = true;
						mIteratorLeft = part.getIterator();

						// Lock the thread to prevent data changes while
						// drawing
						synchronized (mIteratorLeft) {
							// reset the path object
							mPathSeries.reset();
							mPathSeriesFill.reset();

							// loop over all points and create the path
							while (mIteratorLeft.hasNext()) {
								point = mIteratorLeft.next();
								x = point.x * mx - tx;
								y = mY1Axis.getArea().height()
										- (point.y * my - ty);
								if (first) {
									first = false;
									x_prev = x;
									y_prev = y;
									mPathSeries.moveTo(x, y);
									mPathSeriesFill.moveTo(x, areaH);
									mPathSeriesFill.lineTo(x, y);

								}
								// check if we have to draw the point
								// or if we are two close to prev point
								if ((Math.abs(x - x_prev) + Math.abs(y - y_prev)) > 10) {
									mPathSeries.lineTo(x, y);
									mPathSeriesFill.lineTo(x, y);
									x_prev = x;
									y_prev = y;
								}
							}
						}
						mPathSeriesFill.lineTo(x, areaH);
						mPathSeriesFill.close();

						// draw fill first, so that the border lays over
						canvas.drawPath(mPathSeriesFill, mSeries1FillPaint);
						// Shadow
						canvas.save();
						canvas.translate(2, 2);
						canvas.drawPath(mPathSeries, mSeriesShadowPaint);
						canvas.restore();
						// Path
						canvas.drawPath(mPathSeries, mSeries1Paint);

					}
					break;
				// draw a COLUMN chart
				case COLUMN:

					// calcuate the width from a column based on the number of
					// columns
					final float barw = mArea.width()
							/ (mXAxis.getLabelValues().size());
					// Bars are placed by order, not by point x: bar i is centered at (i + 0.5) *
					// barw, and factor 0.9 leaves a 10% gap. With 400 px and 4 bottom labels, barw
					// = 100 and bar 1 spans 105 to 195.
					final float factor = 0.9f;
					while (mPartIteratorLeft.hasNext()) {
						ISeriesPart part = mPartIteratorLeft.next();

						boolean first = true;
						mIteratorLeft = part.getIterator();
						// Lock the thread to prevent data changes while
						// drawing
						synchronized (mIteratorLeft) {
							// bar index
							int i = 0;
							// loop over all points and create the path
							while (mIteratorLeft.hasNext()) {
								point = mIteratorLeft.next();

								x = 0.5f * barw + i * barw;
								y = mY1Axis.getArea().height()
										- (point.y * my - ty);
								if (first) {
									x_prev = x;
									y_prev = y;
									first = false;
								}

								// draw the filled bar
								canvas.drawRect(
										x - (factor * barw) / 2,
										y,
										x + (factor * barw) / 2,
										areaH,
										mSeries1FillPaint);

								// Shadow
								canvas.save();
								// The shadow uses the stroke shadow paint, so only the bar outline
								// is shadowed. It is drawn between the fill and the border.
								canvas.translate(2, 2);
								canvas.drawRect(x - (factor * barw) / 2, y,
										x + (factor * barw) / 2,
										areaH,
										mSeriesShadowPaint);
								canvas.restore();

								// draw the border around the bar
								canvas.drawRect(
										x - (factor * barw) / 2,
										y,
										x + (factor * barw) / 2,
										areaH,
										mSeries1Paint);

								// save the current point as next old point
								x_prev = x;
								y_prev = y;

								// only write the label if the number not zero
								if (point.y != 0) {
									// shall I use a format ?
									if (mFormatter != null) {
										label = mFormatter.Format(point.y);
									} else {
										label = Float.toString(point.y);
									}

									// messure the text width
									final float textwidth = mTextPaint
											.measureText(label);

									// Zero values get no label. save/restore brackets the
									// translate and rotate, so the next bar starts from the
									// unrotated canvas.
									canvas.save();
									// only write if we have place
									if (textwidth < areaH / 2) {
										// location from the text
										// (bar position, and middle of height)
										canvas.translate(x, y);
										// After rotate(-90), positive text x points up on screen
										// and negative points down. A bar whose top lies in the
										// upper half (y < areaH / 2) gets its label ending half a
										// text size below its top, running inside the bar.
										// Otherwise the label starts half a text size above the
										// top. The y offset of half a text size roughly centers
										// the glyphs on the bar.
										canvas.rotate(-90);
										if (y < areaH / 2) {
											// draw the label outside
											canvas.drawText(
													label,
													-textwidth
															- (mTextPaint
																	.getTextSize() / 2),
													mTextPaint.getTextSize()
															/ (float) 2,
													mTextPaint);
										} else {
											// draw the label in the bar
											canvas.drawText(label,
													mTextPaint.getTextSize()
															/ (float) 2, 0,
													mTextPaint);
										}
									} else {
										// location from the text
										// (bar position, and middle of height)
										canvas.translate(x, areaH);
										// A label at least half the area height long starts half a
										// text size above the graph bottom instead of at the bar
										// top.
										canvas.rotate(-90);
										// draw the label in the bar
										canvas.drawText(label,
												mTextPaint.getTextSize()
														/ (float) 2, 0,
												mTextPaint);
									}
									// restore the rotation
									canvas.restore();
								}

								// next bar
								i++;
							}
						}
					}
					break;

				// draw a special event selector
				case EVENTSELECTOR:
					// draw the current selection
					// loop over all parts
					while (mPartIteratorLeft.hasNext()) {
						ISeriesPart part = mPartIteratorLeft.next();

						boolean first = true;
						mIteratorLeft = part.getIterator();

						// Lock the thread to prevent data changes while
						// drawing
						synchronized (mIteratorLeft) {
							// loop over all points and create the path
							while (mIteratorLeft.hasNext()) {
								point = mIteratorLeft.next();
								x = point.x * mx - tx;
								y = point.y;
								if (first) {
									first = false;
									x_prev = x;
									y_prev = y;

								}
								// the y value holds the color of the event line
								mSeries1Paint.setColor((int) y);
								canvas.drawLine(x, areaH, x, 0,
										mSeries1Paint);
								x_prev = x;
								y_prev = y;
							}
						}
					}
				}
			}
		}
		canvas.restore();
	}
}
