/*
 * Draws the plot area of a chart: background bands, horizontal and vertical grid lines, goal lines
 * and then the data series, in that order so later layers paint over earlier ones. The owner wires
 * it up through the setters (axes, series with their base and number, band and goal-line lists,
 * colours and widths) before draw runs. On every call, draw reads the axes' label values and
 * min/max and maps values to pixels in coordinates local to the area. The paints are built once in
 * the constructor and shared by all draws, so a setter takes effect on the next draw.
 */
package com.mivatec.dataplot.axis;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.BlurMaskFilter.Blur;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.mivatec.dataplot.ChartType;
import com.mivatec.dataplot.series.Series;

import java.util.ArrayList;
import java.util.Iterator;

public class Graph extends Area {

	protected int mDataBase1;
    protected int mDataBase2;
	protected int mDataNumber1;
    protected int mDataNumber2;

    /**
     * Series 2 is scaled against the right axis and series 1 against the left; either may stay
     * null and is then skipped.
     */
    private Series mSeries1;
    private Series mSeries2;
	private ArrayList<Interval> mIntervalList;
	private ArrayList<GoalLine> mLinesList;
	private BottomAxis mXAxis;
	private LeftAxis mY1Axis;
	private RightAxis mY2Axis;

	/**
	 * Reused for every band: left and right are set once per draw to the full width, and only top
	 * and bottom change per band.
	 */
	private RectF mIntervalRect = new RectF();

	private boolean mGraph_ShowGrid = true;

    /**
     * Picks the Y axis whose labels set the horizontal grid: 1 for the left axis, or 2 for the
     * right (line and dashboard only); any other value draws no horizontal grid.
     */
    private int mGridAxis = 1;
    
    private Paint mSeries1Paint;
    private Paint mSeries2Paint;
    private Paint mSeriesShadowPaint;
    private Paint mSeries1FillPaint;
    private Paint mSeries2FillPaint;

	private Paint mPaintLines;
	private Paint mIntervalPaint;
	private Paint mGoalLinePaint;

	PointF point;
	Path mPathSeries = new Path();
	Path mPathSeriesFill = new Path();

    String s = "";
    int i;
    float x, x_prev;
    float y, y_prev;
    private RectF r = new RectF();

    float mx, my;
    float tx, ty;
    int p;
    
	public Graph(Context context) {
		super(context);
		mSeries1Paint = new Paint();
        mSeries2Paint = new Paint();
        mSeries1FillPaint = new Paint();
        mSeries2FillPaint = new Paint();
        mSeriesShadowPaint = new Paint();

        mSeries1Paint.setAntiAlias(true);
        mSeries2Paint.setAntiAlias(true);
        mSeries1FillPaint.setAntiAlias(true);
        mSeries2FillPaint.setAntiAlias(true);
        mSeriesShadowPaint.setAntiAlias(true);

        mSeries1Paint.setColor(Color.argb(255, 255, 71, 13));
        mSeries2Paint.setColor(Color.argb(255, 74, 126, 187));
        // Fill paints reuse the line colours at alpha 100 of 255, so areas under the series stay
        // translucent.
        mSeries1FillPaint.setColor(Color.argb(100, 255, 71, 13));
        mSeries2FillPaint.setColor(Color.argb(100, 74, 126, 187));
        mSeriesShadowPaint.setColor(Color.argb(200, 0, 0, 0));

        mSeries1Paint.setStrokeWidth(3);
        mSeries2Paint.setStrokeWidth(3);
        mSeriesShadowPaint.setStrokeWidth(3);

        mSeries1Paint.setStyle(Style.STROKE);
        mSeries2Paint.setStyle(Style.STROKE);
        mSeries1FillPaint.setStyle(Style.FILL);
        mSeries2FillPaint.setStyle(Style.FILL);
        mSeriesShadowPaint.setStyle(Style.STROKE);
        // The shadow is a blurred stroke (radius 18) in translucent black, handed to each
        // line-chart series draw call.
        mSeriesShadowPaint.setMaskFilter(new BlurMaskFilter(18, Blur.NORMAL));

		mPaintLines = new Paint();
		mPaintLines.setColor(Color.LTGRAY);
		mPaintLines.setAntiAlias(true);
		mPaintLines.setStrokeWidth(1);

		// Replaces the inherited text paint with a light gray one.
		mTextPaint = new Paint();
		mTextPaint.setColor(Color.LTGRAY);
		mTextPaint.setAntiAlias(true);
		mTextPaint.setStrokeWidth(1);

		mIntervalPaint = new Paint();
		mIntervalPaint.setStyle(Style.FILL);

		// Goal lines get their colour per line at draw time; their width stays 0, which Android
		// draws as a one-pixel hairline, until setSeriesLineWidth sets it.
		mGoalLinePaint = new Paint();
		mGoalLinePaint.setStyle(Style.STROKE);

	}

