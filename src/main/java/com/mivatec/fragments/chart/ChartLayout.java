/*
 * Hosts a DataPlotV2 chart inside a HorizontalScrollView and turns touches into two actions: a
 * double tap animates the plot between one and two screen widths, and a press held past 500 ms
 * before moving becomes a drag that slides a cursor across every chart layer. The touch handlers
 * share lastX, lastY and lastTouchTime from the previous down, plus the dragging and zoomed flags,
 * and these decide whether a gesture is kept here or left to the scroll view. moveCursor turns the
 * touch x into content x with the scroll offset, finds the matching point on each layer's paths,
 * reports it to the series listener and redraws the plot. scrollView and plot must be assigned
 * before any touch reaches moveCursor, because it dereferences both.
 */
package com.mivatec.fragments.chart;

import android.content.Context;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;

import app.chart.view.ChartLayer;

import com.mivatec.dataplot.DataPlotV2;

import java.lang.ref.WeakReference;

public class ChartLayout extends RelativeLayout {
	
	public static final int ZERO = 0;
	public final String tag = ChartLayout.class.getName();
	public HorizontalScrollView scrollView;
	public DataPlotV2 plot;
	
	public final Context context;
	
	public float lastY, lastX;
	public long lastTouchTime;
	
	public boolean dragging;
	public boolean locked; 
	public boolean zoomed;
	/**
	 * Display width in pixels, read once at construction; zoom animates the plot to this width or
	 * to twice it.
	 */
	public final int screenWidth;
	
