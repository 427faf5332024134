/*
 * Supplies the two pages of the zalretec screen, titled from string resources, and lets the host
 * find a live page again. getItem creates the dashboard with index 0 and the measures fragment
 * with index 1, so each page's index equals its pager position. getFragment relies on this when it
 * scans the fragment manager for a ChildIndexFragment whose getShownIndex matches the position.
 */
package com.mivatec.fragments.zalretec;

import android.content.Context;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.mivatec.R;
import com.mivatec.fragments.ChildIndexFragment;

import java.util.List;

public class ZalretecFragment_PagerAdapter extends FragmentPagerAdapter {
    private String[] mTitles;
    private FragmentManager mFragmentManager;

    public ZalretecFragment_PagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        mFragmentManager = fm;
        // The two titles also fix getCount at 2, so getPageTitle is only valid for positions 0 and
        // 1.
        mTitles = new String[] {context.getResources().getString(R.string.Dashboard),
                context.getResources().getString(R.string.Measures)};
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTitles[position];
    }

    @Override
    public Fragment getItem(int position) {
        Bundle datahubBundle = new Bundle(1);
        datahubBundle.putInt("DataHub", 1);

        switch (position) {
            case 0: {
            	return ZalretecDashboardFragment.newInstance(0);
            }
        	case 1: {
        		return ZalretecMeasuresFragment.newInstance(1);
            }
        }
        // Any other position gets a plain empty fragment, which does not happen while getCount
        // stays at 2.
        return new Fragment();
    }

    @Override
    public int getCount() {
        return mTitles.length;
    }
    
    /**
     * Get the fragment by pager position - used by the main fragment, to call optionsmenu functions, etc
     *
     * @param position Pager position of the fragment.
     * @return        The fragment instance, or null if none is found.
    */
    public Fragment getFragment(int position) {
        Fragment fragment = null;
        // Returns the first match in the manager's list. It returns null when no page for that
        // position exists yet, for example before the pager has created it.
        List<Fragment> fragments = mFragmentManager.getFragments();
        if (fragments != null) {
            for (Fragment fragment2 : fragments) {
                if (fragment2 instanceof ChildIndexFragment && ((ChildIndexFragment) fragment2).getShownIndex() == position) {
                    fragment = fragment2;
                    break;
                }
            }
        }

        return fragment;
    }
}
