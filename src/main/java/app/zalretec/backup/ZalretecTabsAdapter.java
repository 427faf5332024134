package app.zalretec.backup;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.List;

import com.mivatec.R;

import tabs.NumberedTabPage;

/**
 * Page adapter for the body measure tabs.
 */
public final class ZalretecTabsAdapter extends FragmentStatePagerAdapter {

	public final FragmentManager fragmentManager;

	public final String[] titles;

	public ZalretecTabsAdapter(final FragmentManager fm, final FragmentActivity activity) {
		super(fm);
		fragmentManager = fm;
		// The order of titles defines the page order, so positions 0 and 1 in getItem must match
		// it.
		titles = new String[]{
		activity.getResources().getString(R.string.dialog_measurement),
		activity.getResources().getString(R.string.menu_bodymeasures)
		};
	}

	@Override
	public int getCount() {
		// The page count comes from titles, so adding a title also needs a case in getItem.
		return titles.length;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titles[position];
	}

	@Override
	public Fragment getItem(final int position) {

		Fragment fragment;

		// Setup arguments
		Bundle args = new Bundle(1);
		args.putInt("DataHub", 1);

		// Select fragment with args
		switch (position) {
			case 0:
				fragment = new ZalreTecFragment();
				args = new Bundle();
				// "num" stores the page position in the page fragment's arguments.
				args.putInt("num", position);
				fragment.setArguments(args);
				break;
			case 1:
				fragment = new ZalretecBackupFragment();
				args = new Bundle();
				args.putInt("num", position);
				fragment.setArguments(args);
				break;

			default: // Should never happen
				fragment = new Fragment();
				break;
		}

		return fragment;
	}

	/**
	 * Find the page with a position
	 * @param position the page position
	 * @return The fragment corresponding to the position
	 */
	public Fragment findFragmentByPosition(int position) {
		// Only fragments implementing NumberedTabPage are candidates, and the first whose getNum
		// equals the position wins. Returns null when none match, for example before the pages
		// exist.
		List<Fragment> list = fragmentManager.getFragments();
		if (list != null) {
			for (Fragment f: list) {
				if (!(f instanceof NumberedTabPage)) {
					continue;
				}
				if (((NumberedTabPage)f).getNum() == position) {
					return f;
				}
			}
		}
		return null;
	}
}
