/*
 * Keeps a ViewPager in step with a TabLayout: selecting a tab shows the page at the same position,
 * and tapping the already selected tab again does nothing.
 */
package com.mivatec.activity;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

public final class TabSelectionListener extends TabLayout.ViewPagerOnTabSelectedListener {

    private final ViewPager pager;

    public TabSelectionListener(ViewPager pager) {
        super(pager);
        this.pager = pager;
    }

    /**
     * Moves the pager to the page numbered by the tab's position.
     */
    @Override
    public final void onTabSelected(TabLayout.Tab tab) {
        int position = tab.getPosition();
        pager.setCurrentItem(position);
    }

    @Override
    public final void onTabReselected(TabLayout.Tab tab) {
    }
}