	public void setShowGrid(boolean show) {
		mGraph_ShowGrid = show;
	}

	public void setSeries1LineColor(int color) {
		mSeries1Paint.setColor(color);
	}

	public void setSeries2LineColor(int color) {
		mSeries2Paint.setColor(color);
	}

	public void setSeries1FillColor(int color) {
		mSeries1FillPaint.setColor(color);
	}

	public void setSeries2FillColor(int color) {
		mSeries2FillPaint.setColor(color);
	}
	
	public void setShadowColor(int color) {
		mSeriesShadowPaint.setColor(color);
	}

	public void setGridColor(int color) {
		mPaintLines.setColor(color);
	}

	public void setGridLineWidth(float Width) {
		mPaintLines.setStrokeWidth(Width);
	}

	/**
	 * Also sets the goal-line width, so goal lines follow the series stroke.
	 */
	public void setSeriesLineWidth(float Width) {
		mSeries1Paint.setStrokeWidth(Width);
		mSeries2Paint.setStrokeWidth(Width);
		mGoalLinePaint.setStrokeWidth(Width);
	}

	public void setShadowLineWidth(float width) {
		mSeriesShadowPaint.setStrokeWidth(width);
	}

    /**
     * base and number are not used here; in the line and dashboard modes draw forwards them
     * unchanged to Series.draw.
     */
    public void setSeries1(Series series, int base, int number) {
        mSeries1 = series;
        this.mDataBase1 = base;
        this.mDataNumber1 = number;

    }
    
	public void setSeries2(Series series, int base, int number) {
		mSeries2 = series;
		this.mDataBase2 = base;
		this.mDataNumber2 = number;

	}

	public void setLeftAxis(LeftAxis axis) {
		mY1Axis = axis;
	}

	public void setRightAxis(RightAxis axis) {
		mY2Axis = axis;
	}

	public void setBottomAxis(BottomAxis axis) {
		mXAxis = axis;
	}

	public void setGridAxis(int gridAxis) {
		mGridAxis = gridAxis;
	}

	/**
	 * The list is held by reference, so changes the caller makes to it show on the next draw.
	 */
	public void setIntervalList(ArrayList<Interval> intervalList) {
		mIntervalList = intervalList;
	}

	public void setLinesList(ArrayList<GoalLine> linesList) {
		mLinesList = linesList;
	}

