/*
 * Extends ViewPager so that pages implementing WorkoutPage can hold off paging and receive header
 * and footer heights. setAdapter caches the adapter when it is a WorkoutPagerAdapter.
 * getCurrentFragment scans that adapter's fragments for the page whose position matches the
 * current item and stores it in currentFragment, which isCurrentFragmentBlocked and the gesture
 * listener then read. Touch events skip the pager's own handling while the current page reports
 * blocked, and feed a GestureDetector. On a confirmed single tap, the detector's listener sets the
 * header enlargement on the registered click listener, which must be a WorkoutFragment.
 */
package com.mivatec.fragments.workout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.workout.metrics.WorkoutPagerAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class WorkoutFragmentViewPager extends ViewPager
{

	/**
	 * Must be a WorkoutFragment when set, because the tap handler casts it to that type.
	 */
	public WorkoutClickListener clickListenerViewPager;

	/**
	 * Holds the page found by the last getCurrentFragment scan; null when no page matched the
	 * current item.
	 */
	public WorkoutPage currentFragment;

	/**
	 * Non-null only when setAdapter received a WorkoutPagerAdapter; without it the height setters
	 * do nothing and getCurrentFragment returns the cached page.
	 */
	public WorkoutPagerAdapter fragmentAdapter;

	/**
	 * True while the last onPageScrolled call reported a non-zero pixel offset, meaning the pager
	 * sits between two pages.
	 */
	public boolean scrolling;

	public GestureDetector gestureDetector;


	public WorkoutFragmentViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		// The listener reaches this pager through a weak reference, so the detector owned by the
		// pager does not hold a strong reference back to it.
		gestureDetector = new GestureDetector(context, new PagerGestureListener(this));
	}


	@Override
	public void setAdapter(PagerAdapter adapter)
	{
		super.setAdapter(adapter);

		// Any other adapter type clears the cached adapter, so an earlier WorkoutPagerAdapter is
		// never scanned again.
		if (adapter instanceof WorkoutPagerAdapter)
			this.fragmentAdapter = (WorkoutPagerAdapter) adapter;
		else
			this.fragmentAdapter = null;
	}


	public WorkoutPage getCurrentFragment()
	{
		// Without an adapter the last resolved page is returned
		if (fragmentAdapter == null)
		{
			return currentFragment;
		}

		int position = getCurrentItem();
		// The cache is cleared before the scan so that, if no page reports the current position,
		// null is returned instead of the previously found page.
		currentFragment = null;
		for (Fragment fragment : fragmentAdapter.getFragments())
		{
			// Fragments that are not WorkoutPage cannot report a position and are skipped.
			if (!(fragment instanceof WorkoutPage))
				continue;
			WorkoutPage page = (WorkoutPage) fragment;
			// Example: with current item 2, the first page whose getPagePosition returns 2 is
			// kept, and the break ignores any later page that also reports 2.
			if (page.getPagePosition() == position)
			{
				currentFragment = page;
				break;
			}
		}

		return currentFragment;
	}


	@Override
	protected final void onPageScrolled(int position, float offset, int offsetPixels)
	{
		super.onPageScrolled(position, offset, offsetPixels);
		// Example: offsetPixels 0 means the pager rests on a page, so scrolling becomes false; any
		// partial offset such as 37 makes it true.
		scrolling = offsetPixels != 0 ? true : false;
	}


	public void setLargeHeaderHeight(int largeHeaderHeight)
	{
		// Pushes the same height to every WorkoutPage the adapter holds; the small-header and
		// footer setters below follow the same pattern.
		if (fragmentAdapter != null)
		{
			for (Fragment fragment : fragmentAdapter.getFragments())
			{
				if (!(fragment instanceof WorkoutPage))
					continue;
				((WorkoutPage) fragment).setLargeHeaderHeight2(largeHeaderHeight);
			}
		}
	}


	public void setSmallHeaderHeight(int smallHeaderHeight)
	{
		if (fragmentAdapter != null)
		{
			for (Fragment fragment : fragmentAdapter.getFragments())
			{
				if (!(fragment instanceof WorkoutPage))
					continue;
				((WorkoutPage) fragment).setSmallHeaderHeight2(smallHeaderHeight);
			}
		}
	}


	public void setFooterHeight(int footerHeight)
	{
		if (fragmentAdapter != null)
		{
			for (Fragment fragment : fragmentAdapter.getFragments())
			{
				if (!(fragment instanceof WorkoutPage))
					continue;
				((WorkoutPage) fragment).setFooterHeight2(footerHeight);
			}
		}
	}


	@Override
	public final boolean onInterceptTouchEvent(MotionEvent event)
	{
		// While a page change is mid-scroll, the pager takes every event, so a child cannot take
		// over the gesture halfway through a swipe.
		if (scrolling)
		{
			return true;
		}

		if (!isCurrentFragmentBlocked())
		{
			// The result of the pager's own intercept is discarded: outside a scroll this method
			// returns false, so children keep the events while the pager and the detector still
			// track the drag.
			super.onInterceptTouchEvent(event);
			gestureDetector.onTouchEvent(event);
		}

		return false;
	}


	@Override
	public final boolean onTouchEvent(MotionEvent event)
	{
		try
		{
			// A blocked page keeps the pager from handling the drag itself
			if (!isCurrentFragmentBlocked())
				super.onTouchEvent(event);
		}
		catch (Exception exception)
		{
			// Errors from the pager's own touch handling are ignored
		}

		// Returning true in every case claims the event stream, even when a blocked page kept the
		// pager from acting on the event.
		return true;
	}


	public final boolean isCurrentFragmentBlocked()
	{
		// Called only to refresh currentFragment, which is then read directly.
		getCurrentFragment();
		if (currentFragment != null)
		{
			return currentFragment.isBlocked();
		}
		else
			return false;
	}


	public WorkoutClickListener getOnClickListenerViewPager()
	{
		return clickListenerViewPager;
	}

	private WorkoutPage getEnlargeCallback()
	{
		return currentFragment;
	}


	public void setScroll(boolean b)
	{
	}


	public static final class PagerGestureListener extends GestureDetector.SimpleOnGestureListener
	{

		public final WeakReference<WorkoutFragmentViewPager> pagerRef;


		public PagerGestureListener(WorkoutFragmentViewPager viewPager)
		{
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
			WorkoutFragmentViewPager pager = pagerRef.get();
			// Example on a blocked page: distanceX 3 and distanceY 10 returns true, while
			// distanceX 10 and distanceY 3 returns false.
			if (pager.isCurrentFragmentBlocked())
			{
				// A blocked page only passes on mostly vertical scrolling
				return Math.abs(distanceX) < Math.abs(distanceY);
			}

			return true;
		}


		@Override
		public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			WorkoutFragmentViewPager pager = pagerRef.get();

			// A fling is reported as handled only when the current page is not blocked.
			return !pager.isCurrentFragmentBlocked();
		}


		@Override
		public final boolean onSingleTapConfirmed(MotionEvent event)
		{
			super.onSingleTapConfirmed(event);

			WorkoutFragmentViewPager pager = pagerRef.get();
			if (!pager.isCurrentFragmentBlocked())
			{
				WorkoutClickListener clickListenerViewPager = pager.getOnClickListenerViewPager();
				if (clickListenerViewPager != null)
				{
					// The page is looked up again through the fragment's own viewPager field, not
					// through the pager held by this listener.
					WorkoutFragment workoutFragment = (WorkoutFragment) clickListenerViewPager;
					WorkoutPage currentFragment = workoutFragment.viewPager.getCurrentFragment();
					if (currentFragment != null)
					{
						boolean editable;
						editable = currentFragment.isEditable();
						// An editable page enlarges the header; a non-editable page, or no page at
						// all, passes false.
						workoutFragment.setHeaderEnlarged(editable);
					}
					else
					{
						workoutFragment.setHeaderEnlarged(false);
					}
				}
				// Returns true even when no listener is registered; only a blocked page yields
				// false.
				return true;
			}

			return false;
		}

	}


	/**
	 * The pager needs the following from each page: the three height setters receive values from
	 * the pager's set methods, getPagePosition is compared with getCurrentItem, and isBlocked
	 * stops paging, flings and taps.
	 */
	public interface WorkoutPage
	{

		void setLargeHeaderHeight2(int largeHeaderHeight);
		void setSmallHeaderHeight2(int smallHeaderHeight);
		void setFooterHeight2(int footerHeight);
		void setScrollEnabled(boolean b);

		boolean isEditable();

		boolean isBlocked();

		int getPagePosition();
	}


	public void setOnClickListenerViewPager(WorkoutClickListener l)
	{
		this.clickListenerViewPager = l;
	}


	public interface WorkoutClickListener
	{
	}



	/**
	 * A page of the older workout pager that can be enlarged over the header.
	 */
	public interface EnlargeFragment
	{
		int getShownIndex();
		void setEnlarge(boolean enlarge, boolean animate);
		boolean isEnlargeable();
		boolean isEnlarged();
		void setLargeHeaderHeight(int height);
		void setSmallHeaderHeight(int height);
		void setFooterHeight(int height);
	}

}
