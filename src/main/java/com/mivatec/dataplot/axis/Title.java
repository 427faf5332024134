/*
 * Lays out and paints a header strip split into three side-by-side buttons. The left one shows the
 * first series' name and unit over a colored bar, the middle one the base string and the title,
 * and the right one the second series' name and unit over its own colored bar. Its height comes
 * from the text sizes in getHeight. Each draw recomputes the button rectangles that the getters
 * return, then paints backgrounds, bars, dividers, text and, last, focus frames. Axis titles are
 * skipped for the event-selector chart type.
 */
package com.mivatec.dataplot.axis;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.mivatec.dataplot.ChartType;
import com.mivatec.dataplot.series.Series;

public class Title extends Area {
	private boolean mShowTitle = true;
	private boolean mShowButtons = true;
	private PointF mid = new PointF();
	private boolean mIsB1Focused;
	private boolean mIsB2Focused;
	private boolean mIsB3Focused;
	
	private Series mSeries2;
	private Series mSeries1;
	protected int mDataBase2;
	protected int mDataNumber2;
	protected int mDataBase1;
	protected int mDataNumber1;
	
	private RectF mButton1 = new RectF();
	private RectF mButton1TextArea = new RectF();	
	private RectF mButton1Frame = new RectF();
	private RectF mButton1ColorBar = new RectF();
	private RectF mButton2 = new RectF();
	private RectF mButton2TextArea = new RectF();	
	private RectF mButton3 = new RectF();
	private RectF mButton3TextArea = new RectF();
	private RectF mButton3Frame = new RectF();
	private RectF mButton3ColorBar = new RectF();	
	/**
	 * Height of the colored strip cut from the bottom of buttons 1 and 3; defaults to 1.
	 */
	private float mColorBarHeight = 1.0f;	

	private Paint mTitlePaint;
	private Paint mLeftAxisTitelPaint;
	private Paint mRightAxisTitelPaint;
	private Paint mButton1ColorBarPaint;
	private Paint mButton3ColorBarPaint;
	private Paint mBackgroundPaint;
	private Paint mDeviderPaint;	
	private Paint mFocusPaint;
	
	private String mTitleString;
	private String mBaseString;
	private boolean mShowLeftAxisTitle;
	private boolean mShowRightAxisTitle;

	public Title(Context context) {
		super(context);
		
		mTitlePaint = new Paint();
		mLeftAxisTitelPaint = new Paint();
		mRightAxisTitelPaint = new Paint();
		mButton1ColorBarPaint = new Paint();
		mButton3ColorBarPaint = new Paint();
		mBackgroundPaint = new Paint();
		mDeviderPaint = new Paint();
		mFocusPaint = new Paint();
		mTitlePaint.setColor(Color.LTGRAY);
		mLeftAxisTitelPaint.setColor(Color.argb(255, 255, 71, 13));
		mRightAxisTitelPaint.setColor(Color.argb(255, 74, 126, 187));
		mBackgroundPaint.setColor(Color.LTGRAY);
		mTitlePaint.setAntiAlias(true);
		mLeftAxisTitelPaint.setAntiAlias(true);
		mRightAxisTitelPaint.setAntiAlias(true);		
		// The divider paint keeps the default stroke width of 0 until setDeviderWidth; draw also
		// uses that width as the gap between buttons.
		mDeviderPaint.setStyle(Paint.Style.STROKE);
		mFocusPaint.setStyle(Paint.Style.STROKE);
		mButton1ColorBarPaint.setStyle(Paint.Style.FILL);
		mButton3ColorBarPaint.setStyle(Paint.Style.FILL);
	}	
	
	@Override
	public void setChartType(ChartType type) {		
		mChartType = type;		
	}
	
	/**
	 * Both axis title paints share one size; getHeight measures only the left one.
	 */
	public void setAxisTitleSize(float textsize) {
		mLeftAxisTitelPaint.setTextSize(textsize);
		mRightAxisTitelPaint.setTextSize(textsize);
	}
	
	public void setTitleSize(float textsize) {		
		mTitlePaint.setTextSize(textsize);
	}
	