	public ChartLayout(Context context, AttributeSet attr) {
		super(context, attr, 0);
		this.context = context;
		new GestureDetector(context, new ChartGestureListener());
		new GestureDetector(context, new ZoomGestureListener());
		
		//get screensize of display
		final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		final DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);		
		final Display display = wm.getDefaultDisplay();
		final Point size = new Point();
		display.getSize(size);
		// Display.getSize gives the usable display size in pixels, and only its x is kept.
		screenWidth = size.x;
		
	}
	
	@Override
	public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
		
	}
	
	/**
	 * Flips the zoomed flag at once, but the plot only learns the new state through setZoomed when
	 * the 300 ms animation ends, so for that time the two flags disagree. On a 1080 px display,
	 * zooming in animates the plot toward 2160 px and zooming out back toward 1080 px.
	 */
	public final void toggleZoom()
	{
		if(zoomed)
		{
			zoomed = false;
			
			final ZoomAnimation a = new ZoomAnimation(plot, screenWidth);
			a.setDuration(300);
			a.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) { }
				
				@Override
				public void onAnimationRepeat(Animation animation) { }
				
				@Override
				public void onAnimationEnd(Animation animation) {
					plot.setZoomed(false);
				}
			});
			plot.startAnimation(a);
		}
		else
		{
			zoomed = true;
			final ZoomAnimation a = new ZoomAnimation(plot, screenWidth * 2);
			a.setDuration(300);
			a.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) { }
				
				@Override
				public void onAnimationRepeat(Animation animation) { }
				
				@Override
				public void onAnimationEnd(Animation animation) {
					plot.setZoomed(true);
				}
			});
			plot.startAnimation(a);
		}
		
	}
	
	@Override
	public final void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}
	
	/**
	 * While locked, every event is intercepted so onTouchEvent can pass it on to the superclass.
	 * Otherwise only a move that has become a drag is taken from the children. The parent scroll
	 * view is allowed to intercept only when neither zoomed nor dragging.
	 */
	@Override
	public final boolean onInterceptTouchEvent(MotionEvent ev)
	{
		if(locked) {
			super.onInterceptTouchEvent(ev);
			return true;
		}
		
		switch(ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// A move counts as a drag only once more than 500 ms have passed since the last down,
			// so a quick swipe stays a scroll and a long press followed by a move drags the
			// cursor.
			long tappedIn = (ev.getEventTime() - this.lastTouchTime);
			if( tappedIn > 500) {
				dragging = true;
				moveCursor(ev.getX(), dragging);
			}
			
			this.lastX = ev.getX();
			this.lastY = ev.getY();
			
			if(zoomed && !dragging)
			{
				getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
			if(zoomed && dragging)
			{
				//intercept
				getParent().requestDisallowInterceptTouchEvent(true);
				return true;
			}
			if(!zoomed && dragging)
			{
				//intercept
				getParent().requestDisallowInterceptTouchEvent(true);
				return true;
			}
			
			getParent().requestDisallowInterceptTouchEvent(false);
			return false;
			
		// Releasing or cancelling ends the drag and calls moveCursor once more with the flag
		// false, so the layers and listener learn that dragging has stopped.
		case MotionEvent.ACTION_UP:
			dragging = false;
			moveCursor(ev.getX(), dragging);
			break;
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			moveCursor(ev.getX(), dragging);
			break;
		case MotionEvent.ACTION_DOWN:
			// The time and distance are measured against the previous down before lastX, lastY and
			// lastTouchTime are overwritten. Example: an earlier down at (100,50) at 1000 ms and
			// this one at (110,55) at 1300 ms gives 300 ms and about 11.2 px, which counts as a
			// double tap.
			long tappedInEvent = (ev.getEventTime() - this.lastTouchTime);
			final float x = ev.getX();
			final float y = ev.getY();
			final float xDiff = Math.abs(x - this.lastX);
			final float yDiff = Math.abs(y - this.lastY);
			final float distance = (float) Math.sqrt(xDiff * xDiff + yDiff * yDiff);
			
			// Each new down clears any drag left from the previous gesture.
			this.dragging = false;
		
			this.lastX = ev.getX();
			this.lastY = ev.getY();
			
			this.lastTouchTime = ev.getEventTime();
			
			//doubletapped
			if(tappedInEvent < 500f && distance < 20f){
				toggleZoom();
				return false;
			}
			
			// While zoomed, the down is left to the children. Unzoomed, it is intercepted so the
			// rest of the gesture comes to onTouchEvent.
			if(zoomed)
			{
				return false;
			}
			
			//intercept
			return true;
		}
		
		return false;
		
	}
	
	/**
	 * Returning true for the down, which reaches the final return, makes the view receive the rest
	 * of the gesture. Moves follow the same 500 ms drag rule as interception and are consumed only
	 * while dragging.
	 */
	@Override
	public final boolean onTouchEvent(MotionEvent ev)
	{
		if(locked)
			return super.onTouchEvent(ev);
		switch(ev.getAction())
		{
		case MotionEvent.ACTION_MOVE:
			final long tappedIn = (ev.getEventTime() - lastTouchTime);
			if(tappedIn > 500)
			{
				dragging = true;
				moveCursor(ev.getX(), dragging);
				
			}
			if(dragging) {
				getParent().requestDisallowInterceptTouchEvent(true);
				return true;
			}
			return false;
		case MotionEvent.ACTION_UP:
			dragging = false;
			moveCursor(ev.getX(), dragging);
			return true;
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			moveCursor(ev.getX(), dragging);
			return true;
		}
		return true;
	}
	
	
	
	/**
	 * Converts the view x to content x by adding the scroll offset: a touch at 200 px with the
	 * view scrolled by 800 px gives 1000. The same offset and drag flag are written into each
	 * layer of plot._mSubplots.
	 */
	public final void moveCursor(float x, boolean flag)
	{
		final int scrollX = scrollView.getScrollX();
		final int width = scrollView.getWidth();
		final DataPlotV2 plot = this.plot;
		final float newOffset = x + scrollX;
		float values[];

		
		for (ChartLayer layer : plot._mSubplots) {
			//set dragging cursor offset
			layer.offset = newOffset;
			layer.flagD = flag;
			if (layer.series != null) {
				if (layer.series.paths != null && layer.series.paths.size() != ZERO) {
					values = null;

					// Paths whose horizontal bounds do not span the offset are skipped. The first
					// path for which findPathPoint returns a point ends the search, so values
					// stays null when no path covers the offset.
					for (int p = 0; p < layer.series.paths.size(); p++) {
						final Path path = layer.series.paths.get(p);
						path.computeBounds(layer.series.bounds, true);
						if (layer.series.bounds.left > newOffset || layer.series.bounds.right < newOffset)
							continue;

						layer.series.pathMeasure = new PathMeasure(path, false);
	
	
						values = layer.series.findPathPoint(0, layer.series.pathMeasure.getLength(), newOffset);
						if (values != null)
							break;
					}
					// The listener is cast to DataPlotV2, so any listener set on a series must be
					// that type or a ClassCastException follows. It receives both the matched data
					// point and the cursor's x value in data units.
					if (layer.series.listener != null) {

						final double[] dataPoint = layer.series.toDataPoint(values);
						final int seriesId = layer.series.seriesId;
						
						((DataPlotV2) layer.series.listener).updatePathMeasurement(dataPoint, seriesId, flag);

						final double  valueX = layer.series.toDataPoint(new float[] {newOffset, 0})[ZERO];
						((DataPlotV2) layer.series.listener).updateCursorPosition(valueX, flag);
					}
				} else {
					values = null;
				}

				layer.values = values;
				final double[] value = layer.yAxis.activeSeries.toDataPoint(layer.values);
				if (layer.values != null && !layer.yAxis.containsValue(value[0])) {

				} else {
					layer.values = null;
				}
			} else
				layer.values = null;
		}
		// Redraws once after all layers are updated, so every layer shows the same cursor
		// position.
		plot.invalidate();
	}
	
		
	/**
	 * Changes the target view's layout width rather than scaling it. Because each frame rereads
	 * the current width, every step is a fraction of the remaining gap: from 1080 toward 2160 at
	 * time 0.5 the width becomes 1620, and at time 1 it reaches the target exactly. The view is
	 * held weakly, so the animation does not keep it alive, and once it is collected the frames do
	 * nothing.
	 */
	public static final class ZoomAnimation extends Animation
	{
		public final int targetWidth;
		public final WeakReference<View> targetView;
		
		public ZoomAnimation(final DataPlotV2 plot, int width)
		{
			super();
			targetView = new WeakReference<View>(plot);
			targetWidth = width;
		}
		
		@Override
		public final void applyTransformation(float interpolatedTime, Transformation t)
		{
			final View view = targetView.get();
			
			
			if(view != null) {
				final int currentWith = view.getWidth();
				
				final int dx = targetWidth - currentWith;
				final int newWidth = currentWith + (int) (dx * interpolatedTime);
				
				view.getLayoutParams().width = newWidth;
				view.requestLayout();
			}
		}
		
		@Override
		public final void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
		}
		
		@Override
		public final boolean willChangeBounds() {
			return true;
		}
		
	}
	
	/**
	 * Double tap toggles the zoom and reports the new zoomed state. Fling and scroll are reported
	 * as consumed only when not zoomed.
	 */
	public final class ZoomGestureListener extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public final boolean onDown(MotionEvent ev)
		{
			return super.onDown(ev);
		}
		
		@Override
		public final boolean onDoubleTap(MotionEvent ev)
		{
			super.onDoubleTap(ev);
			toggleZoom();
			
			return zoomed;
		}
		
		@Override
		public final boolean onFling(MotionEvent e, MotionEvent e1, float velocityX, float velocityY)
		{
			return !zoomed;
		}
		
		@Override
		public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return !zoomed;
		}
	}
	/**
	 * onDown returns true because a GestureDetector delivers later callbacks only when the down is
	 * claimed. Fling and scroll are claimed only when unzoomed.
	 */
	public final class ChartGestureListener extends GestureDetector.SimpleOnGestureListener {
		
		
		@Override
		public final boolean onDown(MotionEvent ev)
		{
			super.onDown(ev);
			Log.v(tag, "GestureListener onDown=true");
			return true;
		}
		
		
		@Override
		public final boolean onFling(MotionEvent ev1, MotionEvent ev2, float velocityX, float velocityY)
		{
			super.onFling(ev1, ev2, velocityX, velocityY);
			return !zoomed;
		}
		
		
		@Override
		public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			//lock scrolling when zoomed
			super.onScroll(e1, e2, distanceX, distanceY);
			return !zoomed;			
		}
		
		
		@Override
		public final boolean onDoubleTap(MotionEvent ev)
		{
			super.onDoubleTap(ev);
			return true;
		}
		
	}
	
}