	/**
	 * All coordinates are local to mArea
	 */
	@Override
	public void draw(Canvas canvas) {
		// Clip, then translate, so all drawing uses area-local coordinates and stays inside the
		// area; the matching restore at the end undoes both.
		canvas.save();
		canvas.clipRect(mArea);
		canvas.translate(mArea.left, mArea.top);

        float areaHeight = mArea.height();

        int i;
		float intervalYStart;
		float intervalYHeight;

		float pixelsPerUnit;
		float gridCoord;
		// Relative coords in area
		
		r.left = 0;
		r.top = 0;
		r.right = mArea.width();
		r.bottom = mArea.height();

		// Draw intervals
		if (mIntervalList != null) {
            Iterator<Interval> iterator = mIntervalList.iterator();

			mIntervalRect.left = r.left;
			mIntervalRect.right = r.right;

			// Bands need the left axis range; with no left axis, or a zero or negative range, no
			// band is drawn, which also keeps the division below from using zero.
			if(mY1Axis != null) {
	            float maxL = mY1Axis.getMaxLabelValue();
	            float minL = mY1Axis.getMinLabelValue();
	            float rangeL = maxL - minL;
	            
	            if(rangeL > 0) {
    				while (iterator.hasNext()) {
    					Interval interval = iterator.next();
    					
    					mIntervalPaint.setColor(interval.color);
    					
    					// Draw intervals
    					pixelsPerUnit = (r.top - r.bottom) / rangeL;
    					
    					intervalYStart = (pixelsPerUnit * minL);
    
    					// pixelsPerUnit is negative because screen y grows downward, and here
    					// intervalYStart becomes the y where the value 0 would sit. With height
    					// 100 and an axis from 10 to 60, pixelsPerUnit is -2 and this gives 120; a
    					// band from 20 to 30 then gets top 120 - 60 = 60 and bottom 120 - 40 = 80.
    					intervalYStart = r.bottom - intervalYStart;
    					intervalYHeight = pixelsPerUnit * interval.max;
    					intervalYHeight += intervalYStart;
    					intervalYStart += pixelsPerUnit * interval.min;
    					// intervalYHeight holds the y of the band's max, not a height; it becomes
    					// the top because larger values sit higher.
    					mIntervalRect.top = intervalYHeight;
    					mIntervalRect.bottom = intervalYStart;
    
    					canvas.drawRect(mIntervalRect, mIntervalPaint);
    				}
            	}
			}
		}

		// Z-Order
		if (mChartType == ChartType.LINE
				|| mChartType == ChartType.DASHBOARD) {
            if(mY1Axis != null) {
				if (mGraph_ShowGrid && mGridAxis == 1) {
					// Lines are spaced height/(count-1) and run from the bottom up; with height
					// 200 and 5 labels they sit at 200, 150, 100, 50 and 0. The (int) cast snaps
					// each line to a whole pixel.
					float pixelsPerUnit1 = r.height()
				                / (mY1Axis.getLabelValues().size() - 1.0f);

					for (i = 0; i < mY1Axis.getLabelValues().size(); i++) {
						gridCoord = (float) ((r.height()) - (i * pixelsPerUnit1));
						gridCoord = (int) (gridCoord);
						canvas.drawLine(0, gridCoord, r.width(), gridCoord,
								mPaintLines);
					}
				}
            }
            
            // The right-axis grid uses the same spacing, taken from the right axis's label count.
            if(mY2Axis != null) {
				if (mGraph_ShowGrid && mGridAxis == 2) {
					float pixelsPerUnit2 = r.height()
                            / (mY2Axis.getLabelValues().size() - 1.0f);

					for (i = 0; i < mY2Axis.getLabelValues().size(); i++) {
						gridCoord = (float) ((r.height()) - (i * pixelsPerUnit2));
						gridCoord = (int) (gridCoord);
						canvas.drawLine(0, gridCoord, r.width(), gridCoord,
								mPaintLines);
					}
				}
            }
		} else if (mChartType == ChartType.COLUMN) {
            // Column charts draw only the left-axis grid and no vertical grid.
            if(mY1Axis != null) {
				if (mGraph_ShowGrid && mGridAxis == 1) {
					float pixelsPerUnit1 = r.height()
						                / (mY1Axis.getLabelValues().size() - 1.0f);
		
					for (i = 0; i < mY1Axis.getLabelValues().size(); i++) {
						gridCoord = (float) ((r.height()) - (i * pixelsPerUnit1));
						gridCoord = (int) (gridCoord);
						canvas.drawLine(0, gridCoord, r.width(), gridCoord,
				                mPaintLines);
					}
				}
            }
		}

        // Vertical grid for line and dashboard charts only: one line per X label, spaced
        // width/(count-1) from the left edge.
        if (mXAxis != null) {

            if(mChartType == ChartType.LINE
                    || mChartType == ChartType.DASHBOARD) {

                if(mGraph_ShowGrid) {
                    pixelsPerUnit = r.width()
                            / (mXAxis.getLabelValues().size() - 1.0f);
                    for (i = 0; i < mXAxis.getLabelValues().size(); i++) {
                        gridCoord = (float) ((i * pixelsPerUnit));
                        gridCoord = (int) (gridCoord);
                        canvas.drawLine(gridCoord, 0, gridCoord, areaHeight, mPaintLines);
                    }
                }
            }
        }
		
		if (mLinesList != null) {
            Iterator<GoalLine> iterator = mLinesList.iterator();
            float maxL;
            float minL;
            float rangeL;

            // Goal lines use the same value-to-pixel mapping as the bands; with height 100 and an
            // axis from 0 to 50, a goal at 25 lands at y 50.
            if(mY1Axis != null) {
        		maxL = mY1Axis.getMaxLabelValue();
        		minL = mY1Axis.getMinLabelValue();
        		rangeL = maxL - minL;
        		if(rangeL > 0) {
    				while (iterator.hasNext()) {
    					GoalLine line = iterator.next();
    
    					mGoalLinePaint.setColor(line.color);
    
    					// Draw goal lines
    					pixelsPerUnit = (r.top - r.bottom) / rangeL;
    					intervalYStart = (pixelsPerUnit * minL);
    					intervalYStart = r.bottom - intervalYStart;
    					intervalYStart += pixelsPerUnit * line.val;
    
    					canvas.drawLine(r.left, intervalYStart, r.right,
    							intervalYStart, mGoalLinePaint);
    
    				}
            	}
            }
		}

        // Series are drawn last so they sit above the bands, grid and goal lines.
        if(mChartType == ChartType.LINE || mChartType == ChartType.DASHBOARD) {
            if (mY1Axis != null) {

                {

                    // With both Y axes present, series 2 is drawn first against the right axis
                    // range so that series 1 paints over it; the last argument is 1 for series 2
                    // and 0 for series 1.
                    if (mSeries2 != null && mY1Axis != null && mY2Axis != null && mXAxis != null) {
                        mSeries2.draw(canvas, r, mXAxis.getMinLabelValue(), mXAxis
                                        .getMaxLabelValue(), mY2Axis
                                        .getMinLabelValue(), mY2Axis
                                        .getMaxLabelValue(), mSeries2Paint,
                                mSeries2FillPaint, mSeriesShadowPaint, mDataBase2,
                                mDataNumber2, 1);
                    }
                    if (mSeries1 != null && mY1Axis != null && mY2Axis != null && mXAxis != null) {
                        mSeries1.draw(canvas, r, mXAxis
                                        .getMinLabelValue(), mXAxis
                                        .getMaxLabelValue(), mY1Axis
                                        .getMinLabelValue(), mY1Axis
                                        .getMaxLabelValue(), mSeries1Paint,
                                mSeries1FillPaint, mSeriesShadowPaint, mDataBase1,
                                mDataNumber1, 0);
                    }

                    // With no right axis, series 1 is drawn alone against the left axis; this and
                    // the branch above test mY2Axis oppositely, so at most one of them draws
                    // series 1.
                    if (mSeries1 != null && mY1Axis != null && mY2Axis == null) {
                        if (mXAxis != null) {
                            mSeries1.draw(canvas, r,
                                    mXAxis.getMinLabelValue(), mXAxis
                                            .getMaxLabelValue(), mY1Axis
                                            .getMinLabelValue(), mY1Axis
                                            .getMaxLabelValue(), mSeries1Paint,
                                    mSeries1FillPaint, mSeriesShadowPaint, mDataBase1,
                                    mDataNumber1, 0);
                        }
                    }

                }
            }

        } else if(mChartType == ChartType.COLUMN) {
            if (mSeries1 != null ) {
                if(mY1Axis != null) {
                    // Column mode passes only the left axis range and the label formatter; no X
                    // range, paints, base or number are given.
                    mSeries1.draw(canvas, r, mY1Axis.getMinLabelValue(), mY1Axis.getMaxLabelValue(), mFormatter);
                }
            }
        }

        canvas.restore();
	}

    public void setShowShadow(boolean mShowShadow) {
        //not needed
    }

    /**
     * Graph reports zero size and zero overflow on every side, so it adds no extent of its own and
     * draws into whatever mArea holds.
     */
    @Override
    public float getHeight() {
        return 0;
    }

    @Override
    public float getOverflowBottom() {
        return 0;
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
    public float getWidth() {
        return 0;
    }
}
