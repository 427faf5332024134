package com.mivatec.svdataplot.axis;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.mivatec.svdataplot.DataPlot;

/**
 * Base for an axis region of the plot. Subclasses report their size and how far labels reach past
 * the region, then draw inside mArea.
 */
public abstract class Area {
	/**
	 * getArea hands out this same instance, so bounds set through it are what draw uses.
	 */
	protected RectF mArea;	
	protected DataPlot.ChartType mChartType; // chart type, e.g. LINE or COLUMN
	protected IAxisLabelFormatter mFormatter = null; //custom label formatter, for correct formatting of labels
	
	protected int mTicksnumber = 8; // number of major ticks, default is 8
	protected int mTickslength = 8; // length of a major tick in pixel, default is 8
	protected int mPadding = 3; // space around text, default is 3
	/**
	 * Read only while the constructor sets up the paints. Changing it later has no effect; use
	 * setAxisLineWidth or setTickLineWidth instead.
	 */
	protected float mLineWidth = 1; // default line width, default is 1
	
	protected boolean mShowTicks; // true if major ticks are drawn
	protected boolean mShowText; // true if values are drawn
	protected boolean mShowAxis = true; // true if axis line is drawn
	
	protected Paint mTextPaint; // paint of the values
	/**
	 * Created at field initialisation, so it already exists when the constructor body configures
	 * it.
	 */
	protected Paint mAxisPaint = new Paint(); // paint of the axis line
	protected Paint mTickPaint; // paint of the major ticks
	
	public Area(Context context) {	
		mAxisPaint.setColor(Color.LTGRAY);	
		mAxisPaint.setAntiAlias(true);
		mAxisPaint.setStrokeWidth(mLineWidth);
		mAxisPaint.setStyle(Paint.Style.STROKE);
		
		mTextPaint = new Paint();
		mTextPaint.setColor(Color.LTGRAY);	
		mTextPaint.setAntiAlias(true);
		mTextPaint.setStrokeWidth(1);	
		// Size is in pixels. Subclasses use it for label height and overflow, so changing it
		// changes the layout.
		mTextPaint.setTextSize(18);	
		mTextPaint.setFilterBitmap(true);	
		
		mTickPaint = new Paint();
		mTickPaint.setColor(Color.LTGRAY);	
		mTickPaint.setAntiAlias(true);
		mTickPaint.setStrokeWidth(mLineWidth);
		mTickPaint.setStyle(Paint.Style.STROKE);
		
		mArea = new RectF();
	}
	
	/*
	 * set the Link Plot formatter for the axis labels
	 */
	public void setFormatter( IAxisLabelFormatter formatter)
	{
		mFormatter = formatter;	
	}
	
	/*
	 * set the type of chart
	 */		
	public void setChartType( DataPlot.ChartType type )
	{
		mChartType = type ;
	}
	
	public void setShowAxis(boolean showaxis)
	{
		mShowAxis = showaxis;
	}
	
	public void setShowText( boolean show)
	{
		mShowText = show;
	}
	
	public void setShowTicks( boolean show)
	{
		mShowTicks = show;
	}
	
	public void setTextSize( int size)
	{
		mTextPaint.setTextSize(size);
	}
	
	public void setTextColor(int color)
	{
		mTextPaint.setColor(color);
	}	
	
	public void setAxisLineWidth( int width)
	{
		mAxisPaint.setStrokeWidth(width);
	}
	
	public void setAxisLineColor(int color)
	{
		mAxisPaint.setColor(color);
	}	
	
	public void setTickLineWidth( int width)
	{
		mTickPaint.setStrokeWidth(width);
	}
	
	public void setTickLineColor(int color)
	{
		mTickPaint.setColor(color);
	}	
	
	/**
	 * BottomAxis passes this to AxisCalculator as the section count. Values below 2 make the
	 * calculation fail.
	 */
	public void setTicksnumber( int count )
	{		
	    mTicksnumber = count;
	}
	
	public void setTickslength( int count )
	{		
		mTickslength = count;
	}
	
	public void setPadding( int count )
	{		
	    mPadding = count;
	}
	
	public abstract float getWidth();
	
	public abstract float getHeight();
	
	public abstract float getOverflowLeft();
	
	public abstract float getOverflowTop();
	
	public abstract float getOverflowRight();	
	
	public abstract float getOverflowBottom();	
	
	public RectF getArea()
	{
		return mArea;
	}
	
	public abstract void draw(Canvas canvas);
}
