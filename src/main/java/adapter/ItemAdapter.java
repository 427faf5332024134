package adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.mivatec.R;

import app.ui.ItemListFragment;
import app.ui.SecondaryItemListFragment;
import app.ui.list.PlanFragment;

/**
 * Pages of the goal chooser: the training plan's workouts, the interval trainings and the goals,
 * in the tab order GoalSelectActivity's add button relies on.
 */
public final class ItemAdapter extends FragmentPagerAdapter {

    public final String[] titles;

    public ItemAdapter(FragmentManager fragmentManager, Context context) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        titles = new String[] {context.getString(R.string.Plan), context.getString(R.string.Trainings),
                context.getString(R.string.Goals)};
    }

    @Override
    public Fragment getItem(int position) {
        return position == 0 ? new PlanFragment() : position == 1 ? new SecondaryItemListFragment() : new ItemListFragment();
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
