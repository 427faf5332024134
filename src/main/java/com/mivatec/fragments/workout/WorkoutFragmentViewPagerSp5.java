/*
 * A ViewPager variant with the same touch handling as WorkoutFragmentViewPager but without page
 * blocking. onInterceptTouchEvent claims events only while a page change is mid-scroll, and
 * otherwise feeds both the pager and a GestureDetector. onTouchEvent always lets the pager handle
 * the drag. The gesture listener reaches the pager through a weak reference and reports each
 * scroll, fling and confirmed tap as handled.
 */
package com.mivatec.fragments.workout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.workout.metrics.PlaceholderPagerAdapter;

import java.lang.ref.WeakReference;

public class WorkoutFragmentViewPagerSp5 extends ViewPager
{

	/**
	 * Set only when setAdapter receives a PlaceholderPagerAdapter; any other adapter leaves it
	 * null.
	 */
	public PlaceholderPagerAdapter fragmentAdapter;

	/**
	 * Set by onPageScrolled: true while the pager rests between pages, for example at offsetPixels
	 * 120, and false at offset 0; while true, onInterceptTouchEvent takes every event.
	 */
	public boolean scrolling;

	public GestureDetector gestureDetector;


	public WorkoutFragmentViewPagerSp5(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		gestureDetector = new GestureDetector(context, new SpGestureListener(this));
	}


	@Override
	public void setAdapter(PagerAdapter adapter)
	{
		super.setAdapter(adapter);

		if (adapter instanceof PlaceholderPagerAdapter)
			this.fragmentAdapter = (PlaceholderPagerAdapter) adapter;
		else
			this.fragmentAdapter = null;
	}


	public ChildCallback getCurrentFragment()
	{
		// Fails with a NullPointerException whenever an adapter is set
		if (fragmentAdapter != null)
		{
			getCurrentItem();
			fragmentAdapter.getFragments();
			throw new NullPointerException();
		}
		return null;
	}


	@Override
	protected final void onPageScrolled(int position, float offset, int offsetPixels)
	{
		super.onPageScrolled(position, offset, offsetPixels);
		scrolling = offsetPixels != 0 ? true : false;
	}


	@Override
	public final boolean onInterceptTouchEvent(MotionEvent event)
	{
		if (scrolling)
		{
			return true;
		}
		// The pager's own intercept result is discarded, so outside a scroll this method returns
		// false and children keep the events.
		super.onInterceptTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		return false;
	}


	@Override
	public final boolean onTouchEvent(MotionEvent event)
	{
		try
		{
			super.onTouchEvent(event);
		}
		catch (Exception exception)
		{
			// Errors from the pager's own touch handling are ignored
		}
		// Returns true whatever the pager did, so the remaining events of the gesture keep
		// arriving here.
		return true;
	}


	public ClickListener getOnClickListenerViewPager()
	{
		return null;
	}


	private ChildCallback getWorkoutChildCallback()
	{
		return null;
	}


	public void setScroll(boolean b)
	{
	}


	public void setOnClickListenerViewPager(ClickListener l)
	{
	}


	public static final class SpGestureListener extends GestureDetector.SimpleOnGestureListener
	{

		public final WeakReference<WorkoutFragmentViewPagerSp5> pagerRef;


		public SpGestureListener(WorkoutFragmentViewPagerSp5 viewPager)
		{
			// Held weakly so the detector owned by the pager does not keep the pager alive.
			pagerRef = new WeakReference<>(viewPager);
		}


		@Override
		public final boolean onDown(MotionEvent e)
		{
			return super.onDown(e);
		}


		@Override
		public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			return true;
		}


		@Override
		public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			return true;
		}


		@Override
		public final boolean onSingleTapConfirmed(MotionEvent event)
		{
			super.onSingleTapConfirmed(event);

			pagerRef.get().getOnClickListenerViewPager();

			return true;
		}

	}


	public interface ClickListener
	{
	}


	public interface ChildCallback
	{
	}

}
