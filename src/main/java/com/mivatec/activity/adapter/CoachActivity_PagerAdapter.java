/*
 * Supplies a two-page pager: page 0 is TraningsInstalledFragment and page 1 is
 * GoalsInstalledFragment, each given a bundle with "DataHub" set to 2, under localized titles.
 * Every fragment built in getItem is stored in an array so callers can reach it later through
 * getFragment.
 */
package com.mivatec.activity.adapter;

import android.content.Context;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.mivatec.R;
import com.mivatec.fragments.goals.installed.GoalsInstalledFragment;
import com.mivatec.fragments.goals.installed.TraningsInstalledFragment;

public class CoachActivity_PagerAdapter extends FragmentPagerAdapter
{
	private Fragment[] mFragments;
	private String[] mTitles;
	private Context mContext;
	
	public CoachActivity_PagerAdapter(FragmentManager fragmentManager, Context context) 
	{
		super(fragmentManager);
		// Sized 2 to match the two titles, because getCount takes its value from mTitles, so both
		// arrays must grow together.
		mFragments = new Fragment[2];
		mContext = context;
		mTitles = new String[] {
				mContext.getResources().getString(R.string.Trainings),
				mContext.getResources().getString(R.string.Goals)
				};
	}
	
	public Fragment getFragment(int index)
	{
		// Returns null for a page whose getItem has not run yet.
		return mFragments[index];
	}
	
		@Override
		public CharSequence getPageTitle(int position) 
		{
			return mTitles[position];
		}

	@Override
	public Fragment getItem(int position) 
	{
		Fragment fragment;
		Bundle bundle = new Bundle(1);
		bundle.putInt("DataHub", 2);

		
		switch (position) 
		{
		case 0:
			fragment = TraningsInstalledFragment.newInstance(position);
			fragment.setArguments(bundle);
			break;
		case 1:
			fragment = GoalsInstalledFragment.newInstance(position);
			fragment.setArguments(bundle);
			break;
			
		default:
			// Not reached while getCount returns 2, and this blank fragment gets no bundle.
			fragment = new Fragment();
			break;
		}
		//keep reference for each created fragment
		mFragments[position] = fragment;
		
		return fragment;
	}
	
	@Override
	public int getCount()
	{
		return mTitles.length;
	}
}
