/*
 * Turns touch gestures into vertical scrolling of an OverviewLayout2 by driving the layout's
 * OverScroller and then calling its refresh. onDown halts any running animation, onFling starts a
 * fling bounded by the layout's top and bottom scroll limits, and onScroll moves the scroller by
 * the drag distance. The layout's mode decides whether a gesture is taken, and its first-event
 * flag makes onScroll skip the first vertical move. The layout is held through a weak reference.
 */
package app.overview;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.OverScroller;

import java.lang.ref.WeakReference;

public final class OverviewGestureListener extends GestureDetector.SimpleOnGestureListener {

    public final WeakReference<OverviewLayout2> owner;

    public OverviewGestureListener(final OverviewLayout2 layout) {
        this.owner = new WeakReference<>(layout);
    }

    @Override
    public boolean onDown(final MotionEvent e) {
        super.onDown(e);
        OverScroller scroller = owner.get().getScroller();
        // Stopping the scroller where it stands makes a touch freeze a running fling; returning
        // true claims the gesture so the detector keeps sending scroll and fling events.
        scroller.forceFinished(true);
        return true;
    }

    @Override
    public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {

        int mode = owner.get().getOverviewStateMode();

        if ((mode == 0) || (mode == 1)) {

            int velY = (int) velocityY;
            final OverviewLayout2 overview = owner.get();
            final OverScroller scroller = overview.getScroller();

            if (!scroller.isFinished()) {
                scroller.forceFinished(true);
            }

            // The X range is 0 to 0, so only vertical motion results, starting from the current Y
            // and kept between the layout's top and bottom scroll.
            scroller.fling(0, scroller.getCurrY(), 0, velY, 0, 0, overview.getTopScroll(), overview.getBottomScroll());

            overview.refresh();
            return true;
        }

        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

        final OverviewLayout2 layout = owner.get();

        if (layout.getOverviewStateMode() == 2) {
            return false;
        }

        if (Math.abs(distanceY) > Math.abs(distanceX)) {

            // The first vertical event is ignored and the flag is cleared below, so every
            // following vertical event moves the content.
            if (!layout.getFirstYScrollevent()) {
                final OverviewLayout2 overview = owner.get();
                OverScroller scroller = overview.getScroller();

                int currScroll = scroller.getCurrY();
                int bottomLimit = overview.getBottomScroll();
                int topLimit = overview.getTopScroll();

                if (!scroller.isFinished()) {
                    scroller.forceFinished(true);
                }

                // GestureDetector reports distance as old position minus new, so the sign is
                // flipped to get the scroll change.
                int delta = (int) -distanceY;

                int destScroll = currScroll + delta;

                // a move past the top does not scroll; a move past the bottom stops at the bottom
                if (destScroll < topLimit) {
                    scroller.startScroll(0, currScroll, 0, 0, 0);
                } else if (destScroll > bottomLimit) {
                    // Example: current 90, bottom 100, delta 30 gives destination 120, so the
                    // scroll change is 30 - 20 = 10 and it lands exactly on 100.
                    scroller.startScroll(0, currScroll, 0, delta - (destScroll - bottomLimit), 0);
                } else {
                    scroller.startScroll(0, currScroll, 0, delta, 0);
                }

                overview.refresh();
            }

            layout.setFirstYScrollevent(false);

            return true;
        }
        return false;
    }
}
