/*
 * Supplies the pages of a workout detail pager as fragments, in one of two layouts chosen by
 * TagCategory. With heart rate the pages are overview, chart, heart rate and lap times; without
 * it, the heart-rate page is left out. The constructor picks the icon array for the category, and
 * that array's length sets the page count, so icons, pages and tags line up by position. getItem
 * builds each fragment with a Bundle holding the workout id, the page number and a DataHub flag,
 * and getFragments finds pages that are already attached through the fragment manager by tag.
 */
package com.mivatec.activity.adapter;

import android.os.Bundle;
import android.os.Parcelable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import android.view.ViewGroup;

import com.mivatec.R;
import com.mivatec.fragments.chart.OverviewChartFragment;
import com.mivatec.fragments.heartrate.HeartRateFragment;
import com.mivatec.fragments.laptimelist.LaptimeListFragment;
import com.mivatec.fragments.overview.OverviewFragment;
import com.mivatec.utils.MivatecFragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class WorkoutdetailsActivity_V2_PagerAdapter extends MivatecFragmentPagerAdapter {

    /**
     * Selects whether the heart-rate page is included, which fixes both the icon set and the
     * mapping from position to fragment in getItem.
     */
    public static enum TagCategory {
        WITHOUTHR,
        WITHHR,
    }

    private static final int[] ICONS_WITHHR = new int[] {
            R.drawable.ic_sel_map_wh, R.drawable.ic_sel_chart_wh, R.drawable.ic_sel_heartrate_wh,
            R.drawable.ic_sel_laptime_wh
    };
    private static final int[] ICONS_WITHOUTHR = new int[] {
            R.drawable.ic_sel_map_wh, R.drawable.ic_sel_chart_wh, R.drawable.ic_sel_laptime_wh
    };

    /**
     * Defaults to WITHOUTHR, but the constructor always overwrites it with its argument.
     */
    private TagCategory mTagCategory = TagCategory.WITHOUTHR;

    /**
     * These tag sets match the icon arrays position by position; with heart rate, position 2 holds
     * the heart-rate tag and lap times move to position 3.
     */
    public static final String[] TAGS_WITHHR = new String[] {
            "tag_details_map",
            "tag_details_chart",
            "tag_details_hr",
            "tag_details_laptime"
    };

    public static final String[] TAGS_WITHOUTHR = new String[] {
            "tag_details_map",
            "tag_details_chart",
            "tag_details_laptime"
    };

    private int[] mIcons;

    private long mWorkoutId;

    private FragmentManager mFragmentManager;

    /**
     * fragmentTags is passed to the base class. getFragments later indexes the inherited mTagArray
     * up to getCount(), so it must hold at least as many entries as the chosen icon set (4 or 3).
     */
    public WorkoutdetailsActivity_V2_PagerAdapter(FragmentManager fm, long id, TagCategory tagCategory, String[] fragmentTags) {
        super(fm, fragmentTags);
        mFragmentManager = fm;
        mWorkoutId = id;
        mTagCategory = tagCategory;

        if (mTagCategory == TagCategory.WITHHR) {
            mIcons = ICONS_WITHHR;
        } else {
            mIcons = ICONS_WITHOUTHR;
        }
    }

    /**
     * Returns the tab icon for a page; position must lie within 0..getCount()-1, or the array
     * access throws.
     */
    public int getIconRes(int position) {
        return mIcons[position];
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return super.instantiateItem(container, position);
    }

    @Override
    public Fragment getItem(int position) {
        // Each page gets the same three arguments and only the fragment class differs. For
        // example, without heart rate, position 2 yields a LaptimeListFragment with num 2, while
        // with heart rate, position 2 is a HeartRateFragment. Positions outside the page range
        // fall through to default and return null.
        Fragment f = null;

        if (mTagCategory == TagCategory.WITHHR) {
            switch (position) {
                case 0:
                    f = OverviewFragment.newInstance(position);
                    final Bundle datahubbundl = new Bundle();
                    datahubbundl.putInt("DataHub", 1);
                    datahubbundl.putInt("num", position);
                    datahubbundl.putLong("workoutid", mWorkoutId);
                    f.setArguments(datahubbundl);
                    break;
                case 1:
                    f = OverviewChartFragment.newInstance(position);
                    final Bundle Chartdatahubbundl = new Bundle();
                    Chartdatahubbundl.putInt("DataHub", 1);
                    Chartdatahubbundl.putInt("num", position);
                    Chartdatahubbundl.putLong("workoutid", mWorkoutId);
                    f.setArguments(Chartdatahubbundl);

                    break;
                case 2:
                    f = HeartRateFragment.newInstance(position);
                    final Bundle hrdatahubbundl = new Bundle();
                    hrdatahubbundl.putInt("DataHub", 1);
                    hrdatahubbundl.putInt("num", position);
                    hrdatahubbundl.putLong("workoutid", mWorkoutId);
                    f.setArguments(hrdatahubbundl);
                    break;
                case 3:
                    f = LaptimeListFragment.newInstance(position);
                    final Bundle laptimebundl = new Bundle();
                    laptimebundl.putInt("DataHub", 1);
                    laptimebundl.putInt("num", position);
                    laptimebundl.putLong("workoutid", mWorkoutId);
                    f.setArguments(laptimebundl);
                    break;
                default:
                    break;
            }
        } else {
            switch (position) {
                case 0:
                    f = OverviewFragment.newInstance(position);
                    final Bundle datahubbundl = new Bundle();
                    datahubbundl.putInt("DataHub", 1);
                    datahubbundl.putInt("num", position);
                    datahubbundl.putLong("workoutid", mWorkoutId);
                    f.setArguments(datahubbundl);
                    break;
                case 1:
                    f = OverviewChartFragment.newInstance(position);
                    final Bundle Chartdatahubbundl = new Bundle();
                    Chartdatahubbundl.putInt("DataHub", 1);
                    Chartdatahubbundl.putInt("num", position);
                    Chartdatahubbundl.putLong("workoutid", mWorkoutId);
                    f.setArguments(Chartdatahubbundl);

                    break;

                case 2:
                    f = LaptimeListFragment.newInstance(position);
                    final Bundle laptimebundl = new Bundle();
                    laptimebundl.putInt("DataHub", 1);
                    laptimebundl.putInt("num", position);
                    laptimebundl.putLong("workoutid", mWorkoutId);
                    f.setArguments(laptimebundl);
                    break;
                default:
                    break;
            }
        }

        return f;
    }

    @Override
    public int getCount() {
        return mIcons.length;
    }

    @Override
    public List<Fragment> getFragments() {
        List<Fragment> fragments = new ArrayList<Fragment>();
        final int size = getCount();
        for (int i = 0; i < size; i++) {
            // Pages that are not yet created or have already been removed are skipped, so the list
            // can be shorter than getCount().
            Fragment f = mFragmentManager.findFragmentByTag(mTagArray[i]);
            if (f != null) {
                fragments.add(f);
            }
        }

        return fragments;
    }

    /**
     * Ids equal positions, so each position keeps the same id across calls.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * No adapter state is saved, so nothing is restored from it.
     */
    @Override
    public Parcelable saveState() {
        return null;
    }
}
