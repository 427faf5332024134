/*
 * Lays out a map container, a map tools strip and a details panel as a three-child FrameLayout,
 * where the details panel slides vertically over the map between a top stop under the tab bar and
 * a rest position halfway down. An OverScroller holds the panel offset, and scrollRunnable reads
 * it on each posted frame, moves the panel and the map at half that motion, and switches the state
 * mode. Every mode change goes through applyOverviewState, which toggles map and list input, sets
 * the map padding from the panel position and refits the map to the workout's bounding box. Size
 * and layout passes recompute the scroll stops first.
 */
package com.mivatec.fragments.overview;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.OverScroller;

import com.google.android.material.tabs.TabLayout;

import app.workout.model.WorkoutSummary;

import app.overview.OverviewLayout2;
import app.overview.OverviewGestureListener2;
import app.overview.OverviewGestureListener;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.TileSystem;

import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;

import org.osmdroid.views.overlay.Overlay;

import app.map.TextOverlay;
import app.map.RouteOverlay;

/**
 * Expects exactly three children in the order read by onAttachedToWindow; the map, tab layout and
 * list view arrive through setters and may stay null, so each use checks them.
 */
public class OverviewOSMLayout extends FrameLayout implements OverviewLayout2 {

    public final OverScroller scroller;
    /**
     * 20dp
     */
    public final int twentyDpPx;
    /**
     * Consulted by onInterceptTouchEvent only in modes 0 and 1, so it can take drags before the
     * children see them.
     */
    public final GestureDetector interceptGestureDetector;
    /**
     * Receives the touches this layout handles itself in onTouchEvent.
     */
    public final GestureDetector mapGestureDetector;
    /**
     * Upper stop of the panel offset, equal to tabHeight after updateScrollBounds.
     */
    public int topScroll;
    /**
     * Rest offset of the panel, halfway between the tab bar bottom and the layout bottom; the map
     * container is untranslated at this offset.
     */
    public int bottomScroll;
    public int scrollY;
    public View detailsView;
    public TabLayout tabLayout;
    public boolean firstYScrollEvent = true;
    public int mapToolsHeight = 0;
    public View mapToolsView;
    public MapView map;
    /**
     * Map padding in pixels, set by applyOverviewState and read by updateMapBounds; paddingBottom
     * also becomes the text overlays' vertical margin.
     */
    public int paddingTop;
    public int paddingBottom;
    public int paddingLeft;
    public int paddingRight;
    public int tabHeight;
    public ViewGroup mapViewContainer;
    /**
     * Selects the branch in applyOverviewState and onInterceptTouchEvent; values 0 to 4 are
     * handled, and any other value changes only the text overlay margins.
     */
    public int overviewStateMode = 0;
    public ListView listView;

    public WorkoutSummary workoutHeader;

    /**
     * Built from workoutHeader in setWorkoutHeader and null whenever the header is null.
     */
    public BoundingBox boundingBox;

    public OverviewOSMLayout(Context ctx, AttributeSet attrs)
    {
        super(ctx, attrs, 0);
        Context appContext = ctx.getApplicationContext();
        this.scroller = new OverScroller(appContext, new AccelerateDecelerateInterpolator());
        this.mapGestureDetector = new GestureDetector(ctx, new OverviewGestureListener(this));
        this.interceptGestureDetector = new GestureDetector(appContext, new OverviewGestureListener2(this));
        // For example, a density of 2.625 gives 52.5, truncated to 52 px.
        this.twentyDpPx = (int) (20 * ctx.getResources().getDisplayMetrics().density);
    }

    private void setAllGesturesEnabled(boolean enabled)
    {
        if (this.map != null)
        {
            this.map.setMultiTouchControls(enabled);
            for (Overlay overlay : this.map.getOverlays())
            {
                if (overlay instanceof RouteOverlay)
                {
                    RouteOverlay routeOverlay = (RouteOverlay) overlay;
                    // Disabling gestures locks every RouteOverlay on the map; other overlay types
                    // are left alone.
                    routeOverlay.locked = !enabled;
                }
            }
        }
    }

