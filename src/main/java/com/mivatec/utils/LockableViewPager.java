/*
 * A ViewPager whose paging can be blocked by the page on screen. setAdapter keeps the adapter when
 * it is a TabPagerAdapter; getCurrentFragment searches its fragments for the LockableFragment at
 * the current position, and isCurrentFragmentLocked asks that fragment. onInterceptTouchEvent
 * consults this lock and feeds events to ViewPager and to a GestureDetector whose listener reports
 * the lock back, while onTouchEvent consumes every event it receives.
 */
package com.mivatec.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.workout2.TabPagerAdapter;

import java.lang.ref.WeakReference;
import java.util.List;

public class LockableViewPager extends ViewPager {

    public GestureDetector gestureDetector;
    /**
     * True while the pager sits between pages with a nonzero pixel offset.
     */
    public boolean isDragging;

    public TabPagerAdapter fragmentAdapter;

    public LockableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    public LockableFragment getCurrentFragment() {
        if (fragmentAdapter != null) {
            int position = getCurrentItem();
            List<Fragment> fragments = fragmentAdapter.getFragments();
            if (fragments != null) {
                // The first LockableFragment whose position equals the current item wins; null
                // comes back when there is no adapter, no fragment list or no match.
                for (Fragment fragment : fragments) {
                    if (fragment instanceof LockableFragment) {
                        LockableFragment lockFragment = (LockableFragment) fragment;
                        if (lockFragment.getPosition() == position) {
                            return lockFragment;
                        }
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        super.onPageScrolled(position, positionOffset, positionOffsetPixels);
        // Example: an offset of 0 at rest clears the flag, while any partial offset such as 40 px
        // sets it.
        isDragging = positionOffsetPixels != 0;
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        // Mid-scroll the pager intercepts, so the rest of the gesture goes to this pager's
        // onTouchEvent.
        if (isDragging) {
            return true;
        }
        // A locked page keeps its touches, and ViewPager never sees the event to start a drag.
        if (isCurrentFragmentLocked()) {
            return false;
        }else  {
            // The result from super is ignored, so an unlocked page is not intercepted here
            // either; the call only lets ViewPager track the gesture.
            super.onInterceptTouchEvent(motionEvent);
            gestureDetector.onTouchEvent(motionEvent);
            return false;
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent motionEvent) {
        // Exceptions from ViewPager's handling are swallowed, and true is returned either way.
        try {
            super.onTouchEvent(motionEvent);
        } catch ( Exception e) {
        }
        return true;
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        // Any other adapter clears the reference, so getCurrentFragment finds nothing and no page
        // counts as locked.
        if (adapter instanceof TabPagerAdapter) {
            this.fragmentAdapter = (TabPagerAdapter) adapter;
        } else {
            this.fragmentAdapter = null;
        }
    }

    public final boolean isCurrentFragmentLocked() {
        LockableFragment lockableFragment = getCurrentFragment();
        // With no matching fragment the page counts as unlocked.
        return lockableFragment != null? lockableFragment.isLocked() : false;
    }

    public interface OnPageClickListener {
    }

    public void setOnClickListenerViewPager(OnPageClickListener listener) {
    }

    public OnPageClickListener getOnClickListenerViewPager() {
        return null;
    }

    /**
     * Answers gesture callbacks by asking the pager, held through a WeakReference, whether the
     * current page is locked.
     */
    public final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        public final WeakReference<LockableViewPager> pagerRef;

        GestureListener() {
            pagerRef = new WeakReference<>(LockableViewPager.this);
        }

        @Override
        public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return !pagerRef.get().isCurrentFragmentLocked();
        }

        @Override
        public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            LockableViewPager pager = pagerRef.get();
            // Example: on a locked page a drag of 30 px across and 10 px down returns false, while
            // a mostly vertical drag still returns true.
            if (pager.isCurrentFragmentLocked() && Math.abs(distanceX) >= Math.abs(distanceY)) {
                return false;
            }
            return true;
        }

        @Override
        public final boolean onDown(MotionEvent e) {
            return super.onDown(e);
        }

        @Override
        public final boolean onSingleTapConfirmed(MotionEvent e) {
            super.onSingleTapConfirmed(e);
            boolean ret = false;
            LockableViewPager pager = pagerRef.get();
            // Returns true only when the current page is unlocked.
            if (pager.isCurrentFragmentLocked()) {
                ret = false;
            } else {
                pager.getOnClickListenerViewPager();
                ret = true;
            }
            return ret;
        }
    }
    /**
     * getPosition must equal the adapter position of the page for the pager to find the fragment.
     */
    public interface LockableFragment {
        boolean isLocked();
        int getPosition();
    }
}
