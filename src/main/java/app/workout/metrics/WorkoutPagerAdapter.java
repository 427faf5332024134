/*
 * Supplies the workout screen's tab pages. Variant 0 has three tabs, map, chart and goal, while
 * any other variant has only chart and goal. The variant fixes tabIcons, whose length sets
 * getCount and the tabs scanned by getFragments. createFragment builds a new page for a position,
 * and getFragments collects pages the fragment manager already holds under pageNames.
 */
package app.workout.metrics;

import com.mivatec.R;

import app.elevation.WorkoutChartFragment;

import app.goal.GoalFragment;

import map.FallbackMapFragment;
import app.map.WorkoutMapFragment;

import app.workout2.TabPagerAdapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import android.os.Bundle;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public final class WorkoutPagerAdapter extends TabPagerAdapter {

    /**
     * Icon and tag arrays come in pairs of equal length, in tab order: two entries without the map
     * and three with it.
     */
    public static final int[] TAB_ICONS_WITHOUT_MAP = {
            R.drawable.ic_chart,
            R.drawable.ic_tab_goal2
    };

    public static final String[] TAG_NAMES_WITHOUT_MAP = {
            "tag_chart",
            "tag_coach"
    };
    public static final int[] TAB_ICONS_WITH_MAP
            = {R.drawable.ic_map2, R.drawable.ic_chart, R.drawable.ic_tab_goal2};

    public static final String[] TAG_NAMES_WITH_MAP = {
            "tag_map",
            "tag_chart",
            "tag_coach"
    };

    public final FragmentManager fragmentManager;

    public final int[] tabIcons;
    /**
     * 0 selects the three-tab layout with a map; every other value selects the two-tab layout.
     */
    public final int variant;
    /**
     * Only read for position 0 of variant 0, choosing the real map page or a fallback page.
     */
    public final boolean showMap;

    public WorkoutPagerAdapter(FragmentManager fm, int variant, String[] tagNames, boolean showMap) {
        super(fm, tagNames);
        this.fragmentManager = fm;
        this.variant = variant;
        if (variant == 0) {
            this.tabIcons = TAB_ICONS_WITH_MAP;
        } else {
            this.tabIcons = TAB_ICONS_WITHOUT_MAP;
        }

        this.showMap = showMap;
    }

    @Override
    public final List<Fragment> getFragments() {
        List<Fragment> fragments = new ArrayList<>();
        for (int tab = 0; tab < tabIcons.length; ++tab) {
            // Reads pageNames at indexes 0 to tabIcons.length - 1; tabs whose fragment the manager
            // does not hold are left out, so the list can be shorter than getCount.
            String name = pageNames[tab];
            Fragment f = fragmentManager.findFragmentByTag(name);
            if (f != null) {
                fragments.add(f);
            }
        }
        return fragments;
    }

    @Override
    public final void onDataSetChanged() {
    }

    @Override
    public final Object instantiateItem(ViewGroup attachTo, int index) {
        return super.instantiateItem(attachTo, index);
    }

    @Override
    public final Fragment createFragment(int position) {
        Fragment frag = null;
        if (variant == 0) {
            if (position == 0) {
                if (showMap) {
                    frag = new WorkoutMapFragment();
                    Bundle args = new Bundle();
                    args.putInt("num", position);
                    frag.setArguments(args);
                } else {
                    frag = new FallbackMapFragment();
                    Bundle args = new Bundle();
                    args.putInt("num", position);
                    frag.setArguments(args);
                }
                // This bundle replaces the one set just above, so either map page ends with
                // "DataHub" 2 and "num" 0.
                Bundle args = new Bundle();
                args.putInt("DataHub", 2);
                args.putInt("num", position);
                frag.setArguments(args);
            } else if (position == 1) {
                frag = new WorkoutChartFragment();
                Bundle args = new Bundle();
                args.putInt("num", position);
                frag.setArguments(args);
                // Again the second bundle is the one that stays, giving the chart "DataHub" 2 plus
                // its position.
                Bundle args2 = new Bundle();
                args2.putInt("DataHub", 2);
                args2.putInt("num", position);
                frag.setArguments(args2);
            } else if (position == 2) {
                // The goal page gets only "num".
                frag = new GoalFragment();
                Bundle args = new Bundle();
                args.putInt("num", position);
                frag.setArguments(args);
            }
        } else {
            // Without the map every page shifts left by one, chart at 0 and goal at 1; other
            // positions return null.
            if (position == 0) {
                frag = new WorkoutChartFragment();
                Bundle args = new Bundle();
                args.putInt("num", position);
                frag.setArguments(args);
                Bundle args2 = new Bundle();
                args2.putInt("DataHub", 2);
                args2.putInt("num", position);
                frag.setArguments(args2);
            } else if (position == 1) {
                frag = new GoalFragment();
                Bundle args = new Bundle();
                args.putInt("num", position);
                frag.setArguments(args);
            }
        }
        return frag;
    }

    @Override
    public final int getCount() {
        return this.tabIcons.length;
    }
}
