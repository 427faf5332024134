/*
 * Decides, from the overview layout's state mode, which gestures the layout consumes, and on a
 * single tap inside the scroll band starts the animation that pushes the details down and brings
 * the map tools, map and tab bar into place. Every callback reaches the layout through a weak
 * reference, so this listener does not keep the layout alive. onFling and onScroll claim gestures
 * only in modes 0 and 1. The tap animation feeds its progress back into the same mode through
 * OverviewAnimatorListener: 3 while running, 2 at the end and 0 if cancelled.
 */
package app.overview;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.material.tabs.TabLayout;

import java.lang.ref.WeakReference;

/**
 * Gesture listener that decides which gestures the overview layout handles and
 * expands the map on a single tap.
 * <p/>
 */
public final class OverviewGestureListener2 extends GestureDetector.SimpleOnGestureListener
{
    public final WeakReference<OverviewLayout2> viewRef;

    public OverviewGestureListener2(OverviewLayout2 view)
    {
        viewRef = new WeakReference<>(view);
    }

    @Override
    public boolean onDown(MotionEvent e)
    {
        // Sets the layout's first-scroll flag on every down event, so each new gesture starts with
        // it set; the super call returns false.
        viewRef.get().setFirstYScrollevent(true);
        return super.onDown(e);
    }

    /**
     * The state mode of the view will determine how we handle the gestures.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        OverviewLayout2 view = viewRef.get();
        int mode = view.getOverviewStateMode();
        // A fling is claimed only in mode 0 or 1; in mode 2 or 3 it returns false and is left to
        // others.
        if (mode == 0 || mode == 1)
        {
            return true;
        }
        return false;
    }


    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        OverviewLayout2 view = viewRef.get();
        int overviewState = view.getOverviewStateMode();
        if (overviewState == 0)
        {
            // In mode 0 only mostly vertical scrolls are claimed: distanceX 3 and distanceY -10
            // gives true, distanceX 10 and distanceY 2 gives false.
            if (Math.abs(distanceX) < Math.abs(distanceY))
            {
                return true;
            }
        }
        else if (overviewState == 1 && view.isExpanded() && distanceY < 0)
        {
            // In mode 1 a scroll is claimed only while expanded and with negative distanceY, which
            // in GestureDetector terms means the finger moved down.
            return true;
        }
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event)
    {
        // The super result is ignored; only the band check below decides the return value.
        super.onSingleTapConfirmed(event);
        OverviewLayout2 view = viewRef.get();
        boolean allowEvent = false;
        // Taps above getTopScroll or below getBottomScroll return false; any tap in between
        // returns true, whatever the mode or tab.
        if (event.getY() < view.getTopScroll())
        {
        }
        else if (event.getY() > view.getBottomScroll())
        {
        }
        else
        {
            allowEvent = true;

            int smallOverviewHeight = view.getLayoutHeight();
            // Target for the details panel is layout height plus tab bar height, e.g. 400 + 48 =
            // 448 px.
            int moveMapDownHeight = smallOverviewHeight + view.getTabLayout().getHeight();

            final int currentMode = view.getOverviewStateMode();

            final View mapTools = view.getMapToolsView();
            final View details = view.getDetailsView();
            final View map = view.getMapViewContainer();
            final TabLayout tabLayout = view.getTabLayout();
            // With any tab other than the first selected the tap is consumed without animating.
            if (tabLayout.getSelectedTabPosition() != 0)
            {
                return true;
            }

            final int offset = (int) (tabLayout.getHeight());
            // Only mode 0 starts the animation; a tap in any other mode is consumed and does
            // nothing.
            if (currentMode == 0)
            {
                // Tools are made visible first, otherwise their slide would run on a hidden view.
                mapTools.setVisibility(View.VISIBLE);
                ObjectAnimator animDetails = ObjectAnimator.ofFloat(details, "translationY",
                        new float[]{details.getTranslationY(), moveMapDownHeight});
                animDetails.setDuration(300);
                // Tools slide from their own height below their place up to 0.
                ObjectAnimator animateToolView = ObjectAnimator.ofFloat(mapTools, "translationY",
                        new float[]{mapTools.getHeight(), 0});
                animateToolView.setDuration(300);


                // animate the tab layout as well so its back at top position
                ObjectAnimator animTab = ObjectAnimator.ofFloat(tabLayout, "translationY",
                        new float[]{-offset});
                animTab.setDuration(300);
                // Map and tab bar both move up by the tab height, e.g. -48 px; a single value
                // means they start from their current translation.
                ObjectAnimator animateMapView = ObjectAnimator.ofFloat(map, "translationY",
                        new float[]{-offset});
                animateMapView.setDuration(300);
                AnimatorSet animatorSet = new AnimatorSet();
                // This listener moves the layout's mode to 3 at the start and to 2 or 0 when the
                // set ends or is cancelled.
                animatorSet.addListener(new OverviewAnimatorListener(view));
                // Order: details, then tools, then tab bar and map together; three 300 ms steps,
                // about 900 ms in all.
                animatorSet.play(animDetails).before(animateToolView);
                animatorSet.play(animateToolView).before(animTab);
                animatorSet.play(animTab).with(animateMapView);
                animatorSet.start();
            }
        }
        return allowEvent;
    }
}
