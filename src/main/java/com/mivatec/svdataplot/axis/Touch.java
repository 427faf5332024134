/*
 * Draws a translucent grey overlay over the plot area while the user is stretching the x range,
 * which shows the span that a zoom will keep or drop. The setters hold the scroll flag, state,
 * zoom direction and stretch rectangle, and draw reads them on every frame. Nothing is drawn
 * unless scrolling is enabled and the state is STRETCHING.
 */
package com.mivatec.svdataplot.axis;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.mivatec.svdataplot.DataPlot;

public class Touch extends Area {
	public interface Callback {
		public void onZoomIn();
		public void onZoomOut();
		public void onShift(float xDelta);
		public void onXStretchFinish(float xLeft, float xRight);
	}
	
	/**
	 * Zoom direction; it decides whether the inside or the outside of the stretch rectangle is
	 * shaded.
	 */
	private DataPlot.Zoom mZoom = DataPlot.Zoom.NO;
	private DataPlot.State mState = DataPlot.State.UNDEFINED;
	
	private boolean mCanScroll;
	
	private Paint mTextPaint = new Paint();
	
	private Paint mPaintStretch;
	/**
	 * Only its left and right edges come from the caller; draw overwrites top and bottom.
	 */
	private RectF mStretchRect = new RectF();

	public Touch(Context context) {
		super(context);
		
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setTextSize(15);
		mTextPaint.setAntiAlias(true);
		
		mPaintStretch = new Paint();
		mPaintStretch.setColor(Color.argb(100, 204, 204, 204));
		mPaintStretch.setStyle(Paint.Style.FILL);
		mPaintStretch.setAntiAlias(true);
	}

	public void setCallback(Callback ca){
	}
	public void setScroll(boolean can){
		mCanScroll = can;
	}
	/**
	 * The caller's object is kept, not copied, so draw writes the plot area's top and bottom into
	 * it.
	 */
	public void setStretchRectangle(RectF rectF){
		mStretchRect = rectF;
	}
	public void setState(DataPlot.State state){
		mState = state;
	}
	public void setZoom(DataPlot.Zoom zoom){
		mZoom = zoom;
	}
	
	/**
	 * This layer reports zero overflow and size, so it adds no space of its own to the layout.
	 */
	@Override
	public float getOverflowTop() {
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
	public float getWidth() {
		return 0;
	}

	@Override
	public float getHeight() {
		return 0;
	}
	
	@Override
	public void draw(Canvas canvas) {
		canvas.save();
		// Clipping to the plot area keeps the overlay off the axes and the title.
		canvas.clipRect(mArea);
		
		if(mCanScroll && mState == DataPlot.State.STRETCHING){
			if(mZoom == DataPlot.Zoom.IN){
				// Shading runs the full plot height whatever vertical extent the caller gave.
				mStretchRect.top = mArea.top;
				mStretchRect.bottom = mArea.bottom;
				
				canvas.drawRect(mStretchRect, mPaintStretch);
			}else if(mZoom == DataPlot.Zoom.OUT){
				// Zooming out shades the two strips outside the rectangle: area.left to rect.left,
				// then rect.right to area.right.
				canvas.drawRect(mArea.left, mArea.top, mStretchRect.left, mArea.bottom, mPaintStretch);
				canvas.drawRect(mStretchRect.right, mArea.top, mArea.right, mArea.bottom, mPaintStretch);
			}
		}
			
		canvas.restore();
	}
}
