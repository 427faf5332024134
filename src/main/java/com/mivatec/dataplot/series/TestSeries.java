/*
 * Draws a three-column series as a line with a filled area beneath it and a shadow offset by 2
 * pixels, taking x from column mes1 and y from column mes2. addData copies each point into a new
 * array before queuing it in Series. draw walks the cached points, clips the line at both view
 * edges and builds the line and fill paths together. Both axes take their extremes from the shared
 * per-column minimum and maximum, and the spline and axis overrides draw nothing.
 */
package com.mivatec.dataplot.series;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.DisplayMetrics;

import com.mivatec.dataplot.axis.BottomAxisV2;
import com.mivatec.dataplot.axis.IAxisLabelFormatter;

/**
 * Simple test series drawn as a filled line graph with a shadow.
 */
public class TestSeries extends Series
{
	
	/**
	 * Each point carries three values, which sets the column count for Series.
	 */
	private static final int DATAARRAYWIDTH = 3;

	public static enum Data {TESTDATA};
	public String mTextNo;
	
	private String[] mNames;
	public float mTextSize = 9f;
	private Path mPathSeriesFill;
	private Path mPathSeries;
	
	
	public TestSeries(Context context)
	{
		super(DATAARRAYWIDTH);
		mPathSeriesFill = new Path();
		mPathSeries = new Path();

		// Names are indexed by column; index 0 stays null.
		mNames  = new String[DATAARRAYWIDTH];
		mNames[1] = "Y1";
		mNames[2] = "Y2";
		mTextNo = "No Data ";

		if (context != null)
		{
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			// Scales from density-independent units to pixels, so 9 becomes 18 on a density-2
			// screen.
			mTextSize *= metrics.density;
		}
	}


	/**
	 * Working state that draw carries from one cached point to the next.
	 */
	float x;
	float xPrev;
	float y;
	float yPrev;
	private int seg;
	private int segPrev;
	
	@Override
	public void draw(Canvas canvas, RectF contRect, float minx, float maxx, float miny, float maxy, Paint paint, Paint paintFill, Paint paintShadow, int mes1, int mes2, int mash)
	{
	
		String logString = "rect:" + contRect.toShortString() + " xmin=" + minx + " xmax=" + maxx + " ymin=" + miny + " ymax=" + maxy;
		// A zero-width range cannot be scaled, so a "No Data" message is drawn instead; mash 0
		// places it at the top left, and any other value right-aligns it with a margin of
		// mTextSize.
		if ((minx == maxx) || (miny == maxy))
		{
			paint.setTextSize(mTextSize);
			paint.setStyle(Paint.Style.FILL);
			if (mash == 0)
			{
				canvas.drawText(mTextNo+mNames[mes2], mTextSize, mTextSize, paint);
			}
			else
			{
				float nameSize = paint.measureText(mTextNo+mNames[mes2]);
				canvas.drawText(mTextNo+mNames[mes2], contRect.width() - nameSize - mTextSize, mTextSize, paint);
			}
			paint.setStyle(Paint.Style.STROKE);
			return;
		}
		
		// Equivalent to x = (v - minx) * width / (maxx - minx), relative to the canvas origin;
		// with width 200, minx 10 and maxx 20, v 15 maps to 300 - 200 = 100.
		float xScale = contRect.width()/(maxx-minx);
		float yScale = contRect.height()/(maxy-miny);
		float xShift = contRect.width()*minx/(maxx-minx);
		float yShift = contRect.height()*miny/(maxy-miny);

		// start: no path begun yet, state: last point was left of the visible area
		int start = 1;
		int state = 0;
		segPrev = -1;
		mPathSeries.reset();
		mPathSeriesFill.reset();

		// The cache's monitor is held for the whole walk and the final drawing.
		synchronized (mCachedData)
		{
			for (int i=0; i<mCachedData.size(); i++)
			{
				double[] dataPoint = mCachedData.get(i);
				if (dataPoint == null)
				{
					continue;
				}
				seg = 1;
				x = (float) dataPoint[mes1] * xScale - xShift;
				y = contRect.height() - ((float) dataPoint[mes2] * yScale - yShift);
				

				// A point left of the view is only remembered, so the next visible point can
				// interpolate the line's entry at x = 0.
				if (x < 0)
				{
					xPrev = x;
					yPrev = y;
					segPrev = seg;
					state = 1;
					continue;
				}
				else if (x > contRect.width())
				{
					// Nothing visible has started the path yet, so the line begins at the
					// off-screen left point and crosses the whole view.
					if ((start == 1) && (state == 1))
					{
						mPathSeries.reset();
						mPathSeriesFill.reset();
						mPathSeries.moveTo(xPrev, yPrev);
						mPathSeriesFill.moveTo(0, contRect.height());
						mPathSeriesFill.lineTo(0, yPrev);
						mPathSeriesFill.lineTo(xPrev, yPrev);
					}
					if (segPrev == seg )
					{
						// Clips at the right edge: moving back dx along slope m gives the line's
						// height at x = width, and that edge becomes the last drawn point.
						float m = ((y-yPrev)/(x-xPrev));
						float dx = x - contRect.width();
						float dy = m*dx;
						mPathSeries.lineTo(contRect.width(), y-dy);
						mPathSeriesFill.lineTo(contRect.width(), y-dy);
						yPrev = y-dy;
						xPrev = contRect.width();
					}

					// Points after the first one beyond the right edge are not drawn.
					break; // for schleife
				}
				else
				{
					if (start == 1)
					{
						mPathSeries.reset();
						mPathSeriesFill.reset();
						if ((state == 1) && (segPrev == seg))
						{
							// Intercept at x = 0 of the line from the off-screen point: previous
							// (-10,50) and current (10,30) give m = -1 and yNull = 10 + 30 = 40.
							float m = ((y-yPrev)/(x-xPrev));
							float yNull = -m*x + y;
							mPathSeries.moveTo(0, yNull);
							mPathSeries.lineTo(x, y);

							mPathSeriesFill.moveTo(0, contRect.height());
							mPathSeriesFill.lineTo(0, yNull);
							mPathSeriesFill.lineTo(x, y); 
							state = 0;
						}
						else
						{
							mPathSeries.moveTo(x, y);
							mPathSeriesFill.moveTo(x, contRect.height());
							mPathSeriesFill.lineTo(x, y);

						}
						xPrev = x;
						yPrev = y;
						start = 0;
					}
					else
					{
						if (segPrev != seg)
						{
							mPathSeriesFill.lineTo(xPrev, contRect.height());
							mPathSeriesFill.close();
							draw(canvas, paintFill, paintShadow, paint);
							mPathSeries.reset();
							mPathSeriesFill.reset();
							mPathSeries.moveTo(x, y);
							mPathSeriesFill.moveTo(x, contRect.height());
							mPathSeriesFill.lineTo(x, y);
						}
						else
						{
							// Points within 5 pixels of Manhattan distance are dropped; because
							// xPrev is not updated for them, the distance is measured from the
							// last point actually drawn.
							float dx = Math.abs(x - xPrev);
							float dy = Math.abs(y - yPrev);
							// skip points too close to the last drawn one
							if ((dx + dy) <= 5)
						    {
								continue;
						    }
							mPathSeries.lineTo(x, y);
							mPathSeriesFill.lineTo(x, y);
						}
						xPrev = x;
						yPrev = y;
					}
				}
				segPrev = seg;
			}
			

			// Empty when no point fell inside the view.
			if (mPathSeries.isEmpty())
			{
				return;
			}

			// Drops the fill to the baseline under the last drawn x so the closed area sits on the
			// bottom edge.
			mPathSeriesFill.lineTo(xPrev, contRect.height()); 
			mPathSeriesFill.close();
			canvas.drawPath(mPathSeriesFill, paintFill);
			canvas.save();
			// The shadow is the line shifted 2 pixels right and down, drawn before the line so the
			// line stays on top.
			canvas.translate(2.0f, 2.0f);
			canvas.drawPath(mPathSeries, paintShadow);
			canvas.restore();
			canvas.drawPath(mPathSeries, paint);
		}
	}

