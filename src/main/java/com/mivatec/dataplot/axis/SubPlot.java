/*
 * Draws one series inside a clipped sub-area, taking its x range from a shared bottom axis and its
 * y range from the series' own minimum and maximum for data index 3. It also tracks a cursor
 * marker that is hidden wherever the bottom axis reports a pause. Size and overflow queries all
 * return 0, and the type given at construction is only stored and returned.
 */
package com.mivatec.dataplot.axis;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.mivatec.dataplot.series.Series;

public class SubPlot extends Area {
	public enum Type {
		HEARTRATE,
		SPEEDPACE,
		ELEVATION
	};
	
	private Type mType;	
	private RectF mSubplotArea = new RectF();	
	private BottomAxisV2 mBottomAxis;
	private Series mSeries;
	private boolean mIsCursorActive;
	private float mCursorPosition;	
	private boolean mIsZoomed;
	private boolean mIsTimeBase;
	private boolean mIsSpeed;
	private float[] mMarkerXYPosition;
	
	public SubPlot(Context context, Type type) {
		super(context);
		mType = type;
	}	
	
	public Type getType() {
		return mType;
	}
	
	@Override
	public float getHeight() {
		return 0;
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
		canvas.clipRect(getArea());
		canvas.translate(getArea().left, getArea().top);
		mSubplotArea.left = 0;
		mSubplotArea.top = 0;
		mSubplotArea.right = mArea.width();
		mSubplotArea.bottom = mArea.height();
		// Nothing is drawn until both a series and a bottom axis have been set.
		if (mSeries != null && mBottomAxis != null) {
			mSeries.draw(canvas, 
					mSubplotArea, 
					mBottomAxis.getMinLabelValue(),
					mBottomAxis.getMaxLabelValue(),
					mSeries.getyMin(3),
					mSeries.getyMax(3),
					mBottomAxis,
					mMarkerXYPosition,
					mCursorPosition,
					mIsCursorActive,
					mIsZoomed,
					mIsTimeBase,
					mIsSpeed,
					mBottomAxis.iSNetto());	
		}
		canvas.restore();
	}
	
	public void onMarker(float xposition, int seriesBase, boolean active) {
		mCursorPosition = xposition;
		mIsCursorActive = active;
		
		if (mSeries != null) {						
			// The series maps the cursor x to a marker position, which is converted back to data
			// coordinates through the axis' series base so the pause check can test its x value.
			mMarkerXYPosition = mSeries.onMarker(xposition, seriesBase, active);		
			double[] xy = mBottomAxis.getSeriesBase().invTransform(mMarkerXYPosition);				
			if (mMarkerXYPosition != null && mBottomAxis.isPause(xy[0])) {
				mMarkerXYPosition = null;
			}	
		}	
		else {
			mMarkerXYPosition = null;
		}
	}	
	
	public void setBottomAxis(BottomAxisV2 axis) {
		mBottomAxis = axis;
	}
	
	public void setSeries(Series series) {
		mSeries = series;
	}

	public void setSpeedPace(boolean isSpeed) {
		mIsSpeed = isSpeed;
		
	}
	
	public void setBottomAxisBase(boolean isTimeBase) {
		mIsTimeBase = isTimeBase;		
	}	
	
	public void setZoomed(boolean isZoomed) {
		mIsZoomed = isZoomed;
	}
}
