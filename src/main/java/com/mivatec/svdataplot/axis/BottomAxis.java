/*
 * Lays out and draws a chart's horizontal axis along the top edge of its area: the axis line, tick
 * marks and x labels. In LINE mode the tick values come from the AxisCalculator, either fitted to
 * the x range of the one or two series (auto mode) or split evenly across a viewport that the zoom
 * and shift methods move in data units. In COLUMN mode the labels are the x values copied from the
 * first series by setSeries1, so setChartType(COLUMN) must be called before setSeries1. getHeight
 * and getOverflowLeft measure the labels for layout, and draw recomputes the values before
 * painting them.
 */
package com.mivatec.svdataplot.axis;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import com.mivatec.svdataplot.DataPlot;
import com.mivatec.svdataplot.series.ISeries;
import com.mivatec.svdataplot.series.ISeriesPart;
import com.mivatec.svdataplot.series.Series;

import java.util.ArrayList;
import java.util.Iterator;

public class BottomAxis extends Area {    
    /**
     * When only one series is set, the layout methods measure the values from the last draw,
     * because calculateAxis recomputes only when both series are set.
     */
    private ISeries mSeries1; // first series of points
    private ISeries mSeries2; // second series of points
    private float mLableAngle = 0; // angle of the lables
    private boolean mAxisAuto = true; // axis is calculated depending on the points
    /**
     * Visible x range in data units; used only once mAxisAuto is false, after setViewPort has set
     * it from the auto labels.
     */
    private float mViewPortMin;
    private float mViewPortMax;
	private AxisCalculator mAxCalc = new AxisCalculator(); // calculates the axis 
    
	public BottomAxis(Context context) {
		super(context);
	}

	@Override
	public float getOverflowTop()
	{
		return 0;
	}
	
	@Override
	public float getOverflowBottom()
	{
		return 0;
	}
	
	@Override
	public float getOverflowLeft()
	{
		// Recomputes the values only for two LINE series; otherwise the values from the last draw
		// or from setSeries1 are measured.
		calculateAxis();
		float overflowleft = 0; 
		switch (mChartType)
		{
			case LINE :
				// Only LINE labels are centred on the first tick at x 0; COLUMN labels sit half a
				// cell to the right, so they never stick out.
				if (mAxCalc.getAxisValues().size() > 1)
				{
					float y0 = mTextPaint.getTextSize();
					float x0 = 0;
					if( mFormatter != null )
						x0 = mTextPaint.measureText(mFormatter.Format(mAxCalc.getAxisValues().get(0)));
					else
						x0 = mTextPaint.measureText(Float.toString(mAxCalc.getAxisValues().get(0)));
					if (mLableAngle == 0)
					{
						// An unrotated label is centred on its tick, so half its width lies left
						// of the axis start. A 60 px label gives 30.
						overflowleft = x0 / 2;
					}
					else
					{					
						if (mLableAngle <= -90 || mLableAngle >= 90)
						{
							overflowleft = x0 * (float) Math.cos(mLableAngle/180*Math.PI); 
						}
						else
						{
							// Rotated labels end at the tick, so the label's horizontal projection
							// plus half the text height turned by the angle lies to the left.
							overflowleft = x0 * (float) Math.cos(mLableAngle/180*Math.PI) + (y0/2) * (float) Math.sin(mLableAngle/180*Math.PI);
						}					
					}
				}
				break;
			case COLUMN : break;			
		}
		return overflowleft;
	}

	@Override
	public float getOverflowRight() 
	{
		return 0;		
	}
	
    /*
	 * set angle for the labels
	 */
	public void setTextAngle(int angle)
	{
		mLableAngle = angle;
	}	
	
	/*
	 * set the points of the first layer
	 */
	public void setSeries1( Series points )
	{
		mSeries1 = points;
		// In COLUMN mode each x value of every part of the series becomes one label, in order.
		// draw never recalculates them for columns.
		if(mSeries1 != null && mChartType == DataPlot.ChartType.COLUMN) // drawing column chart, the lables come from the points!, no auto
		{
			//copy the points to the axis value array
			ArrayList<Float> values = new ArrayList<Float>();			
		
			Iterator<ISeriesPart> it = mSeries1.getPartIterator();
			while (it.hasNext()) 
			{			
				Iterator<PointF> jt = it.next().getIterator();
				while (jt.hasNext())
					values.add(jt.next().x);
			}			
			mAxCalc.setAxisValues(values);
		}
		else
			mAxisAuto = true;
	}
	
