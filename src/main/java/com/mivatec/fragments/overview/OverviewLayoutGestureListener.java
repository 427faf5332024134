/*
 * Turns vertical drag and fling gestures into OverScroller movement for an OverviewLayout, bounded
 * by the layout's top and bottom scroll limits. The layout is held through a WeakReference. Each
 * gesture reads the layout's scroller, starts a scroll or fling on it and posts the layout itself
 * as a Runnable, so the layout carries out the movement. In MAPMODE vertical drags are refused,
 * and flings run only in INITMODE or DETAILSMODE. The first vertical scroll event after the
 * layout's first-event flag is set is consumed without moving.
 */
package com.mivatec.fragments.overview;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.OverScroller;

import java.lang.ref.WeakReference;

public class OverviewLayoutGestureListener extends GestureDetector.SimpleOnGestureListener {

	private static final boolean DEBUG = false;
	private static final String TAG = "com.mivatec.fragments.overview.OverviewLayoutGestureListener";

	private final WeakReference<OverviewLayout> mWeakReference;

	public OverviewLayoutGestureListener(OverviewLayout overviewLayout) {
		mWeakReference = new WeakReference<>(overviewLayout);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		super.onDown(e);
		OverScroller scroller = mWeakReference.get().getScroller();

		scroller.forceFinished(true);
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		OverviewLayout overviewLayout = mWeakReference.get();
		if(overviewLayout.getOverviewStateMode() == OverviewLayout.OverviewStateMode.MAPMODE){
			return false;
		}

		// Only moves that are more vertical than horizontal are handled. Returning false leaves
		// horizontal moves to other handlers.
		if(Math.abs(distanceY) > Math.abs(distanceX)) {
			// The first vertical event is consumed but not applied. The flag is then cleared so
			// later events scroll.
			if(!overviewLayout.getFirstYScrollevent()) {
				scroll(distanceY);
			}

			overviewLayout.setFirstYScrollevent(false);

			return true;
		}else{
			return false;
		}

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		OverviewLayout overviewLayout = mWeakReference.get();
		OverviewLayout.OverviewStateMode state = overviewLayout.getOverviewStateMode();

		if(state == OverviewLayout.OverviewStateMode.INITMODE || state == OverviewLayout.OverviewStateMode.DETAILSMODE) {
			fling(velocityY);
			return true;
		}else{
			return false;
		}
	}

	public void scroll(float distanceY) {
		OverviewLayout overviewLayout = mWeakReference.get();
		OverScroller scroller = overviewLayout.getScroller();

		// Scroller Y Value
		int startY = scroller.getCurrY();

		int bottomScrollY = overviewLayout.getBottomScroll();
		int topScrollY = overviewLayout.getTopScroll();

		// stopping animation if scroller.isFinished() is false
		forceFinished(scroller);
		// distanceY is the previous position minus the current one, so its negation is the
		// scroller step. For example, a finger moving 20 px down gives distanceY -20 and a step of
		// +20.
		int maxY = (int) -distanceY;
		int dy = startY+maxY;

		// Past the top, the step is shortened so the scroll stops at the top.
		if (dy < topScrollY) {

			// calculate max possible value of maxY
			maxY = maxY-(dy - topScrollY);

		} else if (dy > bottomScrollY) {

			// calculate max possible value of maxY
			maxY = maxY-(dy - bottomScrollY);
		}

		// A duration of 0 makes the step take effect at once. The posted layout then applies the
		// new scroller position.
		scroller.startScroll(0, startY, 0, maxY, 0);
		overviewLayout.post(overviewLayout);
	}

	public void fling(float velocityY) {
		OverviewLayout overviewLayout = mWeakReference.get();
		OverScroller scroller = overviewLayout.getScroller();

		forceFinished(scroller);

		// Start scrolling.
		scroller.fling(0, scroller.getCurrY(), 0, (int) velocityY, 0, 0, overviewLayout.getTopScroll(), overviewLayout.getBottomScroll());

		// Let the layout run the scroll animation.
		overviewLayout.post(overviewLayout);
	}

	// forcing scroller to finish animation if it's not finished already
	private void forceFinished(OverScroller scroller) {
		if (!scroller.isFinished()) {
			scroller.forceFinished(true);
		}
	}

}
