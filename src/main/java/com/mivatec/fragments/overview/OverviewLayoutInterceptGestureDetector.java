/*
 * Decides, for an OverviewLayout held weakly, how touch gestures are answered, based on the
 * layout's state mode. onDown sets a flag on the layout at the start of each touch sequence.
 * onScroll and onFling return true or false depending on the mode and the scroll direction. A
 * confirmed single tap inside the layout's scroll band, on the first tab and in INITMODE, slides
 * the details view out and the map tools in, then shifts the tab bar and map container up. Over
 * that animation the mode moves through ANIMATE_INIT_TO_MAP to MAPMODE.
 */
package com.mivatec.fragments.overview;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import com.google.android.material.tabs.TabLayout;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;

public class OverviewLayoutInterceptGestureDetector extends GestureDetector.SimpleOnGestureListener {
    private static final boolean DEBUG = false;
    private static final String TAG = OverviewLayoutInterceptGestureDetector.class.getName();

    /**
     * Held weakly so this listener does not by itself keep the layout reachable.
     */
    private final WeakReference<OverviewLayout> mWeakReference;


    public OverviewLayoutInterceptGestureDetector(OverviewLayout viewGroup) {
        super();

        mWeakReference = new WeakReference<OverviewLayout>(viewGroup);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        OverviewLayout overviewLayout = mWeakReference.get();
        // Every touch sequence begins with onDown, so the flag is set to true here before any
        // onScroll of the same gesture arrives.
        overviewLayout.setFirstYScrollevent(true);
        return super.onDown(e);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        OverviewLayout overviewLayout = mWeakReference.get();
        OverviewLayout.OverviewStateMode mode = overviewLayout.getOverviewStateMode();

        // In INITMODE only mostly vertical scrolls are accepted: distanceX 3 and distanceY -10
        // gives 3 < 10, so true; a tie or a wider horizontal move gives false.
        if (mode == OverviewLayout.OverviewStateMode.INITMODE) {
            return (Math.abs(distanceX) < Math.abs(distanceY));
        } else if (mode == OverviewLayout.OverviewStateMode.DETAILSMODE) {
            return ((overviewLayout.isOnTop() && distanceY < 0));
        }
        // Any other mode, including ANIMATE_INIT_TO_MAP and MAPMODE, declines the scroll.
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
        OverviewLayout overviewLayout = mWeakReference.get();
        OverviewLayout.OverviewStateMode mode = overviewLayout.getOverviewStateMode();

        // Flings are accepted in the same two modes as scrolls, with no check on direction or
        // speed.
        if ( (mode == OverviewLayout.OverviewStateMode.INITMODE ) || (mode == OverviewLayout.OverviewStateMode.DETAILSMODE )) {
            return true;
        }

        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(final MotionEvent e) {
        super.onSingleTapConfirmed(e);
        final OverviewLayout overviewLayout = mWeakReference.get();

        // Taps above getTopScroll or below getBottomScroll are declined and start nothing.
        if ((e.getY() < overviewLayout.getTopScroll()) || (e.getY() > overviewLayout.getBottomScroll())) {
            return false;
        }

        // Target translationY for the details view, e.g. a layout height of 1600 plus a tab bar
        // height of 120 gives 1720.
        final int topPosition = overviewLayout.getHeight() + overviewLayout.getTabLayout().getHeight();
        final OverviewLayout.OverviewStateMode overviewStateMode = overviewLayout.getOverviewStateMode();

        final View mapTools= overviewLayout.getMapToolsView();
        final View detailsView = overviewLayout.getDetailsView();
        final View mapContainerView = overviewLayout.getMapViewContainer();
        final TabLayout tabLayout = overviewLayout.getTabLayout();
        final int selectedIndex = tabLayout.getSelectedTabPosition();
        // Only the map tab (index 0) reacts to the tap
        if (selectedIndex != 0) {
            // Taps on any other tab are still reported as handled but start no animation.
            return true;
        }

        // The tab bar and map container are both moved up by exactly the tab bar's height.
        int delta = tabLayout.getHeight();

        if (overviewStateMode == OverviewLayout.OverviewStateMode.INITMODE ) {
            // Made visible before its animator runs so the slide-in can be seen.
            mapTools.setVisibility(View.VISIBLE);

            ObjectAnimator slideDetailsViewObjectAnimator = ObjectAnimator.ofFloat(detailsView, "translationY", detailsView.getTranslationY(), topPosition);
            slideDetailsViewObjectAnimator.setDuration(300);

            // Map tools start one own height down and slide to 0.
            ObjectAnimator slideMapToolsObjectAnimator = ObjectAnimator.ofFloat(mapTools, "translationY", mapTools.getHeight(), 0);
            slideMapToolsObjectAnimator.setDuration(300);

            // With a single value, ofFloat animates from the current translationY to -delta.
            ObjectAnimator slideTabLayoutObjectAnimator = ObjectAnimator.ofFloat(tabLayout, "translationY", -delta);
            slideTabLayoutObjectAnimator.setDuration(300);

            ObjectAnimator slideMapContainerViewObjectAnimator = ObjectAnimator.ofFloat(mapContainerView, "translationY", -delta);
            slideMapContainerViewObjectAnimator.setDuration(300);

            AnimatorSet animatorSet = new AnimatorSet();

            // The mode is set to ANIMATE_INIT_TO_MAP on start, so onScroll and onFling return
            // false while the set runs, and another tap cannot re-enter this branch; the end
            // callback sets MAPMODE.
            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    overviewLayout.setOverviewStateMode(OverviewLayout.OverviewStateMode.ANIMATE_INIT_TO_MAP);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    overviewLayout.setOverviewStateMode(OverviewLayout.OverviewStateMode.MAPMODE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    overviewLayout.setOverviewStateMode(OverviewLayout.OverviewStateMode.INITMODE);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            // The details view slides for 300 ms, then the map tools for 300 ms, then the tab bar
            // and map container move together for 300 ms, about 900 ms in all.
            animatorSet.play(slideDetailsViewObjectAnimator).before(slideMapToolsObjectAnimator);
            animatorSet.play(slideMapToolsObjectAnimator).before(slideTabLayoutObjectAnimator);
            animatorSet.play(slideTabLayoutObjectAnimator).with(slideMapContainerViewObjectAnimator);
            animatorSet.start();
        }
        // Any tap inside the band on the first tab is reported as handled, whether or not an
        // animation was started.
        return true;
    }
}