	public void setLeftAxisTitleColor(int color) {
		// Colors the bar under button 1, not the axis title text, which setTitleColor sets.
		mButton1ColorBarPaint.setColor(color);
	}
	
	public void setRightAxisTitleColor(int color) {
		mButton3ColorBarPaint.setColor(color);
	}

	public void setTitleColor(int color) {
		mTitlePaint.setColor(color);
		mRightAxisTitelPaint.setColor(color);
		mLeftAxisTitelPaint.setColor(color);
	}
	
	public void setTitleString(String title) {
		mTitleString = title;
	}
	
	public void setBaseString(String base) {
		mBaseString = base;
	}	

	public void setDeviderWidth(float width) {
		mDeviderPaint.setStrokeWidth(width);
	}
	
	public void setDeviderColor(int color) {
		mDeviderPaint.setColor(color);
	}
	
	public void setBackgroundColor(int color) {
		mBackgroundPaint.setColor(color);
	}
	
	public void setFocusFrameColor(int color) {
		mFocusPaint.setColor(color);
	}
	
	public void setFocusFrameWidth(float width) {
		mFocusPaint.setStrokeWidth(width);
	}
	
	public void setColorBarHeight(float height) {
		mColorBarHeight = height;
	}
	
	public void setShow(boolean show) {
		mShowTitle = show;
	}
	
	public void setShowButtons(boolean show) {
		mShowButtons = show;
	}
	
	public void setShowLeftAxisTitle(boolean show) {
		mShowLeftAxisTitle = show;
	}
	
	public void setShowRightAxisTitle(boolean show) {
		mShowRightAxisTitle = show;
	}
	
	public void setSeries2(Series series2, int base, int number) {
		mSeries2 = series2;
		mDataBase2 = base; 		
		mDataNumber2 = number;
	}
	
	public void setSeries1(Series series1, int base, int number) {
		mSeries1 = series1;
		mDataBase1 = base; 		
		mDataNumber1 = number;
	}	
	
	/**
	 * Returns the same object that draw refills, so its bounds reflect the last draw call.
	 */
	public RectF getButton1Area() {
		return mButton1;
	}
	
	public RectF getButton2Area() {
		return mButton2;
	}
	
	public RectF getButton3Area() {
		return mButton3;
	}
	
	public void setButton1Focuse(boolean focus) {
		mIsB1Focused = focus;
	}
	
	public void setButton2Focuse(boolean focus) {
		mIsB2Focused = focus;
	}
	
	public void setButton3Focuse(boolean focus) {
		mIsB3Focused = focus;
	}
	
	@Override
	public float getHeight() {		
		// Height is padding, plus two text lines of the tallest font in use, plus padding, where a
		// line is |ascent| + |descent|. With padding 4, an axis line of 25 and a title line of 30,
		// showing both gives 4 + 60 + 4 = 68; with nothing shown it is just mPadding.
		float height = mPadding;
		Paint.FontMetrics axterm = mLeftAxisTitelPaint.getFontMetrics();
		Paint.FontMetrics term = mTitlePaint.getFontMetrics();
		float axheight = Math.abs(axterm.descent)+Math.abs(axterm.ascent);
		float theight = Math.abs(term.descent)+Math.abs(term.ascent);
		if (mShowTitle && (mShowLeftAxisTitle || mShowRightAxisTitle)) {
			if (axheight > theight) {				
				height += axheight * 2.0f + mPadding;			
			}
			else {
				height += theight * 2.0f + mPadding; 
			}
		}
		else if (!mShowTitle && (mShowLeftAxisTitle || mShowRightAxisTitle)) {
			height += axheight * 2.0f + mPadding;
		}
		else if (mShowTitle && !(mShowLeftAxisTitle || mShowRightAxisTitle)) {
			height += theight * 2.0f + mPadding;			
		}
		
		return height;		
	}

