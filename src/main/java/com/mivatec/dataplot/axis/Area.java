/*
 * Shared base for chart axes. It holds the paints for the axis line, tick marks and labels, an
 * optional label formatter, tick count and length, visibility switches and the rectangle the axis
 * occupies. The constructor scales padding and line width by screen density. Subclasses draw onto
 * a canvas and report their width, height and four per-side overflow amounts.
 */
package com.mivatec.dataplot.axis;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.DisplayMetrics;

import com.mivatec.dataplot.ChartType;

/**
 * parent class for x and y axis
 */
public abstract class Area {

	/* Linienverbreiterung */
	protected float  mLineWidth      = 1.0f;
	/**
	 * Given in dp here and converted to pixels in the constructor; with density 2 it becomes 6 px.
	 */
	protected float  mPadding        = 3.0f;
	protected Paint  mAxisPaint;
	protected Paint  mTextPaint;
    protected Paint  mTickPaint;

	protected IAxisLabelFormatter mFormatter   = null;

	/**
	 * The defaults of eight ticks and a tick length of eight are not scaled by density.
	 */
	protected int mTicksnumber = 8;
	protected int mTickslength = 8;

	protected RectF mArea;

	protected boolean mShowAxis   = true;
	/**
	 * Only the axis line is shown by default; labels and ticks must be switched on.
	 */
	protected boolean mShowText   = false;
	protected boolean mShowTicks  = false;

	protected ChartType mChartType;

	public Area(Context context) {
		mAxisPaint = new Paint();
		mAxisPaint.setColor(Color.LTGRAY);
		mAxisPaint.setAntiAlias(true);
		mAxisPaint.setStrokeWidth(mLineWidth);
		mAxisPaint.setStyle(Paint.Style.STROKE);

		mTextPaint = new Paint();
		mTextPaint.setColor(Color.LTGRAY);
		mTextPaint.setAntiAlias(true);
		mTextPaint.setStrokeWidth(1.0f);
		mTextPaint.setTextSize(18f);
		mTextPaint.setFilterBitmap(true);

        mTickPaint = new Paint();
        mTickPaint.setColor(Color.LTGRAY);
        mTickPaint.setAntiAlias(true);
        mTickPaint.setStrokeWidth(mLineWidth);
        mTickPaint.setStyle(Paint.Style.STROKE);

		mArea = new RectF();

		// mit dpi multiplizieren //
		final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

		// The strokes are set again after scaling because the paints were first configured with
		// the unscaled width; density 2 gives a 2 px line. The text paint's stroke stays at 1.
		mPadding   *= displayMetrics.density;
		mLineWidth *= displayMetrics.density;
		mAxisPaint.setStrokeWidth(mLineWidth);
		mTickPaint.setStrokeWidth(mLineWidth);
	}

	public void     setFormatter(IAxisLabelFormatter formatter)         { this.mFormatter  = formatter;  }
	public void     setChartType(ChartType chartType)                   { this.mChartType  = chartType;  }
	public void     setShowAxis(boolean showAxis)                       { this.mShowAxis   = showAxis;   }
	public void     setShowText(boolean showText)                       { this.mShowText   = showText;   }
	public void     setShowTicks(boolean showTicks)                     { this.mShowTicks  = showTicks;  }
	public void     setTextSize(float textSize)                         { mTextPaint.setTextSize(textSize); } // in px
	public void     setTextColor(int textColor)                         { mTextPaint.setColor(textColor); }
	/**
	 * Only the paint changes; mLineWidth keeps the density-scaled value set in the constructor.
	 */
	public void     setAxisLineWidth(float axisLineWidth)               { mAxisPaint.setStrokeWidth(axisLineWidth); }
	public void     setAxisLineColor(int axisLineColor)                 { mAxisPaint.setColor(axisLineColor); }
    public void     setTickLineWidth(float tickLineWidth)               { mTickPaint.setStrokeWidth(tickLineWidth); }
    public void     setTickLineColor(int tickLineColor)                 { mTickPaint.setColor(tickLineColor); }
	public void     setTicksnumber(int ticksnumber)                     { this.mTicksnumber = ticksnumber; }
	public void     setTickslength(int tickslength)                     { this.mTickslength = tickslength; }
	/**
	 * Stored as given, without the density scaling that the default padding received.
	 */
	public void     setPadding(int padding)                             { this.mPadding     = padding;     }
	public RectF    getArea()                                           { return mArea;                    }

	public abstract void        draw(final Canvas canvas);
	public abstract float       getHeight();
	public abstract float       getWidth();
	public abstract float       getOverflowLeft();
	public abstract float       getOverflowRight();
	public abstract float       getOverflowTop();
	public abstract float       getOverflowBottom();
}