	/*
	 * set the points of the second layer
	 */
	public void setSeries2( Series points )
	{
		mSeries2 = points;
		mAxisAuto = true;
	}
	
	/*
	 * shows all data (center fit)
	 */
	public void centerFit()
	{
		mAxisAuto = true;
	}
	
	/*
	 * zoom in 
	 */
	public void zoomIn()
	{
		// Passes pixel positions inside the area, the middle half, so setViewPort narrows the
		// range around its centre. Width 400 gives 100 and 300.
		setViewPort(mArea.width()*.25f,mArea.width()*.75f);
	}
	
	/*
	 * zoom out
	 */
	public void zoomOut()
	{
		// Extends the range by half its span on both sides. Width 400 gives -200 and 600; with a
		// viewport of 0 to 100 this asks for -50 to 150.
		setViewPort(-mArea.width()*.5f,mArea.width()*1.5f);
	}
	
	/*
	 * shift left
	 */
	public void shiftLeft()
	{
		// The negative shift is subtracted in shiftViewPort, so both bounds grow by half the
		// visible span. With a viewport of 0 to 100 it becomes 50 to 150.
		shiftViewPort(-mArea.width() * 0.5f);
	}
	
	/*
	 * shift right
	 */
	public void shiftRight()
	{
		shiftViewPort(mArea.width() * 0.5f);
	}
	
	/**
	 * Converts pixel positions in the area into data values. In auto mode the current label range
	 * is the base and the axis switches to a fixed viewport from then on.
	 */
	public void setViewPort( float newstart, float newend )
	{
		if (!mAxisAuto )
		{
			// Data units per pixel. A viewport of 0 to 100 on 400 px gives 0.25, so zoomIn's 100
			// and 300 become 25 and 75.
			float factor = (mViewPortMax - mViewPortMin) / mArea.width();
			float new_min_value = mViewPortMin + factor * newstart;
			float new_max_value = mViewPortMin + factor * newend;
			// If the window ends up left of the data, it is pinned to the data minimum and its
			// span is kept; the next branch pins the right end to the data maximum.
			if (new_min_value < getXMin(0) && new_max_value < getXMax(0)) // check if the new start is above leftside of data
			{
				// i assume new_max_value < getXMax(0), otherwise -50% zoom occured
				mViewPortMin = getXMin(0);
				mViewPortMax =  mViewPortMin + (new_max_value - new_min_value);
			}
			else if  (new_min_value > getXMin(0) && new_max_value > getXMax(0)) // max value to much
			{
				// i assume new_min_value > getXMin(0), otherwise -50% zoom occured
				mViewPortMax = getXMax(0);
				mViewPortMin = mViewPortMax - (new_max_value - new_min_value);
			}
			else
			{
				mViewPortMin = new_min_value;
				mViewPortMax = new_max_value;
			}
		}
		else
		{
			// Uses the first and last label, which may lie beyond the data after the calculator
			// has rounded them, as the current range.
			float factor = (float)(getMaxLabelValue() - getMinLabelValue()) / (float)mArea.width();
			float min_label = getMinLabelValue();
			mViewPortMin = min_label + factor * newstart;
			mViewPortMax = min_label + factor * newend;
			// From now on draw splits the viewport into mTicksnumber equal sections instead of
			// rounding the values.
			mAxisAuto = false;
		}
	}
	
	/**
	 * shift is in pixels. It is scaled to data units and subtracted from both bounds, so the span
	 * never changes here.
	 */
	public void shiftViewPort( float shift )
	{
		if (!mAxisAuto )
		{
			float factor = (mViewPortMax - mViewPortMin) / mArea.width();
			shift *= factor;
			float new_max_value = mViewPortMax - shift;
			float new_min_value = mViewPortMin - shift; 
			// When the window is wider than the data, an edge that goes past the data pins the
			// opposite end instead, so the data stays inside the window.
			if (getXMax(0) - getXMin(0) < new_max_value - new_min_value ) // the viewport range is larger than the range of all the points
			{
				if (new_min_value < getXMin(0) && new_max_value < getXMax(0)) // check if the new start is above leftside of data
				{
					mViewPortMax = getXMax(0);
					mViewPortMin =  mViewPortMax - (new_max_value - new_min_value);
				}
				else if  (new_min_value > getXMin(0) && new_max_value > getXMax(0)) // max value to much
				{
					mViewPortMin = getXMin(0);
					mViewPortMax = mViewPortMin + (new_max_value - new_min_value);
				}
				else
				{
					mViewPortMin = new_min_value;
					mViewPortMax = new_max_value;
				}			
			}
			else
			{				
				if (new_min_value < getXMin(0) && new_max_value < getXMax(0)) // check if the new start is above leftside of data
				{
					mViewPortMin = getXMin(0);
					mViewPortMax =  mViewPortMin + (new_max_value - new_min_value);
				}
				else if  (new_min_value > getXMin(0) && new_max_value > getXMax(0)) // max value to much
				{
					mViewPortMax = getXMax(0);
					mViewPortMin = mViewPortMax - (new_max_value - new_min_value);
				}
				else
				{
					mViewPortMin = new_min_value;
					mViewPortMax = new_max_value;
				}			
			}
		}
	}

