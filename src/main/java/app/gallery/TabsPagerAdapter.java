/*
 * Supplies the fragments of a workout details tab pager in one of two layouts: MODE_FULL has four
 * tabs, including a heart rate histogram, and any other mode has three. The chosen icon array
 * fixes the tab count. createFragment builds each page with the workout id in its arguments, and
 * getFragments collects the pages already attached to the fragment manager by looking up pageNames
 * as tags. The tag arrays list their tags in the same order as the matching icon arrays.
 */
package app.gallery;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.Fragment;

import app.elevation.ChartFragment;
import app.overview.OverviewFragment;
import app.overview.OverviewMapFragment;
import app.workout.WorkoutDetailFragment;
import app.workout.ui.HrHistogramFragment;
import app.workout2.TabPagerAdapter;

import com.mivatec.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class to construct the tab pager showing the workout details
 */
public final class TabsPagerAdapter extends TabPagerAdapter
{
	/**
	 * Icons for MODE_FULL, one per tab; their count is the page count.
	 */
	public static final int [] tabIconsFull = {
		R.drawable.audio,
		R.drawable.line_chart,
		R.drawable.heartbeat,
		R.drawable.stopwatch,
	};

	/**
	 * MODE_SHORT drops the heartbeat tab, so the page at position 3 in the full layout moves to
	 * position 2.
	 */
	public static final int [] tabIconsShort = {
		R.drawable.audio,
		R.drawable.line_chart,
		R.drawable.stopwatch,
	};

	public static final String[] tabTagsFull = {
		"tag_details_map",
		"tag_details_chart",
		"tag_details_hr",
		"tag_details_laptime",
	};

	public static final String[] tabTagsShort = {
		"tag_details_map",
		"tag_details_chart",
		"tag_details_laptime",
	};

	public final long workoutId;
	public final int [] tabIcons;
	public final boolean useAlternate;
	public final FragmentManager fragmentManager2;
	/**
	 * Overwritten by the constructor; any value other than MODE_FULL selects the short layout.
	 */
	public int mode = MODE_SHORT;

	public static final int MODE_FULL = 1, MODE_SHORT = 0;
	public TabsPagerAdapter(FragmentManager fm, long workoutId, int mode, String [] pageNames, boolean useAlternate)
	{
		super(fm, pageNames);

		this.fragmentManager2 = fm;
		this.workoutId = workoutId;
		this.mode = mode;
		if (mode == MODE_FULL)
		{
			tabIcons = tabIconsFull;
		}
		else
		{
			tabIcons = tabIconsShort;
		}
		this.useAlternate = useAlternate;
	}

	@Override
	public void onDataSetChanged()
	{

	}

	@Override
	public List<Fragment> getFragments()
	{
		ArrayList<Fragment> rVal = new ArrayList<Fragment>();
		// Looks up the first getCount() names, so pageNames needs at least that many entries;
		// pages not yet attached are left out rather than added as null.
		for (int i = 0, ii = tabIcons.length; i < ii; i++)
		{
			Fragment f = fragmentManager2.findFragmentByTag(pageNames[i]);
			if (f != null)
			{
				rVal.add(f);
			}
		}
		return rVal;
	}

	/**
	 * Returns null for a position outside the current layout. With MODE_SHORT, position 2 is the
	 * WorkoutDetailFragment, which sits at position 3 in MODE_FULL.
	 */
	@Override
	public Fragment createFragment(int pos)
	{
		Fragment rVal = null;
		if (mode == MODE_FULL)
		{
			if (pos == 0)
			{
				if (useAlternate)
				{
					rVal = new OverviewMapFragment();
					Bundle args = new Bundle();
					args.putInt("num2", pos);
					rVal.setArguments(args);
				}
				else
				{
					rVal = new OverviewFragment();
					Bundle args = new Bundle();
					args.putInt("num2", pos);
					rVal.setArguments(args);
				}
				// The fragment is left with this last bundle: DataHub 1, the position as num, and
				// workoutId.
				Bundle args = new Bundle();
				args.putInt("DataHub", 1);
				args.putInt("num", pos);
				args.putLong("workoutid", workoutId);
				rVal.setArguments(args);
			}
			else if (pos == 1)
			{
				rVal = new ChartFragment();
				Bundle args = new Bundle();
				args.putInt("num", pos);
				rVal.setArguments(args);
				args = new Bundle();
				args.putInt("DataHub", 1);
				args.putInt("num", pos);
				args.putLong("workoutid", workoutId);
				rVal.setArguments(args);
			}
			else if (pos == 2)
			{
				rVal = new HrHistogramFragment();
				Bundle args = new Bundle();
				args.putInt("num", pos);
				rVal.setArguments(args);
				args = new Bundle();
				args.putInt("DataHub", 1);
				args.putInt("num", pos);
				args.putLong("workoutid", workoutId);
				rVal.setArguments(args);
			}
			else if (pos == 3)
			{
				rVal = new WorkoutDetailFragment();
				Bundle args = new Bundle();
				args.putInt("num", pos);
				rVal.setArguments(args);
				args = new Bundle();
				args.putInt("DataHub", 1);
				args.putInt("num", pos);
				args.putLong("workoutid", workoutId);
				rVal.setArguments(args);
			}
		}
		else
		{
			if (pos == 0)
			{
				if (useAlternate)
				{
					rVal = new OverviewMapFragment();
					Bundle args = new Bundle();
					args.putInt("num2", pos);
					rVal.setArguments(args);
				}
				else
				{
					rVal = new OverviewFragment();
					Bundle args = new Bundle();
					args.putInt("num2", pos);
					rVal.setArguments(args);
				}
				Bundle args = new Bundle();
				args.putInt("DataHub", 1);
				args.putInt("num", pos);
				args.putLong("workoutid", workoutId);
				rVal.setArguments(args);
			}
			else if (pos == 1)
			{
				rVal = new ChartFragment();
				Bundle args = new Bundle();
				args.putInt("num", pos);
				rVal.setArguments(args);
				args = new Bundle();
				args.putInt("DataHub", 1);
				args.putInt("num", pos);
				args.putLong("workoutid", workoutId);
				rVal.setArguments(args);
			}
			else if (pos == 2)
			{
				rVal = new WorkoutDetailFragment();
				Bundle args = new Bundle();
				args.putInt("num", pos);
				rVal.setArguments(args);
				args = new Bundle();
				args.putInt("DataHub", 1);
				args.putInt("num", pos);
				args.putLong("workoutid", workoutId);
				rVal.setArguments(args);
			}
		}
		return rVal;
	}

	/**
	 * The tab count comes from the icon array: 4 in MODE_FULL, 3 otherwise.
	 */
	@Override
	public int getCount()
	{
		return tabIcons.length;
	}

	@NonNull
	@Override
	public Object instantiateItem(@NonNull ViewGroup container, int position)
	{
		return super.instantiateItem(container, position);
	}
}
