/*
 * Supplies the workout screen's pager pages, choosing map, chart and coach pages for outdoor
 * sports or only chart and coach for indoor ones. The category, fixed in the constructor, selects
 * the icon array, which also sets the page count. getItem() builds each page by position, and
 * getFragments() finds already-added pages through the tag array passed to the superclass.
 * Positions shift between categories: the chart is page 1 outdoors but page 0 indoors, matching
 * TAGS_OUTDOOR and TAGS_INDOOR.
 */
package com.mivatec.fragments.workout;

import android.os.Bundle;
import android.os.Parcelable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import android.view.ViewGroup;

import com.mivatec.R;
import com.mivatec.fragments.chart.WorkoutChartFragment;
import com.mivatec.fragments.coach.CoachFragment;
import com.mivatec.fragments.s2tmap.S2tMapFragmentV5;
import com.mivatec.utils.MivatecFragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

class WorkoutFragment_PagerAdapter extends MivatecFragmentPagerAdapter {
	@SuppressWarnings("unused")
	private static final String TAG = WorkoutFragment_PagerAdapter.class.getName();
	private static final int[] ICONS_OUTDOOR = new int[] {
        R.drawable.ic_sel_map_bl,
        R.drawable.ic_sel_chart_bl,
        R.drawable.ic_sel_coach_bl
      };
	private static final int[] ICONS_INDOOR = new int[] {
        R.drawable.ic_sel_chart_bl,
        R.drawable.ic_sel_coach_bl
      };
	/**
	 * Tag order must follow the icon order of the same category, because getFragments() looks up
	 * tag i for page i.
	 */
	static final String[] TAGS_OUTDOOR = {"tag_map", "tag_chart", "tag_coach"};
	static final String[] TAGS_INDOOR = {"tag_chart", "tag_coach"};
	private int[] mIcons;
	private FragmentManager mFragmentManager;
	private SportCategory mSportCategory = SportCategory.OUTDOOR;
	enum SportCategory {OUTDOOR,INDOOR}

	WorkoutFragment_PagerAdapter(FragmentManager fm, SportCategory sportCategory,String[] tags) {
		super(fm, tags);
		mFragmentManager = fm;
		mSportCategory = sportCategory;
		if (mSportCategory == SportCategory.OUTDOOR) {
			mIcons = ICONS_OUTDOOR;
		} else {
			mIcons = ICONS_INDOOR;
		}
	}

	/**
	 * Valid positions are 0 to getCount()-1; any other position throws
	 * ArrayIndexOutOfBoundsException.
	 */
	int getIconRes(int position) {
		return mIcons[position];
	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Object object = super.instantiateItem(container, position);
		return object;
	}

	@Override
	public Fragment getItem(int position) {
		Fragment workoutFragmentIperator = null;
		if (mSportCategory == SportCategory.OUTDOOR) {
			switch (position) {
				case 0: {
					// Map Fragment
					workoutFragmentIperator = S2tMapFragmentV5.newInstance(position);
					Bundle args = new Bundle();
					// setArguments() replaces any argument bundle newInstance() may have set, so
					// this bundle is what the map fragment sees.
					args.putInt("DataHub", 2);
					args.putInt("num", position);
					workoutFragmentIperator.setArguments(args);
					break;
				}
				case 1: {
					// Chart Fragment
					workoutFragmentIperator = WorkoutChartFragment.newInstance(position);
					Bundle args = new Bundle();
					args.putInt("DataHub", 2);
					args.putInt("num", position);
					workoutFragmentIperator.setArguments(args);
					break;
				}
				case 2: {
					// Coach Fragment
					workoutFragmentIperator = CoachFragment.newInstance(position);
					break;
				}
			}
		} else {
			switch (position) {
				case 0: {
					// Chart Fragment
					workoutFragmentIperator = WorkoutChartFragment.newInstance(position);
					Bundle args = new Bundle();
					args.putInt("DataHub", 2);
					args.putInt("num", position);
					workoutFragmentIperator.setArguments(args);
					break;
				}
				case 1: {
					// Coach Fragment
					workoutFragmentIperator = CoachFragment.newInstance(position);
					break;
				}
			}
		}
		// Positions outside the category's range fall through both switches and return null.
		return workoutFragmentIperator;
	}

	@Override
	public int getCount() {
		return mIcons.length;
	}

	@Override
	public List<Fragment> getFragments() {
		List<Fragment> fragmentList = new ArrayList<Fragment>();
		int count = getCount();
		// Pages not yet added to the FragmentManager are skipped, so the list can be shorter than
		// getCount().
		for (int i=0;i<count;i++){
			Fragment fragment = mFragmentManager.findFragmentByTag(mTagArray[i]);
			if (fragment != null){
				fragmentList.add(fragment);
			}
		}
		return fragmentList;
	}

	@Override
	public long getItemId(int position) {
		// Item ids equal positions, so a page keeps its id only as long as the category stays the
		// same.
		return position;
	}
}