	@Override
	public float getWidth() 
	{
		return 0;		
	}

	@Override
	public float getHeight() 
	{		
		calculateAxis();
		float height = 0;
		if (mLableAngle == 0)
		{
			float x_label = mTextPaint.getTextSize();
			// Height of unrotated labels: text size, tick length and padding above and below. The
			// default 18, 8 and 3 give 32.
			height = x_label + mTickslength + 2*mPadding;
		}
		else
		{
			// The widest label decides the height, because rotation turns its width into vertical
			// extent.
			float max_width = 0;
			for (int i = 0; i < mAxCalc.getAxisValues().size(); i++)
			{
				float width = 0;
				if( mFormatter != null )
					width = mTextPaint.measureText(mFormatter.Format(mAxCalc.getAxisValues().get(i)));
				else
					width = mTextPaint.measureText(Float.toString(mAxCalc.getAxisValues().get(i)));
				if (width > max_width)
					max_width = width;
			}
			double y = mTextPaint.getTextSize() * Math.cos(mLableAngle / 180 * Math.PI);
			double x = max_width * Math.sin(mLableAngle / 180 * Math.PI);			
			// Text height turned by the angle plus the widest label's width times the sine of the
			// angle, plus tick and padding.
			height = (float) (y + x + mTickslength + 2*mPadding);
		}
		return height;
	}

