/*
 * Attaches the owner's tab layout to its view pager, sets each tab's icon from the pager adapter's
 * tabIcons by position, and finally registers the owner as a tab-selection listener.
 */
package app.workout.metrics;

import com.mivatec.fragments.workout.WorkoutFragment;

import androidx.core.content.ContextCompat;

import android.graphics.drawable.Drawable;

import com.google.android.material.tabs.TabLayout;

public final class TabIconRunnable implements Runnable {

    public final WorkoutFragment owner;

    public TabIconRunnable(WorkoutFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {

        WorkoutFragment w = owner;

        // setupWithViewPager rebuilds the tabs from the adapter, so the icons have to be set after
        // this call.
        w.tabLayout.setupWithViewPager(w.viewPager);

        for (int i = 0; i < w.tabLayout.getTabCount(); i++) {
            if (w.tabLayout.getSelectedTabPosition() == i) {
                // tabIcons needs at least as many entries as there are tabs; a missing drawable or
                // tab is skipped. Selected and unselected tabs get the same drawable.
                Drawable tabDrawable = ContextCompat.getDrawable(w.appContext, w.pagerAdapter.tabIcons[i]);
                if (tabDrawable != null) {
                    TabLayout.Tab tabAt = w.tabLayout.getTabAt(i);
                    if (tabAt != null) {
                        tabAt.setIcon(tabDrawable);
                    }
                }
            } else {
                Drawable tabDrawable = ContextCompat.getDrawable(w.appContext, w.pagerAdapter.tabIcons[i]);
                if (tabDrawable != null) {
                    TabLayout.Tab tabAt = w.tabLayout.getTabAt(i);
                    if (tabAt != null) {
                        tabAt.setIcon(tabDrawable);
                    }
                }
            }
        }

        // Registered last, so a selection made during setup is not reported to the owner.
        w.tabLayout.addOnTabSelectedListener(w);
    }
}