	@Override
	public float getWidth() {		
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
	public void draw(Canvas canvas) {		
		canvas.save();
		canvas.translate(mArea.left, mArea.top);
		
		float height = mArea.height();		
		float width = mArea.width();
		mid.x = width/2;
		mid.y = height/2;	
		float widthTitle = 0;
		float widthBase = 0;
		float widthAxisTitle2 = 0;
		float widthAxisUnit2 = 0;

		if (mTitleString != null) {
			widthTitle = mTitlePaint.measureText(mTitleString);
		}
		if (mBaseString != null) {
			widthBase = mTitlePaint.measureText(mBaseString);
		}
		if (mSeries2 != null && mSeries2.getName(mDataNumber2) != null) {
			widthAxisTitle2 = mRightAxisTitelPaint.measureText(mSeries2.getName(mDataNumber2));
		}
		if (mSeries2 != null && mSeries2.getUnit(mDataNumber2) != null) {
			widthAxisUnit2 = mRightAxisTitelPaint.measureText(mSeries2.getUnit(mDataNumber2));
		}

		// h is the strip height from getHeight, which can differ from mArea.height().
		float h = getHeight();		
		float deviderWidth = mDeviderPaint.getStrokeWidth();	
		// Three equal button widths after removing two divider gaps; width 300 and divider 3 give
		// 98, so the buttons span 0-98, 101-199 and 202 to the right edge, all offset by
		// mArea.left.
		float wB = (width-deviderWidth*2)/3.0f;
						
		mButton1.left = mArea.left;
		mButton1.top = mArea.top;
		// Buttons 1 and 3 stop mColorBarHeight above the strip bottom so their color bars fill the
		// remaining band; button 2 keeps the full height.
		mButton1.bottom = mArea.top+h-mColorBarHeight;
		mButton1.right = mButton1.left+wB;
		
		mButton1TextArea.left = mButton1.left+mPadding;
		mButton1TextArea.top = mButton1.top;
		mButton1TextArea.bottom = mButton1.bottom;
		mButton1TextArea.right = mButton1.right-mPadding;
		
		mButton1ColorBar.left = mButton1.left;		
		mButton1ColorBar.top = mButton1.bottom;
		mButton1ColorBar.bottom = mArea.top+h;
		mButton1ColorBar.right = mButton1.right;
		
		// The frame spans button and bar together, so the focus outline also surrounds the color
		// bar.
		mButton1Frame.left = mArea.left;
		mButton1Frame.top = mArea.top;
		mButton1Frame.bottom = mButton1ColorBar.bottom;
		mButton1Frame.right = mButton1.right;
		
		mButton2.left = mButton1.right+deviderWidth;
		mButton2.top = mArea.top;
		mButton2.bottom = mArea.top+h;		
		mButton2.right = mButton2.left+wB;
		
		mButton2TextArea.left = mButton2.left+mPadding;
		mButton2TextArea.top = mButton2.top;
		mButton2TextArea.bottom = mButton2.bottom;
		mButton2TextArea.right = mButton2.right-mPadding;
				
		mButton3.left = mButton2.right+deviderWidth;
		mButton3.top = mArea.top;
		mButton3.bottom = mArea.top+h-mColorBarHeight;
		mButton3.right = mArea.right;
		
		mButton3TextArea.left = mButton3.left+mPadding;
		mButton3TextArea.top = mButton3.top;
		mButton3TextArea.bottom = mButton3.bottom;
		mButton3TextArea.right = mButton3.right-mPadding;

		mButton3ColorBar.left = mButton3.left;		
		mButton3ColorBar.top = mButton3.bottom;
		mButton3ColorBar.bottom = mArea.top+h;
		mButton3ColorBar.right = mButton3.right;
		
		mButton3Frame.left = mButton3.left;
		mButton3Frame.top = mArea.top;
		mButton3Frame.bottom = mButton3ColorBar.bottom;
		mButton3Frame.right = mArea.right;
		
		if (mShowButtons) {
			canvas.drawRect(mButton1, mBackgroundPaint);
			canvas.drawRect(mButton2, mBackgroundPaint);
			canvas.drawRect(mButton3, mBackgroundPaint);
			canvas.drawRect(mButton1ColorBar, mButton1ColorBarPaint);
			canvas.drawRect(mButton3ColorBar, mButton3ColorBarPaint);	
		}
        
        // Divider lines are drawn at exact thirds of the width, independent of the wB split above.
        float huerde1 = ((float)mArea.width())/3.0f;
        float huerde2 = ((float)mArea.width())/3.0f*2.0f;
        if (mShowButtons) {
			canvas.drawLine(huerde1, mArea.top, huerde1, mArea.top+h, mDeviderPaint);
			canvas.drawLine(huerde2, mArea.top, huerde2, mArea.top+h, mDeviderPaint);		
			
			// Event-selector charts keep the buttons and dividers but get no axis titles.
			if (mChartType != ChartType.EVENTSELECTOR) {
				// The left axis name and unit are left-aligned at mPadding, on the first and
				// second text lines, with baselines at one and two text sizes, clipped to button
				// 1's text area.
				if (mShowLeftAxisTitle && mSeries1 != null && mSeries1.getName(mDataNumber1) != null) {
					canvas.save();
					canvas.clipRect(mButton1TextArea);
					canvas.drawText(mSeries1.getName(mDataNumber1), mPadding, mLeftAxisTitelPaint.getTextSize(), mLeftAxisTitelPaint);
					canvas.restore();
				}
				if (mShowLeftAxisTitle && mSeries1 != null && mSeries1.getUnit(mDataNumber1) != null) {
					canvas.save();
					canvas.clipRect(mButton1TextArea);
					canvas.drawText(mSeries1.getUnit(mDataNumber1), mPadding, mLeftAxisTitelPaint.getTextSize()*2.0f, mLeftAxisTitelPaint);
					canvas.restore();
				}
				if (mShowRightAxisTitle && mSeries2 != null && mSeries2.getName(mDataNumber2) != null) {
					canvas.save();
					canvas.clipRect(mButton3TextArea);
					// A name that fits is right-aligned against the width minus padding; a longer
					// one is drawn from the text area's left edge and cut off by the clip.
					if (widthAxisTitle2 < mButton3TextArea.width()) {
						canvas.drawText(mSeries2.getName(mDataNumber2), width-mPadding-widthAxisTitle2, mRightAxisTitelPaint.getTextSize(), mRightAxisTitelPaint);
					}
					else {
						canvas.drawText(mSeries2.getName(mDataNumber2), mButton3TextArea.left, mRightAxisTitelPaint.getTextSize(), mRightAxisTitelPaint);
					}
					canvas.restore();
				}
				if (mShowRightAxisTitle && mSeries2 != null && mSeries2.getUnit(mDataNumber2) != null) {
					canvas.save();
					canvas.clipRect(mButton3TextArea);
					// The unit is always right-aligned, so a unit wider than the text area loses
					// its start to the clip.
					canvas.drawText(mSeries2.getUnit(mDataNumber2), width-mPadding-widthAxisUnit2, mRightAxisTitelPaint.getTextSize()*2.0f, mRightAxisTitelPaint);
					canvas.restore();
				}
			}
		}
		
		if (mShowTitle) {
			if (mBaseString != null) {
				// The base string is centered on the first line without a clip; the title below it
				// is clipped to button 2.
				canvas.drawText(mBaseString, mid.x-widthBase/2, mTitlePaint.getTextSize(), mTitlePaint);					
			}
			canvas.save();
			canvas.clipRect(mButton2);
			if (mTitleString != null) {
				canvas.drawText(mTitleString, mid.x-widthTitle/2, mTitlePaint.getTextSize()*2.0f, mTitlePaint);
			}
			canvas.restore();
		}
		
		// Focus frames are drawn after all fills and text so the outline stays on top, and only
		// when buttons are shown.
		if (mIsB1Focused && mShowButtons) {			
			canvas.drawRect(mButton1Frame, mFocusPaint);
		}
		
		if (mIsB2Focused && mShowButtons) {			
			canvas.drawRect(mButton2, mFocusPaint);
		}
		
		if (mIsB3Focused && mShowButtons) {			
			canvas.drawRect(mButton3Frame, mFocusPaint);
		}
        
		canvas.restore();
	}	
}
