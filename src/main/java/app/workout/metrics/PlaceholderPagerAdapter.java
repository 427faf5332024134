/*
 * Pager adapter that creates tab fragments by position: 0 a workout map, 1 a workout chart and 2 a
 * goal workout page, each tagged with its position as "num". The constructor passes null for both
 * superclass arguments.
 */
package app.workout.metrics;

import app.elevation.WorkoutChartFragment;

import app.goal.GoalWorkoutFragment;

import app.map.WorkoutMapFragment;

import app.workout2.TabPagerAdapter;

import androidx.fragment.app.Fragment;

import android.os.Bundle;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public final class PlaceholderPagerAdapter extends TabPagerAdapter {

    @Override
    public final List<Fragment> getFragments() {
        new ArrayList<>();
        throw null;
    }

    @Override
    public final void onDataSetChanged() {
    }

    @Override
    public final Object instantiateItem(ViewGroup attachTo, int index) {
        return super.instantiateItem(attachTo, index);
    }

    @Override
    public final Fragment createFragment(int num) {
        Fragment frag = null;
        // Any position outside 0 to 2 returns null.
        switch (num) {
            case 0: {
                frag = new WorkoutMapFragment();
                Bundle args = new Bundle();
                args.putInt("num", num);
                frag.setArguments(args);
                // The second setArguments call replaces the first bundle, so the map page ends up
                // with "DataHub" 2 plus "num".
                Bundle args2 = new Bundle();
                args2.putInt("DataHub", 2);
                args2.putInt("num", num);
                frag.setArguments(args2);
                break;
            }
            case 1: {
                frag = new WorkoutChartFragment();
                Bundle args = new Bundle();
                args.putInt("num", num);
                frag.setArguments(args);
                // As with the map tab, the later bundle with "DataHub" 2 is the one that stays.
                Bundle args2 = new Bundle();
                args2.putInt("DataHub", 2);
                args2.putInt("num", num);
                frag.setArguments(args2);
                break;
            }
            case 2: {
                frag = new GoalWorkoutFragment();
                Bundle args = new Bundle();
                // The goal workout page gets only "num", with no "DataHub" entry.
                args.putInt("num", num);
                frag.setArguments(args);
                break;
            }
        }
        return frag;
    }

    @Override
    public final int getCount() {
        throw null;
    }

    protected PlaceholderPagerAdapter() {
        super(null, null);
    }
}
