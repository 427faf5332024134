package androidx.appcompat.widget;

import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.google.android.material.tabs.TabLayout;
import com.mivatec.activity.WorkoutDetailsV2Activity;

/**
 * Work posted by the app's screens, picked by mode. Mode 1 joins a WorkoutDetailsV2Activity's tabs
 * to its pager once the tab layout has been laid out: one tab per page with the page's icon, then
 * the activity listens for tab changes.
 */
public final class TabSetupTask implements Runnable {
    public final Object target;
    public final int mode;

    public TabSetupTask(Object target, int mode) {
        this.target = target;
        this.mode = mode;
    }

    @Override
    public final void run() {
        if (mode == 1) {
            WorkoutDetailsV2Activity activity = (WorkoutDetailsV2Activity) target;
            // Posted work may run after onDestroy, which clears these fields.
            TabLayout tabLayout = activity.tabLayout;
            if (tabLayout == null || activity.viewPager == null || activity.pagerAdapter == null) {
                return;
            }
            tabLayout.setupWithViewPager(activity.viewPager);
            int[] icons = activity.pagerAdapter.tabIcons;
            for (int i = 0; i < tabLayout.getTabCount() && i < icons.length; i++) {
                TabLayout.Tab tab = tabLayout.getTabAt(i);
                Drawable icon = ContextCompat.getDrawable(activity, icons[i]);
                if (tab != null && icon != null) {
                    tab.setIcon(icon);
                }
            }
            // Removed first, as onResume posts this again.
            tabLayout.removeOnTabSelectedListener(activity);
            tabLayout.addOnTabSelectedListener(activity);
        }
    }
}
