/*
 * Moves a details panel over a map inside a FrameLayout of exactly three children, with an
 * OverScroller driving the panel's vertical offset and a mode field deciding how the map and list
 * react. computeLayout derives the top position from the tab height and the preview position
 * halfway down, and scrollRunnable, posted on size changes and by refresh, applies each scroller
 * step to the panel and moves the map by half as much. Touches go to two gesture detectors whose
 * listeners receive this layout, the intercepting one only in modes 0 and 1. applyStateToViews
 * switches map gestures, map padding and the list per mode, and animateToState slides everything
 * back to the preview.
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

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.material.tabs.TabLayout;

import app.overview.OverviewGestureListener;
import app.overview.OverviewGestureListener2;
import app.overview.OverviewLayout2;
import app.workout.model.WorkoutSummary;

public class OverviewLayout extends FrameLayout implements OverviewLayout2 {
  public final OverScroller scroller;
  public final GestureDetector gestureDetector;
  public final GestureDetector interceptGestureDetector;
  public ListView listView;
  public ViewGroup mapViewContainer;
  public View detailsView;
  public View mapToolsView;
  public TabLayout tabLayout;

  public boolean firstYScrollEvent = true;
  public int currentScrollY;
  /**
   * Panel offset in preview mode, halfway between the tab bottom and the layout bottom; with
   * tabHeight 100 and a height of 1700 it is (100 + 1700) / 2 = 900. topScroll, the fully raised
   * offset, always equals tabHeight after computeLayout.
   */
  public int bottomScroll;
  public int topScroll;
  public int tabHeight;
  public int mapToolsHeight = 0;
  public WorkoutSummary workoutHeader;
  public GoogleMap googleMap;
  // 0: map preview, 1: details list active, 2 and 3: map interactive, 4: animating back to the preview
  public int overviewStateMode = 0;


  public OverviewLayout(Context context, AttributeSet attrs) {
    super(context, attrs, 0);

    Context appContext = context.getApplicationContext();

    scroller = new OverScroller(appContext, new AccelerateDecelerateInterpolator());
    gestureDetector = new GestureDetector(context, new OverviewGestureListener(this));
    interceptGestureDetector = new GestureDetector(appContext, new OverviewGestureListener2(this));
  }

  @Override
  public final void onAttachedToWindow() {
    super.onAttachedToWindow();

    // Get references to views
    mapViewContainer = (ViewGroup) getChildAt(0);
    // The child order is fixed: map container first, then the map tools, then the details panel.
    mapToolsView = getChildAt(1);
    detailsView = getChildAt(2);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    // In modes 2 to 4 nothing is intercepted, so touches reach the children first, such as the map
    // while it is interactive.
    switch (overviewStateMode) {
      case 0:
      case 1:
        return interceptGestureDetector.onTouchEvent(ev);
    }
    return false;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    return gestureDetector.onTouchEvent(event);
  }

  @Override
  public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);

    // computeLayout reads mapToolsView, so layout stops here until all three children exist.
    if(getChildCount() != 3) {
      return;
    }

    int h = bottom - top;
    computeLayout(h);

    int mapHeight = Math.abs(h);
    int width = Math.abs(right - left);

    // The container runs from the tab bottom to the full height, so its own height is h minus
    // tabHeight.
    mapViewContainer.layout(0, tabHeight, width, mapHeight);
  }

  /**
   * Applies one scroller step per run and reposts itself while computeScrollOffset reports more to
   * do; a finished scroller makes it return at once.
   */
  private final Runnable scrollRunnable = new Runnable() {
    @Override
    public void run() {
      // Scrolling has ended
      if(scroller.isFinished()) {
        return;
      }

      boolean proceed = scroller.computeScrollOffset();

      // Update scroll data
      currentScrollY = scroller.getCurrY();

      detailsView.setTranslationY(scroller.getCurrY());
      // The map moves at half the panel's speed and rests at zero when the panel is at
      // bottomScroll; with bottomScroll 900 and the panel at 100, the map shifts by 50 - 450 =
      // -400.
      mapViewContainer.setTranslationY(scroller.getCurrY() * 0.5f - (bottomScroll * 0.5f));

      if(currentScrollY == topScroll) {
          setOverviewStateMode(1);
      }

      // Because topScroll equals tabHeight, the mode 1 just set survives only at the top; at any
      // other position a nonzero mode, including 2 to 4, falls back to 0.
      if(overviewStateMode != 0 && scroller.getCurrY() != tabHeight) {
        setOverviewStateMode(0);
      }
      applyStateToViews();

      // Post new update
      if(proceed) {
        OverviewLayout.this.post(this);
      }
    }
  };

  @Override
  public OverScroller getScroller() {
    return scroller;
  }

  @Override
  public View getDetailsView() {
    return detailsView;
  }

  @Override
  public View getMapToolsView() {
    return mapToolsView;
  }

  public void setListView(ListView listView) {
    this.listView = listView;
  }

  @Override
  public TabLayout getTabLayout() {
    return tabLayout;
  }

  @Override
  public View getMapViewContainer() {
    return mapViewContainer;
  }

  @Override
  public int getBottomScroll() {
    return bottomScroll;
  }

  @Override
  public int getTopScroll() {
    return topScroll;
  }

  @Override
  public boolean getFirstYScrollevent() {
    return firstYScrollEvent;
  }

  @Override
  public void setFirstYScrollevent(boolean firstYScrollEvent) {
    this.firstYScrollEvent = firstYScrollEvent;
  }

  @Override
  public int getLayoutHeight() {
    return getHeight();
  }

  public WorkoutSummary getWorkoutHeader() {
    return workoutHeader;
  }

  public void setWorkoutHeader(WorkoutSummary workoutHeader) {
    this.workoutHeader = workoutHeader;
  }

  public final void computeLayout(int h) {

    if(this.tabLayout != null) {
      // tabHeight refreshes only when a TabLayout is set; otherwise it keeps its last value, zero
      // at first.
      this.tabHeight = this.tabLayout.getHeight();
      this.currentScrollY = (tabHeight + h) / 2;
    }
    else {
      currentScrollY = h / 2;
    }
    topScroll = tabHeight;
    int bottomThreshold = (topScroll + h) / 2;

    int mapToolsHeight = mapToolsView.getHeight();

    // The snap happens only when the preview position or the tools height changed, and only in
    // mode 0, so a re-layout in another mode leaves the panel where it is.
    if (!(bottomThreshold == bottomScroll && this.mapToolsHeight == mapToolsHeight)) {
      bottomScroll = bottomThreshold;
      this.mapToolsHeight = mapToolsHeight;

      if (overviewStateMode == 0) {
        int currY = 0;
        // A zero-duration scroll from 0 by bottomScroll, ending at bottomScroll, which the next
        // scrollRunnable run applies to the views.
        scroller.startScroll(0, currY, 0, bottomScroll, 0);

        mapToolsView.setTranslationY(this.mapToolsHeight);
        detailsView.setTranslationY(bottomScroll);
      }
    }
  }

  @Override
  public void setOverviewStateMode(int mode) {
    overviewStateMode = mode;
    applyStateToViews();
  }

  @Override
  public int getOverviewStateMode() {
    return overviewStateMode;
  }

  public final void applyStateToViews() {
    // Modes 0 and 2 both refit the map, padded at the bottom by bottomScroll and mapToolsHeight
    // respectively; modes 3 and 4 leave the list as it is.
    switch (overviewStateMode) {
      case 0:
        if(googleMap != null) {
          googleMap.getUiSettings().setAllGesturesEnabled(false);
          googleMap.setPadding(0, 0, 0, bottomScroll);
          fitMapBounds(true);
        }

        if(listView != null) {
          listView.setEnabled(false);
        }
        break;
      case 1:
        if(googleMap != null) {
          googleMap.getUiSettings().setAllGesturesEnabled(false);
        }
        if(listView != null) {
          listView.setEnabled(true);
        }
        break;
      case 2:
        if(googleMap != null) {
          googleMap.getUiSettings().setAllGesturesEnabled(true);
          googleMap.setPadding(0, 0, 0, mapToolsHeight);
          fitMapBounds(true);
        }

        if(listView != null) {
          listView.setEnabled(false);
        }
        break;
      case 3:
        if(googleMap != null) {
          googleMap.getUiSettings().setAllGesturesEnabled(true);
          googleMap.setPadding(0, 0, 0, mapToolsHeight);
        }
        break;
      case 4:
        if(googleMap != null) {
          googleMap.getUiSettings().setAllGesturesEnabled(true);
        }
        break;
    }
  }

  @Override
  public final void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);

    // The posted runnable applies the zero-duration scroll that computeLayout may have just
    // started.
    computeLayout(h);

    post(scrollRunnable);
  }

  @Override
  public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
  }

  public void setTabLayout(TabLayout tabLayout) {
    this.tabLayout = tabLayout;

    applyStateToViews();
  }

  public void setMap(Object map) {
    if (map instanceof GoogleMap) {
      this.googleMap = (GoogleMap) map;

      applyStateToViews();
    }
  }

  public final void fitMapBounds(boolean immediate) {
    // Skipped while a scroll is running, and below when workoutHeader.gps is less than 2.
    if(!scroller.isFinished()) {
      return;
    }

    if(this.workoutHeader == null || this.googleMap == null || this.mapViewContainer == null) {
      return;
    }
    if(this.workoutHeader.gps < 2) {
      return;
    }
    LatLng startLatLng = new LatLng(this.workoutHeader.minLat, this.workoutHeader.minLon);
    LatLng endLatLng = new LatLng(this.workoutHeader.maxLat, this.workoutHeader.maxLon);
    LatLngBounds bounds = LatLngBounds.builder().include(endLatLng).include(startLatLng).build();
    int mapHeight = mapViewContainer.getHeight();
    int mapWidth = mapViewContainer.getWidth();

    // newLatLngBounds with an explicit width and height needs a measured container, so an
    // unmeasured one is skipped; 100 is the edge padding in pixels, and any failure from the map
    // is only printed.
    if (mapHeight > 0 && mapWidth > 0) {
      try {
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, mapWidth, mapHeight, 100);
        googleMap.animateCamera(cameraUpdate);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public boolean isExpanded() {
    // True when the list is empty or shows its first row flush with its top; false when no list is
    // set.
    return (listView != null && listView.getChildCount() > 0 && (listView.getChildAt(0).getTop() == 0 && listView.getFirstVisiblePosition() == 0)) ||
           (listView != null && listView.getChildCount() == 0);
  }

  public final void animateToState() {
    // Header, map, tools and details play one after another: header and map animate translationY
    // to 0 with the default duration, the tools jump to 0 and slide down by their own height, and
    // the panel moves from where it is to bottomScroll in 300 ms.
    ObjectAnimator detailsAction = ObjectAnimator.ofFloat(detailsView, "translationY", detailsView.getTranslationY(), this.bottomScroll);
    detailsAction.setDuration(300);
    ObjectAnimator mapToolsAction = ObjectAnimator.ofFloat(mapToolsView, "translationY", 0, mapToolsHeight);
    mapToolsAction.setDuration(300);
    ObjectAnimator headerAction = ObjectAnimator.ofFloat(tabLayout, "translationY", 0);
    ObjectAnimator mapAction = ObjectAnimator.ofFloat(mapViewContainer, "translationY", 0);

    AnimatorSet set = new AnimatorSet();
    // Mode 4 keeps map gestures on during the animation, and ending or cancelling returns to mode
    // 0, which refits the map once the scroller is finished.
    set.addListener(new Animator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animation) {
        setOverviewStateMode(4);
        applyStateToViews();
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        setOverviewStateMode(0);
        applyStateToViews();
      }

      @Override
      public void onAnimationCancel(Animator animation) {
        setOverviewStateMode(0);
        applyStateToViews();
      }

      @Override
      public void onAnimationRepeat(Animator animation) {
      }
    });

    set.play(headerAction).before(mapAction);
    set.play(mapAction).before(mapToolsAction);
    set.play(mapToolsAction).before(detailsAction);
    set.start();
  }

  @Override
  public void refresh() {
    // Has no effect unless the scroller still has a scroll to run.
    post(scrollRunnable);
  }
}
