package com.mivatec.activity;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

/**
 * Keeps the pager in step with the tab that is selected.
 */
public final class TabSelectionListener extends TabLayout.ViewPagerOnTabSelectedListener {

    public TabSelectionListener(ViewPager pager) {
        super(pager);
    }

    /**
     * Moves the pager to the page numbered by the tab's d.
     */
    @Override
    public final void W(TabLayout.Tab tab) {
        int position = tab.d;
        a.setCurrentItem(position);
    }

    @Override
    public final void G0(TabLayout.Tab tab) {
    }
}
