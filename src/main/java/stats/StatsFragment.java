/*
 * Builds the statistics screen from a layout holding a ViewPager and a TabLayout. The inner
 * adapter creates one child fragment per position and passes that position to it as the "num"
 * argument. Tab labels come from the adapter's string resource array. The activity title is set
 * again on every resume.
 */
package stats;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.mivatec.R;

import app.chart.type.ReportsFragment;
import app.goals.GoalListFragment;
import app.ui.list.PlanFragment;
import equipment.EquipmentListFragment;

/**
 * The drawer's statistics screen: tabs for the reports, goals, training plans and equipment.
 */
public class StatsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.stats_fragment, container, false);
        ViewPager pager = view.findViewById(R.id.stats_pager);
        // The tabs are linked after the adapter is set, so their labels come from getPageTitle.
        pager.setAdapter(new PagesAdapter());
        ((TabLayout) view.findViewById(R.id.stats_tabs)).setupWithViewPager(pager);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume rather than once in onCreateView, so the title is set again
        // each time this screen returns to the front.
        requireActivity().setTitle(R.string.Statistics);
    }

    final class PagesAdapter extends FragmentPagerAdapter {
        /**
         * The length of this array is the page count. A new tab needs an entry here and a case in
         * getItem, or the default case gives it the equipment list.
         */
        final int[] titles = {R.string.Statistics, R.string.Goals, R.string.stats_tab_plans, R.string.stats_tab_equipment};

        PagesAdapter() {
            // The child fragment manager makes the pages children of this fragment. With this
            // behaviour only the page on screen is resumed.
            super(getChildFragmentManager(), BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment page;
            switch (position) {
                case 0:
                    page = new ReportsFragment();
                    break;
                case 1:
                    page = new GoalListFragment();
                    break;
                case 2:
                    page = new PlanFragment();
                    break;
                // This covers position 3 and any higher position.
                default:
                    page = new EquipmentListFragment();
                    break;
            }
            Bundle args = new Bundle();
            // The "num" argument is the key that NumberedTabPage's getNum reads.
            args.putInt("num", position);
            page.setArguments(args);
            return page;
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The index order here matches getItem: reports, goals, plans, then equipment.
            return getString(titles[position]);
        }
    }
}