	@Override
	public void draw(Canvas canvas) 
	{
		canvas.save();
		// All drawing below uses coordinates relative to the area's top-left corner, which is the
		// axis line.
		canvas.translate( mArea.left, mArea.top );	
		
		//draw the axis line
		canvas.drawLine(0, 0, mArea.width(), 0, mAxisPaint);
		
		// Only three combinations of series are drawn. With both series set, ticks and labels are
		// drawn only in LINE mode; otherwise just the axis line shows.
		if( mSeries1 != null && mSeries2 == null )
		{
			if( mChartType == DataPlot.ChartType.LINE )
			{
				// Auto mode fits rounded values to the series range; otherwise the viewport is
				// split into evenly spaced values.
				if( mAxisAuto )
				{
					mAxCalc.calculateAxis(mSeries1.getxMin(), mSeries1.getxMax(), mTicksnumber, mAxisAuto);
				}
				else
				{
					mAxCalc.calculateAxis(mViewPortMin, mViewPortMax, mTicksnumber, mAxisAuto);
				}
				//draw tick
				int x0 = 0;
				// n values span n-1 gaps, so the first tick is at 0 and the last at the area's
				// right edge. Width 400 with 5 values gives 100.
				float delta = mArea.width() / (mAxCalc.getAxisValues().size()-1);		
				
				for( int i = 0; i < mAxCalc.getAxisValues().size(); i++ )
				{
					x0 = (int)(i * delta);
					canvas.drawLine((int)x0, 0, (int)x0, mTickslength, mTickPaint);
					
					// draw lables
					
					Paint.FontMetrics fontmt = mTextPaint.getFontMetrics();
					
					String lable = "";
					if( mFormatter != null )
						lable = mFormatter.Format(mAxCalc.getAxisValues().get(i));
					else
						lable = "" + String.valueOf(mAxCalc.getAxisValues().get(i));
						
				    float width = mTextPaint.measureText(lable);			
			    
					if( mLableAngle == 0 ) // no angle
					{							
						float xlable = i * delta - width/2;
						float ylable = mTickslength + mTextPaint.getTextSize();							
						canvas.drawText( lable,xlable,ylable, mTextPaint );	
					}
					else // with angle
					{	
						float height = mTextPaint.getTextSize() / 2;	
						
						canvas.save();
						// Moves the origin to the tick and half a text height down, then rotates
						// counter-clockwise by the angle.
						canvas.translate(i * delta, height );
						canvas.rotate(-mLableAngle);   
						 
						// x -width makes the rotated text end at the tick. fontmt.top is negative,
						// so the baseline moves down by half the ascent.
						canvas.drawText( lable, -width,  -fontmt.top/2,  mTextPaint ); 
						canvas.restore();							
					}						
				}			
			}
			else
			{
				// draw the ticks
				int column = 0;
				// Each value gets its own cell of width/n, with the tick on the cell's left edge.
				// Width 400 with 4 values gives cells of 100.
				float delta = mArea.width() / (mAxCalc.getAxisValues().size());
				for( int i = 0; i < mAxCalc.getAxisValues().size(); i++ )
				{
					column = (int)(i * delta);
					canvas.drawLine(column, 0, column, mTickslength, mTickPaint);				
					
					// draw lables
					
					Paint.FontMetrics fontmt = mTextPaint.getFontMetrics();
					
					String lable = "";
					if( mFormatter != null )
						lable = mFormatter.Format(mAxCalc.getAxisValues().get(i));
					else
						lable += mAxCalc.getAxisValues().get(i);
						
				    float width = mTextPaint.measureText(lable);			
			    
					if( mLableAngle == 0 ) // no angle
					{	
						// The label is centred in its cell, at 50, 150 and so on for cells of 100.
						float xlable = delta/2 + i * delta - width/2;
						float ylable = mTickslength + mTextPaint.getTextSize();							
						canvas.drawText( lable,xlable,ylable, mTextPaint );					
					}
					else // with angle
					{	
						float height = mTextPaint.getTextSize() / 2;	
						
						canvas.save();
						canvas.translate(delta / 2 + i * delta, height );
						canvas.rotate(-mLableAngle);   
						 
						canvas.drawText( lable, -width,  -fontmt.top/2,  mTextPaint ); 
						canvas.restore();						
					}						
				}					
			}	
		}
		else if(mSeries1 == null && mSeries2 != null )
		{
			if( mChartType == DataPlot.ChartType.LINE )
			{
				if( mAxisAuto )
				{
					mAxCalc.calculateAxis(mSeries2.getxMin(), mSeries2.getxMax(), mTicksnumber, mAxisAuto);
				}
				else
				{
					mAxCalc.calculateAxis(mViewPortMin, mViewPortMax, mTicksnumber, mAxisAuto);
				}
				//draw tick
				int x0 = 0;
				float delta = mArea.width() / (mAxCalc.getAxisValues().size()-1);		
				for( int i = 0; i < mAxCalc.getAxisValues().size(); i++ )
				{
					x0 = (int)(i * delta);
					canvas.drawLine((int)x0, 0, (int)x0, mTickslength, mTickPaint);
					
					// draw lables
					
					Paint.FontMetrics fontmt = mTextPaint.getFontMetrics();
					
					String lable = "";
					if( mFormatter != null )
						lable = mFormatter.Format(mAxCalc.getAxisValues().get(i));
					else
						lable = "" + String.valueOf(mAxCalc.getAxisValues().get(i));
						
				    float width = mTextPaint.measureText(lable);			
			    
					if( mLableAngle == 0 ) // no angle
					{							
						float xlable = i * delta - width/2;
						float ylable = mTickslength + mTextPaint.getTextSize();							
						canvas.drawText( lable,xlable,ylable, mTextPaint );	
					}
					else // with angle
					{	
						float height = mTextPaint.getTextSize() / 2;	
						
						canvas.save();
						canvas.translate( i * delta, height );
						canvas.rotate(-mLableAngle);   
						 
						canvas.drawText( lable, -width,  -fontmt.top/2,  mTextPaint ); 
						canvas.restore();							
					}						
				}			
			}	
		}
		else if(mSeries1 != null && mSeries2 != null && mChartType == DataPlot.ChartType.LINE )
		{
			if( mAxisAuto )
			{
				float x_min;
				float x_max;
				// The range covers both series: the smaller of the minima and the larger of the
				// maxima.
				x_min = mSeries1.getxMin() > mSeries2.getxMin() ? mSeries2.getxMin() : mSeries1.getxMin();
				x_max = mSeries1.getxMax() < mSeries2.getxMax() ? mSeries2.getxMax() : mSeries1.getxMax();
				mAxCalc.calculateAxis(x_min, x_max, mTicksnumber, mAxisAuto);
			}
			else
			{
				mAxCalc.calculateAxis(mViewPortMin, mViewPortMax, mTicksnumber, mAxisAuto);
			}
			//draw tick
			int x0 = 0;
			float delta = mArea.width() / (mAxCalc.getAxisValues().size()-1);		
			for( int i = 0; i < mAxCalc.getAxisValues().size(); i++ )
			{
				x0 = (int)(i * delta);
				canvas.drawLine(x0, 0, x0, mTickslength, mTickPaint);
				
				// draw text
				
				Paint.FontMetrics fontmt = mTextPaint.getFontMetrics();
				
				String lable = "";
				if( mFormatter != null )
					lable = mFormatter.Format(mAxCalc.getAxisValues().get(i));
				else
					lable = "" + String.valueOf(mAxCalc.getAxisValues().get(i));
					
			    float width = mTextPaint.measureText(lable);			
		    
				if( mLableAngle == 0 ) // no angle
				{							
					float xlable = i * delta - width/2;
					float ylable = mTickslength + mTextPaint.getTextSize();							
					canvas.drawText( lable,xlable,ylable, mTextPaint );	
				}
				else // with angle
				{	
					float height = mTextPaint.getTextSize() / 2;	
					
					canvas.save();
					canvas.translate( i * delta, height );
					canvas.rotate(-mLableAngle);   
					 
					canvas.drawText( lable, -width,  -fontmt.top/2,  mTextPaint ); 
					canvas.restore();							
				}						
			}			
		}
		canvas.restore();
	}	
	