    @Override
    public final boolean isExpanded()
    {
        // Counts as expanded when the list is scrolled fully to the top, that is, its first row is
        // position 0 and sits at offset 0.
        if (this.listView != null &&
            this.listView.getChildCount() > 0 &&
            this.listView.getChildAt(0).getTop() == 0 &&
            this.listView.getFirstVisiblePosition() == 0)
        {
            return true;
        }
        else if (this.listView != null &&
                this.listView.getChildCount() == 0)
        {
            return true;
        }
        return false;
    }

    public final void animateTransition()
    {
        // Slides the panel from wherever it is now to the rest offset bottomScroll.
        final ObjectAnimator detailAnim = ObjectAnimator.ofFloat(
                this.detailsView,
                "translationY",
                this.detailsView.getTranslationY(),
                this.bottomScroll);
        detailAnim.setDuration(300);

        // Pushes the tools strip down by its own height, always starting from 0 whatever its
        // current translation.
        final ObjectAnimator toolsAnim = ObjectAnimator.ofFloat(
                this.mapToolsView, "translationY", 0, this.mapToolsHeight);
        toolsAnim.setDuration(300);

        // The tab bar and map container only return to an untranslated position, using the
        // animator's default duration.
        final ObjectAnimator tabAnim = ObjectAnimator.ofFloat(
                this.tabLayout,
                "translationY",
                0);
        final ObjectAnimator containerAnim = ObjectAnimator.ofFloat(
                this.mapViewContainer,
                "translationY",0);

        AnimatorSet animSetXY = new AnimatorSet();
        // Mode 4 unlocks the map while the animation runs; ending or cancelling returns to mode 0,
        // which refits the map to the new padding.
        animSetXY.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {
                OverviewOSMLayout.this.setOverviewStateMode(4);
                OverviewOSMLayout.this.applyOverviewState();
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                OverviewOSMLayout.this.setOverviewStateMode(0);
                OverviewOSMLayout.this.applyOverviewState();
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {
                OverviewOSMLayout.this.setOverviewStateMode(0);
                OverviewOSMLayout.this.applyOverviewState();
            }

            @Override
            public void onAnimationRepeat(Animator animation)
            {
                // NOP
            }
        });
        // The four animators run one after another: tabs, map container, tools, then the panel.
        animSetXY.play(tabAnim).before(containerAnim);
        animSetXY.play(containerAnim).before(toolsAnim);
        animSetXY.play(toolsAnim).before(detailAnim);
        animSetXY.start();
    }

    public final void updateMapBounds(boolean enableAnimScrollTo)
    {
        // Returns without refitting while the scroller is still running.
        if (!this.scroller.isFinished())
        {
            return;
        }

        final WorkoutSummary workoutHeader = this.workoutHeader;
        // Needs a workout, a map and the container; boundingBox is then non-null because
        // setWorkoutHeader builds it together with the header.
        if (workoutHeader != null && this.map != null && this.mapViewContainer != null)
        {
            final MapView MapView = this.map;
            if (workoutHeader.gps < 2)
            {
                return;
            }

            final BoundingBox boundingBox = this.boundingBox;

            final int bboxPaddingTop = this.paddingTop;
            final int bboxPaddingBottom = this.paddingBottom;
            final int bboxPaddingLeft = this.paddingLeft;
            final int bboxPaddingRight = this.paddingRight;
            final int OWidth = MapView.getWidth();
            final int OHeight = MapView.getHeight();

            MapView.getTileSystem();
            // Zoom level at which the bounding box fits the map size minus the padding on each
            // side.
            double newZoomLevel = MapView.getTileSystem().getBoundingBoxZoom(
                    boundingBox,
                    OWidth - (bboxPaddingLeft + bboxPaddingRight),
                    OHeight - (bboxPaddingTop + bboxPaddingBottom));


            // A standalone projection at that zoom, centered on the box, converts padding pixels
            // to degrees without moving the map.
            Projection Projection = new Projection(
                    newZoomLevel,
                    OWidth,
                    OHeight,
                    new GeoPoint((boundingBox.getLatNorth() + boundingBox.getLatSouth()) / 2, boundingBox.getCenterLongitude()),
                    MapView.getMapOrientation(),
                    MapView.isHorizontalMapRepetitionEnabled(),
                    MapView.isVerticalMapRepetitionEnabled(),
                    MapView.getMapCenterOffsetX(),
                    MapView.getMapCenterOffsetY());

            final GeoPoint NW = (GeoPoint) Projection.fromPixels(0,0);
            final GeoPoint SE = (GeoPoint) Projection.fromPixels(OWidth,OHeight);
            // Latitude falls from NW to SE, so latPerPx is negative: with a 1000 px height and
            // corners at 50.0 and 49.0 it is -0.001 degrees per pixel.
            final double latPerPx = (SE.getLatitude() - NW.getLatitude()) / OHeight;
            final double lonPerPx = (SE.getLongitude() - NW.getLongitude()) / OWidth;

            // Each edge moves outward by its padding: with latPerPx -0.001 and paddingTop 20 the
            // north edge rises by 0.02, while south and west decrease and east increases, so
            // zoomToBoundingBox leaves the padded margins free.
            BoundingBox BufBox = new BoundingBox(
                    boundingBox.getLatNorth() - (bboxPaddingTop * latPerPx),
                    boundingBox.getLonEast() + (bboxPaddingRight * lonPerPx),
                    boundingBox.getLatSouth() + (bboxPaddingBottom * latPerPx),
                    boundingBox.getLonWest() - (bboxPaddingLeft * lonPerPx));

            // simulate an padding by increase bounding box
            MapView.zoomToBoundingBox(BufBox, enableAnimScrollTo);
        }
    }

    /**
     *
     * @param HeightPx
     */
    public final void updateScrollBounds(int HeightPx)
    {
        // With a tab layout, its height becomes tabHeight; without one, tabHeight keeps its last
        // value, initially 0.
        if (this.tabLayout != null)
        {
            final int tabLayoutHeight = this.tabLayout.getHeight();
            final int topScroll = tabLayoutHeight;
            this.tabHeight = topScroll;
            this.scrollY = (HeightPx + topScroll) / 2;
        }
        else
        {
            // Without tabs, scrollY is the midpoint of the full height.
            this.scrollY =  HeightPx / 2;
        }

        final int topScroll = this.tabHeight;
        this.topScroll = topScroll;
        // The rest offset is the midpoint between the tab bar bottom and the layout bottom: a
        // height of 1000 with 100 px tabs gives 550.
        final int bottomScroll = (HeightPx + topScroll) / 2;
        // mapToolsView and detailsView come from onAttachedToWindow and must be set before this
        // runs.
        final int mapToolsViewHeight = this.mapToolsView.getHeight();
        final boolean internalReset = bottomScroll != this.bottomScroll;
        // Nothing moves unless the rest offset or the tools height changed, so repeated layout
        // passes keep the panel where it is.
        final boolean changed = internalReset || this.mapToolsHeight != mapToolsViewHeight;
        if (changed)
        {
            this.bottomScroll = bottomScroll;
            this.mapToolsHeight = mapToolsViewHeight;
            if (this.overviewStateMode == 0)
            {
                // In mode 0, a zero-duration scroll from 0 to bottomScroll sets the scroller's
                // target, and the panel and tools are placed there directly.
                this.scroller.startScroll(0,0, 0, this.bottomScroll, 0);
                this.mapToolsView.setTranslationY(this.mapToolsHeight);
                this.detailsView.setTranslationY(this.bottomScroll);
            }
        }
    }

    public final void applyOverviewState()
    {
        // Every padding is 20dp, plus, at the bottom, whatever covers the map there.
        final int OZ = this.twentyDpPx;

        switch (this.overviewStateMode)
        {
            // Mode 4 only unlocks the map and leaves padding and the list untouched.
            case 4:
                if (this.map != null)
                {
                    setAllGesturesEnabled(true);
                }
                break;
            // Mode 0 locks the map, pads its bottom by the panel rest offset, refits without
            // animation and disables the list.
            case 0:
            {
                if (this.map != null)
                {
                    setAllGesturesEnabled(false);
                    this.paddingTop = OZ;
                    this.paddingBottom = OZ + this.bottomScroll;
                    this.paddingLeft = OZ;
                    this.paddingRight = OZ;
                    updateMapBounds(false);
                }
                if (this.listView != null)
                {
                    this.listView.setEnabled(false);
                }
                break;
            }
            // Mode 2 unlocks the map, pads the bottom only by the tools strip height and animates
            // the refit.
            case 2:
            {
                if (this.map != null)
                {
                    setAllGesturesEnabled(true);
                    this.paddingTop = OZ;
                    this.paddingBottom = OZ + this.mapToolsHeight;
                    this.paddingLeft = OZ;
                    this.paddingRight = OZ;
                    updateMapBounds(true);
                }
                if (this.listView != null)
                {
                    this.listView.setEnabled(false);
                }
                break;
            }
            // Mode 1 keeps the padding and bounds, locks the map and lets the list take input.
            case 1:
                if (this.map != null)
                {
                    setAllGesturesEnabled(false);
                }
                if (this.listView != null)
                {
                    this.listView.setEnabled(true);
                }
                break;
            // Mode 3 stores the same padding as mode 2 but does not refit; the padding is stored
            // only when a map is present.
            case 3:
                if (this.map != null)
                {
                    setAllGesturesEnabled(true);
                    this.paddingTop = OZ;
                    this.paddingBottom = OZ + this.mapToolsHeight;
                    this.paddingLeft = OZ;
                    this.paddingRight = OZ;
                }
                break;
        }

        // Runs in every mode, so text overlays get the last stored paddingBottom even when the
        // current mode left it unchanged.
        if (this.map != null)
        {
            // update padding of the text overlays
            for (Overlay overlay : this.map.getOverlays())
            {
                if (overlay instanceof TextOverlay)
                {
                    TextOverlay textOverlay = (TextOverlay) overlay;
                    textOverlay.marginY = this.paddingBottom;
                }
            }
        }
    }

    @Override
    public final void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Children are taken by position: map container first, tools strip second, details panel
        // third.
        this.mapViewContainer = (ViewGroup) getChildAt(0);
        this.mapToolsView = getChildAt(1);
        this.detailsView = getChildAt(2);
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // Only modes 0 and 1 let the intercept detector take touches from the children; other
        // modes pass them through.
        switch (this.overviewStateMode)
        {
            case 0:
            case 1:
                return this.interceptGestureDetector.onTouchEvent(ev);
            default:
                break;

        }
        return false;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent ev)
    {
        return this.mapGestureDetector.onTouchEvent(ev);
    }

    @Override
    public final void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);
        // Any other child count skips the custom placement and leaves FrameLayout's own layout in
        // place.
        if (getChildCount() != 3)
        {
            return;
        }
        final int Height = b - t;
        // Scroll stops are recomputed first so that tabHeight is current for the container
        // placement.
        updateScrollBounds(Height);
        final int HeightPts = Math.abs(Height);
        final int WidthPts  = Math.abs(r - l);
        // The map container starts below the tab bar and extends to the bottom of this view.
        this.mapViewContainer.layout(0, this.tabHeight, WidthPts, HeightPts);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        updateScrollBounds(h);
        // Posting the runnable lets a scroll started by updateScrollBounds be applied on the next
        // frame.
        post(OverviewOSMLayout.this.scrollRunnable);
    }

    @Override
    public final void refresh()
    {
        // Restarts the per-frame update, which stops at once if the scroller has finished.
        post(OverviewOSMLayout.this.scrollRunnable);
    }

    @Override
    public int getTopScroll()
    {
        return this.topScroll;
    }

    @Override
    public int getBottomScroll()
    {
        return this.bottomScroll;
    }

    @Override
    public int getOverviewStateMode()
    {
        return this.overviewStateMode;
    }

    @Override
    public boolean getFirstYScrollevent()
    {
        return this.firstYScrollEvent;
    }

    @Override
    public View getMapViewContainer()
    {
        return this.mapViewContainer;
    }

    @Override
    public View getMapToolsView()
    {
        return this.mapToolsView;
    }

    @Override
    public View getDetailsView()
    {
        return this.detailsView;
    }

    @Override
    public TabLayout getTabLayout()
    {
        return this.tabLayout;
    }

    @Override
    public int getLayoutHeight()
    {
        return getHeight();
    }

    @Override
    public OverScroller getScroller()
    {
        return this.scroller;
    }

    public void setWorkoutHeader(WorkoutSummary workoutHeader)
    {
        this.workoutHeader = workoutHeader;
        if (this.workoutHeader != null)
        {
            // BoundingBox.set takes north, east, south and west in that order, so the maximum
            // values form the north and east edges.
            final BoundingBox bounds = new BoundingBox();
            bounds.set(
                    this.workoutHeader.maxLat,
                    this.workoutHeader.maxLon,
                    this.workoutHeader.minLat,
                    this.workoutHeader.minLon);
            this.boundingBox = bounds;
        }
        else
        {
            this.boundingBox = null;
        }
        // Refits the map to the new box in modes 0 and 2.
        applyOverviewState();
    }

    /**
     * Anything other than a MapView is ignored and the previous map is kept.
     */
    public void setMap(Object mapObj)
    {
        if (mapObj instanceof MapView)
        {
            this.map = (MapView) mapObj;
            applyOverviewState();
        }
    }

    public void setTabLayout(TabLayout tabLayout)
    {
        this.tabLayout = tabLayout;
        // Only reapplies the mode; the tab height is read at the next updateScrollBounds.
        applyOverviewState();
    }

    public void setListView(ListView listView)
    {
        // Unlike the other setters, this does not reapply the mode, so enabling the list waits for
        // the next mode change.
        this.listView = listView;
    }

    @Override
    public void setOverviewStateMode(int mode)
    {
        this.overviewStateMode = mode;
        // Each mode change applies gestures, padding and bounds immediately.
        applyOverviewState();
    }

    public WorkoutSummary getWorkoutHeader()
    {
        return this.workoutHeader;
    }

    @Override
    public void setFirstYScrollevent(boolean firstYScrollEvent)
    {
        this.firstYScrollEvent = firstYScrollEvent;
    }

    /**
     * Advances the scroller one step per posted frame and reposts itself while the scroller
     * reports more motion.
     */
    public final Runnable scrollRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            OverviewOSMLayout mapsPinding = OverviewOSMLayout.this;
            final OverScroller scroller = mapsPinding.scroller;
            // A finished scroller ends the chain of posts.
            if (scroller.isFinished())
            {
                return;
            }

            final boolean more = scroller.computeScrollOffset();
            OverviewOSMLayout.this.scrollY = scroller.getCurrY();
            OverviewOSMLayout.this.detailsView.setTranslationY(scroller.getCurrY());
            // The map moves at half the panel's speed and is untranslated at the rest offset: with
            // bottomScroll 550 and currY 100 it gets -225.
            OverviewOSMLayout.this.mapViewContainer.setTranslationY(scroller.getCurrY() * 0.5f - OverviewOSMLayout.this.bottomScroll * 0.5f);
            // Reaching the top stop switches to mode 1.
            if (mapsPinding.scrollY == mapsPinding.topScroll)
            {
                OverviewOSMLayout.this.setOverviewStateMode(1);
            }
            // Any other offset outside mode 0 falls back to mode 0; because topScroll equals
            // tabHeight, mode 1 holds only at the top stop.
            if (OverviewOSMLayout.this.overviewStateMode != 0 &&
                    scroller.getCurrY() != OverviewOSMLayout.this.tabHeight)
            {
                OverviewOSMLayout.this.setOverviewStateMode(0);
            }
            OverviewOSMLayout.this.applyOverviewState();
            if (more)
            {
                post(this);
            }
        }
    };
}
