/*
 * Draws the translucent gray stretch (zoom selection) overlay, clipped to its own area, and only
 * while scrolling is enabled and the state is STRETCHING. Callers set the zoom mode, state and
 * stretch rectangle through the setters before each draw. Zoom IN shades the selected span, and
 * zoom OUT shades everything outside it. Every size and overflow is zero, so the overlay reserves
 * no layout space; LayoutManager gives it the graph's rectangle. Callback declares the zoom,
 * stretch and shift events that a listener handles.
 */
package com.mivatec.dataplot.axis;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.mivatec.dataplot.State;
import com.mivatec.dataplot.Zoom;

public class Touch  extends Area {
	private Zoom mZoom = Zoom.NO;
    private State mState = State.UNDEFINED;
    private Paint mTextPaint = new Paint();
    private RectF mStretchRect = new RectF();
    private Paint mPaintStretch;
    private boolean mCanScroll;
    private Callback mCallback;
    
    
    public Touch(Context context) {
		super(context);
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setTextSize(15);
		mTextPaint.setAntiAlias(true);
		
		mPaintStretch = new Paint();
		// An alpha of 100 out of 255 keeps the shading translucent, so the plot stays visible
		// under the selection.
		mPaintStretch.setColor(Color.argb(100, 204, 204, 204));
		mPaintStretch.setStyle(Paint.Style.FILL);
		mPaintStretch.setAntiAlias(true);
	}
    
    public interface Callback {
        public void onZoomIn();
        public void onZoomOut();
        public void onXStretchFinish(float min, float max);
        public void onShift(float delta);
    }
    
    public void setCallback(Callback cb) {
    	mCallback = cb;
    }
    
    public void setScroll(boolean on) {
    	mCanScroll = on;
    }
    
    /**
     * Stores the caller's rectangle itself, not a copy; draw later overwrites its top and bottom,
     * so the caller's object changes too.
     */
    public void setStretchRectangle(RectF rect) {
    	mStretchRect = rect;
    }
    
    public void setState(State state) {
    	this.mState = state;
    }
    
    public void setZoom(Zoom zoom) {
    	this.mZoom = zoom;
    }
    
	@Override
	public void draw(Canvas c) {
		// Save and restore keep the clip from limiting whatever is drawn on this canvas
		// afterwards.
		c.save();
		// clip to this area
		c.clipRect(mArea);
		if(mCanScroll) {
			if(mState == State.STRETCHING) {
				// Zoom IN shades the selected span itself; zoom OUT (below) shades the two bands
				// left and right of the span and leaves the selection clear.
				if(mZoom == Zoom.IN) {
					// Only the horizontal extent of the stretch rectangle counts; its vertical
					// edges are forced to the full area height.
					mStretchRect.top = mArea.top;
					mStretchRect.bottom = mArea.bottom;
					c.drawRect(mStretchRect, mPaintStretch);
				} else if(mZoom == Zoom.OUT){
					//draw left
					c.drawRect(mArea.left, mArea.top, mStretchRect.left, mArea.bottom, mPaintStretch);
					//draw right
					c.drawRect(mStretchRect.right, mArea.top, mArea.right, mArea.bottom, mPaintStretch);
				}
			}
		}
		c.restore();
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

}