	// get minimum value for the labels
	public float getMinLabelValue()
	{
		// Returns 0 when no values have been calculated yet, for example before the first draw.
		if( mAxCalc.getAxisValues().size() > 0 )
			return mAxCalc.getAxisValues().get(0);
		else
			return 0;			
	}
	
	// get maximum value for the labels
	public float getMaxLabelValue()
	{
		if( mAxCalc.getAxisValues().size() > 0 )
			return mAxCalc.getAxisValues().get(mAxCalc.getAxisValues().size()-1);
		else
			return 0;
	}
	
	// get a list of all label values 
	public ArrayList<Float> getLabelValues()
	{
		return mAxCalc.getAxisValues();
	}
	
	/**
	 * Keeps the layout methods in step with draw for two LINE series; in the other cases the
	 * values from the last draw are used.
	 */
	private void calculateAxis()
	{
		if(mSeries1 != null && mSeries2 != null && mChartType == DataPlot.ChartType.LINE )
		{
			if( mAxisAuto )
			{
				float x_min;
				float x_max;
				x_min = mSeries1.getxMin() > mSeries2.getxMin() ? mSeries2.getxMin() : mSeries1.getxMin();
				x_max = mSeries1.getxMax() < mSeries2.getxMax() ? mSeries2.getxMax() : mSeries1.getxMax();
				mAxCalc.calculateAxis(x_min, x_max, mTicksnumber, mAxisAuto);
			}
			else
			{
				mAxCalc.calculateAxis(mViewPortMin, mViewPortMax, mTicksnumber, mAxisAuto);
			}
		}
	}	
	
	private float getXMin( int series )
	{
		// Returns 0 when no series is set. With both set, the smaller minimum bounds the viewport.
		float min = 0;
		if( mSeries1 != null && mSeries2 == null )
		{
			min = mSeries1.getxMin();
		}
		else if(mSeries1 == null && mSeries2 != null )
		{
			min = mSeries2.getxMin();
		}
		else if(mSeries1 != null && mSeries2 != null )
		{			
			min = mSeries1.getxMin();
			min = (min > mSeries2.getxMin()) ? mSeries2.getxMin() : min;
		}
		return min;
	}
	
	private float getXMax( int series )
	{
		// Returns 1 when no series is set, so the range from getXMin to getXMax is never empty in
		// that case.
		float max = 1;
		if( mSeries1 != null && mSeries2 == null )
		{
			max = mSeries1.getxMax();
		}
		else if(mSeries1 == null && mSeries2 != null )
		{
			max = mSeries2.getxMax();
		}
		else if(mSeries1 != null && mSeries2 != null )
		{			
			max = mSeries1.getxMax();
			max = (max < mSeries2.getxMax()) ? mSeries2.getxMax() : max;
		}
		return max;
	}
}