	/**
	 * Paints the current fill, shadow and line in the same order as the end of the main draw.
	 */
	private void draw(Canvas canvas, Paint paintFill, Paint paintShadow, Paint paint)
	{
		canvas.drawPath(mPathSeriesFill, paintFill);
		canvas.save();
		canvas.translate(2.0f, 2.0f);
		canvas.drawPath(mPathSeries, paintShadow);
		canvas.restore();
		canvas.drawPath(mPathSeries, paint);
		
	}

	@Override
	public String getName(int number)
	{
		return mNames[number];
	}

	@Override
	public String getUnit(int curve)
	{
		// Same unit for every column.
		return "bpm";
	}

	@Override
	public float getxMin(int curve)
	{
		// The x and y extremes both come from the given column index.
		return (float) super.getMin(curve);
	}

	@Override
	public float getxMax(int curve)
	{
		return (float) super.getMax(curve);
	}

	@Override
	public float getyMin(int number)
	{
		return (float) super.getMin(number);
	}

	@Override
	public float getyMax(int number)
	{
		return (float) super.getMax(number);
	}

	@Override
	public void draw(Canvas canvas, RectF rect, float xUnit, float minx, IAxisLabelFormatter labelFormatter)
	{
		
	}

	@Override
	protected void buildSplinDataArrays()
	{
	}

	@Override
	public void draw(Canvas canvas, RectF contRect, float minx, float maxx, float miny, float maxy, BottomAxisV2 axisX, float[] axisY, float strokeWidth, boolean labels, boolean axis, boolean ticks, boolean grid, boolean pause)
	{
	}

	@Override
	public float getMinViewportWidth(int curve)
	{
		// Column 0 gets a minimum viewport width of 60 and every other column gets 1.
		if (curve == 0)
		{
			return 60f;
		}
		else
		{
			return 1f;
		}
	}

	@Override
	public int getGraphType()
	{
		return 0;
	}
	
	@Override
	public void addData(double[] data)
	{
		{
			// Copies the first three values so later changes to the caller's array do not alter
			// queued points; an array shorter than three throws ArrayIndexOutOfBoundsException.
			super.addData(new double[] {data[0], data[1], data[2]});
		}
	}

}
