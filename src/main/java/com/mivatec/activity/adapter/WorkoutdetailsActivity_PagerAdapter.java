/*
 * Supplies a three-page swipe view for workout details. Each page's tab title is an icon, and each
 * page's fragment is built on demand with a preferences id and a small argument bundle. The length
 * of the icon array sets the page count, so getCount, getPageTitle, getIconRes and getItem all
 * index the same positions 0 to 2.
 */
package com.mivatec.activity.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.core.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.mivatec.R;
import com.mivatec.fragments.chart.OverviewChartFragment;
import com.mivatec.fragments.laptimelist.LaptimeListFragment;
import com.mivatec.fragments.overview.OverviewFragment;

public class WorkoutdetailsActivity_PagerAdapter extends FragmentPagerAdapter {
    private Context mContext;
    private int[] mImageResId;

    public WorkoutdetailsActivity_PagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        mContext = context;

        // The order here sets the page order: the icon at index i must match case i in getItem, or
        // tabs show the wrong icon.
        mImageResId = new int[]{
                R.drawable.ic_sel_map_wh,
                R.drawable.ic_sel_chart_wh,
                R.drawable.ic_sel_laptime_wh
        };
    }

    /**
     * There is no bounds check, so a position outside 0..2 throws ArrayIndexOutOfBoundsException.
     */
    public int getIconRes(int position) {
        return mImageResId[position];
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // This stays null when the drawable cannot be loaded, and that tab then gets a null title.
        SpannableString sb = null;
        Drawable image = ContextCompat.getDrawable(mContext, mImageResId[position]);

        if(image!=null) {
            // A drawable's bounds start empty, so without this the ImageSpan would draw nothing.
            image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
            // A one-character placeholder that the image span covers over the range 0 to 1.
            sb = new SpannableString(" ");
            ImageSpan imageSpan;
            imageSpan = new ImageSpan(image, ImageSpan.ALIGN_BOTTOM);
            sb.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sb;
    }

    @Override
    public int getCount() {
        return mImageResId.length;
    }

    @Override
    public Fragment getItem(int pageNo) {
        Fragment frag;
        Bundle args;
        // Every page gets the same bundle: key "DataHub" with value 1.
        args = new Bundle(1);
        args.putInt("DataHub", 1);
        switch (pageNo) {
            case 0:
                frag = OverviewFragment.newInstance(pageNo);
                ((OverviewFragment) frag).setPreferencesId("HistoryFragment_PagerAdapter_OverviewFragment");
                frag.setArguments(args);
                break;
            case 1:
                frag = OverviewChartFragment.newInstance(pageNo);
                ((OverviewChartFragment) frag).setPreferencesId("HistoryFragment_PagerAdapter_DataplotFragment");
                frag.setArguments(args);
                break;
            case 2:
                frag = new LaptimeListFragment();
                ((LaptimeListFragment) frag).setPreferencesId("HistoryFragment_PagerAdapter_LaptimeListFragment");
                frag.setArguments(args);
                break;
            // Positions past 2 get a blank Fragment, though getCount never reports them with three
            // icons.
            default:
                frag = new Fragment();
        }
        return frag;
    }
}
