/*
 * Supplies the pages of a workout tab pager: with flag set there are two pages, a WorkoutFragment
 * and an HrHistogramFragment, otherwise only the WorkoutFragment. The icon array chosen in the
 * constructor sets getCount, and getItem builds each page with the workout id in its arguments.
 */
package app.gallery;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.overview.WorkoutFragment;
import app.workout.ui.HrHistogramFragment;

import com.mivatec.R;

/**
 * Helper class to construct the tab pager showing the workout data
 */
public final class FragmentTabAdapter extends FragmentStatePagerAdapter
{
	/**
	 * Passed to every page that getItem builds, under the key workoutid.
	 */
	public final long workoutId;
	public final Context context;
	public final boolean flag;
	public final int[] tabIcons;

	public FragmentTabAdapter(FragmentManager fm, long workoutId, Context ctx, boolean flag)
	{
		super(fm);
		this.context = ctx;
		this.workoutId = workoutId;
		this.flag = flag;
		// flag fixes the page count for the adapter's lifetime: two icons when true, one when
		// false.
		if (flag)
		{
			int [] tabIcons =  {
				R.drawable.line_chart,
				R.drawable.heartbeat,
			};
			this.tabIcons = tabIcons;
		}
		else
		{
			int [] tabIcons =  {
				R.drawable.line_chart,
			};
			this.tabIcons = tabIcons;
		}
	}

	@NonNull
	@Override
	public Fragment getItem(int pos)
	{
		Fragment rVal = null;
		Bundle args = new Bundle(1);
		args.putInt("DataHub", 1);
		if (flag)
		{
			switch(pos)
			{
			case 0:
				rVal = new WorkoutFragment();
				args = new Bundle();
				args.putInt("num", pos);
				rVal.setArguments(args);
				args = new Bundle();
				args.putInt("DataHub", 1);
				args.putLong("workoutid", workoutId);
				// The fragment keeps this last bundle, which holds DataHub 1 and workoutId.
				rVal.setArguments(args);
				break;
			case 1:
				rVal = new HrHistogramFragment();
				args = new Bundle();
				args.putInt("num", pos);
				rVal.setArguments(args);
				args = new Bundle();
				args.putInt("DataHub", 1);
				args.putLong("workoutid", workoutId);
				rVal.setArguments(args);
				break;
			// Positions beyond the icon count fall back to an empty Fragment.
			default:
				rVal = new Fragment();
				break;
			}
		}
		else
		{
			switch(pos)
			{
			case 0:
				rVal = new WorkoutFragment();
				args = new Bundle();
				args.putInt("num", pos);
				rVal.setArguments(args);
				args = new Bundle();
				args.putInt("DataHub", 1);
				args.putLong("workoutid", workoutId);
				rVal.setArguments(args);
				break;
			default:
				rVal = new Fragment();
				break;
			}
		}

		return rVal;
	}

	@Override
	public int getCount()
	{
		return tabIcons.length;
	}
}
