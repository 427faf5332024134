/*
 * Supplies the pages of the reports pager: Statistics at position 0 and Goals at position 1.
 * Titles are read from resources once, in the constructor, and getCount returns the number of
 * titles. getItem builds each page through its factory, passing the page's position. getFragment
 * finds an existing page by looking for a ChildIndexFragment in the given fragment manager whose
 * shown index matches.
 */
package com.mivatec.fragments.reports;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.mivatec.R;
import com.mivatec.fragments.ChildIndexFragment;
import com.mivatec.fragments.reports.equipment.EquipmentListFragment;
import com.mivatec.fragments.reports.globalgoals.GlobalGoalsFragment;
import com.mivatec.fragments.reports.statistics.StatisticsFragment;

import java.util.List;

public class ReportsFragment_PagerAdapter extends FragmentPagerAdapter{
    private String[] mTitles;
    private FragmentManager mFragmentManager;

    /**
     * The two titles fixed here set both the page titles and the page count.
     */
    ReportsFragment_PagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        mFragmentManager = fm;
        Resources resources = context.getResources();
        mTitles =  new String[]{
                resources.getString(R.string.Statistics),
                resources.getString(R.string.Goals)
        };
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTitles[position];
    }

    @Override
    public Fragment getItem(int position) {
        Bundle args = new Bundle(1);
        args.putInt("DataHub", 1);

        // Each factory is passed its own position, the value getFragment later compares against
        // getShownIndex.
        switch( position ){
            case 0:
                return StatisticsFragment.newInstance(0);
            case 1:
                return GlobalGoalsFragment.newInstance(1);
            // getCount returns 2, so case 2 and the default branch are reached only if another
            // title is added.
            case 2:
                return EquipmentListFragment.Companion.newInstance(2);

            default:
                return new Fragment();
        }
    }

    @Override
    public int getCount() {
        return mTitles.length;
    }

    /**
     * Scans the manager's fragments in order and returns the first ChildIndexFragment with the
     * given index, or null when none is registered.
     */
    public Fragment getFragment(int index) {
        List<Fragment> fragments = mFragmentManager.getFragments();
        for (Fragment fragment : fragments) {
            if( fragment instanceof ChildIndexFragment ) {
                if (((ChildIndexFragment) fragment).getShownIndex() == index) {
                    return fragment;
                }
            }
        }
        return null;
    }
}
