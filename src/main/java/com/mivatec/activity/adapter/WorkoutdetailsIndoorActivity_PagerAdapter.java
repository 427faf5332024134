/*
 * Supplies the pages of the indoor workout detail pager: an indoor overview page and, when the
 * workout has heart-rate data, a heart-rate page. The image array chosen in the constructor sets
 * both the page count (2 or 1) and the tab icons, and getItem must map the same positions.
 */
package com.mivatec.activity.adapter;

import android.content.Context;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.mivatec.R;
import com.mivatec.fragments.heartrate.HeartRateFragment;
import com.mivatec.fragments.overview.OverviewIndoorFragment;

public class WorkoutdetailsIndoorActivity_PagerAdapter extends FragmentPagerAdapter {

    private boolean mHasHeartrate = false;

    private static final int[] IMAGES_WITHHR = {
            R.drawable.ic_sel_chart_wh, R.drawable.ic_sel_heartrate_wh
    };

    private static final int[] IMAGES_WITHOUTHR = {
            R.drawable.ic_sel_chart_wh
    };

    private int[] mImageResId;
    private long mWorkoutId;
    private Context mContext;

    /**
     * hasHeartrate fixes both the icon set and the page mapping for the adapter's lifetime.
     */
    public WorkoutdetailsIndoorActivity_PagerAdapter(FragmentManager fm, long id, Context context, boolean hasHeartrate) {
        super(fm);
        mContext = context;
        mWorkoutId = id;
        mHasHeartrate = hasHeartrate;

        if (mHasHeartrate) {
            mImageResId = IMAGES_WITHHR;
        } else {
            mImageResId = IMAGES_WITHOUTHR;
        }
    }

    public int getIconRes(int position) {
        return mImageResId[position];
    }

    @Override
    public Fragment getItem(int position) {
        Fragment f = null;
        // A fresh bundle is built on each call, so each page gets its own arguments: the DataHub
        // flag plus the workout id added in the branch.
        final Bundle datahubbundl = new Bundle(1);
        datahubbundl.putInt("DataHub", 1);

        if (mHasHeartrate) {
            switch (position) {
                case 0:
                    // Each page also gets a fixed preferences id string, and the overview page
                    // uses the same id in both branches.
                    f = OverviewIndoorFragment.newInstance(position);
                    ((OverviewIndoorFragment) f).setPreferencesId("HistoryFragment_PagerAdapter_OverviewIndoorFragment");

                    datahubbundl.putLong("workoutid", mWorkoutId);
                    f.setArguments(datahubbundl);
                    break;
                case 1:
                    f = HeartRateFragment.newInstance(position);
                    ((HeartRateFragment) f).setPreferencesId("HistoryFragment_PagerAdapter_HeartRateFragment");
                    datahubbundl.putLong("workoutid", mWorkoutId);
                    f.setArguments(datahubbundl);
                    break;
                // Positions beyond the page count get an empty plain Fragment rather than null.
                default:
                    f = new Fragment();
                    break;
            }
        } else {
            switch (position) {
                case 0:
                    f = OverviewIndoorFragment.newInstance(position);
                    ((OverviewIndoorFragment) f).setPreferencesId("HistoryFragment_PagerAdapter_OverviewIndoorFragment");
                    datahubbundl.putLong("workoutid", mWorkoutId);
                    f.setArguments(datahubbundl);
                    break;

                default:
                    f = new Fragment();
                    break;
            }
        }

        return f;
    }

    @Override
    public int getCount() {
        // The page count follows the icon array, so adding a page means adding both an icon and a
        // case in getItem.
        return mImageResId.length;
    }

}
