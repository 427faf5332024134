/*
 * Shows pages of items in a ViewPager fed by ItemAdapter, with a TabLayout that is bound to the
 * pager only after onCreate returns. A floating add button is hidden on page 0 and shown on pages
 * 1 and 2. Tapping it opens the training editor or the goal editor, depending on which tab is
 * selected. The activity itself handles both the button's clicks and the pager's page changes, so
 * the button's visibility and its target follow the current page.
 */
package com.mivatec.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import com.mivatec.R;

import adapter.ItemAdapter;
import base.BaseActivity;

public class GoalSelectActivity extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {
    public TabLayout tabLayout;
    public ViewPager viewPager;
    public ItemAdapter pagerAdapter;
    public FloatingActionButton addFab;

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (position != 0) {
            if (position == 1 || position == 2) {
                addFab.show();
            }
        } else {
            addFab.hide();
        }
    }

    @Override
    public final void onPageSelected(int position) {
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onClick(View view) {
        // Tab 0 starts nothing; the button is hidden while that page shows.
        if (tabLayout.getSelectedTabPosition() == 1) {
            startActivity(new Intent(this, TrainingeditorActivity.class));
        } else if (tabLayout.getSelectedTabPosition() == 2) {
            startActivity(new Intent(this, GoaleditorActivity.class));
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sports_goal_chooser_activity);

        setToolbar((Toolbar) findViewById(R.id.toolbar));
        getActionBarController().setDisplayHomeAsUpEnabled(true);

        pagerAdapter = new ItemAdapter(getSupportFragmentManager(), this);
        addFab = findViewById(R.id.add_item_fab);
        addFab.setOnClickListener(this);

        tabLayout = findViewById(R.id.sport_goal_chooser_tabs);
        viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);

        // Deferred to the view's message queue, so the tabs are bound and titled after onCreate
        // has finished. The adapter's titles array supplies one title per tab, in order.
        tabLayout.post(new Runnable() {
            @Override
            public final void run() {
                tabLayout.setupWithViewPager(viewPager);

                for (int i = 0; i < pagerAdapter.titles.length; i++) {
                    TabLayout.Tab tab = tabLayout.getTabAt(i);
                    String title = pagerAdapter.titles[i];

                    // The title also serves as content description when the tab has none
                    if (TextUtils.isEmpty(tab.getContentDescription()) && !TextUtils.isEmpty(title)) {
                        TabLayout.TabView tabView = tab.view;
                        tabView.setContentDescription(title);
                    }

                    tab.setText(title);

                    TabLayout.TabView tabView = tab.view;
                    if (tabView != null) {
                        // Lays the tab out again so it picks up the new text.
                        tabView.requestLayout();
                    }
                }

                // Installs TabSelectionListener so that a tapped tab moves the pager to the same
                // position.
                tabLayout.setOnTabSelectedListener(new TabSelectionListener(viewPager));
            }
        });

        viewPager.addOnPageChangeListener(this);
    }

    public final void showSnackbar(int messageResId) {
        Snackbar.make(viewPager, messageResId, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void onStop() {
        super.onStop();
    }
}
