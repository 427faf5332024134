/*
 * Declares what an implementing layout exposes to callers: expansion state, a refresh, top and
 * bottom scroll limits, its height, several child views, an OverScroller, a TabLayout, and
 * settable state-mode and first-Y-scroll values.
 */
package app.overview;

import android.view.View;
import android.widget.OverScroller;

import com.google.android.material.tabs.TabLayout;

public interface OverviewLayout2 {
    boolean isExpanded();

    void refresh();

    int getBottomScroll();

    View getDetailsView();

    boolean getFirstYScrollevent();

    int getLayoutHeight();

    View getMapToolsView();

    View getMapViewContainer();

    int getOverviewStateMode();

    OverScroller getScroller();

    TabLayout getTabLayout();

    int getTopScroll();

    void setFirstYScrollevent(boolean firstYScrollevent);

    void setOverviewStateMode(int overviewStateMode);
}
